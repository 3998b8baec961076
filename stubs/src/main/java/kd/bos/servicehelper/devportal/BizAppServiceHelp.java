// Host stand-in: the app of a form, from its metadata.
package kd.bos.servicehelper.devportal;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;

public class BizAppServiceHelp {
    public static String getAppIdByFormNum(String formNumber) {
        AbstractMetadata form = MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(formNumber, MetaCategory.Form), MetaCategory.Form);
        return form == null ? null : form.getBizappId();
    }
}
