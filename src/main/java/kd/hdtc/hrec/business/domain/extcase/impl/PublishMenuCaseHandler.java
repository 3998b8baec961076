package kd.hdtc.hrec.business.domain.extcase.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hdtc.hrec.business.domain.extcase.bo.ExtCaseParamBo;
import kd.hdtc.hrec.business.domain.taskoperate.bo.DataResultBo;
import kd.hdtc.hrec.business.domain.taskoperate.bo.PresetDataBo;
import kd.hdtc.hrec.business.domain.taskoperate.bo.PresetDataResultBo;

/**
 * 发布菜单：binds the entity's menu (rule menuPublishCfg and menuCfg). The form becomes a menu of
 * the app (bos_devportal_appmenu under the menu menuid, opening the form), and the relation
 * configurations of that menu and form (hrec_menurelcfg, made when there is none) take the values
 * of menuCfg; the records written go into the result.
 */
class PublishMenuCaseHandler {
    @SuppressWarnings("unchecked")
    void apply(ExtCaseParamBo param, DataResultBo result) {
        Map<String, Object> publishCfg = (Map<String, Object>) param.getCaseDataRule().get("menuPublishCfg");
        Map<String, Object> menuCfg = (Map<String, Object>) param.getCaseDataRule().get("menuCfg");
        FormMetadata form = (FormMetadata) MetadataDao.readRuntimeMeta((String) publishCfg.get("formId"), MetaCategory.Form);
        DynamicObject app = BusinessDataServiceHelper.loadSingle(publishCfg.get("appId"), "bos_devportal_bizapp");
        if (form == null || app == null) {
            throw new IllegalArgumentException("发布菜单的表单或应用不存在：" + publishCfg);
        }
        Object parentId = publishCfg.get("menuid");
        DynamicObject menu = BusinessDataServiceHelper.loadSingle("bos_devportal_appmenu", new QFilter("app.id", "=", app.getPkValue())
                .and("parentid", "=", parentId).and("formid", "=", form.getKey()).toArray());
        if (menu == null) {
            menu = BusinessDataServiceHelper.newDynamicObject("bos_devportal_appmenu");
            menu.set("app", app);
            menu.set("parentid", parentId);
            menu.set("formid", form.getKey());
        }
        menu.set("name", form.getName() == null ? new LocaleString(form.getKey()) : form.getName());
        menu.set("visible", Boolean.TRUE);
        record(result, "bos_devportal_appmenu", List.of(menu));

        DynamicObject formRow = BusinessDataServiceHelper.loadSingle("bos_formmeta",
                new QFilter("number", "=", menuCfg.get("form.number")).toArray());
        List<DynamicObject> cfgs = new ArrayList<>(List.of(BusinessDataServiceHelper.load("hrec_menurelcfg", "id",
                new QFilter("menuid", "=", menuCfg.get("menuid")).and("form.id", "=", formRow == null ? null : formRow.getPkValue()).toArray())));
        if (cfgs.isEmpty()) {
            DynamicObject cfg = BusinessDataServiceHelper.newDynamicObject("hrec_menurelcfg");
            cfg.set("type", "munu");
            cfg.set("status", "C");
            cfg.set("enable", "1");
            cfg.set("form", formRow);
            cfgs.add(cfg);
        }
        cfgs.forEach(cfg -> menuCfg.forEach((key, value) -> {
            if (!key.contains(".")) {
                cfg.set(key, value);
            }
        }));
        record(result, "hrec_menurelcfg", cfgs);
    }

    /** Saves the records and lists them in the result under their entity. */
    private static void record(DataResultBo result, String entity, List<DynamicObject> records) {
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        PresetDataResultBo written = new PresetDataResultBo();
        written.setNumber(entity);
        written.setIdList(records.stream().map(row -> {
            PresetDataBo id = new PresetDataBo();
            id.setId(row.getPkValue());
            return id;
        }).toList());
        result.getPresetData().add(written);
    }
}
