/*
 * Checks the numeric settings dialogs. Text length bounds and decimal scale are restored from the
 * config, and OK returns them as numbers with a formatted alias. A minimum above the maximum is
 * refused.
 */
package kd.hdtc.hrec.formplugin.web.common.metadatafield.fielditem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;

class NumberItemsEditPluginsTest extends FieldDialogTest {
    @Test
    void textLengthsAreRestoredAndReturnedOnOk() {
        FormView dialog = dialog("TextField", "{\"MaxLength\":50,\"MinLength\":2}");
        assertEquals(50, dialog.getModel().getValue("maxlength"));
        assertEquals(2, dialog.getModel().getValue("minlength"));

        // The model takes the key as MinLength as well as minlength. Equal bounds pass, and the
        // alias shows them as the range [50,50].
        dialog.getModel().setValue("MinLength", 50);
        dialog.invokeOperation("btnok");
        assertAlias("TextField", "[50,50]", dialog);
        assertEquals(Map.of("MaxLength", 50, "MinLength", 50), value(dialog));
        assertTrue(dialog.isClosed());
    }

    @Test
    void textMinimumAboveMaximumIsRefused() {
        FormView dialog = dialog("MuliLangTextField", "{\"MaxLength\":10,\"MinLength\":2}");
        // 11 is above the maximum of 10, so OK shows the error, returns nothing and keeps the
        // dialog open.
        dialog.getModel().setValue("MinLength", 11);
        dialog.invokeOperation("btnok");
        assertEquals(List.of("error: 最小长度不能大于最大长度，请修改。"), dialog.getMessages());
        assertNull(dialog.getReturnData());
        assertFalse(dialog.isClosed());
    }

    @Test
    void decimalScaleIsRestoredAndReturnedOnOk() {
        FormView dialog = dialog("DecimalField", "{\"scale\":2}");
        assertEquals(2, dialog.getModel().getValue("scale"));

        dialog.getModel().setValue("scale", 4);
        dialog.invokeOperation("btnok");
        // The alias for the scale is the bare number.
        assertAlias("DecimalField", "4", dialog);
        assertEquals(Map.of("scale", 4), value(dialog));
        assertTrue(dialog.isClosed());
    }
}
