// Host stand-in: the in-memory metadata store: form and entity metadata by id and by number.
package kd.bos.metadata.dao;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.id.ID;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;

public class MetadataDao {
    private static final Map<String, AbstractMetadata> BY_ID = new ConcurrentHashMap<>();
    private static final Map<String, String> ID_BY_NUMBER = new ConcurrentHashMap<>();

    public static void clear() {
        BY_ID.clear();
        ID_BY_NUMBER.clear();
    }

    public static String save(AbstractMetadata metadata) {
        if (metadata.getId() == null) {
            metadata.setId(ID.genStringId());
        }
        BY_ID.put(metadata.getId(), metadata);
        ID_BY_NUMBER.put(category(metadata) + ":" + metadata.getKey(), metadata.getId());
        return metadata.getId();
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        return ID_BY_NUMBER.get(category + ":" + number);
    }

    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        AbstractMetadata metadata = id == null ? null : BY_ID.get(id);
        return metadata != null && category(metadata) == category ? metadata : null;
    }

    public static AbstractMetadata readMeta(String id, MetaCategory category) {
        return readRuntimeMeta(id, category);
    }

    private static MetaCategory category(AbstractMetadata metadata) {
        return metadata instanceof EntityMetadata ? MetaCategory.Entity : MetaCategory.Form;
    }
}
