// Host stand-in: the runtime type of an entity; its alias is the entity's table.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends DynamicObjectType {
    private String alias;
    private LocaleString displayName;

    public MainEntityType(String name) {
        super(name);
        displayName = new LocaleString(name);
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** Every field of the entity, those of its entries too, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        collectFields(this, fields);
        return fields;
    }

    private static void collectFields(DynamicObjectType type, Map<String, IDataEntityProperty> fields) {
        for (IDataEntityProperty property : type.getProperties()) {
            DynamicObjectType itemType = property instanceof DynamicProperty ? ((DynamicProperty) property).getItemType() : null;
            if (itemType == null) {
                fields.put(property.getName(), property);
            } else {
                collectFields(itemType, fields);
            }
        }
    }
}
