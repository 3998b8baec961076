/*
 * Holds no constants; each would carry its one string value.
 */
package kd.hdtc.hrec.common.enums;

/**
 * 页签方向
 */
public enum TabDirectionEnum {
    ;

    public final String value;

    TabDirectionEnum(String value) {
        this.value = value;
    }
}
