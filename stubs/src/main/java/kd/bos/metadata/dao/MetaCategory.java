// Host stand-in: the kinds of saved metadata.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form, Entity
}
