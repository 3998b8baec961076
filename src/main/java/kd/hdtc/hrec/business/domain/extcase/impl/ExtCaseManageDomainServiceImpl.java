/*
 * Loads the case, gives the work to the handler for its casetype, and then saves one task record
 * and one task detail. Both are saved after a success and after a caught runtime failure. The
 * handlers add what they write to a shared DataResultBo as they go, so a failure partway still
 * records the writes already done.
 */
package kd.hdtc.hrec.business.domain.extcase.impl;

import com.alibaba.fastjson.JSON;

import org.apache.commons.lang3.math.NumberUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hdtc.hrec.business.domain.extcase.IExtCaseManageDomainService;
import kd.hdtc.hrec.business.domain.extcase.bo.ExtCaseParamBo;
import kd.hdtc.hrec.business.domain.taskoperate.bo.DataResultBo;

/**
 * Applies an extension case (hrec_extcase) by its case type, and records what it did as a task
 * record (hrec_taskrecord, execstatus "1" done or "0" failed) with one task detail whose result
 * lists the metadata and preset data written.
 */
public class ExtCaseManageDomainServiceImpl implements IExtCaseManageDomainService {
    @Override
    public boolean effect(ExtCaseParamBo param) {
        // A digit string beyond the long range makes Long.valueOf throw here, outside the try, so
        // no task record is written. Any other non-digit id, null included, simply gives no case.
        DynamicObject extCase = NumberUtils.isDigits(param.getExtCaseId())
                ? BusinessDataServiceHelper.loadSingle(Long.valueOf(param.getExtCaseId()), "hrec_extcase") : null;
        DataResultBo result = new DataResultBo();
        String message = null;
        boolean success = false;
        try {
            // Thrown inside the try so that a missing case is still recorded as a failed task,
            // saved with no case.
            if (extCase == null) {
                throw new KDBizException(ResManager.loadKDString("扩展场景不存在：", "ExtCaseManageDomainServiceImpl_0", "hdtc-hrec-business") + param.getExtCaseId());
            }
            switch (extCase.getString("casetype")) {
                case "publishmenu":
                    new PublishMenuCaseHandler().apply(param, result);
                    break;
                case "personfile":
                    new PersonFileCaseHandler().apply(param, result);
                    break;
                case "newentity":
                    new NewEntityCaseHandler().apply(param, result);
                    break;
                default:
                    throw new KDBizException(ResManager.loadKDString("扩展场景类型不支持：", "ExtCaseManageDomainServiceImpl_1", "hdtc-hrec-business") + extCase.getString("casetype"));
            }
            // Reached only when the handler returns normally; any runtime exception from the
            // handler skips this and leaves success false.
            success = true;
        } catch (RuntimeException e) {
            message = e.getMessage();
        }
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("hrec_taskrecord");
        task.set("extcase", extCase);
        task.set("execstatus", success ? "1" : "0");
        task.set("message", message);
        // The task is saved first because the detail points at it.
        SaveServiceHelper.save(new DynamicObject[]{task});
        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("hrec_taskdetail");
        detail.set("task", task);
        detail.set("result", JSON.toJSONString(result));
        detail.set("message", message);
        SaveServiceHelper.save(new DynamicObject[]{detail});
        return success;
    }
}
