package kd.hdtc.hrec.business.domain.entityobject.impl;

import org.apache.commons.lang3.StringUtils;

import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hdtc.hrec.business.domain.entityobject.IBillEntityMirrorService;
import kd.hdtc.hrec.common.pojo.entityobject.EntityObjectShowParam;

public class BillEntityMirrorServiceImpl implements IBillEntityMirrorService {
    /**
     * 镜像高级设置：shown for a deployed form whose configuration was opened from the page of that
     * very entity (its original or extension number), since mirror controls live in the deployed
     * form metadata; hidden without a form number or without such a parent page.
     */
    @Override
    public boolean isMirrorAdvVisible(String currentFormNumber, EntityObjectShowParam parentShowParam) {
        if (StringUtils.isBlank(currentFormNumber) || parentShowParam == null
                || !StringUtils.equalsAny(currentFormNumber, parentShowParam.getOriginalEntityNumber(), parentShowParam.getEntityNumber())) {
            return false;
        }
        return MetadataUtils.getFormMetadataByNumber(currentFormNumber) != null;
    }
}
