package kd.hdtc.hrec.business.domain.extcase.impl;

import kd.hdtc.hrec.business.domain.extcase.bo.ExtCaseParamBo;
import kd.hdtc.hrec.business.domain.taskoperate.bo.DataResultBo;

/**
 * 新建实体：creates the new entity from its template (rule tplNumber, appId, menuCfg ...); what it writes goes into the result.
 */
class NewEntityCaseHandler {
    void apply(ExtCaseParamBo param, DataResultBo result) {
        throw new UnsupportedOperationException("not written yet");
    }
}
