/*
 * Builds an amount field's config from the key of its controlling currency field. It finds that
 * currency field among the entity's other items to use its name as the caption; parsing and the
 * alias come from the map-based parent.
 */
package kd.hdtc.hrec.business.common.metadatafield.parse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.businessfield.AmountField;

/**
 * 金额：{value: the currency field's number, caption: its name}.
 */
public class AmountFieldParser extends AbstractMapFieldParser {
    public AmountFieldParser() {
        // Form id of the dialog that edits amount settings.
        super("hrec_amountitems");
    }

    @Override
    public String fieldConfigContent(EntityItem<?> item, List<EntityItem<?>> allItems) {
        String currencyField = ((AmountField) item).getControlPropName();
        Map<String, Object> config = new HashMap<>();
        config.put("value", currencyField);
        // When no item has the currency field's key, the config has only a value, so the inherited
        // alias is an empty string.
        allItems.stream().filter(other -> other.getKey().equals(currencyField)).findFirst()
                .ifPresent(currency -> config.put("caption", currency.getName()));
        return JSON.toJSONString(config);
    }
}
