/*
 * Covers the HR field dialogs for employee, person and position fields. The employee dialog holds
 * an entity type and a query list form. Query lists are found among hrcs_formmeta records by
 * basedatafield and modeltype, so choosing a type fills in its query list and the picker offers
 * only QueryListModel forms of that type. OK refuses an empty type or query list, and the returned
 * data carries no type key.
 */
package kd.hdtc.hrec.formplugin.web.common.metadatafield.fielditem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormView;

class HRItemsEditPluginsTest extends FieldDialogTest {
    /**
     * These values are stored as basedatafield on the form records, and the tests use them only as
     * keys.
     */
    private static final String EMPLOYEE = "4UR=Z37J/ADF";
    private static final String ASSIGNMENT = "4S57FXQUOYX5";

    private static void queryLists() {
        save("hrcs_formmeta", "number", "hrpi_empnewf7querylist", "basedatafield", EMPLOYEE, "modeltype", "QueryListModel");
        save("hrcs_formmeta", "number", "hrpi_assignf7querylist", "basedatafield", ASSIGNMENT, "modeltype", "QueryListModel");
        // A bill form of the assignment type, which the picker must not list.
        save("hrcs_formmeta", "number", "hrpi_assignbill", "basedatafield", ASSIGNMENT, "modeltype", "BillFormModel");
    }

    private static String billForm(FormView dialog) {
        DynamicObject form = dialog.getModel().getDataEntity().getDynamicObject("billformid");
        return form == null ? null : form.getString("number");
    }

    @Test
    void employeeTypeAndQueryListAreRestoredAndReturned() {
        queryLists();
        FormView dialog = dialog("EmployeeField", "{\"employeeEntityName\":\"" + EMPLOYEE + "\",\"billFormId\":\"hrpi_empnewf7querylist\"}");
        assertEquals(EMPLOYEE, dialog.getModel().getValue("employeeEntityName"));
        assertEquals("hrpi_empnewf7querylist", billForm(dialog));

        dialog.invokeOperation("btnok");
        assertTrue(dialog.isClosed());
        assertAlias("EmployeeField", "员工(hrpi)", dialog);
        assertEquals(Map.of("employeeEntityName", EMPLOYEE, "caption", "员工(hrpi)", "billFormId", "hrpi_empnewf7querylist"),
                value(dialog));
        assertFalse(returned(dialog).containsKey("type"));
    }

    @Test
    void choosingATypeResetsTheQueryListAndThePickerListsOnlyQueryListsOfThatType() {
        queryLists();
        FormView dialog = dialog("MulEmployeeField", "{\"employeeEntityName\":\"" + EMPLOYEE + "\",\"billFormId\":\"hrpi_empnewf7querylist\"}");
        // Switching the type replaces the query list with that type's QueryListModel form and
        // skips the BillFormModel one.
        dialog.getModel().setValue("employeeEntityName", ASSIGNMENT);
        assertEquals("hrpi_assignf7querylist", billForm(dialog));

        List<DynamicObject> listed = ((BasedataEdit) dialog.getControl("billFormId")).showF7();
        assertEquals(List.of("hrpi_assignf7querylist"), listed.stream().map(form -> form.getString("number")).toList());
    }

    @Test
    void employeeDialogWantsATypeBeforeThePickerAndAQueryListOnOk() {
        FormView dialog = dialog("EmployeeField", null);
        // With no type set, the picker lists nothing and returns null.
        assertNull(((BasedataEdit) dialog.getControl("billFormId")).showF7());
        dialog.invokeOperation("btnok");
        // Both errors are shown together, the type first.
        assertEquals(List.of("error: 请先选择实体类型", "error: 请先选择查询列表"), dialog.getMessages());
        assertFalse(dialog.isClosed());
    }

    @Test
    void personEntityIsRestoredReturnedAndRequired() {
        // dialogOf skips the parsers and passes the value map straight in as the custom parameter.
        FormView dialog = dialogOf("hrec_hrpersonitems", Map.of("value", Map.of("personEntityName", "hrpi_employee")));
        assertEquals("hrpi_employee", dialog.getModel().getValue("personEntityName"));
        dialog.click("btnok");
        assertEquals("员工", alias(dialog));
        assertEquals(Map.of("personEntityName", "hrpi_employee", "caption", "员工"), value(dialog));

        // Without a value, OK reports the empty-value message and the dialog stays open.
        FormView empty = dialogOf("hrec_hrpersonitems", Map.of());
        empty.click("btnok");
        assertEquals(List.of("error: “下拉值”不能为空"), empty.getMessages());
        assertFalse(empty.isClosed());
    }

    @Test
    void positionBaseDataIsRestoredAndReturned() {
        // The dialog is opened as the multi-position field but checked against the single-position
        // parser, so both read the same value.
        FormView dialog = dialog("HRMulPositionField", "{\"showBasedata\":\"stdposition\",\"caption\":\"标准岗位\"}");
        assertEquals("stdposition", dialog.getModel().getValue("showBasedata"));
        dialog.getModel().setValue("showBasedata", "job");
        dialog.click("btnok");
        assertTrue(dialog.isClosed());
        assertAlias("HRPositionField", "职位", dialog);
        assertEquals(Map.of("showBasedata", "job", "caption", "职位"), value(dialog));
    }
}
