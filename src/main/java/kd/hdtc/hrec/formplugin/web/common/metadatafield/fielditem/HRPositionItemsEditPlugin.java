/*
 * Backs a dialog that edits the single combo setting showBasedata and returns it to the parent
 * page. On creation it restores the value from the show parameters' "value" map, caches that map
 * and lets FieldEditabilityHelper enable or disable the combo. Clicking OK serialises the value
 * together with its caption and closes the dialog.
 */
package kd.hdtc.hrec.formplugin.web.common.metadatafield.fielditem;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrdbs.formplugin.web.AbstractHDTCFormPlugin;

public final class HRPositionItemsEditPlugin extends AbstractHDTCFormPlugin {

    private static final Log LOG = LogFactory.getLog(HRPositionItemsEditPlugin.class);
    private static final String SHOW_BASE_DATA = "showBasedata";
    private static final String CAPTION = "caption";
    private static final String ALIAS = "alias";
    private static final String BTN_OK = "btnok";

    @Override
    public void initialize() {
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object value = customParams.get("value");
        IDataModel model = this.getModel();
        if (value instanceof Map) {
            Map<String, Object> result = (Map<String, Object>)value;
            // An earlier value arrives as a map and is written back into the combo.
            model.setValue(SHOW_BASE_DATA, result.get(SHOW_BASE_DATA));
            this.getPageCache().put("value", SerializationUtils.toJsonString(result));
        }
        // Editability runs whether or not a previous value was supplied.
        this.setFieldEditability(customParams);
    }

    /**
     * 根据 customParams 中的扩展字段信息设置字段编辑状态
     *
     * @param customParams 自定义参数
     */
    private void setFieldEditability(Map<String, Object> customParams) {
        // The combo is the only page field checked, and it is left unchanged if the edited field
        // has no property under this name.
        FieldEditabilityHelper.applyFieldEditability(this.getView(), customParams, SHOW_BASE_DATA);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        // The OK button is handled directly on click, with no operation or validation step in
        // between.
        if (BTN_OK.equals(key)) {
            this.returnData();
        }
    }

    private void returnData() {
        // Unlike the person dialog, no emptiness check runs before the data is returned.
        Map<String, Object> result = new HashMap<>(16);
        Map<String, Object> items = getItems();
        result.put("value", SerializationUtils.toJsonString(items));
        // The caption goes back as "alias" and is null when no combo item matched the value.
        result.put(ALIAS, items.get(CAPTION));
        this.getView().returnDataToParent(result);
        this.getView().close();
    }

    private Map<String, Object> getItems() {
        Map<String, Object> items = new HashMap<>(16);
        // 获取下拉列表的值
        String showBaseData = this.getModel().getDataEntity().getString(SHOW_BASE_DATA);
        items.put(SHOW_BASE_DATA, showBaseData);
        // 根据下拉列表的值返回下拉列表中相同值的标题
        ComboProp prop = (ComboProp)this.getModel().getDataEntity().getDataEntityType().getProperties()
            .get(SHOW_BASE_DATA);
        if (prop != null) {
            // The first combo item whose value equals the stored value supplies the caption.
            for (ValueMapItem valueMapItem : prop.getComboItems()) {
                if (valueMapItem.getValue().equals(showBaseData)) {
                    String alias = valueMapItem.getName().getLocaleValue();
                    items.put(CAPTION, alias);
                    break;
                }
            }
        }
        return items;
    }
}
