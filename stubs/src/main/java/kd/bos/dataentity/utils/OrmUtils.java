// Host stand-in: the entity type of a bean class: its name and bean properties.
package kd.bos.dataentity.utils;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class OrmUtils {
    public static IDataEntityType getDataEntityType(Class<?> beanClass) {
        DynamicObjectType type = new DynamicObjectType(beanClass.getName());
        try {
            for (PropertyDescriptor descriptor : Introspector.getBeanInfo(beanClass, Object.class).getPropertyDescriptors()) {
                type.addProperty(new DynamicProperty(descriptor.getName(), "bean"));
            }
        } catch (IntrospectionException e) {
            throw new IllegalArgumentException(e);
        }
        return type;
    }
}
