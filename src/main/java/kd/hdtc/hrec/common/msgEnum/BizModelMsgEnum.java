/*
 * Localized prompt texts read from the hdtc-hrec-common resources by their resource id.
 */
package kd.hdtc.hrec.common.msgEnum;

import kd.bos.dataentity.resource.ResManager;

/**
 * 业务模型提示信息
 */
public enum BizModelMsgEnum {
    CURR_SELECT_PROP_NOT_DELETE("当前选中的字段【%s】不允许删除。", "BizModelMsgEnum_0");

    private final String message;
    private final String resourceId;

    BizModelMsgEnum(String message, String resourceId) {
        this.message = message;
        this.resourceId = resourceId;
    }

    /**
     * Returns the text with its %s still in place.
     */
    public String get() {
        return ResManager.loadKDString(message, resourceId, "hdtc-hrec-common");
    }
}
