/*
 * Checks how the control type and lock type stored for a field property decide the enabled state
 * of its dialog field, and how the must-input rule of an entry field is worked out.
 */
package kd.hdtc.hrec.formplugin.web.common.metadatafield.fielditem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.hdtc.hrdbs.common.pojo.extelement.FieldExtInfo;
import kd.hdtc.hrdbs.common.pojo.extelement.PropExtInfo;

class FieldEditabilityHelperTest extends FieldDialogTest {
    /**
     * Each triple is control type, lock type and the expected enabled state of maxlength. Only
     * lock, and defaults with lock, disable the field, and the matching ignores case.
     */
    private static final String[][] RULES = {
        {"unlock", "lock", "true"}, {"lock", "unlock", "false"}, {"defaults", "unlock", "true"}, {"DEFAULTS", "Lock", "false"},
        {"defaults", "speciallock", "true"}, {"defaults", null, "true"}, {"other", "lock", "true"}};

    @Test
    void dialogFieldsFollowTheControlAndLockTypesOfTheFieldExceptForAnExtensionField() {
        for (String[] rule : RULES) {
            // Each rule gets its own field so the saved records stay apart. minlength has no
            // record and gets no state.
            String field = "f_" + rule[0] + "_" + rule[1];
            save("hrdbs_fieldextinfo", "entitynumber", "hrec_person", "fieldnumber", field, "propkey", "MaxLength",
                    "controltype", rule[0], "locktype", rule[1]);
            Map<String, Boolean> states = dialog("TextField", null, "fieldNumber", field).getEnableStates();
            assertEquals(Boolean.valueOf(rule[2]), states.get("maxlength"), field);
            assertNull(states.get("minlength"), field);
        }
        // Opened as an extension, even the locked field gets no enable state.
        FormView extension = dialog("TextField", null, "fieldNumber", "f_lock_unlock", "isExtend", true);
        assertNull(extension.getEnableStates().get("maxlength"));
    }

    @Test
    void entryFieldMustInputRuleNegatesTheStandardSettingWhenSpeciallyLocked() {
        FieldExtInfo info = new FieldExtInfo();
        // With no MustInput record the helper gives null. A speciallock under defaults negates the
        // standard flag, while the lock control type gives false either way.
        assertNull(FieldEditabilityHelper.calcEntryFieldEditable(info, true));
        info.getPropExtInfoMap().put("MustInput", new PropExtInfo("defaults", "speciallock"));
        assertEquals(false, FieldEditabilityHelper.calcEntryFieldEditable(info, true));
        assertEquals(true, FieldEditabilityHelper.calcEntryFieldEditable(info, false));
        info.getPropExtInfoMap().put("MustInput", new PropExtInfo("lock", "speciallock"));
        assertEquals(false, FieldEditabilityHelper.calcEntryFieldEditable(info, false));
    }
}
