// Host stand-in: timeline configurations, kept as records of hbp_timelineentityconf
// (entitynumber, modeltype) in the data store.
package kd.sdk.hr.hbp.business.helper.timeline;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.service.timeline.dao.TimelineEntityConf;

public class TimelineServiceHelper {
    public static TimelineEntityConf queryTimelineEntityConf(String entityNumber) {
        DynamicObject conf = BusinessDataServiceHelper.loadSingle("hbp_timelineentityconf",
                new QFilter[]{new QFilter("entitynumber", "=", entityNumber)});
        return conf == null ? null : new TimelineEntityConf(conf.getString("modeltype"));
    }

    /** Whether the template has a timeline configuration, which entities made from it inherit. */
    public static boolean isInheritTpl(String tplNumber) {
        return queryTimelineEntityConf(tplNumber) != null;
    }
}
