// Sibling-app replacement: metadata lookups of the sibling app, over the platform's metadata and
// data stores. The control and lock settings of fields are kept by the sibling app as records of
// hrdbs_fieldextinfo (entitynumber, fieldnumber, propkey, controltype, locktype).
package kd.hdtc.hrdbs.common.util.platform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hdtc.hrdbs.common.pojo.extelement.FieldExtInfo;
import kd.hdtc.hrdbs.common.pojo.extelement.PropExtInfo;

public class MetadataUtils {
    public static FormMetadata getFormMetadataByNumber(String number) {
        return (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(number, MetaCategory.Form), MetaCategory.Form);
    }

    public static EntityMetadata getEntityMetadataByNumber(String number) {
        return (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(number, MetaCategory.Entity), MetaCategory.Entity);
    }

    /** The items of the entity's metadata, or none. */
    public static List<EntityItem<?>> getAllEntityItems(String entityNumber) {
        EntityMetadata entity = getEntityMetadataByNumber(entityNumber);
        return entity == null ? new ArrayList<>() : entity.getItems();
    }

    public static MainEntityType getMainEntityType(String entityNumber) {
        return MetadataServiceHelper.getDataEntityType(entityNumber);
    }

    /** The operations of the entity, each a map with key and name. */
    public static List<Map<String, Object>> getDataEntityOperateInfo(String entityNumber) {
        EntityMetadata entity = getEntityMetadataByNumber(entityNumber);
        return entity == null ? new ArrayList<>() : entity.getOperations();
    }

    /** The bos_formmeta row of the form, or null. */
    public static DynamicObject queryMetaEntityInfo(String number) {
        return BusinessDataServiceHelper.loadSingle("bos_formmeta", new QFilter[]{new QFilter("number", "=", number)});
    }

    /** The control and lock settings of the entity's fields, by field number; empty when none. */
    public static Map<String, FieldExtInfo> getFieldExtElements(String entityNumber) {
        Map<String, FieldExtInfo> fields = new HashMap<>();
        for (DynamicObject row : DataStore.query("hrdbs_fieldextinfo", new QFilter("entitynumber", "=", entityNumber))) {
            fields.computeIfAbsent(row.getString("fieldnumber"), key -> new FieldExtInfo()).getPropExtInfoMap()
                    .put(row.getString("propkey"), new PropExtInfo(row.getString("controltype"), row.getString("locktype")));
        }
        return fields;
    }
}
