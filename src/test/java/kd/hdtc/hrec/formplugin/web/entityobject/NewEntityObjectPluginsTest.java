/*
 * Drives the new-entity-object page (hrec_newentityobject) as a child of the extension
 * configuration list. It checks which type configurations the page lists, how it seeds and checks
 * the entity number, how its fields move one another, and what its ensure operation stores and
 * opens. apps() seeds business apps and an extension case before each test, and config() stores
 * enabled type configurations with their template rows. openNew() shows the page through ListPage,
 * so the page becomes the list's last child. After ensure, the tests read the created metadata and
 * rows back from the stores, and read the wizard the page asked for from ListPage.shown instead of
 * opening it.
 */
package kd.hdtc.hrec.formplugin.web.entityobject;

import static kd.hdtc.hrec.formplugin.web.entityobject.EntityObjectStores.row;
import static kd.hdtc.hrec.formplugin.web.entityobject.EntityObjectStores.showParam;
import static kd.hdtc.hrec.formplugin.web.entityobject.EntityObjectStores.template;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mvc.FormRegistry;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hdtc.hrec.HostTest;

class NewEntityObjectPluginsTest extends HostTest {
    /** The extension configuration list: opens the new-entity page and records what it is asked to show next. */
    static class ListPage extends FormView {
        /**
         * Forms the list was asked to show, other than the new-entity page, in call order. The
         * tests read the wizard at index 0 and expect the list to stay empty when ensure stops
         * early.
         */
        final List<FormShowParameter> shown = new ArrayList<>();

        ListPage() {
            super(FormRegistry.get("hrec_extconfiglist"));
        }

        @Override
        public void showForm(FormShowParameter parameter) {
            // Only the new-entity page is really shown, so openNew can fetch it as the last child.
            // Anything else, such as the hrec_entityobject wizard requested after a successful
            // ensure, is only recorded, so its parameters can be asserted without running that
            // form.
            if ("hrec_newentityobject".equals(parameter.getFormId())) {
                super.showForm(parameter);
            } else {
                shown.add(parameter);
            }
        }
    }

    /** An extension case id as the platform makes them, past the int range. */
    private static final long CASE = 1432788928344894465L;

    /**
     * JUnit makes a fresh test instance for each test method by default, so each test starts with
     * its own list and an empty shown list.
     */
    private final ListPage list = new ListPage();

    @BeforeEach
    void apps() {
        // app1 is an extension of app0 through masterid. Opening with appId app1 is expected to
        // give the number prefix hdtc_hrcs_, built from the master app's number hrcs rather than
        // hrcs_ext, while app2 gives hdtc_hrom_.
        save("bos_devportal_bizapp", "id", "app0", "number", "hrcs");
        save("bos_devportal_bizapp", "id", "app1", "number", "hrcs_ext", "masterid", "app0");
        save("bos_devportal_bizapp", "id", "app2", "number", "hrom");
        // The newentity case that configurations refer to through extcase; a configuration without
        // it makes ensure stop with the no-case error.
        save("hrec_extcase", "id", CASE, "casetype", "newentity");
    }

    private FormView openNew(Object... showParam) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("hrec_newentityobject");
        // The arguments go through showParam into the page's custom parameters, held in a mutable
        // HashMap copy.
        parameter.setCustomParams(new HashMap<>(showParam(showParam)));
        list.showForm(parameter);
        // ListPage.showForm really opened the page just above, so the last child is that page.
        return list.getLastChild();
    }

    /** An enabled type configuration with its template rows (tpl, mappingrule, bizunit, extcase). */
    @SafeVarargs
    private static void config(long id, String number, Long extCaseId, Map<String, Object>... tplRows) {
        // Status C together with enable 1 is what lets a configuration be listed; the first test
        // shows that rows with enable 0 or status A are left out.
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("hrec_entitytypeconfig");
        config.set("id", id);
        config.set("number", number);
        config.set("status", "C");
        config.set("enable", "1");
        // A null case id stores no extcase; the extend test instead puts the case on the template
        // row.
        config.set("extcase", extCaseId == null ? null : BusinessDataServiceHelper.loadSingle(extCaseId, "hrec_extcase"));
        for (Map<String, Object> tplRow : tplRows) {
            DynamicObject row = config.getDynamicObjectCollection("entryentity").addNew();
            // Each map becomes one template row, with its keys set as field names, so a row may
            // carry tpl, mappingrule, bizunit and extcase.
            tplRow.forEach(row::set);
        }
        SaveServiceHelper.save(new DynamicObject[]{config});
    }

    private static List<Long> configIds(FormView view) {
        // Reads the configuration id behind each listed row, in grid order, so tests can check
        // which configurations the page offers.
        return view.getModel().getEntryEntity("entryentity").stream().map(row -> row.getLong("pagetypeconfig.id")).toList();
    }

    @Test
    void listsEnabledConfigsAndSeedsTheNumber() {
        config(1010L, "emp_attach", CASE);
        config(30L, "bill", CASE);
        // Id 20 has enable 0 and id 40 has status A; neither appears in any list below.
        save("hrec_entitytypeconfig", "id", 20L, "status", "C", "enable", "0");
        save("hrec_entitytypeconfig", "id", 40L, "status", "A", "enable", "1");
        // Menus m1 and m2 count as employee menus. The emp_attach configuration 1010 is listed
        // only when the page's menuId is one of them, so menu m3 sees only 30 while m2 sees 30 and
        // 1010.
        save("hrec_baseconfig", "number", "employee.menuid", "value", "m1,m2");

        FormView other = openNew("menuId", "m3", "menuName", "Leave", "appId", "app1");
        assertEquals(List.of(30L), configIds(other));
        assertEquals("Leave", other.getModel().getValue("menuname"));
        // The first configuration row comes selected when the page opens, and menuName has seeded
        // the menuname field.
        assertArrayEquals(new int[]{0}, ((EntryGrid) other.getControl("entryentity")).getSelectRows());
        assertEquals("hdtc_hrcs_", other.getModel().getValue("number"));

        FormView employee = openNew("menuId", "m2", "appId", "app1");
        assertEquals(List.of(30L, 1010L), configIds(employee));

        // Clearing the store drops the apps and configurations, so a page without appId gets only
        // the developer prefix hdtc_.
        DataStore.clear();
        assertEquals("hdtc_", openNew("menuId", "m2").getModel().getValue("number"));
    }

    @Test
    void rowClickShowsItsPanelAndPrefixesTheNumber() {
        config(30L, "bill", CASE);
        config(1010L, "emp_attach", CASE);
        FormView view = openNew("appId", "app2");
        EntryGrid grid = view.getControl("entryentity");

        // Selecting a row shows the panel named by that configuration's number and hides the other
        // one. emp_attach also switches the prefix to hdtc_hrpi_, even though the page's app is
        // app2.
        grid.rowClick(1);
        assertTrue(view.isVisible("emp_attach"));
        assertFalse(view.isVisible("bill"));
        assertEquals("hdtc_hrpi_", view.getModel().getValue("number"));

        // Going back to the bill row restores the app-based prefix hdtc_hrom_, taken from app2's
        // number.
        grid.rowClick(0);
        assertTrue(view.isVisible("bill"));
        assertFalse(view.isVisible("emp_attach"));
        assertEquals("hdtc_hrom_", view.getModel().getValue("number"));
    }

    @Test
    void numberNeedsPrefixPatternAndAFreeNumber() {
        config(30L, "bill", CASE);
        // A stored form numbered hdtc_hrom_taken makes that number a duplicate for the third case.
        EntityObjectStores.form("hdtc_hrom_taken", "hdtc", null, null, "");
        FormView view = openNew("appId", "app2");

        String[] errors = {"编码格式必须以开发商标识开头。", "编码仅支持小写字母、数字和下划线，请修改后重试。", "编码重复，请重新设置编码。"};
        String[] numbers = {"other_x", "hdtc_hrom_A-b", "hdtc_hrom_taken"};
        // The three bad numbers fail in turn: one lacks the developer prefix, one has an uppercase
        // letter and a hyphen, and one is already in use. Each adds one error message at the
        // matching index.
        for (int i = 0; i < numbers.length; i++) {
            view.getModel().setValue("number", numbers[i]);
            assertEquals("error: " + errors[i], view.getMessages().get(i));
            // a number lacking the prefix gets the prefix back; one with it stays for the user to mend
            assertEquals(i == 0 ? "hdtc_hrom_" : numbers[i], view.getModel().getValue("number"));
        }
        // A valid, unused number adds no message, leaving the count at three, and stays as typed.
        view.getModel().setValue("number", "hdtc_hrom_free1");
        assertEquals(3, view.getMessages().size());
        assertEquals("hdtc_hrom_free1", view.getModel().getValue("number"));
    }

    @Test
    void mullineFollowsTimelineAndAttachTypeTheBillPluginLast() {
        FormView view = openNew();
        // With attachtype assign, mulline follows timeline: 0 while timeline is off, and 1 once it
        // is on.
        view.getModel().setValue("attachtype", "assign");
        assertEquals("0", view.getModel().getValue("mulline"));
        view.getModel().setValue("timeline", true);
        assertEquals("1", view.getModel().getValue("mulline"));
        // Switching attachtype away and back recomputes mulline, which stays 1 because timeline is
        // still on.
        view.getModel().setValue("attachtype", "other");
        view.getModel().setValue("attachtype", "assign");
        assertEquals("1", view.getModel().getValue("mulline"));
    }

    @Test
    void ensureCopiesTheMatchingTemplateAndOpensTheWizard() {
        FormMetadata single = template("tpl_single");
        FormMetadata multi = template("tpl_multi");
        config(30L, "emp_attach", CASE, Map.of("tpl", row(multi), "mappingrule", "{\"mulline\":true}"),
                Map.of("tpl", row(single), "mappingrule", "{\"attachtype\":\"assign\"}", "bizunit", "{\"appId\":\"app2\",\"bizUnit\":\"u1\"}"));
        FormView view = openNew("menuId", "m1", "appId", "app1");
        view.getModel().setValue("number", "hdtc_hrcs_leave");
        view.getModel().setValue("name", "Leave");
        view.getModel().setValue("attachtype", "assign");

        assertFalse(view.invokeOperation("ensure").isSuccess());
        FormMetadata created = MetadataUtils.getFormMetadataByNumber("hdtc_hrcs_leave");
        assertEquals(single.getId(), created.getInheritPath());
        // The created form inherits from the matched template. Its app comes from the row's
        // bizunit (app2), not from the page's appId app1.
        assertEquals("app2", created.getBizappId());
        assertNotNull(MetadataUtils.getEntityMetadataByNumber("hdtc_hrcs_leave"));
        // ensure also stores a menu relation for menu m1 that points at the new form and stays
        // unpublished until the menu is published.
        DynamicObject menu = BusinessDataServiceHelper.loadSingle("hrec_menurelcfg", new QFilter[]{new QFilter("menuid", "=", "m1")});
        assertEquals(created.getId(), menu.getString("form.id"));
        assertFalse(menu.getBoolean("ispublished"));

        // On success the page closes and asks the list for the wizard in a new main tab, passing
        // the new entity and the template id as JSON.
        assertTrue(view.isClosed());
        FormShowParameter wizard = list.shown.get(0);
        assertEquals("hrec_entityobject", wizard.getFormId());
        assertEquals(ShowType.MainNewTabPage, wizard.getOpenStyle().getShowType());
        JSONObject param = JSON.parseObject((String) wizard.getCustomParam("EntityObjectShowParam"));
        assertEquals(created.getId(), param.getString("entityId"));
        assertEquals("hdtc_hrcs_leave", param.getString("originalEntityNumber"));
        assertEquals("emp_attach", param.getString("configType"));
        assertEquals("addnew", param.getString("sourceType"));
        assertEquals(single.getId(), param.getJSONObject("newParams").getString("tplId"));
    }

    @Test
    void ensureStopsOnNameTemplateCaseOrFailedCase() {
        FormMetadata tpl = template("tpl_one");
        config(30L, "emp_attach", CASE, Map.of("tpl", row(tpl), "mappingrule", "{\"timeline\":true}"));
        config(31L, "other", null, Map.of("tpl", row(tpl)));
        // This template row points at a bos_formmeta row with no saved form metadata, so the copy
        // on ensure is expected to fail.
        config(32L, "gone", CASE, Map.of("tpl", save("bos_formmeta", "number", "tpl_gone")));
        FormView view = openNew("appId", "app2");
        EntryGrid grid = view.getControl("entryentity");
        view.getModel().setValue("number", "hdtc_hrom_a1");
        // Four ensures are run, each expected to add one error. The first has no name. The second
        // uses row 0 (config 30), whose only template wants timeline, which is unset here, so
        // nothing matches. The third uses row 1 (config 31), which has no case. The fourth uses
        // row 2 (config 32), whose copy fails and leaves a task record with execstatus 0.
        view.invokeOperation("ensure");
        view.getModel().setValue("name", "A");
        view.invokeOperation("ensure");
        grid.rowClick(1);
        view.invokeOperation("ensure");
        grid.rowClick(2);
        view.invokeOperation("ensure");

        assertEquals(List.of("error: 请输入名称。", "error: 模板解析失败，请检查模板配置。", "error: 模板解析失败，未解析到场景，请检查模板。",
                "error: 保存失败，请检查数据。"), view.getMessages());
        assertEquals("0", BusinessDataServiceHelper.loadSingle("hrec_taskrecord", new QFilter[0]).getString("execstatus"));
        // None of these failures closes the page or requests the wizard.
        assertFalse(view.isClosed());
        assertTrue(list.shown.isEmpty());
    }

    @Test
    void billAsksFirstAndYesReplaysTheSave() {
        FormMetadata personBill = template("tpl_personbill");
        FormMetadata baseBill = template("tpl_basebill");
        // A separate newentity case, 1010, for the bill configuration.
        save("hrec_extcase", "id", 1010L, "casetype", "newentity");
        config(30L, "bill", 1010L, Map.of("tpl", row(personBill), "mappingrule", "{\"billclassifyradio\":\"commonpersonmatbill\"}"),
                Map.of("tpl", row(baseBill)));
        save("bos_devportal_bizcloud", "id", "c1", "number", "HR", "name", "人力云");
        FormView view = openNew("menuId", "m1", "appId", "app2", "bizCloudId", "c1");
        ((EntryGrid) view.getControl("billclassifyentry")).rowClick(1);
        view.getModel().setValue("number", "hdtc_hrom_trip");
        view.getModel().setValue("name", "Trip");

        // For a bill, the first ensure only asks for a confirmation that names the cloud (人力云) and
        // creates nothing yet.
        view.invokeOperation("ensure");
        assertEquals("confirm: 人力云下预置的人事事务单据已经被全部占用，如果确认，则该新增单据会占运行时开发许可。",
                view.getMessages().get(view.getMessages().size() - 1));
        assertNull(MetadataUtils.getFormMetadataByNumber("hdtc_hrom_trip"));

        // Answering Yes runs the save again past the question: the form is created from the person
        // bill template and the page closes.
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(personBill.getId(), MetadataUtils.getFormMetadataByNumber("hdtc_hrom_trip").getInheritPath());
        assertTrue(view.isClosed());
        assertEquals("bill", JSON.parseObject((String) list.shown.get(0).getCustomParam("EntityObjectShowParam")).getString("configType"));
    }

    @Test
    void extendOpensTheWizardOnTheTemplateAndTheEntityTakesItsTimeline() {
        FormMetadata person = template("tpl_person");
        // A timeline configuration on the template, with modeltype 2, is expected to be copied to
        // the new entity when timeline is on.
        save("hbp_timelineentityconf", "entitynumber", "tpl_person", "modeltype", "2");
        // Here the case sits on the template row instead of on the configuration.
        config(30L, "emp_attach", null, Map.of("tpl", row(person), "extcase", BusinessDataServiceHelper.loadSingle(CASE, "hrec_extcase")));
        FormView view = openNew("appId", "app2");
        view.getModel().setValue("number", "hdtc_hrom_edu");
        view.getModel().setValue("name", "Edu");
        view.getModel().setValue("timeline", true);
        view.invokeOperation("ensure");

        DynamicObject timeline = BusinessDataServiceHelper.loadSingle("hbp_timelineentityconf",
                new QFilter[]{new QFilter("entitynumber", "=", "hdtc_hrom_edu")});
        assertEquals("2", timeline.getString("modeltype"));
        JSONObject param = JSON.parseObject((String) list.shown.get(0).getCustomParam("EntityObjectShowParam"));
        // The wizard opens on the template itself, using its id and number rather than the new
        // entity's. newParams carry mulline true because timeline is on.
        assertEquals(person.getId(), param.getString("entityId"));
        assertEquals("tpl_person", param.getString("entityNumber"));
        assertEquals("tpl_person", param.getString("originalEntityNumber"));
        assertEquals(Boolean.TRUE, param.getJSONObject("newParams").getBoolean("mulline"));
    }

    @Test
    void billCloudDecidesTheClassificationRows() {
        save("bos_devportal_bizcloud", "id", "c1", "number", "HR");
        save("bos_devportal_bizcloud", "id", "c2", "number", "FI");
        FormView hr = openNew("bizCloudId", "c1");
        // The HR cloud gets three classification rows, shows their panel and selects the first
        // row.
        assertEquals(List.of("basebill", "commonpersonmatbill", "transferservicesbill"),
                hr.getModel().getEntryEntity("billclassifyentry").stream().map(row -> row.getString("classify")).toList());
        assertTrue(hr.isVisible("billclassifyap"));
        assertArrayEquals(new int[]{0}, ((EntryGrid) hr.getControl("billclassifyentry")).getSelectRows());

        FormView other = openNew("bizCloudId", "c2");
        // Any other cloud gets a single row, and the panel stays hidden.
        assertEquals(1, other.getModel().getEntryRowCount("billclassifyentry"));
        assertFalse(other.isVisible("billclassifyap"));
    }

    @Test
    void classificationRowClickSetsItAndItsDescription() {
        save("bos_devportal_bizcloud", "id", "c1", "number", "HR");
        FormView view = openNew("bizCloudId", "c1");
        ((EntryGrid) view.getControl("billclassifyentry")).rowClick(2);
        assertEquals("transferservicesbill", view.getModel().getValue("billclassifyradio"));
        assertTrue(((String) view.getModel().getValue("classifydesc")).startsWith("单据默认处理了对原任职经历"));
        assertTrue(view.isVisible("classifydesc"));
    }

    @Test
    void billClassifyMovesTheClassificationRow() {
        save("bos_devportal_bizcloud", "id", "c1", "number", "HR");
        FormView view = openNew("bizCloudId", "c1");
        EntryGrid grid = view.getControl("billclassifyentry");
        // Each billclassify value, given either as a comma string or as a list, is expected to
        // move both the current and the selected classification row: "B,D" to row 1, the list D, A
        // to row 2, and "D" to row 0.
        Object[] values = {"B,D", List.of("D", "A"), "D"};
        int[] rows = {1, 2, 0};
        for (int i = 0; i < values.length; i++) {
            view.getModel().setValue("billclassify", values[i]);
            assertEquals(rows[i], view.getModel().getEntryCurrentRowIndex("billclassifyentry"));
            assertArrayEquals(new int[]{rows[i]}, grid.getSelectRows());
        }
    }
}
