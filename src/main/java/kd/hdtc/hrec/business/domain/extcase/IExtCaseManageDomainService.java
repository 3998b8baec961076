package kd.hdtc.hrec.business.domain.extcase;

import kd.hdtc.hrec.business.domain.extcase.bo.ExtCaseParamBo;

/**
 * 扩展场景管理
 */
public interface IExtCaseManageDomainService {
    /**
     * Applies the extension case with its rule; records a task record of what it did and tells
     * whether it succeeded.
     */
    boolean effect(ExtCaseParamBo param);
}
