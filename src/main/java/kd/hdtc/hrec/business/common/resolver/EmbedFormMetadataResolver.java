/*
 * For one entity number, collects the entity itself plus the source forms of the mirror controls
 * on its form. Entries are deduplicated by number and kept in first-seen order. resolve walks the
 * form's items, and add reads the metadata for one number and decides whether it is a business
 * object. Layout page and filter list are always false here.
 */
package kd.hdtc.hrec.business.common.resolver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.ext.hr.metadata.form.control.mirror.MirrorControlAp;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.hdtc.hrdbs.common.enums.EntityModelTypeEum;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hdtc.hrec.business.common.model.RelatedFormMetadata;

/**
 * 内嵌表单元数据解析：the entity and the business objects embedded in its form (the source forms
 * of its mirror controls), each once, the entity first. A dynamic or mobile form is no business
 * object; a number with neither form nor entity metadata is left out.
 */
public class EmbedFormMetadataResolver {
    private final String originalEntityNumber;

    public EmbedFormMetadataResolver(String originalEntityNumber) {
        this.originalEntityNumber = originalEntityNumber;
    }

    public List<RelatedFormMetadata> resolve() {
        // Keying a LinkedHashMap by number deduplicates and keeps order at once: the entity comes
        // first, then mirror sources in item order.
        Map<String, RelatedFormMetadata> related = new LinkedHashMap<>();
        add(related, originalEntityNumber);
        // The entity's own form is read here a second time, after add, in order to walk its items.
        FormMetadata form = MetadataUtils.getFormMetadataByNumber(originalEntityNumber);
        if (form != null) {
            // Items that are not mirror controls, and mirror controls without parameters, are
            // skipped. A source number equal to the entity's, or already added, is ignored inside
            // add.
            form.getItems().stream().filter(MirrorControlAp.class::isInstance)
                    .map(item -> ((MirrorControlAp) item).getMirrorParam()).filter(Objects::nonNull)
                    .forEach(param -> add(related, param.getSrcFormNumber()));
        }
        return new ArrayList<>(related.values());
    }

    private static void add(Map<String, RelatedFormMetadata> related, String number) {
        // Checking for an existing number first means each number's metadata is read at most once
        // per resolve.
        if (number == null || related.containsKey(number)) {
            return;
        }
        FormMetadata form = MetadataUtils.getFormMetadataByNumber(number);
        // When the form names an entity, that entity is read from runtime metadata by its id. With
        // no form, or a form without an entity id, the entity is looked up by the number itself.
        EntityMetadata entity = form != null && form.getEntityId() != null
                ? (EntityMetadata) MetadataDao.readRuntimeMeta(form.getEntityId(), MetaCategory.Entity)
                : MetadataUtils.getEntityMetadataByNumber(number);
        // A number with neither metadata adds nothing, so every stored entry has at least one of
        // the two.
        if (form == null && entity == null) {
            return;
        }
        // && binds tighter than ||, so this is true when there is no form, or when the form's
        // model type is neither DynamicFormModel nor MobileFormModel. For example, a number with
        // only entity metadata gives true, and a dynamic form gives false.
        boolean businessObject = form == null || !EntityModelTypeEum.DynamicFormModel.name().equals(form.getModelType())
                && !EntityModelTypeEum.MobileFormModel.name().equals(form.getModelType());
        related.put(number, new RelatedFormMetadata(form, entity, businessObject, false, false));
    }
}
