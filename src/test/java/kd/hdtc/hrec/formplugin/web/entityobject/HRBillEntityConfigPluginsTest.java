/*
 * Exercises the bill entity configuration page and its mirror edit page for the bill hdtc_bill,
 * each opened on a freshly saved configuration record. Mirror controls of the deployed bill are
 * merged into the page's mirror rows without duplicates, and deployed rows refuse deletion and
 * open read-only. An import entity result appends a row, or with editRowIndex replaces one, and a
 * number already present is refused. An import field result inserts head fields into the field
 * tree with new numbers, and the page sets which cells stay editable. Advanced mirror settings
 * show only on an edit page opened from a page of the deployed bill.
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

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.hr.metadata.form.control.mirror.MirrorControlAp;
import kd.bos.ext.hr.metadata.form.control.mirror.MirrorFieldParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class HRBillEntityConfigPluginsTest extends MirrorHostTest {
    /**
     * The pages receive hdtc_bill as the original entity number, the same number the configuration
     * records and the deployed bill carry.
     */
    private static final String SHOW_PARAM = "{\"originalEntityNumber\":\"hdtc_bill\"}";

    /** The bill hdtc_bill deployed with mirror controls of hrpi_emp (entry type) and hrpi_edu. */
    private static void deployedBill() {
        // Registers hrpi_emp under the name that later appears in its alias.
        sourceEntity("hrpi_emp", "员工信息", EMPLOYEE_TPL);
        FormMetadata bill = new FormMetadata();
        bill.setKey("hdtc_bill");
        // Only the first two controls name a source, and the one without numbers and the one
        // without a mirror parameter add no rows.
        bill.getItems().add(mirror("hrpi_emp", "entry", true, false));
        bill.getItems().add(mirror("hrpi_edu", null, false, false));
        bill.getItems().add(mirror(null, null, false, true));
        bill.getItems().add(new MirrorControlAp());
        MetadataDao.save(bill);
    }

    /**
     * Source form and entity number share one value, the writeback type is always "1", and only
     * the writeback flag varies.
     */
    private static MirrorControlAp mirror(String number, String type, boolean loadData, boolean writeback) {
        MirrorFieldParam param = new MirrorFieldParam();
        param.setSrcFormNumber(number);
        param.setSrcEntityNumber(number);
        param.setMirrorType(type);
        param.setLoadMirDataEnabled(loadData);
        param.setWritebackType("1");
        param.setWritebackEnabled(writeback);
        MirrorControlAp control = new MirrorControlAp();
        control.setMirrorParam(param);
        return control;
    }

    /** A configuration record of hdtc_bill with mirror rows of the entity numbers and a field tree. */
    private static Object config(String form, String... mirrored) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(form);
        record.set("number", "hdtc_bill");
        for (String number : mirrored) {
            DynamicObject row = record.getDynamicObjectCollection("entryentity").addNew();
            row.set("entitykey_mir", number);
            row.set("mirrorparams_tag", "{\"SrcEntityNumber\":\"" + number + "\"}");
        }
        // Only forms whose record has a tree entry get the field tree. It holds root 1010, bill
        // head 1020, and under the head a field hdtc_b_field001 from hrpi_edu and the creator
        // field.
        if (record.containsProperty("treeentryentity")) {
            tree(record, 1010L, 0L, "root", null, null);
            tree(record, 1020L, 1010L, "billhead", null, null);
            // Its logic entity hrpi_edu is why the import entity dialog later reports hrpi_edu as
            // an entity whose fields were imported.
            tree(record, 1030L, 1020L, "headfield", "hdtc_b_field001", "hrpi_edu");
            tree(record, 1040L, 1020L, "headfield", "creator", null);
        }
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record.getPkValue();
    }

    /**
     * Every tree row is a kingdee TextField with field status "2", and only id, parent, type,
     * number and logic entity vary.
     */
    private static void tree(DynamicObject record, long id, long pid, String type, String number, String logicEntity) {
        DynamicObject row = record.getDynamicObjectCollection("treeentryentity").addNew();
        row.set("id", id);
        row.set("pid", pid);
        row.set("datatype", type);
        row.set("fieldnumber", number);
        row.set("fieldisv", "kingdee");
        row.set("fieldstatus", "2");
        row.set("fieldtype", "TextField");
        row.set("logicentity", logicEntity);
    }

    private static FormView page(String form, String... mirrored) {
        // Each call saves a new record, so pages never share rows.
        return open(form, Map.of("pk", config(form, mirrored), "EntityObjectShowParam", SHOW_PARAM));
    }

    private static List<String> column(FormView view, String entry, String field) {
        return view.getModel().getEntryEntity(entry).stream().map(row -> row.getString(field)).toList();
    }

    private static void select(FormView view, int... rows) {
        ((EntryGrid) view.getControl("entryentity")).selectRows(rows);
    }

    @Test
    void deployedMirrorControlsAddSyncedRowsOnce() {
        deployedBill();
        FormView view = page("hrec_billentityconfig", "hrpi_edu");

        // hrpi_edu is already a row, so syncing adds only hrpi_emp after it.
        assertEquals(List.of("hrpi_edu", "hrpi_emp"), column(view, "entryentity", "entitykey_mir"));
        // The added row's alias is the entity name followed by its number in parentheses.
        assertEquals("员工信息(hrpi_emp)", column(view, "entryentity", "alias").get(1));
        // The synced tag holds only the source numbers, mirror type and load flag.
        assertEquals("{\"SrcFormNumber\":\"hrpi_emp\",\"SrcEntityNumber\":\"hrpi_emp\",\"MirrorType\":\"entry\",\"LoadMirDataEnabled\":true}",
                column(view, "entryentity", "mirrorparams_tag").get(1));
        // Only the synced row is flagged issync, and the row from the record keeps null.
        assertEquals(java.util.Arrays.asList(null, "true"), column(view, "entryentity", "issync"));
        // Both deployed numbers are cached, hrpi_edu included even though it was not added. They
        // are sorted before comparing, so their order does not matter.
        assertEquals(List.of("hrpi_edu", "hrpi_emp"), JSON.parseArray(view.getPageCache().get("syncedMirrorNumbers"), String.class)
                .stream().sorted().toList());
    }

    @Test
    void deleteEntityRefusesWithoutSelectionOrOnDeployedRows() {
        deployedBill();
        // Rows are hrpi_cert and hrpi_edu from the record, then the synced hrpi_emp.
        FormView view = page("hrec_billentityconfig", "hrpi_cert", "hrpi_edu");
        // With nothing selected the operation only asks for a selection. Row 1, hrpi_edu, comes
        // from the deployed bill and is refused.
        view.invokeOperation("deleteentity");
        select(view, 1);
        view.invokeOperation("deleteentity");
        assertEquals(List.of("message: 请先选择要删除的实体配置。", "message: 该实体配置来自已部署的元数据，不可删除。"), view.getMessages());

        // Row 0, hrpi_cert, is not deployed and is deleted.
        select(view, 0);
        view.invokeOperation("deleteentity");
        assertEquals(List.of("hrpi_edu", "hrpi_emp"), column(view, "entryentity", "entitykey_mir"));
    }

    @Test
    void descriptionLabelOpensTheRowConfigurationReadOnlyWhenDeployed() {
        deployedBill();
        FormView view = page("hrec_billentityconfig", "hrpi_cert");
        // Row 1 is the synced hrpi_emp, so its configuration opens read-only, with the bill as
        // target and the deployed entry-type parameters as value.
        select(view, 1);
        view.click("descriptionlabel");
        FormShowParameter deployed = shown(view);
        assertEquals("hrec_mirrorfieldparam", deployed.getFormId());
        assertEquals("true", deployed.getCustomParam("readonly"));
        assertEquals("hdtc_bill", deployed.getCustomParam("targetEntityNumber"));
        assertTrue(deployed.getCustomParam("value").toString().contains("\"MirrorType\":\"entry\""));

        // Row 0 opens for editing in a second dialog, with its row index and no readonly flag.
        select(view, 0);
        view.click("descriptionlabel");
        assertEquals("0", shown(view).getCustomParam("editRowIndex"));
        assertNull(shown(view).getCustomParam("readonly"));
        assertEquals(2, view.getChildren().size());
    }

    @Test
    void importEntityOpensTheMirrorDialogAndItsResultAddsOrUpdatesRows() {
        deployedBill();
        sourceEntity("hrpi_cert", "证书信息", EMPLOYEE_TPL);
        FormView view = page("hrec_billentityconfig", "hrpi_old");
        view.invokeOperation("importentity");
        FormView dialog = view.getLastChild();
        // Every current row is excluded from import, only hrpi_edu has fields in the tree, and one
        // row, hrpi_emp, is of entry type.
        assertEquals("[\"hrpi_old\",\"hrpi_emp\",\"hrpi_edu\"]", dialog.getFormShowParameter().getCustomParam("excludeEntityNumbers"));
        assertEquals("[\"hrpi_edu\"]", dialog.getFormShowParameter().getCustomParam("importedFieldEntityNumbers"));
        assertEquals("1", dialog.getFormShowParameter().getCustomParam("existingEntryMirrorCount"));
        dialog.getModel().setValue("srcformid", row("hrec_formmeta", "hrpi_cert"));
        dialog.getModel().setValue("srcentityid", row("bos_entitymeta", "hrpi_cert"));
        // Confirming the chosen form and entity appends hrpi_cert with an alias built from its
        // name.
        dialog.click("btnok");
        assertEquals(List.of("hrpi_old", "hrpi_emp", "hrpi_edu", "hrpi_cert"), column(view, "entryentity", "entitykey_mir"));
        assertEquals("证书信息(hrpi_cert)", column(view, "entryentity", "alias").get(3));

        view.invokeOperation("importentity");
        // Returning a number that is already a row is refused with a message and adds nothing.
        answer(view, Map.of("value", Map.of("SrcEntityNumber", "hrpi_cert")));
        assertEquals(List.of("message: 实体（hrpi_cert）已引入，不可重复引入。"), view.getMessages());
        view.invokeOperation("importentity");
        // A value that is not a map is ignored, and the rows checked below show no change from it.
        answer(view, Map.of("value", "not a map"));

        select(view, 0);
        view.click("descriptionlabel");
        // With editRowIndex the result replaces row 0's entity number and tag instead of appending
        // a row.
        answer(view, Map.of("value", Map.of("SrcEntityNumber", "hrpi_new"), "alias", "新(hrpi_new)", "editRowIndex", "0"));
        assertEquals(List.of("hrpi_new", "hrpi_emp", "hrpi_edu", "hrpi_cert"), column(view, "entryentity", "entitykey_mir"));
        assertEquals("{\"SrcEntityNumber\":\"hrpi_new\"}", column(view, "entryentity", "mirrorparams_tag").get(0));
    }

    @Test
    void importFieldInsertsHeadFieldsWithUniqueNumbersAndSetsWhatEachMayEdit() {
        // This record unlocks MustInput for creator, which leaves that preset field's mustinput
        // cell editable.
        save("hrdbs_fieldextinfo", "entitynumber", "hdtc_bill", "fieldnumber", "creator", "propkey", "MustInput",
                "controltype", "unlock");
        FormView view = page("hrec_billentityconfig", "hrpi_emp");
        // Entry rows after the head fields check that new head fields are placed before them.
        entry(view);
        view.invokeOperation("importfield");
        FormView dialog = view.getLastChild();
        assertEquals("hrec_sourceperson", dialog.getFormShowParameter().getFormId());
        assertEquals("[\"hrpi_emp\"]", dialog.getFormShowParameter().getCustomParam("mirroredEntityNumbers"));
        preview(dialog, "部门", "dept", "部门", "部门");
        preview(dialog, "岗位", "position", null, "岗位");
        dialog.click("btnok");

        // New head fields land after the existing ones and before the entry. hdtc_b_field001
        // already exists, so the b series continues at 002, while the a series starts at 001.
        assertEquals(List.of("hdtc_b_field001", "creator", "hdtc_b_field002", "hdtc_a_field001", "hdtc_a_field002", "entryentity", "hdtc_e_field001"),
                column(view, "treeentryentity", "fieldnumber").subList(2, 9));
        // Row 4 is the first added field, under the bill head with status 0, the hdtc ISV and the
        // mapping to hrpi_emp's dept.
        DynamicObject added = view.getModel().getEntryEntity("treeentryentity").get(4);
        assertEquals(1020L, added.getLong("pid"));
        assertEquals("headfield|0|hdtc|部门|BasedataField|true|hrpi_emp|dept", String.join("|", List.of("datatype", "fieldstatus",
                "fieldisv", "fieldname", "fieldtype", "mustinput", "logicentity", "logicentityfield").stream().map(added::getString).toList()));
        assertTrue(added.getLong("id") > 0);

        // The bill head's name and a preset field's number and mustinput stay locked. The unlocked
        // creator and the newly added field stay editable.
        assertFalse(view.isEnabled("fieldname", 1));
        assertFalse(view.isEnabled("fieldnumber", 2));
        assertFalse(view.isEnabled("mustinput", 2));
        assertTrue(view.isEnabled("mustinput", 3));
        assertTrue(view.isEnabled("fieldnumber", 4));
        assertTrue(view.isEnabled("fieldextattrname", 4));
        assertTrue(view.isEnabled("mustinput", 4));
    }

    @Test
    void importFieldWithoutHeadFieldsInsertsRightAfterTheBillHead() {
        FormView view = page("hrec_billentityconfig", "hrpi_emp");
        // Deletes both head fields, leaving only root and bill head.
        view.getModel().deleteEntryRows("treeentryentity", new int[]{2, 3});
        entry(view);
        view.invokeOperation("importfield");
        preview(view.getLastChild(), "部门", "dept", "部门", null);
        view.getLastChild().click("btnok");
        // With no head field left, the new field goes right after the bill head and before the
        // entry.
        assertEquals(List.of("root", "billhead", "headfield", "entry", "entryfield"), column(view, "treeentryentity", "datatype"));
    }

    /** An entry with one field after the bill head's rows. */
    private static void entry(FormView view) {
        // Writes straight into the page's data entity, under root 1010 after the bill head's rows.
        tree(view.getModel().getDataEntity(true), 1050L, 1010L, "entry", "entryentity", null);
        tree(view.getModel().getDataEntity(true), 1060L, 1050L, "entryfield", "hdtc_e_field001", null);
    }

    /**
     * Adds one preview row, always a mandatory BasedataField of hrpi_emp, with before and after as
     * the values on each side.
     */
    private static void preview(FormView dialog, String name, String number, String before, String after) {
        int row = dialog.getModel().createNewEntryRow("previewentryentity");
        dialog.getModel().setValue("previewpropsname", name, row);
        dialog.getModel().setValue("previewpropsnumber", number, row);
        dialog.getModel().setValue("beforeprop", before, row);
        dialog.getModel().setValue("afterprop", after, row);
        dialog.getModel().setValue("previewfieldtype", "BasedataField", row);
        dialog.getModel().setValue("previewmustinput", "true", row);
        dialog.getModel().setValue("previewlogicentity", "hrpi_emp", row);
    }

    @Test
    void mirrorEditPageShowsAdvancedSettingsOnlyForTheDeployedFormOfItsEntityPage() {
        deployedBill();
        assertTrue(child(SHOW_PARAM).isVisible("mirroradvconap"));
        // A parent about another entity, no parent at all, or a cleared metadata store each hide
        // the advanced settings.
        assertFalse(child("{\"originalEntityNumber\":\"hdtc_other\"}").isVisible("mirroradvconap"));
        assertFalse(open("hrec_billentitymirror", Map.of("pk", config("hrec_billentitymirror"))).isVisible("mirroradvconap"));
        MetadataDao.clear();
        assertFalse(child(SHOW_PARAM).isVisible("mirroradvconap"));
    }

    /** The mirror edit page of hdtc_bill, opened inside a configuration page with the show parameter. */
    private static FormView child(String parentShowParam) {
        // The parent's record has no mirror rows, and the edit page is opened from it on a new
        // hrec_billentitymirror record.
        FormView parent = open("hrec_billentityconfig", Map.of("pk", config("hrec_billentityconfig"), "EntityObjectShowParam", parentShowParam));
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("hrec_billentitymirror");
        parameter.setPkId(config("hrec_billentitymirror"));
        parent.showForm(parameter);
        return parent.getLastChild();
    }

    @Test
    void mirrorEditPageSyncsImportsEditsAndDeletesMirrorRows() {
        deployedBill();
        // Rows start with hrpi_old from the record, then the synced deployed entities.
        FormView view = open("hrec_billentitymirror", new HashMap<>(Map.of("pk", config("hrec_billentitymirror", "hrpi_old"))));
        assertEquals(List.of("hrpi_old", "hrpi_emp", "hrpi_edu"), column(view, "entryentity", "entitykey_mir"));

        view.invokeOperation("importentity");
        FormShowParameter dialog = shown(view);
        // Every row is excluded and one entry-type row is counted. This record has no field tree,
        // so no imported field entities are passed.
        assertEquals("[\"hrpi_old\",\"hrpi_emp\",\"hrpi_edu\"]", dialog.getCustomParam("excludeEntityNumbers"));
        assertEquals("1", dialog.getCustomParam("existingEntryMirrorCount"));
        assertNull(dialog.getCustomParam("importedFieldEntityNumbers"));
        // hrpi_cert is appended at index 3, and importing hrpi_old again is refused.
        answer(view, Map.of("value", Map.of("SrcEntityNumber", "hrpi_cert"), "alias", "证书(hrpi_cert)"));
        view.invokeOperation("importentity");
        answer(view, Map.of("value", Map.of("SrcEntityNumber", "hrpi_old")));
        assertEquals(List.of("message: 实体（hrpi_old）已引入，不可重复引入。"), view.getMessages());

        select(view, 3);
        view.click("descriptionlabel");
        // Editing row 3 passes its index, and the answer replaces that row with hrpi_lang.
        assertEquals("3", shown(view).getCustomParam("editRowIndex"));
        answer(view, Map.of("value", Map.of("SrcEntityNumber", "hrpi_lang"), "editRowIndex", "3"));
        assertEquals("hrpi_lang", column(view, "entryentity", "entitykey_mir").get(3));
        select(view, 2);
        view.click("descriptionlabel");
        // Row 2, hrpi_edu, is deployed and opens read-only.
        assertEquals("true", shown(view).getCustomParam("readonly"));

        // Row 2 is still selected, so this delete is refused with the second message, and deleting
        // row 0, hrpi_old, then succeeds.
        view.invokeOperation("deleteentity");
        select(view, 0);
        view.invokeOperation("deleteentity");
        assertEquals(List.of("hrpi_emp", "hrpi_edu", "hrpi_lang"), column(view, "entryentity", "entitykey_mir"));
        assertEquals("message: 该实体配置来自已部署的元数据，不可删除。", view.getMessages().get(1));
    }
}
