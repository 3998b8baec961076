// Sibling-app replacement: the current ISV's extension app of an app (bos_devportal_bizapp whose
// masterid is the original app), made when there is none yet.
package kd.hdtc.hrdbs.business.application.service.metadata.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.isv.ISVService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hdtc.hrdbs.business.application.service.metadata.IDynamicMetadataApplicationService;

public class DynamicMetadataApplicationServiceImpl implements IDynamicMetadataApplicationService {
    @Override
    public String getOrCreateExtIsvAppId(String appNumber) {
        DynamicObject app = BusinessDataServiceHelper.loadSingle("bos_devportal_bizapp", new QFilter("number", "=", appNumber).toArray());
        if (app == null) {
            throw new IllegalArgumentException("app not found: " + appNumber);
        }
        String isv = ISVService.getISVInfo().getId();
        DynamicObject extApp = BusinessDataServiceHelper.loadSingle("bos_devportal_bizapp",
                new QFilter("masterid", "=", app.getPkValue()).and("isv", "=", isv).toArray());
        if (extApp == null) {
            extApp = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
            extApp.set("number", isv + "_" + appNumber);
            extApp.set("name", app.get("name"));
            extApp.set("bizcloud", app.get("bizcloud"));
            extApp.set("masterid", app.getPkValue());
            extApp.set("isv", isv);
            SaveServiceHelper.save(new DynamicObject[]{extApp});
        }
        return extApp.getString("id");
    }
}
