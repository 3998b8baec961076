/*
 * Tests the entity configuration page, which shows an entity's fields as a tree entry and lets
 * them be added, deleted and edited. openPage saves an entity and a form metadata sharing the id
 * "ENT", then opens the page as a child with a JSON show parameter that names the original entity
 * and a config type. Tests read the rows back through tree, numbers and grid. They cover how the
 * tree is built, which cells are editable, addrow, addentry and delrow, the prefix check of
 * "next", the effects of changing a row's type, name, number or config, and the round trip through
 * the settings page.
 */
package kd.hdtc.hrec.formplugin.web.entityobject;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.hr.metadata.form.control.mirror.MirrorControlAp;
import kd.bos.ext.hr.metadata.form.control.mirror.MirrorFieldParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.businessfield.AmountField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.businessfield.CurrencyField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hdtc.hrec.HostTest;

public class EntityConfigFormPluginTest extends HostTest {
    /** The tree the page builds from the metadata saved by openPage, row by row. */
    public static final List<String> TREE = List.of("hdtc_emp", "billhead", "name", "hdtc_dept", "hdtc_deptno", "entryentity_all",
            "hdtc_currency", "hdtc_amount", "hdtc_attach");

    /**
     * Sets id, key, ISV and parent id, names the element "N" plus its key (hence names such as
     * "Nhdtc_dept" in messages and summaries), and gives fields the column "f" plus key; it
     * returns the same object under its own type so callers keep its setters.
     */
    public static <T extends AbstractElement> T item(T item, String id, String key, String isv, String parentId) {
        item.setId(id);
        item.setKey(key);
        item.setName(new LocaleString("N" + key));
        item.setIsv(isv);
        item.setParentId(parentId);
        if (item instanceof Field) {
            ((Field<?>) item).setFieldName("f" + key);
        }
        return item;
    }

    /** Saves the entity and the form "ENT" (one id, as the platform's) and opens the page on it. */
    public static FormView openPage(String formId, String inheritPath, String configType) {
        // Not every item becomes a row: TREE has none for "nocolumn", "mirrored", "multi", or the
        // entry "notable" (no table name) and its child, yet "hdtc_deptno" keeps its row though
        // its column name is null as well.
        EntityMetadata entity = metadata(new EntityMetadata(), "ENT", "hdtc_emp", "hdtc");
        entity.setInheritPath(inheritPath);
        // Left without an ISV and marked inherited, this field appears with ISV "kingdee", locked
        // cells and the summary "[0,255]".
        TextField name = item(new TextField(), "f1", "name", null, null);
        name.setMustInput(true);
        name.setInherit(true);
        BasedataPropField deptNo = item(new BasedataPropField(), "f3", "hdtc_deptno", "hdtc", null);
        deptNo.setFieldName(null);
        // The property field points at base data field f2 and shows its "number", so its summary
        // reads the referenced name, a dot and the property: "Nhdtc_dept.number".
        deptNo.setRefBaseFieldId("f2");
        deptNo.setRefDisplayProp("number");
        TextField noColumn = item(new TextField(), "f4", "nocolumn", "hdtc", null);
        noColumn.setFieldName(null);
        EntryEntity entry = item(new EntryEntity(), "e1", "entryentity_all", "hdtc", null);
        entry.setTableName("t_e");
        entry.setEntryMustInput(true);
        // Linking the amount to the currency field is what makes the tests refuse to delete a
        // currency row that an amount names.
        AmountField amount = item(new AmountField(), "f8", "hdtc_amount", "hdtc", "e1");
        amount.setControlPropName("hdtc_currency");
        BasedataField dept = item(new BasedataField(), "f2", "hdtc_dept", "hdtc", null);
        dept.setBaseEntityId("BASE");
        entity.getItems().addAll(List.of(item(new MainEntity(), "m", "hdtc_emp", "hdtc", null), name, dept, deptNo, noColumn,
                item(new TextField(), "f5", "mirrored", "hdtc", null), item(new MulBasedataField(), "f6", "multi", "hdtc", null),
                entry, item(new CurrencyField(), "f7", "hdtc_currency", "hdtc", "e1"), amount,
                item(new EntryEntity(), "e2", "notable", "hdtc", null), item(new TextField(), "f9", "innotable", "hdtc", "e2")));
        MetadataDao.save(entity);
        FormMetadata form = metadata(new FormMetadata(), "ENT", "hdtc_emp", "hdtc");
        MirrorControlAp mirror = item(new MirrorControlAp(), "c1", "mirror", "hdtc", null);
        mirror.setMirrorParam(new MirrorFieldParam());
        // The mirror control lists f5 as mirrored; neither the control nor f5 gets a tree row.
        mirror.getMirrorParam().setMirrorFields("[{\"field\":\"f5\"}]");
        form.getItems().addAll(List.of(item(new AttachmentPanelAp(), "p1", "hdtc_attach", "hdtc", null), mirror,
                item(new ControlAp<>(), "c2", "hdtc_field007", "hdtc", null)));
        MetadataDao.save(form);
        // The page copies originalEntityNumber, menuName and originalEntityId into the head's
        // number, menu and entityid; configType selects a type rule such as "emp_attach".
        String showParam = "{\"entityId\":\"ENT\",\"originalEntityNumber\":\"hrpi_employee\",\"originalEntityId\":\"ORIG\","
                + "\"menuName\":\"员工\",\"configType\":\"" + configType + "\"}";
        return openChild(formId, Map.of("EntityObjectShowParam", showParam, "SHOW_BUTTONS", true));
    }

    static <T extends AbstractMetadata> T metadata(T metadata, String id, String key, String isv) {
        metadata.setId(id);
        metadata.setKey(key);
        metadata.setName(new LocaleString("员工扩展"));
        metadata.setIsv(isv);
        return metadata;
    }

    public static DynamicObjectCollection tree(FormView view) {
        return view.getModel().getEntryEntity("treeentryentity");
    }

    public static List<String> numbers(FormView view) {
        return tree(view).stream().map(row -> row.getString("fieldnumber")).collect(Collectors.toList());
    }

    public static TreeEntryGrid grid(FormView view) {
        return view.getControl("treeentryentity");
    }

    @Test
    void openBuildsTreeHeaderAndKeepsRowsSynced() {
        FormView view = openPage("hrec_entityconfig", "", "");
        assertEquals(TREE, numbers(view));
        DynamicObjectCollection rows = tree(view);
        // Parent ids: root 0; billhead and the entry row under 1010; header fields under
        // billhead's id 1020; currency and amount under the entry row's generated id; the
        // attachment panel row under billhead again.
        assertEquals(List.of(0L, 1010L, 1020L, 1020L, 1020L, 1010L, rows.get(5).getLong("id"), rows.get(5).getLong("id"), 1020L),
                rows.stream().map(row -> row.getLong("pid")).collect(Collectors.toList()));
        assertEquals(List.of("root", "billhead", "headfield", "headfield", "headfield", "entity", "entityfield", "entityfield",
                "headfield"), rows.stream().map(row -> row.getString("datatype")).collect(Collectors.toList()));
        assertEquals(1020L, rows.get(1).getLong("id"));
        assertTrue(rows.stream().allMatch(row -> row.getBoolean("sync")));
        // The root has status "1", a loaded own field such as hdtc_dept "2", and rows added later
        // "0".
        assertEquals("1", rows.get(0).getString("fieldstatus"));
        assertEquals("2", rows.get(3).getString("fieldstatus"));
        DynamicObject name = rows.get(2);
        assertEquals("kingdee", name.getString("fieldisv"));
        assertTrue(name.getBoolean("mustinput") && name.getBoolean("inherit"));
        // A text field's summary is its length range, here minimum 0 and maximum 255.
        assertEquals("[0,255]", name.getString("fieldextattrname"));
        assertEquals("Nhdtc_dept.number", rows.get(4).getString("fieldextattrname"));
        assertTrue(rows.get(5).getBoolean("mustinput"));
        assertEquals("AttachmentPanelAp", rows.get(8).getString("fieldtype"));
        DynamicObject head = view.getModel().getDataEntity();
        assertEquals(List.of("hrpi_employee", "员工扩展", "员工", "ORIG", "hdtc", false), List.of(head.getString("number"),
                head.getString("name"), head.getString("menu"), head.getString("entityid"), head.getString("isv"), head.getBoolean("hismodel")));
        assertTrue(view.isVisible("btnpanel"));
        assertFalse(view.isVisible("attachtype"));
        assertFalse(grid(view).isCollapse());
    }

    @Test
    void columnsOpenByRowKindOwnerStatusAndExtensionSettings() {
        FormView view = openPage("hrec_entityconfig", "", "");
        // Root and billhead are locked, and the inherited "name" row locks name, number and
        // mustinput. The own hdtc_dept row opens name, mustinput and summary but not its type, and
        // the currency summary and attachment mustinput stay locked.
        assertFalse(view.isEnabled("fieldname", 0) || view.isEnabled("mustinput", 1));
        assertFalse(view.isEnabled("fieldname", 2) || view.isEnabled("fieldnumber", 2) || view.isEnabled("mustinput", 2));
        assertTrue(view.isEnabled("fieldname", 3) && view.isEnabled("mustinput", 3) && view.isEnabled("fieldextattrname", 3));
        assertFalse(view.isEnabled("fieldtype", 3) || view.isEnabled("fieldextattrname", 6) || view.isEnabled("mustinput", 8));
        assertTrue(view.isEnabled("fieldname", 5));
        assertFalse(view.isEnabled("datatype", 5));

        // A field extension record for hrpi_employee.name with MustInput set to "unlock" opens
        // mustinput on that inherited row in a newly opened page.
        save("hrdbs_fieldextinfo", "entitynumber", "hrpi_employee", "fieldnumber", "name", "propkey", "MustInput",
                "controltype", "unlock");
        assertTrue(openPage("hrec_entityconfig", "", "").isEnabled("mustinput", 2));
    }

    @Test
    void empAttachTakesRuleOfLastTemplateOnInheritPath() {
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("hrec_entitytypeconfig");
        config.set("number", "emp_attach");
        DynamicObjectCollection tpls = config.getDynamicObjectCollection("entryentity");
        // TPL3 on the inherit path has no rule, so TPL2's rule is used as the last path entry that
        // has one: attachtype A2, timeline true as "1", mulline false as "0".
        tpls.addNew().set("tpl", "TPL1");
        tpls.get(0).set("mappingrule", "{\"attachtype\":\"A1\"}");
        tpls.addNew().set("tpl", "TPL2");
        tpls.get(1).set("mappingrule", "{\"attachtype\":\"A2\",\"timeline\":true,\"mulline\":false}");
        SaveServiceHelper.save(new DynamicObject[]{config});
        // The model type "2" of this timeline configuration becomes timelinetype, which is then
        // visible.
        save("hbp_timelineentityconf", "entitynumber", "hrpi_employee", "modeltype", "2");

        FormView view = openPage("hrec_entityconfig", "TPL1,TPL2,TPL3", "emp_attach");
        DynamicObject head = view.getModel().getDataEntity();
        assertEquals(List.of("A2", "1", "2", "0"), List.of(head.getString("attachtype"), head.getString("timeline"),
                head.getString("timelinetype"), head.getString("mulline")));
        assertTrue(view.isVisible("timelinetype"));
        // With only TPL3 on the path no rule matches and attachtype stays empty.
        assertNull(openPage("hrec_entityconfig", "TPL3", "emp_attach").getModel().getValue("attachtype"));
    }

    @Test
    void addrowParentFollowsSelection() {
        FormView view = openPage("hrec_entityconfig", "", "");
        // With nothing selected the row goes right under billhead at index 2.
        view.invokeOperation("addrow");
        assertEquals(List.of("billhead", "hdtc_field008"), numbers(view).subList(1, 3));
        long entryId = tree(view).get(6).getLong("id");
        // After that shift index 6 is the entry row and index 8 the currency in it; each add
        // inserts right after the entry row, so the later hdtc_field010 lands above hdtc_field009.
        grid(view).rowClick(6);
        view.invokeOperation("addrow");
        grid(view).rowClick(8);
        view.invokeOperation("addrow");
        assertEquals(List.of("entryentity_all", "hdtc_field010", "hdtc_field009"), numbers(view).subList(6, 9));
        assertEquals(List.of("hdtc", "0"), List.of(tree(view).get(7).getString("fieldisv"), tree(view).get(7).getString("fieldstatus")));
        assertArrayEquals(new int[]{7}, grid(view).getSelectRows());
        // Rows 7 to 10 are the two new fields plus currency and amount, all children of the entry;
        // the newest row is selected, and billhead and entry are expanded.
        assertTrue(tree(view).subList(7, 11).stream().allMatch(row -> row.getLong("pid") == entryId
                && "entityfield".equals(row.getString("datatype"))));
        assertEquals(Set.of(1, 6), grid(view).getExpandedRows());

        // With two rows selected addrow adds nothing and shows a tip.
        grid(view).selectRows(2, 3);
        view.invokeOperation("addrow");
        assertEquals(TREE.size() + 3, tree(view).size());
        assertEquals("tip: 请选中一行执行新增行操作。", view.getMessages().get(0));
    }

    @Test
    void addentryAppendsSelectedEntryWithEntryboidInHistoryModel() {
        // With this inherit path addentry appends the entry at index 9 under 1010 plus a locked
        // BigIntField child "entryboid001"; with an empty path no such child appears, and a second
        // entry is numbered "entry_employee001".
        FormView view = openPage("hrec_entityconfig", "2/TYVXZRP5/F", "");
        view.invokeOperation("addentry");
        DynamicObject entry = tree(view).get(9);
        DynamicObject boid = tree(view).get(10);
        assertEquals(List.of(1010L, "entity", "entry_employee", "hdtc"), List.of(entry.getLong("pid"), entry.getString("datatype"),
                entry.getString("fieldnumber"), entry.getString("fieldisv")));
        assertEquals(List.of(entry.getLong("id"), "entryboid001", "BigIntField"), List.of(boid.getLong("pid"),
                boid.getString("fieldnumber"), boid.getString("fieldtype")));
        assertArrayEquals(new int[]{9}, grid(view).getSelectRows());
        assertFalse(view.isEnabled("fieldtype", 10) || view.isEnabled("fieldnumber", 9));
        assertTrue(view.getMessages().isEmpty());

        FormView plain = openPage("hrec_entityconfig", "", "");
        plain.invokeOperation("addentry");
        plain.invokeOperation("addentry");
        assertEquals(List.of("entry_employee", "entry_employee001"), numbers(plain).subList(9, 11));
    }

    @Test
    void nextAsksOnceAboutOwnFieldNumbersWithoutTheIsvPrefix() {
        FormView view = openPage("hrec_entityconfig", "", "");
        // entryentity_all is an own field without the "hdtc_" prefix, so next stops and asks; the
        // inherited "name" raises no question.
        assertFalse(view.invokeOperation("next").isSuccess());
        assertEquals(List.of("confirm: 字段标识“entryentity_all”没有以“hdtc_”开头，是否继续？"), view.getMessages());
        view.answerConfirm(MessageBoxResult.No);
        view.invokeOperation("next");
        view.answerConfirm(MessageBoxResult.Yes);
        // the next run again on Yes carries the answer and asks no more
        assertEquals(2, view.getMessages().size());

        tree(view).get(5).set("fieldnumber", "hdtc_entryentity_all");
        assertTrue(view.invokeOperation("next").isSuccess());
    }

    @Test
    void delrowDeletesNewOwnRowsAndRefusesLoadedOnes() {
        FormView view = openPage("hrec_entityconfig", "", "");
        view.invokeOperation("addrow");
        // Index 2 is the row just added, so delrow removes it and the tree is back to its opened
        // state.
        grid(view).selectRows(2);
        view.invokeOperation("delrow");
        assertEquals(TREE, numbers(view));

        grid(view).selectRows(3, 5);
        // Loaded rows are refused as a whole: the error joins the selected names with commas and
        // nothing is deleted.
        assertFalse(view.invokeOperation("delrow").isSuccess());
        assertEquals(TREE, numbers(view));
        assertEquals("error: 当前选中的字段【Nhdtc_dept,Nentryentity_all】不允许删除。", view.getMessages().get(0));
    }

    @Test
    void delrowKeepsEntryboidWithoutItsEntryAndReferencedBaseDataOrCurrency() {
        FormView view = openPage("hrec_entityconfig", "2/TYVXZRP5/F", "");
        view.invokeOperation("addentry");
        // Index 10 is the entryboid child; deleting it alone is refused, while selecting it with
        // its entry at 9 removes both.
        grid(view).selectRows(10);
        view.invokeOperation("delrow");
        grid(view).selectRows(9, 10);
        view.invokeOperation("delrow");
        assertEquals(TREE, numbers(view));
        assertEquals(List.of("error: entryboid字段不允许删除，如果要删除分录，请选中分录所有字段行进行删除。"), view.getMessages());

        grid(view).selectRows();
        view.invokeOperation("addrow");
        // The new header row at 2 becomes base data "部门2", and the property row, now at index 5,
        // points at it through baseDataNumber.
        view.getModel().setValue("fieldtype", "BasedataField", 2);
        view.getModel().setValue("fieldname", "部门2", 2);
        tree(view).get(5).set("fieldconfig", "{\"baseDataNumber\":\"hdtc_field008\"}");
        // Row 7 is the currency field, so the new currency "币别2" is inserted at 7 and the amount
        // row moves to 9, where it is pointed at the new currency.
        grid(view).rowClick(7);
        view.invokeOperation("addrow");
        view.getModel().setValue("fieldtype", "CurrencyField", 7);
        view.getModel().setValue("fieldname", "币别2", 7);
        tree(view).get(9).set("fieldconfig", "{\"value\":\"hdtc_field009\"}");
        grid(view).selectRows(2, 7);
        view.invokeOperation("delrow");
        grid(view).selectRows(7);
        view.invokeOperation("delrow");
        // Both deletions are refused, so the two added rows stay; message row numbers are
        // one-based, index 5 showing as "第6行" and index 9 as "第10行".
        assertEquals(TREE.size() + 2, tree(view).size());
        assertEquals(List.of("error: 基础资料“部门2”已被第6行的“hdtc_deptno”使用，请释放此基础资料属性后，再重新修改。\n",
                "error: 币种“币别2”已被第10行的“Nhdtc_amount”使用，请释放此金额属性后，再重新修改。\n"), view.getMessages().subList(1, 3));
    }

    @Test
    void editingClearsSyncReleasesDependantsAndKeepsNumberPrefix() {
        FormView view = openPage("hrec_entityconfig", "", "");
        IDataModel model = view.getModel();
        grid(view).rowClick(3);
        // Renaming the base data field unsyncs only its own row; the property row using it stays
        // synced but rewrites its summary with the new name.
        model.setValue("fieldname", "部门", 3);
        assertFalse(tree(view).get(3).getBoolean("sync"));
        assertTrue(tree(view).get(4).getBoolean("sync"));
        assertEquals("部门.number", tree(view).get(4).getString("fieldextattrname"));
        // Making it a text field clears the property row's config and its own, and opens its
        // summary cell; a currency turned text likewise clears the amount's config, all without
        // messages.
        model.setValue("fieldtype", "TextField", 3);
        assertNull(tree(view).get(4).getString("fieldconfig"));
        assertNull(tree(view).get(3).getString("fieldconfig"));
        assertTrue(view.isEnabled("fieldextattrname", 3));
        grid(view).rowClick(6);
        model.setValue("fieldtype", "TextField", 6);
        assertNull(tree(view).get(7).getString("fieldconfig"));
        assertTrue(view.getMessages().isEmpty());

        // A head number without the "hdtc_" prefix is replaced by the bare prefix, and one with it
        // is lowercased.
        model.setValue("number", "Test");
        assertEquals("hdtc_", model.getValue("number"));
        model.setValue("number", "hdtc_Emp");
        assertEquals("hdtc_emp", model.getValue("number"));
    }

    @Test
    void typeChecksAndNumberOrConfigChangesOfBaseData() {
        FormView view = openPage("hrec_entityconfig", "", "");
        IDataModel model = view.getModel();
        grid(view).rowClick(7);
        // Row 7 is the amount, an entry field, so a header-only type is refused and an unknown
        // type reported; on header row 2 the same type passes without a message.
        model.setValue("fieldtype", "BillStatusField", 7);
        model.setValue("fieldtype", "Foo", 7);
        grid(view).rowClick(2);
        model.setValue("fieldtype", "BillStatusField", 2);
        assertEquals(List.of("error: 第8行是分录字段，字段类型“BillStatusField”只能用于单据头。", "error: 第8行的字段类型“Foo”不受支持。"),
                view.getMessages());

        grid(view).rowClick(3);
        // A number change is lowercased and carried into the property row's baseDataNumber; a
        // config change on the base data row clears the property row's summary.
        model.setValue("fieldnumber", "hdtc_Dept2", 3);
        assertEquals("hdtc_dept2", tree(view).get(3).getString("fieldnumber"));
        assertTrue(tree(view).get(4).getString("fieldconfig").contains("\"baseDataNumber\":\"hdtc_dept2\""));
        model.setValue("fieldconfig", "{\"value\":\"OTHER\"}", 3);
        assertNull(tree(view).get(4).getString("fieldextattrname"));
    }

    @Test
    void fieldextattrnameOpensSettingsOfRowTypeAndTakesItsAnswer() {
        FormView view = openPage("hrec_entityconfig", "", "");
        grid(view).rowClick(2);
        // The text row's range reaches the settings page as MaxLength and MinLength, and the
        // answer's alias and value land in summary and config and clear sync; the entry row at 6
        // opens no second page.
        view.click("fieldextattrname");
        FormShowParameter shown = shown(view);
        assertEquals("hrec_textfielditems", shown.getFormId());
        assertEquals(Map.of("MaxLength", 255, "MinLength", 0), shown.getCustomParam("value"));
        assertEquals(List.of("hrpi_employee", "name", false), List.of(shown.getCustomParam("entityNumber"),
                shown.getCustomParam("fieldNumber"), shown.getCustomParam("isExtend")));
        view.getLastChild().returnDataToParent(Map.of("alias", "[1,20]", "value", "{\"MaxLength\":20,\"MinLength\":1}"));
        view.getLastChild().close();
        DynamicObject row = tree(view).get(2);
        assertEquals(List.of("[1,20]", "{\"MaxLength\":20,\"MinLength\":1}", false), List.of(row.getString("fieldextattrname"),
                row.getString("fieldconfig"), row.getBoolean("sync")));

        grid(view).rowClick(6);
        view.click("fieldextattrname");
        assertEquals(1, view.getChildren().size());
    }

    @Test
    void settingsAnswerOfPropertyOrAmountRowUnsyncsTheFieldItUses() {
        FormView view = openPage("hrec_entityconfig", "", "");
        // Saving "BASE" lets the property row's page receive the header base data fields keyed by
        // number, while the amount row gets no such map.
        MetadataDao.save(metadata(new EntityMetadata(), "BASE", "bd_dept", "kingdee"));
        for (int row : new int[]{4, 7}) {
            grid(view).rowClick(row);
            view.click("fieldextattrname");
            assertEquals(row == 4 ? Map.of("hdtc_dept", Map.of("fieldnumber", "hdtc_dept", "fieldname", "Nhdtc_dept", "baseEntityId",
                    "BASE")) : null, shown(view).getCustomParam("baseDataMap"));
            view.getLastChild().returnDataToParent(Map.of("alias", "x", "value", row == 4
                    ? "{\"baseDataNumber\":\"hdtc_dept\"}" : "{\"value\":\"hdtc_currency\"}"));
            view.getLastChild().close();
        }
        // Each answer unsyncs the field it references, hdtc_dept at 3 and hdtc_currency at 6,
        // while the unrelated name and entry rows stay synced.
        assertEquals(List.of(true, false, true, false), List.of(tree(view).get(2).getBoolean("sync"),
                tree(view).get(3).getBoolean("sync"), tree(view).get(5).getBoolean("sync"), tree(view).get(6).getBoolean("sync")));
        assertEquals("x", tree(view).get(7).getString("fieldextattrname"));
    }
}
