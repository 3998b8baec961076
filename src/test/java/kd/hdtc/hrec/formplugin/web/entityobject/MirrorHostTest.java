package kd.hdtc.hrec.formplugin.web.entityobject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrec.HostTest;

/** Source and target forms of mirror configurations, kept in the stores as the platform does. */
abstract class MirrorHostTest extends HostTest {
    static final String EMPLOYEE_TPL = "4S1QHXFUTL+B";
    static final String ASSIGN_TPL = "4S1QMD18NBVI";

    /** A deployed form and entity with fields name (must input), sourcesyskey and a long key; gives the entity id. */
    static String sourceEntity(String number, String name, String inheritPath) {
        return sourceEntity(number, name, inheritPath, null);
    }

    /** The same, the entity belonging to the app with the id. */
    static String sourceEntity(String number, String name, String inheritPath, Object appId) {
        save("hrec_formmeta", "number", number, "name", name, "type", "0", "modeltype", "BaseFormModel", "inheritpath", inheritPath);
        FormMetadata form = new FormMetadata();
        form.setKey(number);
        form.setName(new LocaleString(name));
        form.setInheritPath(inheritPath);
        MetadataDao.save(form);
        EntityMetadata entity = new EntityMetadata();
        entity.setKey(number);
        entity.setName(new LocaleString(name));
        entity.setBizappId(appId == null ? null : appId.toString());
        MainEntity main = new MainEntity();
        main.setId(number + "_main");
        main.setKey(number);
        entity.getItems().add(main);
        entity.getItems().add(field(number + "_f1", "name", "姓名", true));
        entity.getItems().add(field(number + "_f2", "sourcesyskey", "来源系统", false));
        entity.getItems().add(field(number + "_f3", "averyveryverylongkey", "长字段", false));
        entity.getOperations().add(Map.of("key", "save", "name", "保存"));
        return MetadataDao.save(entity);
    }

    static TextField field(String id, String key, String name, boolean mustInput) {
        TextField field = new TextField();
        field.setId(id);
        field.setKey(key);
        field.setName(new LocaleString(name));
        field.setMustInput(mustInput);
        return field;
    }

    /** The dialog a page opened last, closed by the user after it returned the data. */
    static void answer(FormView page, Object data) {
        FormView child = page.getLastChild();
        child.returnDataToParent(data);
        child.close();
    }

    /** The stored row of the entity (hrec_formmeta, bos_entitymeta) with the number. */
    static DynamicObject row(String entity, String number) {
        return DataStore.query(entity, new QFilter("number", "=", number)).get(0);
    }
}
