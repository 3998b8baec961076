/*
 * apply checks the template and the new number, then saves the entity metadata, then the form
 * metadata that points at it, then the optional timeline configuration and menu binding, in that
 * order. Each save is separate, and nothing is undone when a later step fails. The entity's save
 * is recorded in the result only after the form is saved. derive and inherit are the building
 * steps: derive gives new metadata its key, owner and inherit path, and inherit copies one
 * template element. PersonFileCaseHandler also uses derive.
 */
package kd.hdtc.hrec.business.domain.extcase.impl;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.isv.ISVService;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hdtc.hrdbs.common.pojo.metadata.TimeLineConfigParam;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hdtc.hrec.business.domain.extcase.bo.ExtCaseParamBo;
import kd.hdtc.hrec.business.domain.taskoperate.bo.DataResultBo;
import kd.hdtc.hrec.business.domain.taskoperate.bo.MetadataDataResultBo;
import kd.hdtc.hrec.business.domain.taskoperate.bo.PresetDataBo;
import kd.hdtc.hrec.business.domain.taskoperate.bo.PresetDataResultBo;

/**
 * 新建实体：creates the entity (bizEntityDy number and name) from template rule.tplNumber: an entity
 * and a form of the current ISV in app rule.appId that inherit the template's (inherit path, the
 * template's elements as inherited copies, a table of their own). rule.timeLineConfig gives the new
 * entity its timeline configuration, rule.menuCfg binds it to the menu. What it writes goes into
 * the result.
 */
class NewEntityCaseHandler {
    void apply(ExtCaseParamBo param, DataResultBo result) {
        Map<String, Object> rule = param.getCaseDataRule();
        // This number becomes the key of both the entity and the form, and the basis of the table
        // name.
        String number = param.getBizEntityDy().getString("number");
        String tplNumber = (String) rule.get("tplNumber");
        FormMetadata tplForm = MetadataUtils.getFormMetadataByNumber(tplNumber);
        if (tplForm == null) {
            throw new KDBizException(ResManager.loadKDString("模板不存在：", "NewEntityCaseHandler_0", "hdtc-hrec-business") + tplNumber);
        }
        // Both checks run before anything is saved, so a missing template or a number already used
        // by a form leaves no metadata behind.
        if (MetadataDao.getIdByNumber(number, MetaCategory.Form) != null) {
            throw new KDBizException(ResManager.loadKDString("编码重复：", "NewEntityCaseHandler_1", "hdtc-hrec-business") + number);
        }
        LocaleString name = new LocaleString(param.getBizEntityDy().getString("name"));
        String appId = (String) rule.get("appId");

        // A template form without readable entity metadata still goes ahead, and the entity then
        // gets no inherit path and no items.
        EntityMetadata tplEntity = (EntityMetadata) MetadataDao.readRuntimeMeta(tplForm.getEntityId(), MetaCategory.Entity);
        EntityMetadata entity = derive(new EntityMetadata(), tplEntity, number, name, appId);
        (tplEntity == null ? Collections.<EntityItem<?>>emptyList() : tplEntity.getItems()).forEach(item -> {
            // Every entity item is copied and marked inherited; only the main entity is renamed
            // afterwards.
            EntityItem<?> copy = inherit(item);
            // Example: number "ab_leave" gives the main entity the key ab_leave and the table
            // t_ab_leave, so the new entity keeps its rows in a table of its own.
            if (copy instanceof MainEntity) {
                copy.setKey(number);
                copy.setName(name);
                ((MainEntity) copy).setTableName("t_" + number);
            }
            entity.getItems().add(copy);
        });
        // Saved before the form, which refers to the entity through its id.
        MetadataDao.save(entity);

        FormMetadata form = derive(new FormMetadata(), tplForm, number, name, appId);
        form.setEntityId(entity.getId());
        form.setModelType(tplForm.getModelType());
        // Form items are copied as they are apart from the inherited mark; unlike the main entity,
        // no form item is renamed.
        tplForm.getItems().forEach(item -> form.getItems().add(inherit(item)));
        MetadataDao.save(form);
        // One metadata record covers both the entity and the form, since they share the number.
        MetadataDataResultBo metadata = new MetadataDataResultBo();
        metadata.setMetadataNumber(number);
        result.getMetadata().add(metadata);

        // timeLineConfig arrives as a JSON string of TimeLineConfigParam, and only its timeline
        // type is read here.
        TimeLineConfigParam timeline = rule.get("timeLineConfig") == null ? null
                : JSON.parseObject((String) rule.get("timeLineConfig"), TimeLineConfigParam.class);
        // A missing rule or an empty type means no timeline configuration is written.
        if (timeline != null && StringUtils.isNotEmpty(timeline.getTimelineType())) {
            DynamicObject conf = BusinessDataServiceHelper.newDynamicObject("hbp_timelineentityconf");
            conf.set("entitynumber", number);
            conf.set("modeltype", timeline.getTimelineType());
            SaveServiceHelper.save(new DynamicObject[]{conf});
            // The configuration's primary key goes into the result so that the preset data written
            // can be traced.
            addPresetData(result, "hbp_timelineentityconf", conf.getPkValue());
        }
        bindMenu(rule.get("menuCfg"), result);
    }

    /**
     * Binds the form menuCfg["form.number"] to menu menuCfg.menuid (hrec_menurelcfg of type "munu",
     * published as menuCfg.ispublished says), updating the binding that exists; no menu id: nothing.
     */
    @SuppressWarnings("unchecked")
    static void bindMenu(Object menuCfgValue, DataResultBo result) {
        // A menuCfg that is not a map throws ClassCastException, which effect records as a failed
        // task.
        Map<String, Object> menuCfg = (Map<String, Object>) menuCfgValue;
        String menuId = menuCfg == null ? null : (String) menuCfg.get("menuid");
        if (StringUtils.isEmpty(menuId)) {
            return;
        }
        // form.number names the form to bind. If no metadata row is found, the binding is still
        // made, but without a form.
        DynamicObject formRow = MetadataUtils.queryMetaEntityInfo((String) menuCfg.get("form.number"));
        DynamicObject binding = formRow == null ? null : BusinessDataServiceHelper.loadSingle("hrec_menurelcfg",
                new QFilter[]{new QFilter("menuid", "=", menuId).and("form.id", "=", formRow.getPkValue())});
        // These defaults are set only on a new binding; an existing binding keeps its type, status
        // and enable values.
        if (binding == null) {
            binding = BusinessDataServiceHelper.newDynamicObject("hrec_menurelcfg");
            binding.set("menuid", menuId);
            binding.set("type", "munu");
            binding.set("form", formRow);
            binding.set("status", "C");
            binding.set("enable", "1");
        }
        // Only a Boolean TRUE publishes. A string "true" or a missing flag gives false, and this
        // applies to an existing binding too.
        binding.set("ispublished", Boolean.TRUE.equals(menuCfg.get("ispublished")));
        SaveServiceHelper.save(new DynamicObject[]{binding});
        addPresetData(result, "hrec_menurelcfg", binding.getPkValue());
    }

    /**
     * Each call adds a separate entry holding a single id, so two rows of one entity become two
     * entries.
     */
    static void addPresetData(DataResultBo result, String entityNumber, Object id) {
        PresetDataBo data = new PresetDataBo();
        data.setId(id);
        PresetDataResultBo preset = new PresetDataResultBo();
        preset.setNumber(entityNumber);
        preset.setIdList(Collections.singletonList(data));
        result.getPresetData().add(preset);
    }

    /** New metadata of the current ISV inheriting the template (its inherit path, then its id). */
    static <T extends AbstractMetadata> T derive(T metadata, AbstractMetadata tpl, String number, LocaleString name, String appId) {
        metadata.setKey(number);
        metadata.setName(name);
        // The new metadata belongs to the current ISV, not to the template's owner.
        metadata.setIsv(ISVService.getISVInfo().getId());
        metadata.setBizappId(appId);
        if (tpl != null) {
            // Example: a template with path "10,20" and id 30 gives "10,20,30"; an empty path
            // gives "30".
            metadata.setInheritPath(StringUtils.isEmpty(tpl.getInheritPath()) ? tpl.getId() : tpl.getInheritPath() + "," + tpl.getId());
        }
        return metadata;
    }

    /** A copy of a template element, marked inherited. */
    @SuppressWarnings("unchecked")
    private static <T extends AbstractElement> T inherit(T element) {
        try {
            // The class needs a no-argument constructor; without one, the
            // ReflectiveOperationException is rethrown below as IllegalStateException.
            T copy = (T) element.getClass().getDeclaredConstructor().newInstance();
            // Walks up the superclasses, stopping before Object, so fields declared in every
            // superclass are copied too; static fields are skipped.
            for (Class<?> type = element.getClass(); type != Object.class; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers())) {
                        field.setAccessible(true);
                        // Values are copied by reference, so nested objects are shared between the
                        // template element and the copy.
                        field.set(copy, field.get(element));
                    }
                }
            }
            // Set after the field copy so that the copied inherit flag cannot overwrite it.
            copy.setInherit(Boolean.TRUE);
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("element not copied: " + element.getKey(), e);
        }
    }
}
