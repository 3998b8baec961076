/*
 * Lets a user pick a currency field for an amount field item and sends the choice back to the
 * parent form. On new data it fills the currency drop-down from the parent view's treeentryentity
 * rows whose fieldtype is the currency type. It also preselects any earlier choice passed in the
 * custom params and applies field editability. On OK it rebuilds the same list to find the chosen
 * value's caption, returns value and caption as JSON with the caption as alias, and closes.
 */
package kd.hdtc.hrec.formplugin.web.common.metadatafield.fielditem;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.formplugin.web.AbstractHDTCFormPlugin;
import kd.hdtc.hrec.business.common.metadatafield.FieldTypeEnum;
import kd.hr.hbp.common.util.HRStringUtils;

public final class AmountItemsEditPlugin extends AbstractHDTCFormPlugin {

    private static final Log LOG = LogFactory.getLog(AmountItemsEditPlugin.class);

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
     * 选择金额主币编号
     */
    private static final String SELECT_CURRENTCY = "CurrencyFieldId";


    @Override
    public void initialize() {
        this.addClickListeners(BTN_OK, SELECT_CURRENTCY);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // With no parent view there is no entry list to read, so the form stays unfilled.
        // generateBaseDataComboItemList reads the parent view without checking it, so it relies on
        // this guard.
        if (getView().getParentView() == null) {
            return;
        }
        ComboEdit comboEdit = this.getView().getControl(SELECT_CURRENTCY);
        List<ComboItem> comboItems = generateBaseDataComboItemList();
        comboEdit.setComboItems(comboItems);
        // The value custom param is used only when it arrives as a map, and its inner value entry
        // becomes the preselected option.
        Object value = this.getView().getFormShowParameter().getCustomParams().get("value");
        if (value instanceof Map) {
            Map<String, Object> result = (Map) value;
            this.getModel().setValue(SELECT_CURRENTCY, result.get("value"));
        }
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        setFieldEditability(customParams);
    }



    /**
     * 生成币别字段下拉列表
     *
     * @return List<ComboItem>
     */
    private List<ComboItem> generateBaseDataComboItemList() {
        // 取父页面的数据
        DynamicObjectCollection entryEntity = this.getView().getParentView().getModel().getEntryEntity("treeentryentity");
        // 过滤当前币别字段
        // Only rows whose fieldtype equals the type of FieldTypeEnum.CURRENCYFIELD are kept, so
        // other field kinds never become options.
        List<DynamicObject> currencyEntry = entryEntity.stream()
                .filter(dy -> FieldTypeEnum.CURRENCYFIELD.getType().equals(dy.getString("fieldtype")))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(currencyEntry)) {
            // With no currency rows the method returns an empty list, which returnData can walk.
            return Lists.newArrayList();
        }
        List<ComboItem> items = Lists.newArrayListWithExpectedSize(currencyEntry.size());
        for (DynamicObject field : currencyEntry) {
            String name = field.getString("fieldname");
            // Rows with an empty fieldname are left out. Each option's caption is the field name
            // and its value is the fieldnumber.
            if (HRStringUtils.isNotEmpty(name)) {
                ComboItem comboItem = new ComboItem(new LocaleString(name), field.getString("fieldnumber"));
                items.add(comboItem);
            }
        }
        return items;
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case BTN_OK:
                returnData();
                break;
            default:
        }
    }

    private void returnData() {
        // With nothing selected no data goes back to the parent, but the form is still closed
        // below.
        String value = (String) this.getModel().getValue(SELECT_CURRENTCY);
        if (value != null) {
            Map<String, Object> result = new HashMap<>(16);
            Map<String, Object> items = new HashMap<>(2);
            items.put("value", value);
            // 取字段名用于回显
            List<ComboItem> comboItems = generateBaseDataComboItemList();
            for (ComboItem comboItem : comboItems) {
                if (value.equals(comboItem.getValue())) {
                    items.put(CAPTION, comboItem.getCaption());
                }
            }
            // The parent gets value as a JSON string of value and caption, and alias as the
            // caption alone. The alias is null when no option matched.
            result.put("value", SerializationUtils.toJsonString(items));
            result.put(ALIAS, items.get(CAPTION));
            this.getView().returnDataToParent(result);
        }
        this.getView().close();
    }
    private void setFieldEditability(Map<String, Object> customParams) {
        FieldEditabilityHelper.applyFieldEditability(getView(), customParams, SELECT_CURRENTCY);
    }
}
