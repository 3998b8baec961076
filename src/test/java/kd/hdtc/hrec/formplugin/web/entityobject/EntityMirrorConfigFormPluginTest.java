/*
 * Tests the mirror field parameter dialog, which configures what the target entity "hdtc_bill"
 * mirrors: source form and entity, mirror type, join fields, filter, operations and one row per
 * source field. dialog() opens it with the target number plus any extra key and value pairs. Tests
 * restore a saved JSON value, pick sources and check the rows and defaults built from them, and
 * drive the pickers. They finish by checking what OK returns, keeps or refuses.
 */
package kd.hdtc.hrec.formplugin.web.entityobject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.form.FormView;

class EntityMirrorConfigFormPluginTest extends MirrorHostTest {
    /**
     * One filter row, shown in the dialog as "姓名 = 张三", the field key replaced by its display
     * name.
     */
    private static final String FILTER = "{\"filterRow\":[{\"fieldName\":\"name\",\"compareType\":\"=\",\"value\":\"张三\"}]}";

    /**
     * Arguments are read in key and value pairs with keys cast to String; an odd count fails on
     * params[i + 1]. The map is a HashMap copy because Map.of is immutable and cannot take the
     * extra keys.
     */
    private static FormView dialog(Object... params) {
        Map<String, Object> map = new HashMap<>(Map.of("targetEntityNumber", "hdtc_bill"));
        for (int i = 0; i < params.length; i += 2) {
            map.put((String) params[i], params[i + 1]);
        }
        return open("hrec_mirrorfieldparam", map);
    }

    private static List<String> column(FormView view, String field) {
        return view.getModel().getEntryEntity("mirrorfieldentry").stream().map(row -> row.getString(field)).toList();
    }

    @Test
    void savedValueOpensRestoredAndLockedWhenReadOnly() {
        sourceEntity("hrpi_emp", "员工信息", EMPLOYEE_TPL);
        String value = JSON.toJSONString(Map.of("SrcFormNumber", "hrpi_emp", "SrcEntityNumber", "hrpi_emp", "MirrorType", "entry",
                "MirContainerId", "c1", "LoadMirDataEnabled", true, "LeftJoinField", "hdtc_person", "RightJoinField", "name",
                "Filter", FILTER, "OperationKeys", "save", "MirrorAllFieldEntry",
                JSON.toJSONString(List.of(Map.of("srcFieldId", "f1", "srcFieldKey", "name", "mirFieldKey", "hdtc_name_mir", "mirror", true)))));
        // The saved value is restored into the fields; the entry type with
        // existingEntryMirrorCount "1" gives key "hdtc_entry_mir1", and the right join shows as
        // form name, field name and key.
        FormView view = dialog("value", value, "readonly", "true", "existingEntryMirrorCount", "1");

        assertEquals("员工信息", ((DynamicObject) view.getModel().getValue("srcformid")).getString("name"));
        assertEquals("hrpi_emp", ((DynamicObject) view.getModel().getValue("srcentityid")).getString("number"));
        assertEquals("hdtc_entry_mir1", view.getModel().getValue("mirentrykey"));
        assertEquals("c1", view.getModel().getValue("mircontainerid"));
        assertEquals("hdtc_person", view.getModel().getValue("leftjoinfieldname"));
        assertEquals("员工信息.姓名(name)", view.getModel().getValue("rightjoinfieldname"));
        assertEquals("姓名 = 张三", view.getModel().getValue("filterdesc"));
        assertEquals(List.of("hdtc_name_mir"), column(view, "mirfieldkey"));
        assertFalse(view.isEnabled("srcformid"));
        assertFalse(view.isEnabled("mirrorfieldentry"));
        assertFalse(view.isEnabled("ismirror", 0));

        // In read-only mode OK closes the dialog without return data.
        view.click("btnok");
        assertTrue(view.isClosed());
        assertNull(view.getReturnData());
    }

    @Test
    void compactMirrorFieldsRebuildRowsFromMetadataWithoutBlacklistedOrEntityItems() {
        sourceEntity("hrpi_emp", "员工信息", EMPLOYEE_TPL);
        String value = JSON.toJSONString(Map.of("SrcEntityNumber", "hrpi_emp", "MirrorType", "main",
                "MirrorFields", "[{\"srcId\":\"hrpi_emp_f3\"}]"));
        FormView view = dialog("value", value);

        assertEquals(List.of("name", "averyveryverylongkey"), column(view, "srcfieldkey"));
        assertEquals(java.util.Arrays.asList(null, "true"), column(view, "ismirror"));
        assertEquals("", view.getModel().getValue("mirentrykey"));
        assertTrue(view.isEnabled("ismirror", 1));
    }

    @Test
    void sourceFormPickerListsOnlyFormsOfThePersonTemplates() {
        // Only forms of type "0" and BaseFormModel whose comma-separated inherit path holds a
        // person template are listed; type "2", QueryListModel and the unrelated path drop out.
        save("hrec_formmeta", "number", "hrpi_emp", "type", "0", "modeltype", "BaseFormModel", "inheritpath", "x," + EMPLOYEE_TPL);
        save("hrec_formmeta", "number", "hrpi_assign", "type", "0", "modeltype", "BaseFormModel", "inheritpath", ASSIGN_TPL);
        save("hrec_formmeta", "number", "hrpi_layout", "type", "2", "modeltype", "BaseFormModel", "inheritpath", ASSIGN_TPL);
        save("hrec_formmeta", "number", "hrpi_list", "type", "0", "modeltype", "QueryListModel", "inheritpath", ASSIGN_TPL);
        save("hrec_formmeta", "number", "hrpi_other", "type", "0", "modeltype", "BaseFormModel", "inheritpath", "x");

        List<DynamicObject> listed = ((BasedataEdit) dialog().getControl("srcformid")).showF7();
        assertEquals(List.of("hrpi_emp", "hrpi_assign"), listed.stream().map(form -> form.getString("number")).toList());
    }

    @Test
    void pickingTheSourceEntityBuildsMirrorRowsAndOperations() {
        String entityId = sourceEntity("hrpi_emp", "员工信息", EMPLOYEE_TPL);
        sourceEntity("hdtc_bill", "报销单", "");
        FormView view = dialog();
        view.getModel().setValue("srcentityid", entityId);

        // Mirror keys are "hdtc_", the source key and "_mir"; the long key is cut so that
        // "hdtc_averyveryve_mir" is 20 characters, while "name" stays whole.
        assertEquals(List.of("name", "averyveryverylongkey"), column(view, "srcfieldkey"));
        assertEquals(List.of("hdtc_name_mir", "hdtc_averyveryve_mir"), column(view, "mirfieldkey"));
        assertEquals(List.of("姓名", "长字段"), column(view, "mirfieldname"));
        assertEquals(List.of("true", "false"), column(view, "mustinput"));
        assertEquals(List.of("TextField", "TextField"), column(view, "mirfieldtype"));
        assertTrue(column(view, "mirfieldconfig").get(0).startsWith("{\"MaxLength\""));
        // Operation captions read name then key in brackets, with the key as the value.
        List<ComboItem> operations = ((ComboEdit) view.getControl("operationkeys")).getComboItems();
        assertEquals("保存(save)", operations.get(0).getCaption().getLocaleValue());
        assertEquals("save", operations.get(0).getValue());
    }

    @Test
    void sourceFormChangeResetsJoinsUnlessItsFieldsWereImported() {
        save("hrec_formmeta", "number", "hrpi_emp");
        Object imported = save("hrec_formmeta", "number", "hrpi_edu").getPkValue();
        // Entities listed in importedFieldEntityNumbers keep the join fields on a source change
        // and show a message naming the entity in 【】.
        FormView view = dialog("importedFieldEntityNumbers", "[\"hrpi_edu\"]");
        view.getModel().setValue("rightjoinfield", "employee");
        view.getModel().setValue("writebackenabled", true);

        view.getModel().setValue("srcformid", imported);
        assertEquals("employee", view.getModel().getValue("rightjoinfield"));
        assertTrue(view.getMessages().get(0).contains("【hrpi_edu】"));

        // Any other source form clears the right join and write-back without another message.
        view.getModel().setValue("srcformid", save("hrec_formmeta", "number", "hrpi_emp"));
        assertNull(view.getModel().getValue("rightjoinfield"));
        assertNull(view.getModel().getValue("writebackenabled"));
        assertEquals(1, view.getMessages().size());
    }

    @Test
    void mirrorTypeGivesEntryKeyAndSwitchesFillJoinDefaultsByTemplate() {
        sourceEntity("hrpi_assign", "任职信息", "a," + ASSIGN_TPL);
        sourceEntity("hrpi_emp", "员工信息", EMPLOYEE_TPL);
        FormView view = dialog("existingEntryMirrorCount", "2");
        // The entry key counts on from existingEntryMirrorCount, and main clears it.
        view.getModel().setValue("mirrortype", "entry");
        assertEquals("hdtc_entry_mir2", view.getModel().getValue("mirentrykey"));
        view.getModel().setValue("mirrortype", "main");
        assertEquals("", view.getModel().getValue("mirentrykey"));

        view.getModel().setValue("srcformid", row("hrec_formmeta", "hrpi_assign"));
        view.getModel().setValue("srcentityid", row("bos_entitymeta", "hrpi_assign"));
        // With the assign template and write-back on, the right join defaults to "assignment" and
        // the left join to empty.
        view.getModel().setValue("writebackenabled", true);
        assertEquals("assignment", view.getModel().getValue("rightjoinfield"));
        assertEquals("", view.getModel().getValue("leftjoinfield"));

        view.getModel().setValue("srcformid", row("hrec_formmeta", "hrpi_emp"));
        // A join already set is kept; only when it is empty does turning data loading on again
        // fill the employee template's default "employee".
        view.getModel().setValue("rightjoinfield", "kept");
        view.getModel().setValue("loadmirdataenabled", true);
        assertEquals("kept", view.getModel().getValue("rightjoinfield"));
        view.getModel().setValue("rightjoinfield", null);
        view.getModel().setValue("loadmirdataenabled", false);
        view.getModel().setValue("loadmirdataenabled", true);
        assertEquals("employee", view.getModel().getValue("rightjoinfield"));
    }

    @Test
    void joinFieldPropertyAndFilterPickersWriteTheirResultsBack() {
        sourceEntity("hdtc_bill", "报销单", "");
        sourceEntity("hrpi_emp", "员工信息", EMPLOYEE_TPL);
        FormView view = dialog();
        view.getModel().setValue("srcentityid", row("bos_entitymeta", "hrpi_emp"));

        view.click("leftjoinfieldname");
        // The left join tree is built on the target entity, and the picked answer becomes
        // leftjoinfield.
        assertTrue(shown(view).getCustomParam("treenode").toString().contains("\"id\":\"hdtc_bill\""));
        answer(view, "name");
        assertEquals("name", view.getModel().getValue("leftjoinfield"));

        view.click("rightjoinfieldname");
        assertEquals("bos_fieldtree", shown(view).getFormId());
        answer(view, "sourcesyskey");
        assertEquals("sourcesyskey", view.getModel().getValue("rightjoinfield"));
        assertEquals("员工信息.来源系统(sourcesyskey)", view.getModel().getValue("rightjoinfieldname"));

        view.click("filterdesc");
        assertEquals("hrpi_emp", shown(view).getCustomParam("entityNumber"));
        answer(view, FILTER);
        assertEquals(FILTER, view.getModel().getValue("filter"));
        assertEquals("姓名 = 张三", view.getModel().getValue("filterdesc"));
        // Reopening passes the current filter back in, and a null answer leaves it unchanged.
        view.click("filterdesc");
        assertEquals(JSON.parse(FILTER), JSON.parse((String) shown(view).getCustomParam("filter")));
        answer(view, null);
        assertEquals(FILTER, view.getModel().getValue("filter"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void okReturnsTheWholeConfigurationAndKeepsMirrorIdsAcrossSaves() {
        sourceEntity("hrpi_emp", "员工信息", EMPLOYEE_TPL);
        FormView view = dialog("itemId", "ctl1", "editRowIndex", "3");
        view.getModel().setValue("srcformid", row("hrec_formmeta", "hrpi_emp"));
        view.getModel().setValue("srcentityid", row("bos_entitymeta", "hrpi_emp"));
        view.getModel().setValue("ismirror", true, 0);
        // OK returns alias "员工信息(hrpi_emp)", echoes itemId and editRowIndex, and puts only the
        // rows marked mirrored into MirrorFields.
        view.click("btnok");

        Map<String, Object> result = (Map<String, Object>) view.getReturnData();
        Map<String, Object> value = (Map<String, Object>) result.get("value");
        assertEquals("员工信息(hrpi_emp)", result.get("alias"));
        assertEquals("3", result.get("editRowIndex"));
        assertEquals("ctl1", result.get("itemId"));
        assertEquals("hrpi_emp", value.get("SrcEntityNumber"));
        List<Map> mirrored = JSON.parseArray((String) value.get("MirrorFields"), Map.class);
        assertEquals(1, mirrored.size());
        assertEquals("hdtc_name_mir", mirrored.get(0).get("mirFieldKey"));
        assertTrue(view.isClosed());

        // Reopening on the returned value and pressing OK again keeps the container id and the
        // mirrored rows unchanged.
        FormView again = dialog("value", JSON.toJSONString(value));
        again.click("btnok");
        Map<String, Object> saved = (Map<String, Object>) ((Map<String, Object>) again.getReturnData()).get("value");
        assertEquals(value.get("MirContainerId"), saved.get("MirContainerId"));
        assertEquals(mirrored, JSON.parseArray((String) saved.get("MirrorFields"), Map.class));
    }

    @Test
    void okOnAnExcludedEntityShowsAnErrorAndStaysOpen() {
        sourceEntity("hrpi_emp", "员工信息", EMPLOYEE_TPL);
        FormView view = dialog("excludeEntityNumbers", "[\"hrpi_emp\"]");
        view.getModel().setValue("srcentityid", row("bos_entitymeta", "hrpi_emp"));
        // An entity in excludeEntityNumbers is refused with an error and the dialog stays open; an
        // empty dialog's OK returns a map whose value is null.
        view.click("btnok");
        assertEquals(List.of("error: 该实体已在列表中，请选择其他实体"), view.getMessages());
        assertFalse(view.isClosed());

        FormView empty = dialog();
        empty.click("btnok");
        assertNull(((Map<?, ?>) empty.getReturnData()).get("value"));
    }
}
