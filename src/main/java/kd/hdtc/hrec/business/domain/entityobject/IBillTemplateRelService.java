package kd.hdtc.hrec.business.domain.entityobject;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 单据模板关系
 */
public interface IBillTemplateRelService {
    /**
     * One row per bill made from a bill template: billnumber, billname, bizcloud, billclasstype,
     * ispresetbill, extstatus, isv.
     */
    DynamicObjectCollection queryBillEntityCol();
}
