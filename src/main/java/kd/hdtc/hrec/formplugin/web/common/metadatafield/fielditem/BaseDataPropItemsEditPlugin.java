/*
 * Lets a user choose a base data field and one property of its entity, and returns the pair to the
 * parent form as a base data property item. The baseDataMap custom param drives both drop-downs.
 * It is keyed by field number, and each entry holds fieldname, fieldnumber and baseEntityId. The
 * first drop-down lists those fields, and the second lists the stored properties of the chosen
 * field's entity, read from EntityMetadataCache. Changing the first field reloads the second and
 * clears it. On OK both choices must be present, and their names are looked up again and returned
 * with a joined caption.
 */
package kd.hdtc.hrec.formplugin.web.common.metadatafield.fielditem;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.formplugin.web.AbstractHDTCFormPlugin;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 *　基础资料属性字段插件
 */
public final class BaseDataPropItemsEditPlugin extends AbstractHDTCFormPlugin {

    private static final Log LOG = LogFactory.getLog(BaseDataPropItemsEditPlugin.class);

    /**
     * 确认按钮
     */
    private static final String BTN_OK = "btnok";

    /**
     * 字段元数据备选项编号(显示名称)
     */
    private static final String ALIAS = "alias";

    private static final String CAPTION = "caption";

    /**
     * 基础资料字段
     */
    private static final String REF_BASE_FIELD = "RefBaseFieldId";
    /**
     * The lowercase keys address the model and the controls, while the mixed-case constants are
     * only passed to setFieldEditability.
     */
    private static final String REF_BASE_FIELD_LOWERCASE = "refbasefieldid";

    /**
     * 基础资料显示属性
     */
    private static final String REF_DISPLAY_PROP  = "RefDisplayProp";
    private static final String REF_DISPLAY_PROP_LOWERCASE = "refdisplayprop";
    private static final String BASEDATA_PROP_FIELD = "BasedataPropField";



    @Override
    public void initialize() {
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The value param, when it is a map, holds an earlier result's baseDataNumber and
        // baseDataPropNumber for redisplay.
        Object data = customParams.get("value");
        Map<String, Map<String, String>> baseDataMap = (Map<String, Map<String, String>>) customParams.get("baseDataMap");
        List<ComboItem> comboItems = generateBaseDataComboItemList(baseDataMap);
        ComboEdit comboEdit = this.getView().getControl(REF_BASE_FIELD_LOWERCASE);
        // The field list is always set, even when empty, before any saved value is restored into
        // it.
        comboEdit.setComboItems(comboItems);
        // 页面初始化，如果有数据要回显
        if (data instanceof Map) {
            Map<String, String> baseData = (Map<String, String>) data;
            String baseDataNumber = baseData.get("baseDataNumber");
            // refdisplayprop is set only after refbasefieldid. If the refbasefieldid change
            // reaches propertyChanged, that method reloads the property list and clears
            // refdisplayprop, so the saved property must be written last.
            if (HRStringUtils.isNotEmpty(baseDataNumber) && CollectionUtils.isNotEmpty(baseDataMap)) {
                ComboEdit propComboEdit = this.getView().getControl(REF_DISPLAY_PROP_LOWERCASE);
                List<ComboItem> propComboItems = generatePropComboItemList(baseDataNumber, baseDataMap.get(baseDataNumber));
                propComboEdit.setComboItems(propComboItems);
                this.getModel().setValue(REF_BASE_FIELD_LOWERCASE, baseDataNumber);
            }
            // This runs even when no base field was restored, so a property number can be set with
            // no property list loaded.
            this.getModel().setValue(REF_DISPLAY_PROP_LOWERCASE, baseData.get("baseDataPropNumber"));
        }
        setFieldEditability(customParams);
    }

    /**
     * 属性联动
     *
     * @param propertyChangedArgs propertyChangedArgs
     */
    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        // Only changes to refbasefieldid are handled, and other properties pass through untouched.
        String propertyKey = propertyChangedArgs.getProperty().getName();
        // 已选基础资料字段
        if (HRStringUtils.equals(REF_BASE_FIELD_LOWERCASE, propertyKey)) {
            ComboEdit comboEdit = this.getView().getControl(REF_DISPLAY_PROP_LOWERCASE);
            String refBaseFieldNumber = (String) this.getModel().getValue(REF_BASE_FIELD_LOWERCASE);
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Map<String, Map<String, String>> baseDataMap = (Map<String, Map<String, String>>) customParams.get("baseDataMap");
            // An empty base field, or one missing from baseDataMap, gets an empty list, so the
            // property drop-down is emptied.
            List<ComboItem> comboItems = generatePropComboItemList(refBaseFieldNumber, baseDataMap.get(refBaseFieldNumber));
            comboEdit.setComboItems(comboItems);
            // Clearing the property stops a property of the previously chosen entity from staying
            // selected.
            this.getModel().setValue(REF_DISPLAY_PROP_LOWERCASE, null);
        }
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
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String refBaseField = dataEntity.getString(REF_BASE_FIELD_LOWERCASE);
        String refDisplayProp = dataEntity.getString(REF_DISPLAY_PROP_LOWERCASE);
        // Both selections are required. If either is empty, an error notification is shown and the
        // form stays open.
        if (HRStringUtils.isEmpty(refBaseField) || HRStringUtils.isEmpty(refDisplayProp)) {
            this.getView().showErrorNotification(ResManager.loadKDString("基础资料字段或显示属性不能为空，请检查并修改。", "BaseDataPropItemsEditPlugin_0", "hdtc-hrdbs-formplugin"));
            return;
        }
        Map<String, Object> result = new HashMap<>(16);
        result.put("type", BASEDATA_PROP_FIELD);
        StringBuilder builder = new StringBuilder();
        Map<String, String> items = getItems(refBaseField, refDisplayProp);
        // The caption joins the base field name and the property display name with a dot, so
        // Department and Name give Department.Name. A missing name shows up as the text null.
        String caption = builder.append(items.get("baseDataName")).append(".").append(items.get("baseDataPropName")).toString();
        items.put("caption", caption);
        result.put(ALIAS, caption);
        // items now holds baseDataNumber, baseDataName, baseDataPropNumber, baseDataPropName and
        // caption. It is serialized as the JSON value next to type BasedataPropField and the
        // alias.
        result.put("value", SerializationUtils.toJsonString(items));
        // 返回数据到父界面
        this.getView().returnDataToParent(result);
        this.getView().close();
    }

    private Map<String, String> getItems(String refBaseField, String refDisplayProp) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Map<String, Map<String, String>> baseDataMap = (Map<String, Map<String, String>>) customParams.get("baseDataMap");
        // refBaseField is expected to be a key of baseDataMap, since the field options are built
        // from that map.
        Map<String, String> baseData = baseDataMap.get(refBaseField);
        Map<String, String> items = Maps.newHashMapWithExpectedSize(4);
        items.put("baseDataNumber", refBaseField);
        items.put("baseDataName", baseData.get("fieldname"));
        items.put("baseDataPropNumber", refDisplayProp);
        // The property's display name is looked up in the chosen field's baseEntityId entity, and
        // an empty string is used when it cannot be resolved.
        items.put("baseDataPropName", getBaseDataPropName(refDisplayProp, baseData.get("baseEntityId")));
        return items;
    }


    /**
     * 生成基础资料下拉列表
     *
     * @param baseDataMap 基础资料字段Map
     * @return List<ComboItem>
     */
    private List<ComboItem> generateBaseDataComboItemList(Map<String, Map<String, String>> baseDataMap) {
        // A null or empty map gives an empty list, never null.
        if (CollectionUtils.isEmpty(baseDataMap)) {
            return new ArrayList<>();
        }
        List<ComboItem> items = Lists.newArrayListWithExpectedSize(baseDataMap.size());
        // Options follow the iteration order of baseDataMap's values, and entries without a
        // fieldname are left out.
        for (Map<String, String> comboMap : baseDataMap.values()) {
            if (HRStringUtils.isNotEmpty(comboMap.get("fieldname"))) {
                ComboItem comboItem = new ComboItem(new LocaleString(comboMap.get("fieldname")), comboMap.get("fieldnumber"));
                items.add(comboItem);
            }
        }
        return items;
    }

    /**
     * 生成基础资料属性定义下拉列表
     *
     * @param refBaseFieldNumber 基础资料字段编号
     * @param baseData           基础资料
     * @return List<ComboItem>
     */
    private List<ComboItem> generatePropComboItemList(String refBaseFieldNumber, Map<String, String> baseData) {
        // Each guard returns an empty list: no field number, no map entry for it, or no
        // baseEntityId.
        if (HRStringUtils.isEmpty(refBaseFieldNumber)) {
            return new ArrayList<>();
        }
        if (CollectionUtils.isEmpty(baseData)) {
            return new ArrayList<>();
        }
        String entityId = baseData.get("baseEntityId");
        if (HRStringUtils.isEmpty(entityId)) {
            return new ArrayList<>();
        }
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityTypeById(entityId);
        Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();
        List<ComboItem> items = Lists.newArrayListWithExpectedSize(allFields.size());
        for (IDataEntityProperty field : allFields.values()) {
            // Properties flagged isDbIgnore are skipped, so only properties that are not ignored
            // for storage are offered.
            if (field.isDbIgnore()) {
                continue;
            }
            // The option caption is the property's localized display name. Its value is the
            // property name, which getBaseDataPropName later uses as the key into getAllFields.
            ComboItem comboItem = new ComboItem(field.getDisplayName(), field.getName());
            items.add(comboItem);
        }
        return items;
    }

    /**
     * Any empty input or unknown property gives an empty string.
     */
    private String getBaseDataPropName(String propNumber, String entityId) {
        String baseDataPropName = "";
        if (HRStringUtils.isEmpty(propNumber)) {
            return baseDataPropName;
        }
        if (HRStringUtils.isEmpty(entityId)) {
            return baseDataPropName;
        }
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityTypeById(entityId);
        Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();
        IDataEntityProperty iDataEntityProperty = allFields.get(propNumber);
        if (iDataEntityProperty == null) {
            return baseDataPropName;
        }
        baseDataPropName = iDataEntityProperty.getDisplayName().getLocaleValue();
        return baseDataPropName;
    }
    private void setFieldEditability(Map<String, Object> customParams) {
        // Both mixed-case keys are passed to FieldEditabilityHelper together with the custom
        // params.
        FieldEditabilityHelper.applyFieldEditability(getView(), customParams, REF_BASE_FIELD, REF_DISPLAY_PROP);
    }
}
