package kd.hdtc.hrec.business.common.tpl.handler;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 模板映射解析：picks the template of a type configuration that matches the choices of the new
 * entity form.
 */
public class TplMappingResolver {
    private final DynamicObject formData;
    private final DynamicObject typeConfigDy;

    public TplMappingResolver(DynamicObject formData, DynamicObject typeConfigDy) {
        this.formData = formData;
        this.typeConfigDy = typeConfigDy;
    }

    public Map<String, Object> parse() {
        return new HashMap<>();
    }
}
