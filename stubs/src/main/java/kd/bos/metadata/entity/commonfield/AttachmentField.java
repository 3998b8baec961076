// Host stand-in: an attachment field element.
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class AttachmentField extends Field<DynamicProperty> {
}
