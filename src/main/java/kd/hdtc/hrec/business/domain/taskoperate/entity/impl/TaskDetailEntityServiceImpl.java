/*
 * Loads one task detail record by id through an HR base helper fixed to hrec_taskdetail.
 */
package kd.hdtc.hrec.business.domain.taskoperate.entity.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrec.business.domain.taskoperate.entity.ITaskDetailEntityService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class TaskDetailEntityServiceImpl implements ITaskDetailEntityService {
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("hrec_taskdetail");

    @Override
    public DynamicObject queryTaskDetail(Long id) {
        // Each call loads the record afresh; this service keeps no cache.
        return helper.loadSingle(id);
    }
}
