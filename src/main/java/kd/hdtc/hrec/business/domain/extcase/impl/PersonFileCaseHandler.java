package kd.hdtc.hrec.business.domain.extcase.impl;

import kd.hdtc.hrec.business.domain.extcase.bo.ExtCaseParamBo;
import kd.hdtc.hrec.business.domain.taskoperate.bo.DataResultBo;

/**
 * 附表扩展档案：adds the sub-table to the chosen person files (rule comboValue, modelEntityNumber); what it writes goes into the result.
 */
class PersonFileCaseHandler {
    void apply(ExtCaseParamBo param, DataResultBo result) {
        throw new UnsupportedOperationException("not written yet");
    }
}
