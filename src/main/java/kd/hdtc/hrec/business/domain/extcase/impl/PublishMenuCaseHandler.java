package kd.hdtc.hrec.business.domain.extcase.impl;

import kd.hdtc.hrec.business.domain.extcase.bo.ExtCaseParamBo;
import kd.hdtc.hrec.business.domain.taskoperate.bo.DataResultBo;

/**
 * 发布菜单：binds the entity's menu (rule menuPublishCfg and menuCfg); what it writes goes into the result.
 */
class PublishMenuCaseHandler {
    void apply(ExtCaseParamBo param, DataResultBo result) {
        throw new UnsupportedOperationException("not written yet");
    }
}
