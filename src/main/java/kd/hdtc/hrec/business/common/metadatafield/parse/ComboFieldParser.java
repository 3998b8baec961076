/*
 * Handles single and multiple combo fields. Their config is a JSON array of the field's items
 * rather than an object, so this parser implements the interface directly instead of extending the
 * map-based parent.
 */
package kd.hdtc.hrec.business.common.metadatafield.parse;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import org.apache.commons.lang3.StringUtils;

import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.commonfield.ComboField;

/**
 * 下拉列表：the items [{caption, value, itemVisible}], shown as the captions joined with commas.
 */
public class ComboFieldParser implements IMetaDataFieldParser<List<Map<String, Object>>> {
    @Override
    public String getMetaDataNumber() {
        // Form id of the dialog that edits the combo items.
        return "hrec_combofielditems";
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> parseItems(String config) {
        // The double cast presents fastjson's array as a list of maps; each element is taken to be
        // a JSON object.
        return StringUtils.isEmpty(config) ? null : (List<Map<String, Object>>) (List<?>) JSON.parseArray(config);
    }

    @Override
    public String parseAlias(String config) {
        List<Map<String, Object>> items = parseItems(config);
        // Captions go through the parent's text(), so a caption stored as a language map shows in
        // the current locale. For example, items Male and Female give "Male,Female"; an empty
        // array gives "".
        return items == null ? "" : items.stream().map(item -> AbstractMapFieldParser.text(item.get("caption")))
                .collect(Collectors.joining(","));
    }

    @Override
    public String fieldConfigContent(EntityItem<?> item, List<EntityItem<?>> allItems) {
        // The config is the field's items exactly as fastjson serializes them; the alias reads the
        // caption key of each item.
        return JSON.toJSONString(((ComboField) item).getItems());
    }
}
