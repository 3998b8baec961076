// Host stand-in: the designer metadata of an entity: its main entity, entries and fields.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.AbstractMetadata;

public class EntityMetadata extends AbstractMetadata {
    private final List<EntityItem<?>> items = new ArrayList<>();

    public List<EntityItem<?>> getItems() {
        return items;
    }

    public MainEntity getRootEntity() {
        return items.stream().filter(MainEntity.class::isInstance).map(MainEntity.class::cast).findFirst().orElse(null);
    }
}
