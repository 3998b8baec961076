package kd.hdtc.hrec.formplugin.web.entityobject;

import com.alibaba.fastjson.JSON;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Metadata the entity object tests put in the metadata store, and their show parameter. */
final class EntityObjectStores {
    private EntityObjectStores() {
    }

    /** A form of the ISV; an extension of master when masterId is given. */
    static FormMetadata form(String number, String isv, String modelType, String masterId, String inheritPath) {
        FormMetadata form = new FormMetadata();
        form.setKey(number);
        form.setName(new LocaleString(number + " name"));
        form.setIsv(isv);
        form.setModelType(modelType);
        form.setMasterId(masterId);
        form.setInheritPath(inheritPath);
        MetadataDao.save(form);
        return form;
    }

    /** An extension of master's line that extends parent (master itself or one of its extensions). */
    static FormMetadata extension(FormMetadata master, FormMetadata parent, String number, String isv) {
        String path = parent.getInheritPath().isEmpty() ? parent.getId() : parent.getInheritPath() + "," + parent.getId();
        return form(number, isv, parent.getModelType(), master.getId(), path);
    }

    /** A preset template: entity metadata (main entity and a text field) and its bill form. */
    static FormMetadata template(String number) {
        EntityMetadata entity = new EntityMetadata();
        entity.setKey(number);
        entity.setIsv("kingdee");
        MainEntity root = new MainEntity();
        root.setKey(number);
        root.setTableName("t_" + number);
        TextField field = new TextField();
        field.setKey("remark");
        entity.getItems().add(root);
        entity.getItems().add(field);
        MetadataDao.save(entity);
        FormMetadata form = new FormMetadata();
        form.setKey(number);
        form.setIsv("kingdee");
        form.setEntityId(entity.getId());
        form.setModelType("BillFormModel");
        MetadataDao.save(form);
        return form;
    }

    /** The platform's bos_formmeta row of the form. */
    static DynamicObject row(FormMetadata form) {
        return BusinessDataServiceHelper.loadSingle(form.getId(), "bos_formmeta");
    }

    /** Custom parameters with the EntityObjectShowParam JSON of these key/value pairs. */
    static Map<String, Object> showParam(Object... keyValues) {
        Map<String, Object> param = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            param.put((String) keyValues[i], keyValues[i + 1]);
        }
        return Map.of("EntityObjectShowParam", JSON.toJSONString(param));
    }
}
