package kd.hdtc.hrec.business.common.tpl.handler;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 模板映射解析：picks the template of a type configuration that matches the choices of the new
 * entity form. The template rows (entryentity) are tried in order; a row matches when every entry
 * of its mapping rule (JSON: field of the form → value, e.g. {"attachtype":"assign","timeline":false})
 * equals the form's value, so a row without a rule matches any form. A row with an extension case
 * of its own extends its template form (EXTEND: sourceDy = template number, extCaseId); any other
 * row is copied (COPY: tplEntry = the row). Nothing matched: an empty map.
 */
public class TplMappingResolver {
    public static final String EXTEND = "EXTEND";
    public static final String COPY = "COPY";

    private final DynamicObject formData;
    private final DynamicObject typeConfigDy;

    public TplMappingResolver(DynamicObject formData, DynamicObject typeConfigDy) {
        this.formData = formData;
        this.typeConfigDy = typeConfigDy;
    }

    public Map<String, Object> parse() {
        Map<String, Object> result = new HashMap<>();
        if (typeConfigDy == null) {
            return result;
        }
        DynamicObject tplEntry = typeConfigDy.getDynamicObjectCollection("entryentity").stream()
                .filter(row -> matches(row.getString("mappingrule"))).findFirst().orElse(null);
        if (tplEntry == null) {
            return result;
        }
        if (tplEntry.getLong("extcase.id") != 0L) {
            result.put("parseType", EXTEND);
            result.put("sourceDy", tplEntry.getString("tpl.number"));
            result.put("extCaseId", tplEntry.getLong("extcase.id"));
        } else {
            result.put("parseType", COPY);
            result.put("tplEntry", tplEntry);
        }
        return result;
    }

    private boolean matches(String mappingRule) {
        JSONObject rule = StringUtils.isBlank(mappingRule) ? new JSONObject() : JSON.parseObject(mappingRule);
        return rule.entrySet().stream().allMatch(condition -> condition.getValue() instanceof Boolean
                ? formData.getBoolean(condition.getKey()) == (Boolean) condition.getValue()
                : StringUtils.equals(String.valueOf(condition.getValue()), formData.getString(condition.getKey())));
    }
}
