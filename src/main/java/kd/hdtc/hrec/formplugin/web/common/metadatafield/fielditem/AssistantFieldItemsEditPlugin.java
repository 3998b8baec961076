/*
 * Lets a user pick an assistant data type for a field item through a modal selection page and
 * returns the choice to the parent form. The page cache key value carries the current selection as
 * JSON between events. afterCreateNewData seeds it from the value custom param, closedCallBack
 * replaces it with the picked type, and returnData reads it back. The model field assttypeid only
 * shows a caption or alias for display.
 */
package kd.hdtc.hrec.formplugin.web.common.metadatafield.fielditem;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrdbs.common.util.JsonUtils;
import kd.hdtc.hrdbs.formplugin.web.AbstractHDTCFormPlugin;

/**
 * 辅助资料字段插件
 */
public final class AssistantFieldItemsEditPlugin extends AbstractHDTCFormPlugin {

    private static final Log LOG = LogFactory.getLog(AssistantFieldItemsEditPlugin.class);

    /**
     * 确认按钮
     */
    private static final String BTN_OK = "btnok";


    private static final String CAPTION = "caption";

    /**
     * 字段元数据备选项编号(显示名称)
     */
    private static final String ALIAS = "alias";

    /**
     * 辅助资料类型
     */
    private static final String SELECT_TYPE = "AsstTypeId";

    private static final String ASST_TYPE_ID = "assttypeid";


    private static final String SELECTASSITANTGROUP_PAGE = "ide_select_assitant_group";



    @Override
    public void initialize() {
        this.addClickListeners(BTN_OK, ASST_TYPE_ID);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // An earlier selection arrives as a map. Its caption is displayed and the whole map is
        // cached, so pressing OK without a new pick returns it unchanged.
        Object value = this.getView().getFormShowParameter().getCustomParams().get("value");
        if (value instanceof Map) {
            Map<String, Object> result = (Map) value;
            this.getModel().setValue(ASST_TYPE_ID, result.get("caption"));
            this.getPageCache().put("value", SerializationUtils.toJsonString(result));
        }
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        setFieldEditability(customParams);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case BTN_OK:
                returnData();
                break;
            case ASST_TYPE_ID:
                // Clicking the assttypeid field opens the selection page modally. The close
                // callback's action id assttypeid sends the result to closedCallBack.
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId(SELECTASSITANTGROUP_PAGE);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCustomParam("propertyName", "assttypeid");
                showParameter.setCloseCallBack(new CloseCallBack(this, "assttypeid"));
                this.getView().showForm(showParameter);
                break;
            default:
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if ("assttypeid".equals(actionId)) {
            List<Map<String, Object>> returnData = (List) closedCallBackEvent.getReturnData();
            if (returnData != null) {
                // The loop takes the first entry whose propertyName is assttypeid and returns with
                // no change if none matches. For example, for [{propertyName: other},
                // {propertyName: assttypeid, alias: A, value: 7}] it picks the second entry and
                // caches caption A with value 7.
                // 取第一条属性名匹配的返回数据
                for (Map<String, Object> data : returnData) {
                    if (!"assttypeid".equals(data.get("propertyName"))) {
                        continue;
                    }
                    this.getModel().setValue("assttypeid", data.get("alias"));
                    // The cached map uses the caption and value keys, the same shape
                    // afterCreateNewData stores and returnData reads.
                    Map<String, Object> items = new HashMap<>(16);
                    items.put(CAPTION, data.get(ALIAS));
                    items.put("value", data.get("value"));
                    this.getPageCache().put("value", JsonUtils.toStr(items));
                    return;
                }
            }
        }
    }


    private void returnData() {
        Map<String, Object> result = new HashMap<>(16);
        String selectCache = this.getPageCache().get("value");
        // With nothing cached an empty map is used, so the parent gets value as the JSON of an
        // empty map and a null alias.
        Map<String, Object> items = selectCache != null ? (Map<String, Object>) JsonUtils.castType(selectCache, Map.class) : new HashMap<>(2);
        result.put("value", SerializationUtils.toJsonString(items));
        // 别名存name便于显示
        result.put(ALIAS, items.get(CAPTION));
        // 返回数据到父界面
        this.getView().returnDataToParent(result);
        this.getView().close();
    }

    private void setFieldEditability(Map<String, Object> customParams) {
        FieldEditabilityHelper.applyFieldEditability(getView(), customParams, SELECT_TYPE);
    }
}
