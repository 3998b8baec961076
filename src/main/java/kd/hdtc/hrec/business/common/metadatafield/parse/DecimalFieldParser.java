/*
 * Keeps a decimal field's scale as {"scale": n} and shows that number as the alias.
 */
package kd.hdtc.hrec.business.common.metadatafield.parse;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.commonfield.DecimalField;

/**
 * 小数：{scale}, shown as the scale.
 */
public class DecimalFieldParser extends AbstractMapFieldParser {
    public DecimalFieldParser() {
        super("hrec_decimalitems");
    }

    @Override
    public String parseAlias(String config) {
        Map<String, Object> items = parseItems(config);
        // For example, {"scale":2} shows "2"; a config without a scale shows "null".
        return items == null ? "" : String.valueOf(items.get("scale"));
    }

    @Override
    public String fieldConfigContent(EntityItem<?> item, List<EntityItem<?>> allItems) {
        // Map.of builds a throwaway single-entry map used only for serialization.
        return JSON.toJSONString(Map.of("scale", ((DecimalField) item).getScale()));
    }
}
