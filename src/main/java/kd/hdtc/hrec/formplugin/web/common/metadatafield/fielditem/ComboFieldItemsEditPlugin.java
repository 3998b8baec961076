/*
 * Edits the options of a drop-down field in a dialog grid. afterCreateNewData loads the caller's
 * "value" list into entryentity rows holding caption, value and visibility. propertyChanged
 * reports duplicate option values. On OK the code checks that no value is empty, then returns a
 * JSON list of serialized ComboItem objects and a comma-joined caption alias to the parent. The
 * JSON comes from wrapping the rows as ComboItem instances in ComboJsonSerializer and running
 * DcJsonSerializer over the wrapper. When the field's extension info marks Items as specially
 * locked, the value, visibility and row-moving controls are disabled and captions stay editable.
 */
package kd.hdtc.hrec.formplugin.web.common.metadatafield.fielditem;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.ListDcxmlBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.hdtc.hrdbs.common.pojo.extelement.FieldExtInfo;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.formplugin.web.AbstractHDTCFormPlugin;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @description:下拉字段编辑
 */
public final class ComboFieldItemsEditPlugin extends AbstractHDTCFormPlugin {
    private static final Log LOG = LogFactory.getLog(ComboFieldItemsEditPlugin.class);

    private static final String BTN_OK = "btnok";
    private static final String BTN_UP = "btnup";
    private static final String BTN_DOWN = "btndown";
    private static final String BTN_DEL = "btndel";
    private static final String VALUE = "value";
    private static final String CAPTION = "caption";
    private static final String ALIAS = "alias";
    private static final String ITEMS = "Items";
    private static final String ITEMS_LOWERCASE = "items";
    private static final String COMBO_FIELD_TYPE = "ComboField";
    private static final String ITEM_VISIBLE = "itemvisible";

    @Override
    public void initialize() {
        addClickListeners(BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case BTN_OK:
                returnData();
                break;
            default:
                break;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void afterCreateNewData(EventObject eventObject) {
        Object value = getView().getFormShowParameter().getCustomParams().get(VALUE);
        // A missing or non-list value becomes an empty list, so the grid starts empty while the
        // cache and editability steps still run.
        List<Map<String, Object>> items = (List<Map<String, Object>>) (value instanceof List ? value : new ArrayList<>());

        if (items.size() > 0) {
            IDataModel model = this.getModel();
            int[] rowIndexs = model.batchCreateNewEntryRow("entryentity", items.size());
            for (int i = 0; i < items.size(); i++) {
                Map<String, Object> item = items.get(i);
                Object captionObj = item.get(CAPTION);
                String captionValue = null;
                // A caption may arrive as a localized map or as a plain string. For a map the loop
                // keeps the last entry it iterates, so with several languages the chosen text
                // follows the map's iteration order; any other type leaves the caption null.
                if (captionObj instanceof Map) {
                    Map<String, String> captionMap = (Map<String, String>) captionObj;
                    for (Map.Entry<String, String> entry : captionMap.entrySet()) {
                        captionValue = entry.getValue();
                    }
                } else if (captionObj instanceof String) {
                    captionValue = (String) captionObj;
                }
                model.setValue(CAPTION, captionValue, rowIndexs[i]);
                model.setValue(VALUE, item.get(VALUE), rowIndexs[i]);
                // The input key is itemVisible, while the grid field is itemvisible.
                model.setValue(ITEM_VISIBLE, item.get("itemVisible"), rowIndexs[i]);
            }
        }
        // Caches the incoming list as JSON under value, which is "[]" when nothing was passed.
        this.getPageCache().put(VALUE, SerializationUtils.toJsonString(items));
        // 设置字段编辑状态
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Runs after the rows exist because the special lock disables cells row by row and reaches
        // only the rows present at that moment.
        this.setFieldEditability(customParams);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // Only the option value is checked for duplicates, so identical captions are allowed.
        if (args.getProperty().getName().equals(VALUE)) {
            ChangeData data = args.getChangeSet()[0];
            Object val = data.getNewValue();
            IDataModel model = this.getModel();
            // The edited row is taken from the change set, not from the grid's current row index.
            int currentIndex = data.getRowIndex();
            DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
            if (entryEntity != null && val != null) {
                for (int i = 0; i < entryEntity.size(); i++) {
                    DynamicObject row = entryEntity.get(i);
                    // The message uses one-based rows, so a clash between current index 0 and
                    // index 3 reads as row 1 repeating row 4; the typed value stays in the cell.
                    if (i != currentIndex && val.equals(row.getString(VALUE))) {
                        String showInfo = ResManager.loadKDString("第%1$s行“下拉值”与第%2$s行重复。",
                                "ComboFieldItemsEditPlugin_0", "hdtc-hrdbs-formplugin");
                        this.getView()
                                .showErrorNotification(String.format(showInfo, currentIndex + 1, i + 1));
                        return;
                    }
                }
            }
        }
    }

    /**
     * 返回数据
     */
    private void returnData() {
        Map<String, Object> result = new HashMap<>(16);
        result.put("type", COMBO_FIELD_TYPE);
        // Items are serialized before the empty-value check; if that check fails, the result is
        // dropped and the dialog stays open.
        Object items = getComboItems();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (entryEntity != null) {
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject row = entryEntity.get(i);
                // Any row with an empty value stops the return with an error, so the user can fix
                // it before closing.
                if (HRStringUtils.isEmpty(row.getString(VALUE))) {
                    this.getView()
                            .showErrorNotification(ResManager.loadKDString("“下拉值”不能为空",
                                            "ComboFieldItemsEditPlugin_1",
                                            "hdtc-hrdbs-formplugin"));
                    return;
                }
            }
        }

        result.put(VALUE, SerializationUtils.toJsonString(items));
        result.put(ALIAS, getComboAlias());

        this.getView().returnDataToParent(result);
        this.getView().close();
    }

    /**
     * 获取下拉项
     *
     * @return 下拉项
     */
    private Object getComboItems() {
        // Each row becomes a ComboItem whose first argument is its zero-based position, so the
        // saved order follows the grid; three rows get 0, 1 and 2.
        List<ComboItem> items = new ArrayList<>();
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        if (entryEntity != null) {
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject row = entryEntity.get(i);
                String value = row.getString(VALUE);
                String caption = row.getString(CAPTION);
                boolean itemVisible = row.getBoolean(ITEM_VISIBLE);
                items.add(new ComboItem(i, new LocaleString(caption), value, null, itemVisible));
            }
        }

        // The wrapper's entity type is registered with the binder so that DcJsonSerializer can
        // turn the wrapper and its ComboItem list into plain maps.
        ComboJsonSerializer comboJsonSerializer = new ComboJsonSerializer();
        comboJsonSerializer.setItems(items);
        List<IDataEntityType> dts =
                Lists.newArrayListWithCapacity(4);
        dts.add(OrmUtils.getDataEntityType(ComboJsonSerializer.class));
        DcJsonSerializer serializer = new DcJsonSerializer(new ListDcxmlBinder(false, dts));
        Map<String, Object> mapCombo = serializer.serializeToMap(comboJsonSerializer, null);
        // The serialized list is read under the items key, the property exposed by getItems; if
        // the map lacks that key, the raw ComboItem list is returned instead.
        return mapCombo.getOrDefault(ITEMS_LOWERCASE, items);
    }

    /**
     * Joins captions with commas in row order, so the captions Yes and No give "Yes,No"; a missing
     * grid gives an empty string.
     */
    private String getComboAlias() {
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        if (entryEntity == null) {
            return "";
        }
        StringBuilder alias = new StringBuilder();
        for (DynamicObject row : entryEntity) {
            if (alias.length() > 0) {
                alias.append(',');
            }
            alias.append(row.getString(CAPTION));
        }
        return alias.toString();
    }

    /**
     * 设置字段编辑状态
     * 
     * @param customParams 自定义参数
     */
    private void setFieldEditability(final Map<String, Object> customParams) {
        // Locking is skipped for extended fields and also when the entity or field number is
        // empty, no extension info exists or the field is unknown.
        if (Boolean.TRUE.equals(customParams.get("isExtend"))) {
            return;
        }
        String entityNumber = (String) customParams.get("entityNumber");
        String fieldNumber = (String) customParams.get("fieldNumber");
        if (HRStringUtils.isEmpty(entityNumber) || HRStringUtils.isEmpty(fieldNumber)) {
            return;
        }

        Map<String, FieldExtInfo> fieldExtInfoMap = FieldEditabilityHelper.getFieldExtInfoMap(entityNumber);
        if (CollectionUtils.isEmpty(fieldExtInfoMap)) {
            return;
        }

        FieldExtInfo fieldExtInfo = FieldEditabilityHelper.getFieldExtInfo(fieldExtInfoMap, fieldNumber);
        if (fieldExtInfo == null) {
            return;
        }
        // 录入方式-特殊锁定
        if (FieldEditabilityHelper.isSpecialLock(fieldExtInfo, ITEMS)) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            if (entryEntity != null) {
                for (int i = 0; i < entryEntity.size(); i++) {
                    this.getView().setEnable(false, i, VALUE, ITEM_VISIBLE);
                }
            }
            this.getView().setEnable(false, BTN_UP, BTN_DOWN, BTN_DEL);
        }
    }

    /**
     * 下拉项JSON序列化
     */
    public static class ComboJsonSerializer {
        /**
         * Holds the list passed to setItems by reference, without copying it.
         */
        private List<ComboItem> items = new ArrayList<>();

        /**
         * 下拉项
         *
         * @return 下拉项
         */
        @CollectionPropertyAttribute(collectionItemPropertyType = ComboItem.class)
        public List<ComboItem> getItems() {
            // The annotation's element type tells the serializer that each entry is a ComboItem.
            return items;
        }

        public void setItems(final List<ComboItem> items) {
            this.items = items;
        }
    }
}
