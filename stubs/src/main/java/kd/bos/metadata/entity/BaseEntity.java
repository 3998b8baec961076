// Host stand-in: an entity element of entity metadata (the main entity or an entry), as opposed
// to a field.
package kd.bos.metadata.entity;

public class BaseEntity extends EntityItem<Object> {
}
