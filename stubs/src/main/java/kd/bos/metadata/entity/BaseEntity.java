// Host stand-in: the main entity element of base-data metadata.
package kd.bos.metadata.entity;

public class BaseEntity extends MainEntity {
}
