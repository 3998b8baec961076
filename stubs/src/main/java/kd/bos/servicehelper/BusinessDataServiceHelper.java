// Host stand-in: reads records of the in-memory data store.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entity);
        return new DynamicObject(type == null ? new MainEntityType(entity) : type);
    }

    /**
     * selectFields is ignored here and whole records come back, whereas the platform loads only
     * the listed properties.
     */
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return DataStore.query(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return DataStore.get(entity, pk);
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        List<DynamicObject> found = DataStore.query(entity, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, filters);
    }
}
