// Host stand-in: the type of a DynamicObject: a name and its properties, entries among them.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public void addProperty(IDataEntityProperty property) {
        properties.add(property);
    }

    /** The entry of this type that holds the field, or null when it is a header field. */
    public DynamicProperty findEntryOf(String field) {
        for (IDataEntityProperty property : properties) {
            if (property instanceof DynamicProperty && ((DynamicProperty) property).getItemType() != null
                    && ((DynamicProperty) property).getItemType().getProperties().get(field) != null) {
                return (DynamicProperty) property;
            }
        }
        return null;
    }
}
