/*
 * Looks up the hrec_pagestepconfig row for a wizard, using two keys taken from the show parameter.
 */
package kd.hdtc.hrec.business.domain.entityobject.entity.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrec.business.domain.entityobject.entity.IPageStepConfigEntityService;
import kd.hdtc.hrec.common.pojo.entityobject.EntityObjectShowParam;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class PageStepConfigEntityServiceImpl implements IPageStepConfigEntityService {
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("hrec_pagestepconfig");

    /** The configuration for the entity's type configuration and the place the wizard was opened from. */
    @Override
    public DynamicObject queryPageStepConfig(EntityObjectShowParam showParam) {
        // A row must match both the type configuration and the source type. One type configuration
        // opened from two places can therefore have two different step configurations.
        return helper.loadOne(new QFilter[]{new QFilter("configtype", "=", showParam.getConfigType())
                .and("sourcetype", "=", showParam.getSourceType())});
    }
}
