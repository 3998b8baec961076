// Host stand-in: the designer metadata of an entity: its main entity, entries, fields and
// operations.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.AbstractMetadata;

public class EntityMetadata extends AbstractMetadata {
    private final List<EntityItem<?>> items = new ArrayList<>();
    private final List<Map<String, Object>> operations = new ArrayList<>();

    public List<EntityItem<?>> getItems() {
        return items;
    }

    /** The operations of the entity, each with its key and name. */
    public List<Map<String, Object>> getOperations() {
        return operations;
    }

    public MainEntity getRootEntity() {
        return items.stream().filter(MainEntity.class::isInstance).map(MainEntity.class::cast).findFirst().orElse(null);
    }
}
