package kd.hdtc.hrec;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Empty stores before each test; records and forms opened as the platform does. */
public abstract class HostTest {
    @BeforeEach
    void emptyStores() {
        DataStore.clear();
        MetadataDao.clear();
    }

    /** Saves a record of the entity with the given field values (key, value, key, value, ...). */
    protected static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            record.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }

    /** Opens a form with custom parameters; a "pk" opens a bill on that record. */
    protected static FormView open(String formId, Map<String, Object> params) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(formId);
        params.forEach((key, value) -> {
            if ("pk".equals(key)) {
                parameter.setPkId(value);
            } else {
                parameter.setCustomParam(key, value);
            }
        });
        return FormView.open(parameter);
    }

    /** Opens a form as a child page, as step pages are opened, from a plain page of the host. */
    protected static FormView openChild(String formId, Map<String, Object> params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getCustomParams().putAll(params);
        FormView parent = open("bos_devp_extappextpage");
        parent.showForm(parameter);
        return parent.getLastChild();
    }

    protected static FormView open(String formId) {
        return open(formId, Map.of());
    }

    protected static FormShowParameter shown(FormView view) {
        return view.getLastChild().getFormShowParameter();
    }
}
