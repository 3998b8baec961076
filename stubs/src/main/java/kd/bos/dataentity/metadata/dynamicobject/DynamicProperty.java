// Host stand-in: a field of an entity type. Its kind (text, bool, basedata, entry, ...) says how
// the model converts what is set on it; a basedata property names the entity it refers to.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String kind;
    private LocaleString displayName;
    private String refEntity;
    private DynamicObjectType itemType;
    private boolean dbIgnore;
    private Object defaultValue;

    public DynamicProperty(String name, String kind) {
        this.name = name.toLowerCase();
        this.kind = kind;
        this.displayName = new LocaleString(name);
    }

    @Override
    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public void setRefEntity(String refEntity) {
        this.refEntity = refEntity;
    }

    /** The row type, for an entry property. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    @Override
    public boolean isDbIgnore() {
        return dbIgnore;
    }

    /** The value a new record or row of the page starts with, or null. */
    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }
}
