package kd.hdtc.hrec.formplugin.web.common.metadatafield.fielditem;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.hdtc.hrec.HostTest;
import kd.hdtc.hrec.business.common.metadatafield.parse.MetaDataFieldParserFactory;

/** Opens a field settings dialog modally from a page, as the entity configuration page does. */
abstract class FieldDialogTest extends HostTest {
    /** The page the dialogs open from; the Amount dialog reads its treeentryentity. */
    protected FormView page = open("ide_select_assitant_group");

    /** The dialog of the field type, its value parsed from the config by the type's parser. */
    protected FormView dialog(String fieldType, String config, Object... params) {
        var parser = MetaDataFieldParserFactory.getMetaDataFieldParser(fieldType);
        Map<String, Object> all = new HashMap<>();
        if (config != null) {
            all.put("value", parser.parseItems(config));
        }
        for (int i = 0; i < params.length; i += 2) {
            all.put((String) params[i], params[i + 1]);
        }
        return dialogOf(parser.getMetaDataNumber(), all);
    }

    protected FormView dialogOf(String formId, Map<String, Object> params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("entityNumber", "hrec_person");
        parameter.setCustomParam("fieldNumber", "field");
        parameter.setCustomParam("isExtend", false);
        params.forEach(parameter::setCustomParam);
        page.showForm(parameter);
        return page.getLastChild();
    }

    @SuppressWarnings("unchecked")
    protected static Map<String, Object> returned(FormView dialog) {
        return (Map<String, Object>) dialog.getReturnData();
    }

    /** The value the dialog returned, as JSON. */
    protected static JSONObject value(FormView dialog) {
        return JSON.parseObject((String) returned(dialog).get("value"));
    }

    protected static String alias(FormView dialog) {
        return String.valueOf(returned(dialog).get("alias"));
    }

    /** The dialog returned the alias, and the field type's parser shows the same for the value. */
    protected static void assertAlias(String fieldType, String alias, FormView dialog) {
        assertEquals(alias, alias(dialog));
        assertEquals(alias, MetaDataFieldParserFactory.getMetaDataFieldParser(fieldType)
                .parseAlias((String) returned(dialog).get("value")));
    }
}
