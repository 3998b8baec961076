/*
 * Builds the related-form list for one menu. It first collects form ids from the menu record and
 * the given relation configurations, then reads each form, classifies it, and appends the other
 * original forms of its entity. The input set drops repeated ids, and the added set keeps a form
 * from appearing a second time as a sibling. appNumber is used only in the log message.
 */
package kd.hdtc.hrec.business.common.resolver;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hdtc.hrdbs.common.enums.EntityModelTypeEum;
import kd.hdtc.hrec.business.common.model.RelatedFormMetadata;

/**
 * 菜单关联表单元数据解析：the forms a menu of an app relates to: the form the menu opens
 * (bos_devportal_appmenu.formid) and the forms of its relation configurations, each followed by the
 * other original forms of its entity. A PC form of an entity (not a dynamic or mobile form) is a
 * business object with a filter list; every form is a layout page.
 */
public class MenuFormMetadataResolver {
    private static final Log LOG = LogFactory.getLog(MenuFormMetadataResolver.class);
    private final String menuId;
    private final String appNumber;
    private final String appId;

    public MenuFormMetadataResolver(String menuId, String appNumber, String appId) {
        this.menuId = menuId;
        this.appNumber = appNumber;
        this.appId = appId;
    }

    /**
     * menuRelCfgs must not be null; the form.id of each row is taken as a form id.
     */
    public List<RelatedFormMetadata> resolve(List<DynamicObject> menuRelCfgs) {
        Set<String> formIds = new LinkedHashSet<>();
        // Filtering on both the menu id and app.id means a menu belonging to another app loads
        // nothing, leaving only the configured forms.
        DynamicObject menu = BusinessDataServiceHelper.loadSingle("bos_devportal_appmenu",
                new QFilter("id", "=", menuId).and("app.id", "=", appId).toArray());
        // The menu's formid field holds a form number, which is converted to an id here. An
        // unknown number is treated like a missing menu.
        if (menu != null && MetadataDao.getIdByNumber(menu.getString("formid"), MetaCategory.Form) != null) {
            formIds.add(MetadataDao.getIdByNumber(menu.getString("formid"), MetaCategory.Form));
        } else {
            LOG.info("menu {} of app {} opens no known form", menuId, appNumber);
        }
        // Configured forms come after the menu's own form; the LinkedHashSet keeps that order and
        // drops duplicates.
        menuRelCfgs.forEach(cfg -> formIds.add(cfg.getString("form.id")));
        List<RelatedFormMetadata> result = new ArrayList<>();
        Set<String> added = new LinkedHashSet<>();
        for (String formId : formIds) {
            FormMetadata form = (FormMetadata) MetadataDao.readRuntimeMeta(formId, MetaCategory.Form);
            // A form without runtime metadata is skipped before added.add runs, so its id is not
            // used up. A form that an earlier form already added as a sibling is skipped here too,
            // so it keeps that sibling's false flags.
            if (form == null || !added.add(formId)) {
                continue;
            }
            EntityMetadata entity = (EntityMetadata) MetadataDao.readRuntimeMeta(form.getEntityId(), MetaCategory.Entity);
            // For example, a PC bill form with an entity gives businessObject and filterList true.
            // A dynamic form gives both false but is still a layout page.
            boolean businessObject = form.getEntityId() != null
                    && !EntityModelTypeEum.DynamicFormModel.name().equals(form.getModelType())
                    && !EntityModelTypeEum.MobileFormModel.name().equals(form.getModelType());
            result.add(new RelatedFormMetadata(form, entity, businessObject, true, businessObject));
            // A form without an entity has no sibling forms to add.
            if (form.getEntityId() == null) {
                continue;
            }
            for (String otherId : MetadataDao.getFormIdsOfEntity(form.getEntityId())) {
                FormMetadata other = (FormMetadata) MetadataDao.readRuntimeMeta(otherId, MetaCategory.Form);
                // Siblings with a master id are left out. added.add also filters out the form
                // itself and any sibling already listed, and siblings are always added with
                // businessObject and filterList false.
                if (other.getMasterId() == null && added.add(otherId)) {
                    result.add(new RelatedFormMetadata(other, entity, false, true, false));
                }
            }
        }
        return result;
    }
}
