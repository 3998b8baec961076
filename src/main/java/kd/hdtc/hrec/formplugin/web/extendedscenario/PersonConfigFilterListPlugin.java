/*
 * When data is bound, opens the platform designer in PC list mode inside the "flexpanelap" panel,
 * with the callback enabled for this plugin. The designer targets the ISV extension metadata of
 * the menu form named in the current show parameter.
 */
package kd.hdtc.hrec.formplugin.web.extendedscenario;

import java.util.EventObject;
import java.util.Optional;

import kd.hdtc.hrdbs.business.common.ServiceFactory;
import kd.hdtc.hrdbs.business.domain.metadata.entity.IMetadataEntityService;
import kd.hdtc.hrdbs.business.domain.metadata.impl.bo.MetadataBo;
import kd.hdtc.hrec.common.constants.bizentity.EntityObjectConstants;
import kd.hdtc.hrec.common.enums.BosDesignerOpenTypeEnum;
import kd.hdtc.hrec.common.pojo.entityobject.EntityObjectShowParam;
import kd.hdtc.hrec.common.pojo.entityobject.OpenBosExtDesignerParam;
import kd.hdtc.hrec.formplugin.web.entityobject.EntityObjectUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 人员配置 档案筛选列表配置
 **/
public class PersonConfigFilterListPlugin extends HRDataBaseEdit implements EntityObjectConstants {
    private static final IMetadataEntityService metadataEntityService =
            ServiceFactory.getService(IMetadataEntityService.class);
    private static final String FLEX_PANEL_AP = "flexpanelap";

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        EntityObjectUtils.cachePageId(this.getView());
        // The metadata id passed here may be null when the menu form has no ISV extension
        // metadata.
        OpenBosExtDesignerParam openBosExtDesignerParam = new OpenBosExtDesignerParam(getCurrentIsvExtendQueryInSys(),
            BosDesignerOpenTypeEnum.PC_LIST, FLEX_PANEL_AP);
        openBosExtDesignerParam.setNeedCallBack(Boolean.TRUE);
        openBosExtDesignerParam.setFormPlugin(this);
        EntityObjectUtils.openBosDesigner(openBosExtDesignerParam, this.getView());
    }

    /**
     * 获取当前菜单表单对应的ISV扩展元数据ID
     * 
     * @return 扩展元数据ID，不存在时为null
     */
    private String getCurrentIsvExtendQueryInSys() {
        EntityObjectShowParam formShowParam = EntityObjectUtils.getFormShowParam(getView());
        Optional<MetadataBo> isvMetadataBoOptional = metadataEntityService.getIsvMetadataBo(formShowParam.getMenuFormId());
        // An empty Optional gives null instead of an exception.
        return isvMetadataBoOptional.map(MetadataBo::getId).orElse(null);
    }
}
