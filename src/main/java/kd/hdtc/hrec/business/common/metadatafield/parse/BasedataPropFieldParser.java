/*
 * Describes a base-data property field by the base-data field it reads from and the property it
 * shows. The referenced field is found among allItems by id. The property's display name comes
 * from the cached runtime type of that field's base entity and falls back to the raw property key.
 * A LinkedHashMap keeps the keys in the order they are written.
 */
package kd.hdtc.hrec.business.common.metadatafield.parse;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.BasedataPropField;

/**
 * 基础资料属性：{baseDataNumber, baseDataName, baseDataPropNumber, baseDataPropName, caption}, the
 * base-data field it shows a property of and that property; caption is "field.property".
 */
public class BasedataPropFieldParser extends AbstractMapFieldParser {
    public BasedataPropFieldParser() {
        super("hrec_basedatapropitems");
    }

    @Override
    public String fieldConfigContent(EntityItem<?> item, List<EntityItem<?>> allItems) {
        BasedataPropField field = (BasedataPropField) item;
        Map<String, Object> config = new LinkedHashMap<>();
        // Only the first item whose id equals getRefBaseFieldId is used. If none matches, the
        // config is "{}" and the inherited alias is empty.
        allItems.stream().filter(other -> other.getId().equals(field.getRefBaseFieldId())).findFirst().ifPresent(baseData -> {
            String baseDataName = baseData.getName().getLocaleValue();
            String propName = field.getRefDisplayProp();
            // The property's display name can only be looked up when the referenced item is a
            // BasedataField. For any other item class, the property key itself serves as the name.
            MainEntityType type = baseData instanceof BasedataField
                    ? EntityMetadataCache.getDataEntityTypeById(((BasedataField) baseData).getBaseEntityId()) : null;
            IDataEntityProperty prop = type == null ? null : type.getAllFields().get(field.getRefDisplayProp());
            if (prop != null) {
                propName = prop.getDisplayName().getLocaleValue();
            }
            config.put("baseDataNumber", baseData.getKey());
            config.put("baseDataName", baseDataName);
            config.put("baseDataPropNumber", field.getRefDisplayProp());
            config.put("baseDataPropName", propName);
            // For example, a base-data field named Department showing the property key "number",
            // displayed as Code, gives the caption "Department.Code".
            config.put("caption", baseDataName + "." + propName);
        });
        return JSON.toJSONString(config);
    }
}
