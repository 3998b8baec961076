/*
 * Reads one value from hrec_baseconfig by matching the row's number to the key; a key with no
 * matching row gives null rather than an error.
 */
package kd.hdtc.hrec.business.domain.baseconfig.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrec.business.domain.baseconfig.IBaseConfigDomainService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class BaseConfigDomainServiceImpl implements IBaseConfigDomainService {
    /**
     * Each lookup reads the store again, because this class caches nothing.
     */
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("hrec_baseconfig");

    @Override
    public String getValueByKey(String key) {
        DynamicObject config = helper.loadOne(new QFilter[]{new QFilter("number", "=", key)});
        return config == null ? null : config.getString("value");
    }
}
