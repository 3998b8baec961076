// Host stand-in: a decimal field element.
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalField extends Field<DynamicProperty> {
    private int scale = 10;

    public int getScale() {
        return scale;
    }
}
