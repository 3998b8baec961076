/*
 * Edits the minimum and maximum length of a text field in a dialog and returns them to the parent
 * page. afterCreateNewData fills both numbers from the "value" map in the show parameters and lets
 * FieldEditabilityHelper enable or disable them. Once the btnok operation finishes without
 * validation errors, returnData checks that min is not greater than max. It then sends back the
 * two numbers as JSON, echoes the "type" parameter and builds a "[min,max]" alias before closing.
 */
package kd.hdtc.hrec.formplugin.web.common.metadatafield.fielditem;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.formplugin.web.AbstractHDTCFormPlugin;

/**
 * 处理“文本”字段最大、最小长度编辑的插件类。
 * <p>
 * 最大最小长度字段的可编辑状态由 {@link FieldEditabilityHelper} 根据字段扩展信息中的
 * controlType（控制类型）和 lockType（锁定类型）计算。
 *
 */
public final class TextItemsEditPlugin extends AbstractHDTCFormPlugin {

    private static final Log LOG = LogFactory.getLog(TextItemsEditPlugin.class);
    private static final String BTN_OK = "btnok";
    private static final String ALIAS = "alias";
    private static final String MAX_LENGTH = "MaxLength";
    private static final String MIN_LENGTH = "MinLength";

    @Override
    public void initialize() {
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object data = customParams.get("value");
        if (data instanceof Map) {
            // 创建时对最大最小长度文本框赋值
            Map<String, Integer> value = (Map<String, Integer>)data;
            this.getModel().setValue(MAX_LENGTH, value.get(MAX_LENGTH));
            this.getModel().setValue(MIN_LENGTH, value.get(MIN_LENGTH));
        }
        // Editability is applied even when no earlier lengths were passed.
        this.setFieldEditability(customParams);
    }

    /**
     * 根据 customParams 中的扩展字段信息设置最大最小长度字段的可编辑状态。
     *
     * @param customParams 自定义参数
     */
    private void setFieldEditability(Map<String, Object> customParams) {
        // 使用公共逻辑设置字段编辑状态
        FieldEditabilityHelper.applyFieldEditability(this.getView(), customParams,
                MAX_LENGTH, MIN_LENGTH);
    }

    /**
     * After-do the operation.
     *
     * @param afterDoOperationEventArgs After do operation event args.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        ValidateResultCollection validateResult = afterDoOperationEventArgs.getOperationResult().getValidateResult();
        // Data is returned only after a clean validation result, so any validation error leaves
        // the dialog open.
        if (CollectionUtils.isEmpty(validateResult.getValidateErrors())) {
            // The type is taken from the show parameters and passed back to the parent unchanged.
            String type =
                (String)this.getView().getFormShowParameter().getCustomParams().get("type");
            if (BTN_OK.equals(operateKey)) {
                this.returnData(type);
            }
        }
    }

    private void returnData(String type) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // Example: min 5 with max 3 fails the check below, while equal values such as 10 and 10
        // pass.
        int maxLength = dataEntity.getInt(MAX_LENGTH);
        int minLength = dataEntity.getInt(MIN_LENGTH);
        // 最小长度大于最大长度时提示并不返回数据
        if (minLength > maxLength) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("最小长度不能大于最大长度，请修改。", "TextItemsEditPlugin_0",
                    "hdtc-hrdbs-formplugin"));
            return;
        }
        Map<String, Object> result = new HashMap<>(16);
        // The alias reads "[min,max]", for example "[2,50]" for a minimum of 2 and a maximum of
        // 50.
        StringBuilder builder = new StringBuilder("[");
        result.put("type", type);
        Map<String, Integer> items = getItems(minLength, maxLength);
        // The same two numbers go back as JSON under MaxLength and MinLength, which are the keys
        // afterCreateNewData reads.
        result.put("value", SerializationUtils.toJsonString(items));
        result.put(ALIAS, builder.append(minLength).append(",").append(maxLength).append("]").toString());
        this.getView().returnDataToParent(result);
        this.getView().close();
    }

    private Map<String, Integer> getItems(int minLength, int maxLength) {
        // The expected size is only a capacity hint, and the map always holds exactly these two
        // entries.
        Map<String, Integer> items = Maps.newHashMapWithExpectedSize(4);
        items.put(MAX_LENGTH, maxLength);
        items.put(MIN_LENGTH, minLength);
        return items;
    }
}
