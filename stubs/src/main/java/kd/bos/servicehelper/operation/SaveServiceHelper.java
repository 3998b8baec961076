// Host stand-in: writes records to the in-memory data store, each under its entity type's name.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] records) {
        return Arrays.stream(records).map(DataStore::save).toArray();
    }
}
