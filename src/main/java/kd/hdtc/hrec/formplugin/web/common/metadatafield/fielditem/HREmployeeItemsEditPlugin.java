/*
 * Backs a dialog in which the user picks an employee entity type and a query-list form, then
 * returns both to the parent page. On creation it fills both fields from the "value" map in the
 * show parameters, caches that map and lets FieldEditabilityHelper enable or disable the two
 * fields. Choosing an entity type resets the form to a default taken from BILL_FORM_MAP. The form
 * picker is then limited to query-list forms for that type. After the btnok operation, both values
 * are serialised with the combo caption and sent back before the dialog closes.
 */
package kd.hdtc.hrec.formplugin.web.common.metadatafield.fielditem;

import com.google.common.collect.ImmutableMap;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrdbs.formplugin.web.AbstractHDTCFormPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class HREmployeeItemsEditPlugin extends AbstractHDTCFormPlugin implements BeforeF7SelectListener {

    private static final Log LOG = LogFactory.getLog(HREmployeeItemsEditPlugin.class);
    private static final String EMPLOYEE_ENTITY_NAME = "employeeEntityName";
    private static final String BILL_FORM_ID = "billFormId";
    private static final String CAPTION = "caption";
    private static final String ALIAS = "alias";
    private static final String BTN_OK = "btnok";
    /**
     * Maps each entity-type combo value to the number of the query-list form selected by default
     * for it, and a value not in the map yields a null number.
     */
    private static final Map<String, String> BILL_FORM_MAP =
        ImmutableMap.<String, String>builder().put("4UR=Z37J/ADF", "hrpi_empnewf7querylist")
            .put("4S57FXQUOYX5", "hrpi_assignf7querylist").put("4S5P7B1T8H42", "hrpi_empposf7querylist")
            .put("4TIJQ7NT8R8S", "hsbs_employeef7querylist").put("4TB9NKN5/OU4", "hsbs_assignf7querylist")
            .put("4TIIKY0GQ0WO", "hsbs_empposf7querylist").build();

    @Override
    public void initialize() {
        // The return itself happens in afterDoOperation, keyed on the same btnok operation key.
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void registerListener(EventObject e) {
        // Registering this plugin lets beforeF7Select guard and narrow the form picker.
        BasedataEdit billForm = this.getControl(BILL_FORM_ID);
        billForm.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Only a Map value is read back, so an absent or differently typed value leaves both
        // fields empty.
        Object value = customParams.get("value");
        IDataModel model = this.getModel();
        if (value instanceof Map) {
            Map<String, Object> result = (Map<String, Object>) value;
            model.setValue(EMPLOYEE_ENTITY_NAME, result.get(EMPLOYEE_ENTITY_NAME));
            // The stored form number is loaded back into a form-metadata record, because the field
            // holds base data rather than a plain number.
            model.setValue(BILL_FORM_ID, this.getBillFormObj((String) result.get(BILL_FORM_ID)));
            // The incoming map is kept as JSON in the page cache under "value".
            this.getPageCache().put("value", SerializationUtils.toJsonString(result));
        }
        // Editability is applied even when no value was passed, so locked fields are also disabled
        // on a fresh dialog.
        this.setFieldEditability(customParams);
    }

    /**
     * 根据 customParams 中的扩展字段信息设置字段编辑状态
     *
     * @param customParams 自定义参数
     */
    private void setFieldEditability(Map<String, Object> customParams) {
        // Both page field names are checked against the edited field's extension properties, and a
        // name without a property is left as it is.
        FieldEditabilityHelper.applyFieldEditability(this.getView(), customParams,
            EMPLOYEE_ENTITY_NAME, BILL_FORM_ID);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs changedArgs) {
        String key = changedArgs.getProperty().getName();
        // The property name is compared in lower case, unlike the EMPLOYEE_ENTITY_NAME constant
        // used with the model.
        if ("employeeentityname".equals(key)) {
            // Only the first entry of the change set is read.
            ChangeData data = changedArgs.getChangeSet()[0];
            Object newValue = data.getNewValue();
            if (newValue != null) {
                // Selecting a type always replaces the chosen form, and a type missing from the
                // map passes a null number to getBillFormObj.
                String defaultBillFormId = BILL_FORM_MAP.get(newValue);
                this.getModel().setValue(BILL_FORM_ID, this.getBillFormObj(defaultBillFormId));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        FormOperate operate = (FormOperate)afterDoOperationEventArgs.getSource();
        String operateKey = operate.getOperateKey();
        // Only the btnok operation returns data, and other operations pass through unchanged.
        if (BTN_OK.equals(operateKey)) {
            this.returnData();
        }
    }

    private void returnData() {
        DynamicObject billFormObj = this.getModel().getDataEntity().getDynamicObject(BILL_FORM_ID);
        // A form is required, so without one the dialog stays open and nothing is returned.
        if (billFormObj == null) {
            this.getView().showErrorNotification(ResManager
                .loadKDString("请先选择查询列表", "HREmployeeItemsEditPlugin_billFormId_1", "hdtc-hrdbs-formplugin"));
            return;
        }
        Map<String, Object> result = new HashMap<>(16);
        Map<String, Object> items = getItems();
        // The parent receives the items as a JSON string under "value" and the combo caption under
        // "alias", which is null when no combo item matched.
        result.put("value", SerializationUtils.toJsonString(items));
        result.put(ALIAS, items.get(CAPTION));
        this.getView().returnDataToParent(result);
        this.getView().close();
    }

    private DynamicObject getBillFormObj(String billFormId) {
        HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("hrcs_formmeta");
        // Queries hrcs_formmeta by form number and returns whatever single record loadOne yields.
        return baseServiceHelper.loadOne(new QFilter[] {new QFilter("number", "=", billFormId)});
    }

    private Map<String, Object> getItems() {
        Map<String, Object> items = new HashMap<>(16);
        // 获取下拉列表的值
        String employeeEntityName = this.getModel().getDataEntity().getString(EMPLOYEE_ENTITY_NAME);
        items.put(EMPLOYEE_ENTITY_NAME, employeeEntityName);
        // 根据下拉列表的值返回下拉列表中相同值的标题
        ComboProp prop = (ComboProp)this.getModel().getDataEntity().getDataEntityType().getProperties()
            .get(EMPLOYEE_ENTITY_NAME);
        if (prop != null) {
            // Combo items are scanned in order, and the first whose value equals the stored entity
            // name supplies the caption.
            for (ValueMapItem valueMapItem : prop.getComboItems()) {
                if (valueMapItem.getValue().equals(employeeEntityName)) {
                    String alias = valueMapItem.getName().getLocaleValue();
                    items.put(CAPTION, alias);
                    break;
                }
            }
        }
        DynamicObject billFormObj = this.getModel().getDataEntity().getDynamicObject(BILL_FORM_ID);
        if (billFormObj != null) {
            // Only the form number is returned, which is the shape afterCreateNewData reads back
            // under billFormId.
            items.put(BILL_FORM_ID, billFormObj.getString("number"));
        }
        return items;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The current entity type is read so that the picker can be narrowed to it.
        Object employeeEntityName = this.getModel().getValue(EMPLOYEE_ENTITY_NAME);
        // 未选择实体类型时提示并取消 F7 选择
        if (employeeEntityName == null) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("请先选择实体类型", "HREmployeeItemsEditPlugin_1", "hdtc-hrdbs-formplugin"));
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
        // These filters are added to the picker's custom filters and limit it to forms whose
        // basedatafield is the chosen type and whose model type is QueryListModel.
        customQFilters.add(new QFilter("basedatafield", "=", employeeEntityName));
        customQFilters.add(new QFilter("modeltype", "=", "QueryListModel"));
    }
}
