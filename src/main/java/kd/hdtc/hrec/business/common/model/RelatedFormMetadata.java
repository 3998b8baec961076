/*
 * Holds a form and/or an entity related to a menu or an entity, together with three flags set by
 * the resolvers. The key and name prefer the form and fall back to the entity.
 */
package kd.hdtc.hrec.business.common.model;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

/**
 * 关联表单元数据：a form or entity related to a menu or an entity, and what it is to it.
 */
public class RelatedFormMetadata {
    private final FormMetadata formMetadata;
    private final EntityMetadata entityMetadata;
    /**
     * True unless a form exists and is a dynamic or mobile form. MenuFormMetadataResolver also
     * sets it false for forms without an entity and for sibling forms.
     */
    private final boolean businessObject;
    /**
     * The menu resolver sets this true for every form it adds; the embed resolver always sets it
     * false.
     */
    private final boolean layoutPage;
    /**
     * In the menu resolver this equals businessObject for the menu's own and configured forms, and
     * is false for their siblings.
     */
    private final boolean filterList;

    public RelatedFormMetadata(FormMetadata formMetadata, EntityMetadata entityMetadata, boolean businessObject,
                               boolean layoutPage, boolean filterList) {
        this.formMetadata = formMetadata;
        this.entityMetadata = entityMetadata;
        this.businessObject = businessObject;
        this.layoutPage = layoutPage;
        this.filterList = filterList;
    }

    /** The number of the form, else of the entity. */
    public String getKey() {
        // At least one of form and entity must be non-null, or this throws NullPointerException.
        // Both resolvers only build instances that satisfy this.
        return formMetadata != null ? formMetadata.getKey() : entityMetadata.getKey();
    }

    public Object getName() {
        // Returned as Object, so callers get whatever name type the metadata holds.
        return formMetadata != null ? formMetadata.getName() : entityMetadata.getName();
    }

    public FormMetadata getFormMetadata() {
        return formMetadata;
    }

    public EntityMetadata getEntityMetadata() {
        return entityMetadata;
    }

    public boolean isBusinessObject() {
        return businessObject;
    }

    public boolean isLayoutPage() {
        return layoutPage;
    }

    public boolean isFilterList() {
        return filterList;
    }
}
