// Host stand-in: the runtime entity type of a number: derived from the saved entity metadata (its
// table is the alias; fields, entries, combos and base-data references become properties), else
// the type of a form of the form registry; null when neither has it.
package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.MulComboField;
import kd.bos.mvc.FormRegistry;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String number) {
        EntityMetadata metadata = (EntityMetadata) MetadataDao.readRuntimeMeta(
                MetadataDao.getIdByNumber(number, MetaCategory.Entity), MetaCategory.Entity);
        if (metadata != null) {
            return toEntityType(metadata);
        }
        FormRegistry.FormDef def = FormRegistry.get(number);
        return def == null ? null : def.entityType;
    }

    private static MainEntityType toEntityType(EntityMetadata metadata) {
        MainEntityType type = new MainEntityType(metadata.getKey());
        type.setDisplayName(metadata.getName() == null ? new LocaleString(metadata.getKey()) : metadata.getName());
        MainEntity root = metadata.getRootEntity();
        type.setAlias(root == null ? null : root.getTableName());
        Map<String, DynamicObjectType> owners = new HashMap<>();
        for (EntityItem<?> item : metadata.getItems()) {
            DynamicObjectType owner = item.getParentId() == null ? type : owners.getOrDefault(item.getParentId(), type);
            DynamicProperty property;
            if (item instanceof EntryEntity) {
                property = new DynamicProperty(item.getKey(), "entry");
                property.setItemType(new DynamicObjectType(item.getKey()));
                owners.put(item.getId(), property.getItemType());
            } else if (item instanceof ComboField) {
                property = new ComboProp(item.getKey(), item instanceof MulComboField ? "mulcombo" : "combo");
                ((ComboField) item).getItems().forEach(comboItem -> ((ComboProp) property).getComboItems()
                        .add(new ValueMapItem(null, comboItem.getValue(), comboItem.getCaption())));
            } else if (item instanceof BasedataField) {
                property = new DynamicProperty(item.getKey(), item instanceof MulBasedataField ? "mulbasedata" : "basedata");
                AbstractMetadata ref = MetadataDao.readRuntimeMeta(((BasedataField) item).getBaseEntityId(), MetaCategory.Entity);
                property.setRefEntity(ref == null ? null : ref.getKey());
            } else if (item instanceof Field) {
                property = new DynamicProperty(item.getKey(), "text");
            } else {
                continue;
            }
            if (item.getName() != null) {
                property.setDisplayName(item.getName());
            }
            owner.addProperty(property);
        }
        return type;
    }
}
