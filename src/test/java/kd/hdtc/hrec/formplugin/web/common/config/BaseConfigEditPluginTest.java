/*
 * Checks that the base configuration bill, opened on a saved record through a "pk" parameter,
 * comes up in edit status and keeps the number field editable only for records not flagged as
 * system preset.
 */
package kd.hdtc.hrec.formplugin.web.common.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.hdtc.hrec.HostTest;

class BaseConfigEditPluginTest extends HostTest {
    @Test
    void opensInEditModeAndLocksNumberOfPresetRecordsOnly() {
        // The two records differ only in number and the issyspreset flag, so the state of the
        // number field depends on that flag alone.
        Object preset = save("hrec_baseconfig", "number", "a.key", "issyspreset", true).getPkValue();
        Object own = save("hrec_baseconfig", "number", "b.key", "issyspreset", false).getPkValue();

        FormView view = open("hrec_baseconfig", Map.of("pk", preset));
        assertEquals(OperationStatus.EDIT, view.getFormShowParameter().getStatus());
        assertEquals(BillOperationStatus.EDIT, ((BillView) view).getBillStatus());
        assertFalse(view.isEnabled("number"));

        assertTrue(open("hrec_baseconfig", Map.of("pk", own)).isEnabled("number"));
    }
}
