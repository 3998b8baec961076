/*
 * Gathers what opening the model designer needs: entity id, open type with its tab, and target
 * container key. These are fixed at construction, while the callback settings are set afterwards.
 */
package kd.hdtc.hrec.common.pojo.entityobject;

import kd.bos.form.plugin.IFormPlugin;
import kd.hdtc.hrec.common.enums.BosDesignerOpenTypeEnum;

/**
 * 打开业务模型设计器参数
 */
public class OpenBosExtDesignerParam {
    private final String entityId;
    /**
     * The enum supplies both the open type and the tab key.
     */
    private final BosDesignerOpenTypeEnum openTypeEnum;
    private final String containerTargetKey;
    /**
     * Callback settings default to off, with no plugin and no action id.
     */
    private boolean needCallBack;
    private IFormPlugin formPlugin;
    private String callBackActionId;

    /**
     * The three values are final and have no setters, so another entity or open type needs a new
     * object.
     */
    public OpenBosExtDesignerParam(String entityId, BosDesignerOpenTypeEnum openTypeEnum, String containerTargetKey) {
        this.entityId = entityId;
        this.openTypeEnum = openTypeEnum;
        this.containerTargetKey = containerTargetKey;
    }

    public String getEntityId() {
        return entityId;
    }

    public BosDesignerOpenTypeEnum getOpenTypeEnum() {
        return openTypeEnum;
    }

    public String getContainerTargetKey() {
        return containerTargetKey;
    }

    public boolean isNeedCallBack() {
        return needCallBack;
    }

    public void setNeedCallBack(boolean needCallBack) {
        this.needCallBack = needCallBack;
    }

    public IFormPlugin getFormPlugin() {
        return formPlugin;
    }

    public void setFormPlugin(IFormPlugin formPlugin) {
        this.formPlugin = formPlugin;
    }

    public String getCallBackActionId() {
        return callBackActionId;
    }

    public void setCallBackActionId(String callBackActionId) {
        this.callBackActionId = callBackActionId;
    }
}
