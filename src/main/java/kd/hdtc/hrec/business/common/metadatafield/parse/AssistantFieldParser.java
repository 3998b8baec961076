/*
 * Builds an assistant field's config from its assistant group's id and the group name in the
 * current language. The inherited alias shows that name.
 */
package kd.hdtc.hrec.business.common.metadatafield.parse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.businessfield.AssistantField;

/**
 * 辅助资料：{value: the assistant group's id, caption: the text of its name}, as the dialog shows it.
 */
public class AssistantFieldParser extends AbstractMapFieldParser {
    public AssistantFieldParser() {
        super("hrec_assistantitems");
    }

    @Override
    public String fieldConfigContent(EntityItem<?> item, List<EntityItem<?>> allItems) {
        AssistantField field = (AssistantField) item;
        Map<String, Object> config = new HashMap<>();
        config.put("value", field.getAsstTypeId());
        // A field without a group name stores a null caption, which the inherited alias turns into
        // an empty string.
        config.put("caption", field.getAsstTypeName() == null ? null : field.getAsstTypeName().getLocaleValue());
        return JSON.toJSONString(config);
    }
}
