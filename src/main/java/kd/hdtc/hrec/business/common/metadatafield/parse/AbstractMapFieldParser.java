package kd.hdtc.hrec.business.common.metadatafield.parse;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A parser whose config is a JSON object; its alias is the caption.
 */
public abstract class AbstractMapFieldParser implements IMetaDataFieldParser<Map<String, Object>> {
    private final String metaDataNumber;

    protected AbstractMapFieldParser(String metaDataNumber) {
        this.metaDataNumber = metaDataNumber;
    }

    @Override
    public String getMetaDataNumber() {
        return metaDataNumber;
    }

    @Override
    public Map<String, Object> parseItems(String config) {
        return StringUtils.isEmpty(config) ? null : JSON.parseObject(config);
    }

    @Override
    public String parseAlias(String config) {
        Map<String, Object> items = parseItems(config);
        return items == null ? "" : text(items.get("caption"));
    }

    /** The text of a caption given as a string or as a map of languages. */
    protected static String text(Object caption) {
        if (caption instanceof Map) {
            LocaleString text = new LocaleString();
            ((Map<?, ?>) caption).forEach((lang, value) -> text.put(String.valueOf(lang), String.valueOf(value)));
            return text.getLocaleValue();
        }
        return caption == null ? "" : caption.toString();
    }
}
