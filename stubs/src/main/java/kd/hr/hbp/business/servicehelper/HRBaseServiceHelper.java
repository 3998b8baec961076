// Host stand-in: reads and writes the records of one entity in the in-memory data store.
package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject loadSingle(Object pk) {
        return DataStore.get(entityName, pk);
    }

    public DynamicObject loadOne(QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entityName, filters);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return DataStore.query(entityName, filters).toArray(new DynamicObject[0]);
    }

    /**
     * This stub ignores selectFields and returns whole records, while the platform helper loads
     * only the listed fields.
     */
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return loadDynamicObjectArray(filters);
    }
}
