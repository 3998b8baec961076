// Host stand-in: an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
}
