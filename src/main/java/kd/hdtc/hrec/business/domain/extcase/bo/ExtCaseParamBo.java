/*
 * Carries what one extension case run needs; the caller fills it in before
 * ExtCaseManageDomainServiceImpl.effect runs.
 */
package kd.hdtc.hrec.business.domain.extcase.bo;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 扩展场景执行参数
 */
public class ExtCaseParamBo {
    /**
     * Held as text; effect loads the case only when this text is all digits.
     */
    private String extCaseId;
    private String treeNodeId;
    /**
     * The case handlers read keys from this map, such as tplNumber, appId, modelEntityNumber and
     * comboValue.
     */
    private Map<String, Object> caseDataRule;
    /**
     * Its number and name become the key and name of a new entity.
     */
    private DynamicObject bizEntityDy;

    public String getExtCaseId() {
        return extCaseId;
    }

    public void setExtCaseId(String extCaseId) {
        this.extCaseId = extCaseId;
    }

    public void setTreeNodeId(String treeNodeId) {
        this.treeNodeId = treeNodeId;
    }

    public Map<String, Object> getCaseDataRule() {
        return caseDataRule;
    }

    public void setCaseDataRule(Map<String, Object> caseDataRule) {
        this.caseDataRule = caseDataRule;
    }

    public DynamicObject getBizEntityDy() {
        return bizEntityDy;
    }

    public void setBizEntityDy(DynamicObject bizEntityDy) {
        this.bizEntityDy = bizEntityDy;
    }
}
