package kd.hdtc.hrec.business.domain.baseconfig;

/**
 * 基础配置
 */
public interface IBaseConfigDomainService {
    /**
     * The value of the base configuration with this key (its number), or null.
     */
    String getValueByKey(String key);
}
