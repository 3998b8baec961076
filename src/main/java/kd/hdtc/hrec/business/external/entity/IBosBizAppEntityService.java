package kd.hdtc.hrec.business.external.entity;

/**
 * 业务应用
 */
public interface IBosBizAppEntityService {
    /** The number of the original app of the app (itself when it is no extension app). */
    String queryOriAppNumber(String appId);
}
