package kd.hdtc.hrec.business.domain.taskoperate;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 业务实体记录
 */
public interface IBizEntityRecordDomainService {
    /**
     * The hrec_bizentityrecord record with this id, or null.
     */
    DynamicObject getBizEntityRecordById(Long id);
}
