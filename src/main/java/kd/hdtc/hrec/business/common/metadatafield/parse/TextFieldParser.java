/*
 * Keeps a text field's maximum and minimum lengths and shows them as a bracketed range. Through
 * the factory it also serves multi-language text fields and text area fields.
 */
package kd.hdtc.hrec.business.common.metadatafield.parse;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.commonfield.TextField;

/**
 * 文本：{MaxLength, MinLength}, shown as "[min,max]".
 */
public class TextFieldParser extends AbstractMapFieldParser {
    public TextFieldParser() {
        super("hrec_textfielditems");
    }

    @Override
    public String parseAlias(String config) {
        Map<String, Object> items = parseItems(config);
        // For example, {"MaxLength":50,"MinLength":0} shows "[0,50]", with the minimum first. A
        // missing limit appears as "null".
        return items == null ? "" : "[" + items.get("MinLength") + "," + items.get("MaxLength") + "]";
    }

    @Override
    public String fieldConfigContent(EntityItem<?> item, List<EntityItem<?>> allItems) {
        TextField field = (TextField) item;
        // The LinkedHashMap writes MaxLength before MinLength in the JSON text.
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("MaxLength", field.getMaxLength());
        config.put("MinLength", field.getMinLength());
        return JSON.toJSONString(config);
    }
}
