/*
 * Tests the person source dialog hrec_sourceperson and the field picker hrec_entitypropsinfo that
 * it opens from its propsname button. The picker shows a tree of app nodes, each holding its
 * entities; clicking an entity or searching fills the picker's grid with fields, and the rows
 * selected when it closes come back as rows of the dialog's entry and of its preview entry.
 * Fixtures must be saved with cloud() before a dialog opens, because the tree is read when the
 * picker opens. picked() walks that path once, so the later tests start from a dialog that already
 * has two fields and unsaved changes.
 */
package kd.hdtc.hrec.formplugin.web.entityobject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;

class SourcePersonPluginsTest extends MirrorHostTest {
    /**
     * Reads one field from every row of an entry, in row order, as strings; an unset field gives
     * null, which the preview assertions compare against.
     */
    private static List<String> column(FormView view, String entry, String field) {
        return view.getModel().getEntryEntity(entry).stream().map(row -> row.getString(field)).toList();
    }

    /** HR apps hspm (entities hrpi_emp, hrpi_edu) and hrpi (hrpi_other); gives the app node id and hrpi_emp's id. */
    private static String[] cloud() {
        // The returned pair is the app node id and then hrpi_emp's entity id, the two arguments
        // that treeNodeClick takes; hrpi_other sits under a second app so the tree has an app that
        // must stay out of the picker.
        Object cloud = save("bos_devportal_bizcloud", "number", "HR", "name", "人力云");
        Object app = save("bos_devportal_bizapp", "number", "hspm", "name", "人员档案", "bizcloud", cloud).getPkValue();
        Object other = save("bos_devportal_bizapp", "number", "hrpi", "name", "人员信息", "bizcloud", cloud).getPkValue();
        String emp = sourceEntity("hrpi_emp", "员工信息", EMPLOYEE_TPL, app);
        sourceEntity("hrpi_edu", "教育经历", EMPLOYEE_TPL, app);
        sourceEntity("hrpi_other", "其他", "", other);
        return new String[]{app.toString(), emp};
    }

    /** A person source dialog whose first row was given hrpi_emp's fields name and averyveryverylongkey. */
    private static FormView picked() {
        String[] ids = cloud();
        FormView view = open("hrec_sourceperson");
        view.getModel().createNewEntryRow("entryentity");
        ((EntryGrid) view.getControl("entryentity")).selectRows(0);
        view.click("propsname");
        FormView props = view.getLastChild();
        ((TreeView) props.getControl("treeviewap")).treeNodeClick(ids[0], ids[1]);
        ((EntryGrid) props.getControl("entryentity")).selectRows(0, 2);
        // Closing the picker is what hands the selection back, so the dialog is returned only
        // after this call.
        props.close();
        return view;
    }

    @Test
    void propsPickerListsTheFieldsOfAClickedEntityAndReturnsTheChosenRows() {
        String emp = cloud()[1];
        // The mirrored entity numbers go in as a JSON array string, naming only hrpi_emp here.
        FormView source = open("hrec_sourceperson", Map.of("mirroredEntityNumbers", "[\"hrpi_emp\"]"));
        source.getModel().createNewEntryRow("entryentity");
        ((EntryGrid) source.getControl("entryentity")).selectRows(0);
        source.click("propsname");

        FormView props = source.getLastChild();
        assertEquals("hrec_entitypropsinfo", props.getFormShowParameter().getFormId());
        TreeView tree = props.getControl("treeviewap");
        // App nodes are two levels below the first root node; only one app is expected, holding
        // both hspm entities in saving order.
        List<TreeNode> apps = tree.getNodes().get(0).getChildren().get(0).getChildren();
        assertEquals(1, apps.size());
        TreeNode appNode = apps.get(0);
        assertEquals(List.of("员工信息", "教育经历"), appNode.getChildren().stream().map(TreeNode::getText).toList());
        assertTrue(appNode.getIsOpened());

        // The click passes the parent app id and the entity id; the grid then lists that entity's
        // fields in this order.
        tree.treeNodeClick(appNode.getId(), emp);
        assertEquals(List.of("name", "sourcesyskey", "averyveryverylongkey"), column(props, "entryentity", "propsnumber"));
        // The four columns of the first row are joined with | so a single comparison checks name,
        // logic entity, field type and the must-input flag.
        assertEquals("姓名|hrpi_emp|TextField|true", String.join("|", Arrays.stream(new String[]{"propsname", "logicentity",
                "fieldtype", "mustInput"}).map(props.getModel().getEntryEntity("entryentity").get(0)::getString).toList()));
        // Clicking an entity listed in mirroredEntityNumbers adds a message naming it in 【】; the
        // second click on the same entity adds no new message, so the count stays at one.
        assertTrue(props.getMessages().get(0).contains("【hrpi_emp】"));
        tree.treeNodeClick(appNode.getId(), emp);
        assertEquals(1, props.getMessages().size());

        ((Search) props.getControl("searchap")).enter("教育");
        assertEquals(List.of("hrpi_edu"), column(props, "entryentity", "logicentity").stream().distinct().toList());
        assertEquals(1, props.getMessages().size());
        ((EntryGrid) props.getControl("entryentity")).selectRows(0, 2);
        props.close();

        // The returned rows come from hrpi_edu, whose rows 0 and 2 carry the names 姓名 and 长字段.
        assertEquals(List.of("姓名", "长字段"), column(source, "entryentity", "propsname"));
        // Each returned field gets usage "1", which puts its name in afterprop and leaves
        // beforeprop empty in the preview.
        assertEquals(List.of("1", "1"), column(source, "entryentity", "fieldusage"));
        assertEquals(List.of("姓名", "长字段"), column(source, "previewentryentity", "afterprop"));
        assertEquals(Arrays.asList(null, null), column(source, "previewentryentity", "beforeprop"));
        assertEquals("hrpi_edu", column(source, "previewentryentity", "previewlogicentity").get(1));
    }

    @Test
    @SuppressWarnings("unchecked")
    void usageAndDeletedRowsKeepThePreviewInStepAndOkReturnsIt() {
        FormView view = picked();
        // Usage "2" fills beforeprop as well and keeps afterprop, while usage "0" fills beforeprop
        // and clears afterprop; the preview row for each entry row changes at once.
        view.getModel().setValue("fieldusage", "2", 1);
        assertEquals(Arrays.asList(null, "长字段"), column(view, "previewentryentity", "beforeprop"));
        view.getModel().setValue("fieldusage", "0", 0);
        assertEquals(Arrays.asList("姓名", "长字段"), column(view, "previewentryentity", "beforeprop"));
        assertEquals(Arrays.asList(null, "长字段"), column(view, "previewentryentity", "afterprop"));

        ((EntryGrid) view.getControl("entryentity")).selectRows(0);
        // Deleting entry row 0 also removes its preview row, so both entries keep the same length
        // and order.
        view.invokeOperation("deleteentry");
        assertEquals(List.of("长字段"), column(view, "entryentity", "propsname"));
        assertEquals(List.of("长字段"), column(view, "previewentryentity", "previewpropsname"));

        // OK closes the dialog and returns a map whose previewentryentity is the dialog's preview
        // entry itself.
        view.click("btnok");
        assertTrue(view.isClosed());
        assertEquals(view.getModel().getEntryEntity("previewentryentity"),
                ((Map<String, Object>) view.getReturnData()).get("previewentryentity"));
    }

    @Test
    void closingWithChangesAsksFirst() {
        FormView view = picked();
        // With picked fields the first close only shows a confirm; No leaves the dialog open, and
        // a second close answered Yes closes it.
        view.close();
        assertFalse(view.isClosed());
        assertTrue(view.getMessages().get(0).startsWith("confirm: 检测到您有更改内容"));
        view.answerConfirm(MessageBoxResult.No);
        assertFalse(view.isClosed());
        view.close();
        view.answerConfirm(MessageBoxResult.Yes);
        assertTrue(view.isClosed());

        // A dialog with no changes closes at once without asking.
        FormView untouched = open("hrec_sourceperson");
        untouched.close();
        assertTrue(untouched.isClosed());
    }
}
