/*
 * Edits the scale, meaning the number of decimal places, of a numeric field. afterCreateNewData
 * copies scale from the caller's "value" map into the form. The result is returned only after an
 * operation keyed btnok finishes without validation errors. It holds the scale as JSON, the scale
 * as a string alias, and the type passed in by the caller.
 */
package kd.hdtc.hrec.formplugin.web.common.metadatafield.fielditem;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.formplugin.web.AbstractHDTCFormPlugin;

/**
 * @description: 数值字段 编辑
 */
public final class DecimalItemsEditPlugin extends AbstractHDTCFormPlugin {
    private static final Log LOG = LogFactory.getLog(DecimalItemsEditPlugin.class);

    private static final String BTN_OK = "btnok";
    private static final String ALIAS = "alias";
    private static final String SCALE = "Scale";
    private static final String SCALE_LOWERCASE = "scale";

    @Override
    public void initialize() {
        addClickListeners(BTN_OK);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object data = customParams.get("value");
        if (data instanceof Map) {
            // Only the scale entry is read; a map without it passes null to the field.
            Map<String, Integer> value = (Map<String, Integer>) data;
            getModel().setValue(SCALE_LOWERCASE, value.get(SCALE_LOWERCASE));
        }
        // 设置字段编辑状态
        this.setFieldEditability(customParams);
    }

    /**
     * 设置字段编辑状态
     * 
     * @param customParams 自定义参数
     */
    private void setFieldEditability(final Map<String, Object> customParams) {
        // The editability key is Scale with a capital S, while the form field is scale.
        FieldEditabilityHelper.applyFieldEditability(getView(), customParams, SCALE);
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        ValidateResultCollection validateResult = afterDoOperationEventArgs.getOperationResult().getValidateResult();
        // Validation errors from the operation stop the return and keep the dialog open.
        if (CollectionUtils.isEmpty(validateResult.getValidateErrors())) {
            // type is echoed back unchanged from the custom params rather than being fixed in this
            // class.
            String type = (String) this.getView().getFormShowParameter().getCustomParams().get("type");
            if (BTN_OK.equals(operateKey)) {
                this.returnData(type);
            }
        }
    }

    /**
     * 返回数据
     *
     * @param type 类型
     */
    private void returnData(final String type) {
        DynamicObject dataEntity = getModel().getDataEntity();
        // The scale is read from the form data, so the value edited in the dialog is what returns;
        // e.g. scale 2 gives value {"scale":2} and alias "2".
        int scale = dataEntity.getInt(SCALE_LOWERCASE);
        Map<String, Object> result = new HashMap<>(16);
        result.put("type", type);

        Map<String, Integer> items = this.getItems(scale);
        result.put("value", SerializationUtils.toJsonString(items));
        result.put(ALIAS, String.valueOf(scale));

        this.getView().returnDataToParent(result);
        this.getView().close();
    }

    /**
     * 获取精度配置
     *
     * @param scale 小数位数
     * @return 精度配置
     */
    private Map<String, Integer> getItems(final int scale) {
        Map<String, Integer> items = new HashMap<>(16);
        items.put(SCALE_LOWERCASE, scale);
        return items;
    }
}
