/*
 * Backs a dialog in which the user picks a person entity type from a combo and returns it to the
 * parent page. afterCreateNewData restores an earlier choice from the "value" map in the show
 * parameters, caches that map and lets FieldEditabilityHelper enable or disable the fields.
 * Clicking OK rejects a blank choice, then returns the value as JSON with its combo caption as
 * alias and closes. The OK button is handled directly in click rather than after an operation.
 */
package kd.hdtc.hrec.formplugin.web.common.metadatafield.fielditem;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrdbs.formplugin.web.AbstractHDTCFormPlugin;
import kd.hr.hbp.common.util.HRStringUtils;

public final class HRPersonItemsEditPlugin extends AbstractHDTCFormPlugin {

    private static final Log LOG = LogFactory.getLog(HRPersonItemsEditPlugin.class);
    private static final String PERSONENTITY_NAME = "personEntityName";
    private static final String BILLFORMID = "billFormId";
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
            // An earlier selection arrives as a map and is written back into the combo.
            Map<String, Object> result = (Map<String, Object>)value;
            model.setValue(PERSONENTITY_NAME, result.get(PERSONENTITY_NAME));
            this.getPageCache().put("value", SerializationUtils.toJsonString(result));
        }
        // Editability is applied whether or not a previous value was passed.
        this.setFieldEditability(customParams);
    }

    /**
     * 根据 customParams 中的扩展字段信息设置字段编辑状态
     *
     * @param customParams 自定义参数
     */
    private void setFieldEditability(Map<String, Object> customParams) {
        // Each name is looked up in the edited field's extension properties, and a name without a
        // property is left unchanged.
        FieldEditabilityHelper.applyFieldEditability(this.getView(), customParams, PERSONENTITY_NAME, BILLFORMID);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        // Only the btnok key triggers an action, and every other clicked control is ignored.
        switch (key) {
            case BTN_OK:
                this.returnData();
                break;
            default:
                break;
        }
    }

    private void returnData() {
        String personEntityName = this.getModel().getDataEntity().getString(PERSONENTITY_NAME);
        // A blank choice shows an error and keeps the dialog open without returning anything.
        if (HRStringUtils.isBlank(personEntityName)) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("“下拉值”不能为空", "HRPersonItemsEditPlugin_0", "hdtc-hrdbs-formplugin"));
            return;
        }
        Map<String, Object> result = new HashMap<>(16);
        Map<String, Object> items = getItems();
        // The combo value goes back as JSON under "value" and its caption under "alias", which is
        // null if no combo item matched.
        result.put("value", SerializationUtils.toJsonString(items));
        result.put(ALIAS, items.get(CAPTION));
        this.getView().returnDataToParent(result);
        this.getView().close();
    }

    private Map<String, Object> getItems() {
        Map<String, Object> items = new HashMap<>(16);
        // 获取下拉列表的值
        String personEntityName = this.getModel().getDataEntity().getString(PERSONENTITY_NAME);
        items.put(PERSONENTITY_NAME, personEntityName);
        // 根据下拉列表的值返回下拉列表中相同值的标题
        ComboProp prop = (ComboProp)this.getModel().getDataEntity().getDataEntityType().getProperties()
            .get(PERSONENTITY_NAME);
        if (prop != null) {
            // The first combo item whose value equals the selection supplies the caption.
            for (ValueMapItem valueMapItem : prop.getComboItems()) {
                if (valueMapItem.getValue().equals(personEntityName)) {
                    String alias = valueMapItem.getName().getLocaleValue();
                    items.put(CAPTION, alias);
                    break;
                }
            }
        }
        return items;
    }
}
