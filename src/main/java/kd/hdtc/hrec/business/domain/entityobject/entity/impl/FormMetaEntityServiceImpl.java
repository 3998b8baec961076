package kd.hdtc.hrec.business.domain.entityobject.entity.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrec.business.domain.entityobject.entity.IFormMetaEntityService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 表单元数据记录（hrec_formmeta）：the forms the extension center knows, and whether each may be extended (isextended).
 */
public class FormMetaEntityServiceImpl implements IFormMetaEntityService {
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("hrec_formmeta");

    @Override
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return helper.query(selectFields, filters);
    }
}
