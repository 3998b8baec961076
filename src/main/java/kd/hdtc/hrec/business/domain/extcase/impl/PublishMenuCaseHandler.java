/*
 * Turns a form into a visible menu of an app from the rule's publish configuration. The form and
 * app are read first, and both must exist. Then the app's menu for the same parent and form is
 * reused or created, renamed after the form and saved. The saved menu's key goes into the result
 * before the menu configuration is passed on for binding.
 */
package kd.hdtc.hrec.business.domain.extcase.impl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hdtc.hrec.business.domain.extcase.bo.ExtCaseParamBo;
import kd.hdtc.hrec.business.domain.taskoperate.bo.DataResultBo;

/**
 * 发布菜单：binds the entity's menu (rule menuPublishCfg and menuCfg). The form becomes a menu of
 * the app (bos_devportal_appmenu under the menu menuid, opening the form), and is bound to the
 * menu of menuCfg (NewEntityCaseHandler.bindMenu); the records written go into the result.
 */
class PublishMenuCaseHandler {
    @SuppressWarnings("unchecked")
    void apply(ExtCaseParamBo param, DataResultBo result) {
        Map<String, Object> publishCfg = (Map<String, Object>) param.getCaseDataRule().get("menuPublishCfg");
        Map<String, Object> menuCfg = (Map<String, Object>) param.getCaseDataRule().get("menuCfg");
        FormMetadata form = (FormMetadata) MetadataDao.readRuntimeMeta((String) publishCfg.get("formId"), MetaCategory.Form);
        DynamicObject app = BusinessDataServiceHelper.loadSingle(publishCfg.get("appId"), "bos_devportal_bizapp");
        if (form == null || app == null) {
            // The message ends with the whole publish configuration, so the bad formId or appId
            // shows; nothing has been saved at this point.
            throw new KDBizException(ResManager.loadKDString("发布菜单的表单或应用不存在：", "PublishMenuCaseHandler_0", "hdtc-hrec-business") + publishCfg);
        }
        Object parentId = publishCfg.get("menuid");
        // Matching on app, parent and form key makes a rerun update one row, e.g. publishing form
        // F under parent P twice leaves a single menu.
        DynamicObject menu = BusinessDataServiceHelper.loadSingle("bos_devportal_appmenu", new QFilter("app.id", "=", app.getPkValue())
                .and("parentid", "=", parentId).and("formid", "=", form.getKey()).toArray());
        if (menu == null) {
            menu = BusinessDataServiceHelper.newDynamicObject("bos_devportal_appmenu");
            menu.set("app", app);
            menu.set("parentid", parentId);
            menu.set("formid", form.getKey());
        }
        // A form with no name gets its key as the menu name.
        menu.set("name", form.getName() == null ? new LocaleString(form.getKey()) : form.getName());
        menu.set("visible", Boolean.TRUE);
        SaveServiceHelper.save(new DynamicObject[]{menu});
        NewEntityCaseHandler.addPresetData(result, "bos_devportal_appmenu", menu.getPkValue());
        NewEntityCaseHandler.bindMenu(menuCfg, result);
    }
}
