/*
 * Loads one business entity record by id through an HR base helper fixed to hrec_bizentityrecord.
 */
package kd.hdtc.hrec.business.domain.taskoperate.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrec.business.domain.taskoperate.IBizEntityRecordDomainService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class BizEntityRecordDomainServiceImpl implements IBizEntityRecordDomainService {
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("hrec_bizentityrecord");

    @Override
    public DynamicObject getBizEntityRecordById(Long id) {
        // Each call goes to the helper; this service keeps no cache of records.
        return helper.loadSingle(id);
    }
}
