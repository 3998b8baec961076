// Host stand-in: the in-memory metadata store: form and entity metadata by id and by number (a form
// and its entity may share an id, as the platform's do).
// Saving also writes the platform's table row of the metadata (bos_formmeta or bos_entitymeta) to
// the data store, as the platform keeps both.
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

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
        BY_ID.put(category(metadata) + ":" + metadata.getId(), metadata);
        ID_BY_NUMBER.put(category(metadata) + ":" + metadata.getKey(), metadata.getId());
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(
                metadata instanceof EntityMetadata ? "bos_entitymeta" : "bos_formmeta");
        row.set("id", metadata.getId());
        row.set("number", metadata.getKey());
        row.set("name", metadata.getName());
        row.set("isv", metadata.getIsv());
        row.set("bizappid", metadata.getBizappId());
        row.set("inheritpath", metadata.getInheritPath());
        if (metadata instanceof EntityMetadata) {
            row.set("dentityid", metadata.getId());
        } else {
            FormMetadata form = (FormMetadata) metadata;
            row.set("modeltype", form.getModelType());
            row.set("masterid", form.getMasterId());
            row.set("basedatafield", form.getEntityId());
        }
        DataStore.save(row);
        return metadata.getId();
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        return number == null ? null : ID_BY_NUMBER.get(category + ":" + number);
    }

    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        return id == null ? null : BY_ID.get(category + ":" + id);
    }

    /** The forms of an entity (or the form with that id), and their extensions at any depth. */
    public static List<String> getFormIdsOfEntity(String entityId) {
        Set<String> ids = new LinkedHashSet<>();
        BY_ID.values().stream().filter(FormMetadata.class::isInstance).map(FormMetadata.class::cast)
                .filter(form -> entityId.equals(form.getId()) || entityId.equals(form.getEntityId()))
                .forEach(form -> ids.add(form.getId()));
        int size;
        do {
            size = ids.size();
            BY_ID.values().stream().filter(FormMetadata.class::isInstance).map(FormMetadata.class::cast)
                    .filter(form -> ids.contains(form.getMasterId())).forEach(form -> ids.add(form.getId()));
        } while (ids.size() != size);
        return new ArrayList<>(ids);
    }

    private static MetaCategory category(AbstractMetadata metadata) {
        return metadata instanceof EntityMetadata ? MetaCategory.Entity : MetaCategory.Form;
    }
}
