/*
 * Builds a base-data field's config from the id of the entity it references, storing the id under
 * both value and id. It adds that entity's name read from runtime metadata. The factory shares one
 * instance of this parser across its several base-data element classes.
 */
package kd.hdtc.hrec.business.common.metadatafield.parse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.businessfield.BasedataField;

/**
 * 基础资料：{value: the referenced entity's id, id, caption: its name}.
 */
public class BasedataFieldParser extends AbstractMapFieldParser {
    public BasedataFieldParser() {
        super("hrec_basedatafielditems");
    }

    @Override
    public String fieldConfigContent(EntityItem<?> item, List<EntityItem<?>> allItems) {
        String baseEntityId = ((BasedataField) item).getBaseEntityId();
        Map<String, Object> config = new HashMap<>();
        config.put("value", baseEntityId);
        config.put("id", baseEntityId);
        // When the runtime read gives null, the config has no caption and the inherited alias is
        // empty. The caption is stored as whatever getName returns; the parent's text() accepts
        // either a plain string or a map of languages.
        AbstractMetadata entity = MetadataDao.readRuntimeMeta(baseEntityId, MetaCategory.Entity);
        if (entity != null) {
            config.put("caption", entity.getName());
        }
        return JSON.toJSONString(config);
    }
}
