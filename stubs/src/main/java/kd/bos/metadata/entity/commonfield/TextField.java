// Host stand-in: a text field element.
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextField extends Field<DynamicProperty> {
    private int maxLength = 255;
    private int minLength;

    public int getMaxLength() {
        return maxLength;
    }

    public int getMinLength() {
        return minLength;
    }
}
