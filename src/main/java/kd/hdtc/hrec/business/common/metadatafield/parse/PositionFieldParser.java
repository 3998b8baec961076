/*
 * Stores which base data an HR position field shows. The caption is the label of that choice in
 * the showBasedata combo of this field's own dialog.
 */
package kd.hdtc.hrec.business.common.metadatafield.parse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.metadata.entity.EntityItem;
import kd.bos.ext.hr.metadata.entity.businessfield.HRPositionField;

/**
 * 岗位：{showBasedata, caption: the name of the shown base data}.
 */
public class PositionFieldParser extends AbstractMapFieldParser {
    public PositionFieldParser() {
        super("hrec_hrpositionitems");
    }

    @Override
    public String fieldConfigContent(EntityItem<?> item, List<EntityItem<?>> allItems) {
        HRPositionField field = (HRPositionField) item;
        Map<String, Object> config = new HashMap<>();
        config.put("showBasedata", field.getShowBasedata());
        // The caption is null when the dialog metadata or a matching option is missing, which
        // leaves the alias empty.
        config.put("caption", ComboCaptions.of(getMetaDataNumber(), "showBasedata", field.getShowBasedata()));
        return JSON.toJSONString(config);
    }
}
