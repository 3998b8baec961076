/*
 * Stores an employee field's entity name and bill form id. The caption is the label of the
 * matching option in the employeeEntityName combo of this field's own dialog, so the alias reads
 * the way the dialog shows the choice.
 */
package kd.hdtc.hrec.business.common.metadatafield.parse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.metadata.entity.EntityItem;
import kd.bos.ext.hr.metadata.entity.businessfield.EmployeeField;

/**
 * 员工：{employeeEntityName, billFormId, caption: the name of the employee entity type}.
 */
public class EmployeeFieldParser extends AbstractMapFieldParser {
    public EmployeeFieldParser() {
        super("hrec_hremployeeitems");
    }

    @Override
    public String fieldConfigContent(EntityItem<?> item, List<EntityItem<?>> allItems) {
        EmployeeField field = (EmployeeField) item;
        Map<String, Object> config = new HashMap<>();
        config.put("employeeEntityName", field.getEmployeeEntityName());
        config.put("billFormId", field.getBillFormId());
        // If the dialog type or a matching option is not found, the caption is null and the alias
        // is empty.
        config.put("caption", ComboCaptions.of(getMetaDataNumber(), "employeeEntityName", field.getEmployeeEntityName()));
        return JSON.toJSONString(config);
    }
}
