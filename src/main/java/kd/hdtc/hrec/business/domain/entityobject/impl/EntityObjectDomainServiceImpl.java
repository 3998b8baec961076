package kd.hdtc.hrec.business.domain.entityobject.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.hdtc.hrdbs.common.pojo.metadata.TimeLineConfigParam;
import kd.hdtc.hrec.business.domain.entityobject.IEntityObjectDomainService;
import kd.hdtc.hrec.common.pojo.entityobject.EntityObjectShowParam;

public class EntityObjectDomainServiceImpl implements IEntityObjectDomainService {
    @Override
    public EntityMetadata getEntityStruct(String entityId) {
        return (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
    }

    @Override
    public String getEntityConfigType(String entityNumber) {
        return null;
    }

    @Override
    public DynamicObject getPageStepConfigs(EntityObjectShowParam showParam) {
        return null;
    }

    @Override
    public DynamicObject getPageConfig(Long pageStepConfigEntryId) {
        return null;
    }

    @Override
    public TimeLineConfigParam getTimeLineConfigByTemplateId(String timelineType, String tplNumber) {
        return null;
    }
}
