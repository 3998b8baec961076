/*
 * Lets the user pick one base data entity in the BaseEntityId field and returns it to the parent
 * view. afterCreateNewData preselects the entity whose id comes in the "value" map. On OK the
 * selection's dentityid, id and localized name are packed into a JSON value, with the name as
 * alias and the type from getDatabaseFieldType.
 */
package kd.hdtc.hrec.formplugin.web.common.metadatafield.fielditem;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrdbs.formplugin.web.AbstractHDTCFormPlugin;

/**
 * 基础资料id设置
 */
public final class DataBaseFieldItemsEditPlugin extends AbstractHDTCFormPlugin {

    private static final Log LOG = LogFactory.getLog(DataBaseFieldItemsEditPlugin.class);
    private static final String BTN_OK = "btnok";
    private static final String VALUE = "value";
    private static final String CAPTION = "caption";
    private static final String ALIAS = "alias";
    private static final String BASE_DATA_FIELD = "BaseEntityId";

    @Override
    public void initialize() {
        addClickListeners(BTN_OK);
    }

    /**
     * Gives the type tag that returnData writes into the returned map.
     */
    protected String getDatabaseFieldType() {
        return "BasedataField";
    }

    /**
     * 数据绑定
     * 
     * @param e 事件对象
     */
    @SuppressWarnings("unchecked")
    @Override
    public void afterCreateNewData(EventObject e) {
        Object value = getView().getFormShowParameter().getCustomParams().get(VALUE);
        IDataModel model = this.getModel();
        // Only a map input preselects a record: its id goes into the field, and the whole map is
        // cached as JSON.
        if (value instanceof Map) {
            Map<String, Object> result = (Map<String, Object>) value;
            model.setValue(BASE_DATA_FIELD, result.get("id"));
            this.getPageCache().put(VALUE, SerializationUtils.toJsonString(result));
        }
        // 设置字段编辑状态
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        this.setFieldEditability(customParams);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        // 根据按钮标识执行操作
        if (BTN_OK.equals(key)) {
            returnData();
        }
    }

    /**
     * 返回数据
     */
    private void returnData() {
        Map<String, Object> result = new HashMap<>(16);
        result.put("type", getDatabaseFieldType());

        Map<String, Object> items = getItems();
        result.put(VALUE, SerializationUtils.toJsonString(items));
        // The alias is the LocaleString caption itself, or null when nothing is selected.
        result.put(ALIAS, items.get(CAPTION));
        this.getView().returnDataToParent(result);
        this.getView().close();
    }

    /**
     * 获取所选基础资料信息
     *
     * @return 基础资料信息
     */
    private Map<String, Object> getItems() {
        Map<String, Object> items = new HashMap<>(16);
        IDataModel model = this.getModel();
        DynamicObject dynamicObject = model.getDataEntity().getDynamicObject(BASE_DATA_FIELD);
        // With no selection the map stays empty, so the returned value is "{}".
        if (dynamicObject == null) {
            return items;
        }

        // value carries the selected record's dentityid column, and id carries the record's own
        // id.
        items.put(VALUE, dynamicObject.getString("dentityid"));
        items.put("id", dynamicObject.getString("id"));
        items.put(CAPTION, dynamicObject.getLocaleString("name"));
        return items;
    }

    /**
     * 设置字段编辑状态
     * 
     * @param customParams 自定义参数
     */
    private void setFieldEditability(final Map<String, Object> customParams) {
        FieldEditabilityHelper.applyFieldEditability(getView(), customParams, BASE_DATA_FIELD);
    }
}
