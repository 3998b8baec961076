/*
 * Edits the bill status items of a field in a dialog grid. afterCreateNewData unpacks the caller's
 * "value" map, which holds a StatusItems list and an optional DefValue, into entryentity rows.
 * propertyChanged reports duplicate status keys or names and keeps at most one row marked as the
 * default. The OK button returns the rows to the parent view and closes the dialog. The returned
 * "value" is a JSON string with the same StatusItems/DefValue layout that afterCreateNewData
 * reads, and field editability is handed to FieldEditabilityHelper with the key, name and default
 * columns.
 */
package kd.hdtc.hrec.formplugin.web.common.metadatafield.fielditem;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrdbs.formplugin.web.AbstractHDTCFormPlugin;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @description:单据状态编辑
 */
public final class BillStatusItemsEditPlugin extends AbstractHDTCFormPlugin {
    private static final Log LOG = LogFactory.getLog(BillStatusItemsEditPlugin.class);

    private static final String BTN_OK = "btnok";
    private static final String STATUS_KEY = "statuskey";
    private static final String STATUS_NAME = "statusname";
    private static final String ALIAS = "alias";
    private static final String DEF_VALUE = "defvalue";
    private static final String COMBO_FIELD_TYPE = "ComboField";

    @Override
    public void initialize() {
        // Registers the OK button so click receives its event; click is the only caller of
        // returnData shown here.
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
        Object value = getView().getFormShowParameter().getCustomParams().get("value");
        // Anything other than a map leaves the grid empty, and these early returns also skip the
        // setFieldEditability call at the end.
        if (!(value instanceof Map)) {
            return;
        }

        Map<String, Object> infoMap = (Map<String, Object>) value;
        if (!(infoMap.get("StatusItems") instanceof List)) {
            return;
        }

        List<Map<String, Object>> items = (List<Map<String, Object>>) infoMap.get("StatusItems");
        // Rows are created in one batch and then filled by position, so rowIndexs[i] is the row
        // for items[i].
        if (items.size() > 0) {
            String defValue = (String) infoMap.get("DefValue");
            IDataModel model = this.getModel();
            int[] rowIndexs = model.batchCreateNewEntryRow("entryentity", items.size());
            for (int i = 0; i < items.size(); i++) {
                Map<String, Object> item = items.get(i);
                model.setValue(STATUS_KEY, item.get("statuskey"), rowIndexs[i]);
                model.setValue(STATUS_NAME, item.get("statusname"), rowIndexs[i]);
                // The clear flag is set only when the source holds Boolean.TRUE; an absent value,
                // false or the string "true" leaves the row's default.
                if (Boolean.TRUE.equals(item.get("clearoperationkey"))) {
                    model.setValue("clearoperationkey", Boolean.TRUE, rowIndexs[i]);
                }
                // Every row whose key equals DefValue is flagged, and an unmatched DefValue flags
                // none; e.g. DefValue "B" with keys A, B flags only the second row.
                if (HRStringUtils.equals(defValue, (String) item.get(STATUS_KEY))) {
                    model.setValue(DEF_VALUE, Boolean.TRUE, rowIndexs[i]);
                }
            }
        }
        // 设置字段编辑状态
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        this.setFieldEditability(customParams);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String propName = args.getProperty().getName();
        // The new value is compared with the same column in every other row; the first clash shows
        // a notification and stops the scan, and the typed value stays in the cell.
        if (STATUS_KEY.equals(propName) || STATUS_NAME.equals(propName)) {
            ChangeData data = args.getChangeSet()[0];
            Object val = data.getNewValue();
            // The row index comes from the change set, so it names the row that was actually
            // edited.
            int currentIndex = data.getRowIndex();
            IDataModel model = getModel();
            DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
            if (entryEntity != null && val != null) {
                for (int index = 0; index < entryEntity.size(); index++) {
                    DynamicObject row = entryEntity.get(index);
                    if (index == currentIndex) {
                        continue;
                    }
                    if (STATUS_NAME.equals(propName) && val.equals(row.getString(STATUS_NAME))) {
                        showRepeatError(row, propName, currentIndex, index);
                        return;
                    }
                    if (STATUS_KEY.equals(propName) && val.equals(row.getString(STATUS_KEY))) {
                        showRepeatError(row, propName, currentIndex, index);
                        return;
                    }
                }
            }
        } else if (DEF_VALUE.equals(propName) && Boolean.TRUE.equals(args.getChangeSet()[0].getNewValue())) {
            int currentIndex = args.getChangeSet()[0].getRowIndex();

            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            if (entryEntity != null) {
                for (int index = 0; index < entryEntity.size(); index++) {
                    DynamicObject row = entryEntity.get(index);
                    if (index == currentIndex) {
                        continue;
                    }
                    // Clears the flag on every other row so that at most one default remains; e.g.
                    // ticking row 3 while row 1 is the default leaves only row 3 ticked.
                    if (row.getBoolean(DEF_VALUE)) {
                        row.set(DEF_VALUE, Boolean.FALSE);
                    }
                }
                // 更新单据体缓存
                this.getModel().updateEntryCache(entryEntity);
                this.getView().updateView(entryEntity.getDynamicObjectType().getName());
            }
        }
    }

    /**
     * The changed property name selects whose display name goes into the message. Indexes are
     * zero-based and printed plus one: editing index 2 to match index 0 reports row 3 as
     * repeating row 1.
     */
    private void showRepeatError(final DynamicObject row, final String propName, final int currentIndex, final int index) {
        String name = row.getDynamicObjectType().getProperties().get(propName).getDisplayName()
                .getLocaleValue();
        String showInfo = ResManager.loadKDString("第%1$s行“%2$s”与第%3$s行重复。",
                "BillStatusItemsEditPlugin_0", "hdtc-hrdbs-formplugin");
        this.getView()
                .showErrorNotification(String.format(showInfo, currentIndex + 1, name, index + 1));
    }

    /**
     * 返回数据
     */
    private void returnData() {
        // Builds a map of type, value and alias, where value is JSON of StatusItems plus DefValue
        // and alias is the status names joined by commas; if the grid is missing, only type is
        // returned.
        Map<String, Object> result = new HashMap<>(16);
        result.put("type", COMBO_FIELD_TYPE);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (entryEntity != null) {
            List<Map<String, Object>> items = new ArrayList<>(entryEntity.size());
            StringBuilder alias = new StringBuilder();
            String defValue = null;
            for (DynamicObject dynamicObject : entryEntity) {
                Map<String, Object> item = new HashMap<>(4);
                String statusKey = dynamicObject.getString(STATUS_KEY);
                String statusName = dynamicObject.getString(STATUS_NAME);
                item.put(STATUS_KEY, statusKey);
                item.put(STATUS_NAME, statusName);
                boolean clearoperationkey = dynamicObject.getBoolean("clearoperationkey");
                if (clearoperationkey) {
                    // As on the input side, the clear flag is written only when true.
                    item.put("clearoperationkey", clearoperationkey);
                }
                items.add(item);
                if (dynamicObject.getBoolean(DEF_VALUE)) {
                    // A later ticked row would overwrite an earlier one; propertyChanged keeps at
                    // most one ticked when edits go through the grid.
                    defValue = statusKey;
                }
                // A comma goes before every name except the first, so the names Draft and Done
                // give "Draft,Done".
                if (alias.length() != 0) {
                    alias.append(",");
                }
                alias.append(statusName);
            }

            Map<String, Object> info = new HashMap<>(2);
            info.put("StatusItems", items);
            // DefValue is left out when no row is the default, which matches the optional read in
            // afterCreateNewData.
            if (defValue != null) {
                info.put("DefValue", defValue);
            }

            result.put("value", SerializationUtils.toJsonString(info));
            result.put(ALIAS, alias.toString());
        }
        // The parent receives the map first, and then the dialog closes.
        this.getView().returnDataToParent(result);
        this.getView().close();
    }

    /**
     * 设置字段编辑状态
     * 
     * @param customParams 自定义参数
     */
    private void setFieldEditability(final Map<String, Object> customParams) {
        FieldEditabilityHelper.applyFieldEditability(getView(), customParams, STATUS_KEY, STATUS_NAME, DEF_VALUE);
    }
}
