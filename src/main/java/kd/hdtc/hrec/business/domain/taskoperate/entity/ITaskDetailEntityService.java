package kd.hdtc.hrec.business.domain.taskoperate.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 任务明细
 */
public interface ITaskDetailEntityService {
    /**
     * The hrec_taskdetail record with this id, or null.
     */
    DynamicObject queryTaskDetail(Long id);
}
