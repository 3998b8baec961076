package kd.hdtc.hrec.business.domain.entityobject.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrec.common.pojo.entityobject.EntityObjectShowParam;

/**
 * 页面步骤配置
 */
public interface IPageStepConfigEntityService {
    /** The page step configuration of the wizard opened with this parameter. */
    DynamicObject queryPageStepConfig(EntityObjectShowParam showParam);
}
