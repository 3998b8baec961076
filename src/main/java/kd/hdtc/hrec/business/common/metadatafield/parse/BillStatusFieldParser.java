/*
 * Stores a bill status field's status rows, in the field's own order, together with its default
 * value. The alias lists the status names read back from those rows.
 */
package kd.hdtc.hrec.business.common.metadatafield.parse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import org.apache.commons.lang3.StringUtils;

import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.commonfield.BillStatusField;

/**
 * 单据状态：{StatusItems: [{statuskey, statusname, clearoperationkey: true when the status has a
 * clearing operation}], DefValue}, shown as the status names joined with commas.
 */
public class BillStatusFieldParser extends AbstractMapFieldParser {
    public BillStatusFieldParser() {
        super("hrec_billstatusitems");
    }

    @Override
    @SuppressWarnings("unchecked")
    public String parseAlias(String config) {
        Map<String, Object> items = parseItems(config);
        // A config that is empty, or has no JSON array under StatusItems, shows as empty text;
        // fastjson's JSONArray is a List, so a parsed array passes this check.
        if (items == null || !(items.get("StatusItems") instanceof List)) {
            return "";
        }
        // For example, rows named Saved and Submitted show as "Saved,Submitted". A row without a
        // statusname shows as "null", because String.valueOf is used.
        return ((List<Map<String, Object>>) items.get("StatusItems")).stream()
                .map(status -> String.valueOf(status.get("statusname"))).collect(Collectors.joining(","));
    }

    @Override
    public String fieldConfigContent(EntityItem<?> item, List<EntityItem<?>> allItems) {
        BillStatusField field = (BillStatusField) item;
        List<Map<String, Object>> statusItems = new ArrayList<>();
        for (BillStatusField.BillStatusItem status : field.getStatusItems()) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("statuskey", status.getStatusKey());
            row.put("statusname", status.getStatusName());
            // Only the flag true is stored, never the clearing operation key itself. Rows without
            // such a key have no clearoperationkey entry at all.
            if (StringUtils.isNotEmpty(status.getClearOperationKey())) {
                row.put("clearoperationkey", Boolean.TRUE);
            }
            statusItems.add(row);
        }
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("StatusItems", statusItems);
        config.put("DefValue", field.getDefValue());
        return JSON.toJSONString(config);
    }
}
