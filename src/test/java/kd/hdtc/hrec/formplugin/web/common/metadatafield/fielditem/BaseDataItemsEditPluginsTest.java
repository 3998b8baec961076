/*
 * Covers the two base data dialogs. The BasedataField dialog restores the referenced entity from
 * the config, lists entities through its F7 and returns the picked entity's id with its name. The
 * BasedataPropField dialog gets a baseDataMap of base data fields as a custom parameter and offers
 * those entries that carry a baseEntityId. It fills the property combo from the text fields of the
 * chosen field's entity and refuses OK while either choice is empty. Entities are saved through
 * MetadataDao, which is emptied before each test.
 */
package kd.hdtc.hrec.formplugin.web.common.metadatafield.fielditem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.mvc.form.FormView;
import kd.hdtc.hrec.business.common.metadatafield.parse.MetaDataFieldParserFactory;

class BaseDataItemsEditPluginsTest extends FieldDialogTest {
    /** Saves an entity with text fields (key, name, ...); gives its id. */
    private static String entity(String number, String name, String... fields) {
        // Each key and name pair in fields becomes one TextField, so the pairs must be complete.
        EntityMetadata entity = new EntityMetadata();
        entity.setKey(number);
        entity.setName(new LocaleString(name));
        for (int i = 0; i < fields.length; i += 2) {
            TextField field = new TextField();
            field.setKey(fields[i]);
            field.setName(new LocaleString(fields[i + 1]));
            entity.getItems().add(field);
        }
        return MetadataDao.save(entity);
    }

    private static List<String> items(FormView dialog, String combo) {
        return ((ComboEdit) dialog.getControl(combo)).getComboItems().stream()
                .map(item -> item.getCaption().getLocaleValue() + "=" + item.getValue()).toList();
    }

    @Test
    void baseDataEntityIsRestoredAndThePickedOneReturned() {
        BasedataField field = new BasedataField();
        field.setBaseEntityId(entity("hrec_dept", "部门"));
        String org = entity("hrec_org", "组织");
        FormView dialog = dialog("BasedataField", MetaDataFieldParserFactory.getMetaDataFieldParser("BasedataField")
                .fieldConfigContent(field, List.of()));
        // The entity id set on the field is resolved back to a record whose number is the key that
        // was passed to entity.
        assertEquals("hrec_dept", dialog.getModel().getDataEntity().getDynamicObject("baseentityid").getString("number"));

        List<DynamicObject> listed = ((BasedataEdit) dialog.getControl("BaseEntityId")).showF7();
        // The F7 list is filtered by primary key down to the org entity, so the alias becomes its
        // name.
        dialog.getModel().setValue("BaseEntityId", listed.stream().filter(row -> org.equals(row.getPkValue())).findFirst().get());
        dialog.click("btnok");
        assertTrue(dialog.isClosed());
        assertEquals("BasedataField", returned(dialog).get("type"));
        assertAlias("BasedataField", "组织", dialog);
        // Both value and id carry the entity id, and the caption is a locale map rather than a
        // plain string.
        assertEquals(Map.of("value", org, "id", org, "caption", Map.of("zh_CN", "组织")), value(dialog));
    }

    private FormView propDialog(String config) {
        Map<String, Map<String, String>> baseDataMap = new LinkedHashMap<>();
        baseDataMap.put("dept", Map.of("fieldname", "部门", "fieldnumber", "dept",
                "baseEntityId", entity("hrec_dept", "部门", "name", "名称", "number", "编码")));
        baseDataMap.put("org", Map.of("fieldname", "组织", "fieldnumber", "org",
                "baseEntityId", entity("hrec_org", "组织", "orgcode", "组织编码")));
        // creator has neither fieldname nor baseEntityId, and the combo offers only dept and org,
        // so entries without an entity are not offered.
        baseDataMap.put("creator", Map.of("fieldnumber", "creator"));
        return dialog("BasedataPropField", config, "baseDataMap", baseDataMap);
    }

    @Test
    void basedataFieldsAndPropertiesOfTheChosenOneAreOfferedAndTheChoiceReturned() {
        FormView dialog = propDialog("{\"baseDataNumber\":\"dept\",\"baseDataPropNumber\":\"name\"}");
        assertEquals(List.of("部门=dept", "组织=org"), items(dialog, "refbasefieldid"));
        // The properties listed are the text fields of the dept entity, in the order they were
        // added.
        assertEquals(List.of("名称=name", "编码=number"), items(dialog, "refdisplayprop"));
        assertEquals("dept", dialog.getModel().getValue("refbasefieldid"));
        assertEquals("name", dialog.getModel().getValue("refdisplayprop"));

        dialog.getModel().setValue("refdisplayprop", "number");
        dialog.click("btnok");
        assertTrue(dialog.isClosed());
        assertEquals("BasedataPropField", returned(dialog).get("type"));
        // The alias joins the field name and the property name with a dot.
        assertAlias("BasedataPropField", "部门.编码", dialog);
        assertEquals(Map.of("baseDataNumber", "dept", "baseDataName", "部门", "baseDataPropNumber", "number",
                "baseDataPropName", "编码", "caption", "部门.编码"), value(dialog));
    }

    @Test
    void changingTheFieldReloadsAndClearsThePropertyWhichMustBeChosenAgain() {
        FormView dialog = propDialog("{\"baseDataNumber\":\"dept\",\"baseDataPropNumber\":\"name\"}");
        dialog.getModel().setValue("refbasefieldid", "org");
        // Switching to org reloads the combo from the org entity's fields and leaves the property
        // empty.
        assertEquals(List.of("组织编码=orgcode"), items(dialog, "refdisplayprop"));
        assertNull(dialog.getModel().getValue("refdisplayprop"));

        dialog.click("btnok");
        // With the property empty, OK shows the error, sets no return data and keeps the dialog
        // open.
        assertEquals(List.of("error: 基础资料字段或显示属性不能为空，请检查并修改。"), dialog.getMessages());
        assertNull(dialog.getReturnData());
        assertFalse(dialog.isClosed());
    }
}
