/*
 * Passes each filtered read straight to a helper bound to hrec_entitytypeconfig, with no caching
 * and no extra filtering. getEntityConfigType passes null filters to load every configuration, and
 * BillTemplateRelServiceImpl loads the one numbered bill.
 */
package kd.hdtc.hrec.business.domain.entityobject.entity.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrec.business.domain.entityobject.entity.IEntityTypeConfigEntityService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class EntityTypeConfigEntityServiceImpl implements IEntityTypeConfigEntityService {
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("hrec_entitytypeconfig");

    @Override
    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return helper.loadDynamicObjectArray(filters);
    }

    @Override
    public DynamicObject loadOne(QFilter[] filters) {
        return helper.loadOne(filters);
    }
}
