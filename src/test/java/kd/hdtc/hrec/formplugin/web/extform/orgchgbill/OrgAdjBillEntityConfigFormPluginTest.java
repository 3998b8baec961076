/*
 * Tests the organization bill entity config page hrec_entityconfig_orgbill, using the page, tree
 * and item helpers of EntityConfigFormPluginTest. saveAdminOrg() saves haos_adminorg metadata;
 * add_fromorg opens hrec_showextfields for that entity and passes the field numbers already in the
 * tree. Confirming the dialog and closing it inserts the selected fields into the tree as locked,
 * imported rows. The next operation sets the sync flags of the tree rows.
 */
package kd.hdtc.hrec.formplugin.web.extform.orgchgbill;

import static kd.hdtc.hrec.formplugin.web.entityobject.EntityConfigFormPluginTest.TREE;
import static kd.hdtc.hrec.formplugin.web.entityobject.EntityConfigFormPluginTest.item;
import static kd.hdtc.hrec.formplugin.web.entityobject.EntityConfigFormPluginTest.numbers;
import static kd.hdtc.hrec.formplugin.web.entityobject.EntityConfigFormPluginTest.openPage;
import static kd.hdtc.hrec.formplugin.web.entityobject.EntityConfigFormPluginTest.tree;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.commonfield.AttachmentField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.mvc.form.FormView;
import kd.hdtc.hrec.HostTest;

class OrgAdjBillEntityConfigFormPluginTest extends HostTest {
    /** Saves haos_adminorg: three selectable fields among kingdee, attachment, entry and already added ones. */
    static void saveAdminOrg() {
        EntityMetadata org = new EntityMetadata();
        org.setKey("haos_adminorg");
        TextField text = item(new TextField(), "o2", "hdtc_orgtext", "hdtc", null);
        // Must-input is set here so the imported row's mustinput flag can be checked against it.
        text.setMustInput(true);
        BasedataPropField prop = item(new BasedataPropField(), "o4", "hdtc_orgprop", "isvb", null);
        // The property field refers to the base data field o3 (hdtc_dept) and shows its number,
        // which becomes the imported row's extra attribute "Nhdtc_dept.number".
        prop.setRefBaseFieldId("o3");
        prop.setRefDisplayProp("number");
        org.getItems().addAll(List.of(item(new MainEntity(), "o0", "haos_adminorg", null, null),
                item(new TextField(), "o1", "number", "kingdee", null), text, item(new BasedataField(), "o3", "hdtc_dept", "hdtc", null),
                prop, item(new BasedataField(), "o5", "hdtc_orgbd", "hdtc", null), item(new AttachmentField(), "o6", "hdtc_file", "hdtc", null),
                item(new EntryEntity(), "o7", "orgentry", "hdtc", null), item(new TextField(), "o8", "hdtc_inentry", "hdtc", "o7")));
        MetadataDao.save(org);
    }

    @Test
    void addFromOrgImportsChosenExtensionFieldsUnderEntryentityAllLocked() {
        // The page opens before haos_adminorg is saved, yet the dialog lists its fields, so the
        // metadata is read when add_fromorg runs.
        FormView view = openPage("hrec_entityconfig_orgbill", "", "");
        saveAdminOrg();
        view.invokeOperation("add_fromorg");
        FormView dialog = view.getLastChild();
        assertEquals("hrec_showextfields", dialog.getFormShowParameter().getFormId());
        assertEquals("haos_adminorg", shown(view).getCustomParam("entityNumber"));
        // extFields is a JSON set of the numbers already in the tree; it holds hdtc_dept and not
        // name, which is why hdtc_dept is missing from the dialog's list.
        Set<?> added = JSON.parseObject((String) shown(view).getCustomParam("extFields"), Set.class);
        assertTrue(added.contains("hdtc_dept") && !added.contains("name"));
        assertEquals(List.of("hdtc_orgtext", "hdtc_orgprop", "hdtc_orgbd"), dialog.getModel().getEntryEntity("entryentity").stream()
                .map(row -> row.getString("fieldnumber")).collect(Collectors.toList()));

        ((EntryGrid) dialog.getControl("entryentity")).selectRows(0, 1);
        dialog.invokeOperation("donothing_confirm");
        dialog.close();
        // right after the last child of entryentity_all, in the order chosen
        assertEquals(List.of("hdtc_amount", "hdtc_orgtext", "hdtc_orgprop", "hdtc_attach"), numbers(view).subList(7, 11));
        DynamicObject text = tree(view).get(8);
        // The text row's parent is the id of tree row 5, and its name is "N" + field number, from
        // isv hdtc, status "0", with must-input and imported both set.
        assertEquals(List.of(tree(view).get(5).getLong("id"), "entityfield", "TextField", "Nhdtc_orgtext", "hdtc", "0", true, true),
                List.of(text.getLong("pid"), text.getString("datatype"), text.getString("fieldtype"), text.getString("fieldname"),
                        text.getString("fieldisv"), text.getString("fieldstatus"), text.getBoolean("mustinput"), text.getBoolean("imported")));
        // A text field's extra attribute is its length range "[0,255]", while the property field
        // gets the referenced field's name plus the display property.
        assertEquals("[0,255]", text.getString("fieldextattrname"));
        assertEquals("Nhdtc_dept.number", tree(view).get(9).getString("fieldextattrname"));
        // Imported rows and tree row 3 are not synced, while tree row 4 is.
        assertFalse(text.getBoolean("sync") || tree(view).get(3).getBoolean("sync"));
        assertTrue(tree(view).get(4).getBoolean("sync"));
        // On the imported text row only fieldname and mustinput stay editable; the property row's
        // fieldname is locked too.
        assertTrue(view.isEnabled("fieldname", 8) && view.isEnabled("mustinput", 8));
        assertFalse(view.isEnabled("fieldname", 9) || view.isEnabled("fieldnumber", 8) || view.isEnabled("fieldisv", 8));
        // The page cache flag isInsertRowOrgBatchChgBillRow is gone once the import is finished.
        assertNull(view.getPageCache().get("isInsertRowOrgBatchChgBillRow"));
    }

    @Test
    void nothingChosenOrNoEntityImportsNothing() {
        FormView view = openPage("hrec_entityconfig_orgbill", "", "");
        saveAdminOrg();
        view.invokeOperation("add_fromorg");
        // Confirming with no row selected leaves the tree equal to TREE, and the dialog opened
        // without an entity number has no rows.
        view.getLastChild().invokeOperation("donothing_confirm");
        view.getLastChild().close();
        assertEquals(TREE, numbers(view));
        assertTrue(open("hrec_showextfields").getModel().getEntryEntity("entryentity").isEmpty());
    }

    @Test
    void nextUnsyncsEveryRowNotOfKingdee() {
        FormView view = openPage("hrec_entityconfig_orgbill", "", "");
        // After next, rows 0 and 8 are unsynced and rows 1 and 2 stay synced.
        view.invokeOperation("next");
        assertEquals(List.of(false, true, true, false), List.of(tree(view).get(0).getBoolean("sync"), tree(view).get(1).getBoolean("sync"),
                tree(view).get(2).getBoolean("sync"), tree(view).get(8).getBoolean("sync")));
    }
}
