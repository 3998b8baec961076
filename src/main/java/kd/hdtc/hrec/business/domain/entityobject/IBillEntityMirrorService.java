package kd.hdtc.hrec.business.domain.entityobject;

import kd.hdtc.hrec.common.pojo.entityobject.EntityObjectShowParam;

/**
 * 单据镜像实体
 */
public interface IBillEntityMirrorService {
    /**
     * Whether the advanced mirror settings show on the bill entity configuration page of the form.
     */
    boolean isMirrorAdvVisible(String currentFormNumber, EntityObjectShowParam parentShowParam);
}
