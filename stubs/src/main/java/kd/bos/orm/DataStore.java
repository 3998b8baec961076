// Host stand-in: the in-memory data store, records by entity number and pk; saving gives new
// records and their entry rows ids. Saving keeps a copy
// and loading gives copies, so a page's edits reach the store only when they are saved.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public class DataStore {
    private static final Map<String, Map<String, DynamicObject>> RECORDS = new ConcurrentHashMap<>();

    public static void clear() {
        RECORDS.clear();
    }

    public static Object save(DynamicObject record) {
        if (record.getPkValue() == null || "0".equals(record.getPkValue().toString())) {
            record.set("id", ID.genLongId());
        }
        record.getDataEntityType().getProperties().stream()
                .filter(property -> property instanceof DynamicProperty && ((DynamicProperty) property).getItemType() != null)
                .flatMap(entry -> record.getDynamicObjectCollection(entry.getName()).stream())
                .filter(row -> row.getPkValue() == null).forEach(row -> row.set("id", ID.genLongId()));
        table(record.getDataEntityType().getName()).put(record.getPkValue().toString(), record.copy());
        return record.getPkValue();
    }

    public static DynamicObject get(String entity, Object pk) {
        DynamicObject record = pk == null ? null : table(entity).get(pk.toString());
        return record == null ? null : record.copy();
    }

    public static List<DynamicObject> query(String entity, QFilter... filters) {
        List<DynamicObject> found = new ArrayList<>();
        table(entity).values().stream().filter(record -> QFilter.testAll(record, filters))
                .forEach(record -> found.add(record.copy()));
        return found;
    }

    private static Map<String, DynamicObject> table(String entity) {
        return RECORDS.computeIfAbsent(entity.toLowerCase(), key -> new LinkedHashMap<>());
    }
}
