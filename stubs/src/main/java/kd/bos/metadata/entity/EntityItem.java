// Host stand-in: an item of entity metadata (the main entity, an entry or a field).
package kd.bos.metadata.entity;

import kd.bos.metadata.AbstractElement;

public class EntityItem<T> extends AbstractElement {
}
