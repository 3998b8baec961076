// Host stand-in: a base-data field element: the entity (metadata id) it refers to.
package kd.bos.metadata.entity.businessfield;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.metadata.entity.commonfield.Field;

public class BasedataField extends Field<DynamicProperty> {
    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
