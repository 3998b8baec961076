// Host stand-in: a big integer field element.
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BigIntField extends Field<DynamicProperty> {
}
