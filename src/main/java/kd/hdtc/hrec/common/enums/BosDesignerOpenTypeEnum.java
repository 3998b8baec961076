package kd.hdtc.hrec.common.enums;

/**
 * 业务模型设计器打开方式：the open type and the tab the designer opens with.
 */
public enum BosDesignerOpenTypeEnum {
    PC_FORM("pcform", "pcformtab"),
    PC_LIST("pclist", "pclisttab");

    public final String openType;
    public final String tabKey;

    BosDesignerOpenTypeEnum(String openType, String tabKey) {
        this.openType = openType;
        this.tabKey = tabKey;
    }
}
