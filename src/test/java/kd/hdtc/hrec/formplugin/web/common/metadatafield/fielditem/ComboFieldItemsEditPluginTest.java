/*
 * Checks the combo items dialog. Each item becomes a row of caption, value and visibility, and
 * values are checked for duplicates and emptiness. OK returns the items in a form the multi-select
 * combo dialog can reopen. A speciallock record for the Items property leaves only the captions
 * editable, unless the dialog is opened for an extension field.
 */
package kd.hdtc.hrec.formplugin.web.common.metadatafield.fielditem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;

class ComboFieldItemsEditPluginTest extends FieldDialogTest {
    /**
     * The first caption is a locale map and the second a plain string, so both caption forms get
     * parsed.
     */
    private static final String ITEMS = "[{\"caption\":{\"zh_CN\":\"是\"},\"value\":\"1\",\"itemVisible\":true},"
            + "{\"caption\":\"否\",\"value\":\"0\",\"itemVisible\":false}]";

    private static List<String> rows(FormView dialog) {
        return dialog.getModel().getEntryEntity("entryentity").stream().map(row -> String.join("|",
                Arrays.stream(new String[]{"caption", "value", "itemvisible"}).map(row::getString).toList())).toList();
    }

    @Test
    void itemsAreRestoredOneRowEachAndReturnedSoThatTheyReopen() {
        FormView dialog = dialog("ComboField", ITEMS);
        assertEquals(List.of("是|1|true", "否|0|false"), rows(dialog));

        // The new row's visibility is left unset and comes back as false after reopening.
        dialog.getModel().createNewEntryRow("entryentity");
        dialog.getModel().setValue("caption", "未知", 2);
        dialog.getModel().setValue("value", "9", 2);
        dialog.click("btnok");
        assertTrue(dialog.isClosed());
        assertEquals("ComboField", returned(dialog).get("type"));
        assertAlias("ComboField", "是,否,未知", dialog);

        // Reopening through the MulComboField parser shows that it reads the returned value too.
        FormView reopened = dialog("MulComboField", (String) returned(dialog).get("value"));
        assertEquals(List.of("是|1|true", "否|0|false", "未知|9|false"), rows(reopened));
    }

    @Test
    void duplicateOrEmptyValuesAreReported() {
        FormView dialog = dialog("ComboField", ITEMS);
        // Changing row 1 alone reports nothing. The duplicate is found once row 2 takes the same
        // value, and the message names row 2 against row 1.
        dialog.getModel().setValue("value", "2", 0);
        assertTrue(dialog.getMessages().isEmpty());
        ((EntryGrid) dialog.getControl("entryentity")).rowClick(1);
        dialog.getModel().setValue("value", "2", 1);
        assertEquals(List.of("error: 第2行“下拉值”与第1行重复。"), dialog.getMessages());
        // A null value is not reported as a duplicate. An empty value is refused on OK, and that
        // message follows the earlier one.
        dialog.getModel().setValue("value", null, 1);
        assertEquals(1, dialog.getMessages().size());

        dialog.getModel().setValue("value", "", 1);
        dialog.click("btnok");
        assertEquals("error: “下拉值”不能为空", dialog.getMessages().get(1));
        assertNull(dialog.getReturnData());
        assertFalse(dialog.isClosed());
    }

    @Test
    void speciallyLockedItemsKeepOnlyCaptionsEditable() {
        // The lock record matches the entityNumber and fieldNumber that dialogOf sets, hrec_person
        // and field.
        save("hrdbs_fieldextinfo", "entitynumber", "hrec_person", "fieldnumber", "field", "propkey", "Items",
                "controltype", "defaults", "locktype", "speciallock");
        FormView dialog = dialog("ComboField", ITEMS);
        assertFalse(dialog.isEnabled("value", 1));
        assertFalse(dialog.isEnabled("itemvisible", 0));
        assertTrue(dialog.isEnabled("caption", 0));
        assertFalse(dialog.isEnabled("btnup") || dialog.isEnabled("btndown") || dialog.isEnabled("btndel"));

        FormView extension = dialog("ComboField", ITEMS, "isExtend", true);
        assertTrue(extension.isEnabled("value", 1) && extension.isEnabled("btndel"));
    }
}
