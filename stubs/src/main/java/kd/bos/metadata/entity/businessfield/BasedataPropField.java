// Host stand-in: a base-data property field element: the base-data field (by id) and the
// property of its entity that it shows.
package kd.bos.metadata.entity.businessfield;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.metadata.entity.commonfield.Field;

public class BasedataPropField extends Field<DynamicProperty> {
    private String refBaseFieldId;
    private String refDisplayProp;

    public String getRefBaseFieldId() {
        return refBaseFieldId;
    }

    public void setRefBaseFieldId(String refBaseFieldId) {
        this.refBaseFieldId = refBaseFieldId;
    }

    public String getRefDisplayProp() {
        return refDisplayProp;
    }

    public void setRefDisplayProp(String refDisplayProp) {
        this.refDisplayProp = refDisplayProp;
    }
}
