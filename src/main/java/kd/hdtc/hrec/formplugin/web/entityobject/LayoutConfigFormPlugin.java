/*
 * Opens the platform extension designer for the current entity once the form has bound its data,
 * and reopens it when the designer closes with a result. The entity number from the show parameter
 * is mapped to its extension metadata number and then to a form ID. Sources of type filterlist
 * open the list designer, all others the form designer. Closing the designer calls back with the
 * customDesignerPageClose action, which reports success and opens the form designer on the
 * returned bizpageid.
 */
package kd.hdtc.hrec.formplugin.web.entityobject;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.hdtc.hrdbs.business.domain.metadata.impl.util.MetadataUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrec.common.enums.BosDesignerOpenTypeEnum;
import kd.hdtc.hrec.common.pojo.entityobject.EntityObjectShowParam;
import kd.hdtc.hrec.common.pojo.entityobject.OpenBosExtDesignerParam;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 布局配置表单插件：打开扩展设计器
 */
public class LayoutConfigFormPlugin extends HRDataBaseEdit {

    private static final Log log = LogFactory.getLog(LayoutConfigFormPlugin.class);

    /**
     * 布局面板 key
     */
    public static final String FLEX_PANEL_AP = "flexpanelap";

    /**
     * 扩展设计器关闭回调 actionId
     */
    public static final String CUSTOM_DESIGNER_PAGE_CLOSE = "customDesignerPageClose";

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        EntityObjectUtils.cachePageId(this.getView());

        EntityObjectShowParam formShowParam = EntityObjectUtils.getFormShowParam(this.getView());
        String extNumber = MetadataUtils.getExtMetaNumber(formShowParam.getEntityNumber());
        String entityId = MetadataDao.getIdByNumber(extNumber, MetaCategory.Form);
        BosDesignerOpenTypeEnum openTypeEnum = BosDesignerOpenTypeEnum.PC_FORM;
        // Only the exact source type filterlist switches to the list designer; any other value,
        // null included, keeps the form designer.
        if ("filterlist".equals(formShowParam.getSourceType())) {
            openTypeEnum = BosDesignerOpenTypeEnum.PC_LIST;
        }
        OpenBosExtDesignerParam openBosExtDesignerParam = new OpenBosExtDesignerParam(entityId, openTypeEnum, FLEX_PANEL_AP);
        // The callback flag, this plugin and the action ID must all be set for closedCallBack
        // below to receive the designer's result.
        openBosExtDesignerParam.setNeedCallBack(Boolean.TRUE);
        openBosExtDesignerParam.setFormPlugin(this);
        openBosExtDesignerParam.setCallBackActionId(CUSTOM_DESIGNER_PAGE_CLOSE);
        EntityObjectUtils.openBosDesigner(openBosExtDesignerParam, this.getView());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (StringUtils.equals(actionId, CUSTOM_DESIGNER_PAGE_CLOSE)) {
            Object returnData = closedCallBackEvent.getReturnData();
            // A null result means the designer closed without returning data, so no message is
            // shown and nothing reopens.
            if (returnData == null) {
                return;
            }
            log.info("returnData = {}", returnData);
            this.getView()
                    .showSuccessNotification(ResManager.loadKDString("扩展成功", "LayoutConfigFormPlugin_0",
                            "hdtc-hrec-formplugin"));
            // The result is cast to a fastjson JSONObject; the reopened designer is always the
            // form type and has no callback, so closing it again does not come back here.
            JSONObject returnDataObj = (JSONObject) returnData;
            String entityId = returnDataObj.getString("bizpageid");
            OpenBosExtDesignerParam openBosExtDesignerParam = new OpenBosExtDesignerParam(entityId, BosDesignerOpenTypeEnum.PC_FORM, FLEX_PANEL_AP);
            EntityObjectUtils.openBosDesigner(openBosExtDesignerParam, this.getView());
        }
    }
}
