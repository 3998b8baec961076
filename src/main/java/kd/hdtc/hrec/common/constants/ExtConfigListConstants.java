package kd.hdtc.hrec.common.constants;

/**
 * 扩展配置列表常量
 */
public interface ExtConfigListConstants {
    /** 未扩展 */
    Integer INIT_STATUS = 10;
    /** 已扩展 */
    Integer EXT_STATUS = 20;
}
