/*
 * Answers questions about entities for the extension pages by reading platform metadata, type
 * configurations, page step configurations and timeline settings; no method here writes anything.
 * getEntityConfigType and getPageConfig each load every configuration and scan it in memory, so
 * their cost grows with the number of configurations. getPageStepConfigs passes the show parameter
 * through to the page step service.
 */
package kd.hdtc.hrec.business.domain.entityobject.impl;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.hdtc.hrdbs.common.pojo.metadata.TimeLineConfigParam;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hdtc.hrec.business.common.ServiceFactory;
import kd.hdtc.hrec.business.domain.entityobject.IEntityObjectDomainService;
import kd.hdtc.hrec.business.domain.entityobject.entity.IEntityTypeConfigEntityService;
import kd.hdtc.hrec.business.domain.entityobject.entity.IPageStepConfigEntityService;
import kd.hdtc.hrec.common.pojo.entityobject.EntityObjectShowParam;
import kd.hr.hbp.business.service.timeline.dao.TimelineEntityConf;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.hr.hbp.business.helper.timeline.TimelineServiceHelper;

public class EntityObjectDomainServiceImpl implements IEntityObjectDomainService {
    @Override
    public EntityMetadata getEntityStruct(String entityId) {
        // Reads the deployed runtime entity metadata by id; the Entity category is what makes the
        // cast to EntityMetadata hold.
        return (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
    }

    /**
     * The number of the type configuration one of whose templates the entity's form is, or
     * inherits from; null when none is.
     */
    @Override
    public String getEntityConfigType(String entityNumber) {
        FormMetadata form = MetadataUtils.getFormMetadataByNumber(entityNumber);
        if (form == null) {
            return null;
        }
        // Null filters load every type configuration, and the first configuration whose template
        // rows match wins. If two configurations share a template, load order decides which is
        // returned.
        DynamicObject[] configs = ServiceFactory.getService(IEntityTypeConfigEntityService.class).loadDynamicObjectArray(null);
        // Example: a form with id 30 and inherit path "10,20" matches a template row whose tpl.id
        // is 10, 20 or 30. Rows without a template are skipped.
        return Arrays.stream(configs).filter(config -> config.getDynamicObjectCollection("entryentity").stream()
                        .map(row -> row.getString("tpl.id"))
                        .anyMatch(tplId -> tplId != null && (tplId.equals(form.getId()) || Arrays.asList(form.getInheritPath().split(",")).contains(tplId))))
                .map(config -> config.getString("number")).findFirst().orElse(null);
    }

    @Override
    public DynamicObject getPageStepConfigs(EntityObjectShowParam showParam) {
        return ServiceFactory.getService(IPageStepConfigEntityService.class).queryPageStepConfig(showParam);
    }

    /** The step row with this id among all page step configurations, or null. */
    @Override
    public DynamicObject getPageConfig(Long pageStepConfigEntryId) {
        // A null id returns before any configuration is loaded.
        if (pageStepConfigEntryId == null) {
            return null;
        }
        // Step rows are searched across all configurations, because the row id alone does not say
        // which configuration owns the row.
        return Arrays.stream(new HRBaseServiceHelper("hrec_pagestepconfig").loadDynamicObjectArray(null))
                .flatMap(config -> config.getDynamicObjectCollection("entryentity").stream())
                .filter(row -> pageStepConfigEntryId.equals(row.getLong("id"))).findFirst().orElse(null);
    }

    /** The chosen timeline type, else the template's timeline model type, with the template number. */
    @Override
    public TimeLineConfigParam getTimeLineConfigByTemplateId(String timelineType, String tplNumber) {
        TimeLineConfigParam param = new TimeLineConfigParam();
        param.setTplNumber(tplNumber);
        TimelineEntityConf tplConf = TimelineServiceHelper.queryTimelineEntityConf(tplNumber);
        String tplType = tplConf == null ? null : tplConf.getModelTypeEnum().getType();
        // Example: timelineType "" with a template whose model type is X gives X. A template with
        // no timeline configuration gives null unless a type was chosen.
        param.setTimelineType(timelineType == null || timelineType.isEmpty() ? tplType : timelineType);
        return param;
    }
}
