package kd.hdtc.hrec.business.external.entity.impl;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hdtc.hrec.business.external.entity.IBosBizAppEntityService;

/**
 * 业务应用 (bos_devportal_bizapp: number, masterid = the app an extension app extends).
 */
public class BosBizAppEntityServiceImpl implements IBosBizAppEntityService {
    /** The number of the app the app extends, else its own; "" for an unknown app. */
    @Override
    public String queryOriAppNumber(String appId) {
        DynamicObject app = StringUtils.isEmpty(appId) ? null : BusinessDataServiceHelper.loadSingle(appId, "bos_devportal_bizapp");
        if (app == null) {
            return "";
        }
        DynamicObject master = StringUtils.isEmpty(app.getString("masterid")) ? null
                : BusinessDataServiceHelper.loadSingle(app.getString("masterid"), "bos_devportal_bizapp");
        return StringUtils.defaultString((master == null ? app : master).getString("number"));
    }
}
