package kd.hdtc.hrec.business.domain.entityobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.entity.EntityMetadata;
import kd.hdtc.hrdbs.common.pojo.metadata.TimeLineConfigParam;
import kd.hdtc.hrec.common.pojo.entityobject.EntityObjectShowParam;

/**
 * 实体对象
 */
public interface IEntityObjectDomainService {
    /** The metadata of the entity with this id. */
    EntityMetadata getEntityStruct(String entityId);

    /** The number of the type configuration the entity belongs to. */
    String getEntityConfigType(String entityNumber);

    /** The page step configuration of the wizard opened with this parameter. */
    DynamicObject getPageStepConfigs(EntityObjectShowParam showParam);

    /** The row of a page step configuration, by its id, or null. */
    DynamicObject getPageConfig(Long pageStepConfigEntryId);

    /** The timeline settings of an entity made from the template. */
    TimeLineConfigParam getTimeLineConfigByTemplateId(String timelineType, String tplNumber);
}
