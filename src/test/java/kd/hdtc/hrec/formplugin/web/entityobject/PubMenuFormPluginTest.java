/*
 * Tests the publish-menu dialog reached from the entity-object wizard. Its ensure adds an app menu
 * for the wizard's form, marks or creates the menu relation configuration, and records a task.
 * publishCase() stores a form, an app, a publishmenu extension case registered under
 * publish.menu.extcaseid, and a one-step wizard. The ensure() helper opens the wizard with the app
 * and menu ids, clicks btnpubmenu, checks that the dialog is modal, runs its ensure and returns
 * the dialog for its messages.
 */
package kd.hdtc.hrec.formplugin.web.entityobject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.ShowType;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.hdtc.hrec.common.pojo.entityobject.EntityObjectShowParam;

class PubMenuFormPluginTest extends WizardTest {
    /**
     * form is the entity the wizard carries; app is the stored app's primary key, passed as appId.
     */
    private FormMetadata form;
    private Object app;

    @BeforeEach
    void publishCase() {
        form = new FormMetadata();
        form.setKey("hspm_bill");
        form.setName(new LocaleString("调动单"));
        MetadataDao.save(form);
        app = save("bos_devportal_bizapp", "number", "hspm").getPkValue();
        Object extCase = save("hrec_extcase", "casetype", "publishmenu").getPkValue();
        // The publishing case is found through this base configuration, which holds the case's key
        // as text.
        save("hrec_baseconfig", "number", "publish.menu.extcaseid", "value", extCase.toString());
        steps(step("a", "hrec_personfilelayout"));
    }

    private FormView ensure(Object appId, String menuId) {
        EntityObjectShowParam param = param();
        param.setEntityId(form.getId());
        param.setAppId(appId.toString());
        param.setMenuId(menuId);
        FormView wizard = wizard(param);
        wizard.click("btnpubmenu");
        FormView pubMenu = wizard.getLastChild();
        assertEquals("hrec_pubmenu", pubMenu.getFormShowParameter().getFormId());
        assertEquals(ShowType.Modal, pubMenu.getFormShowParameter().getOpenStyle().getShowType());
        assertFalse(pubMenu.invokeOperation("ensure").isSuccess());
        return pubMenu;
    }

    @Test
    void ensurePublishesTheMenuAndMarksItsConfigPublished() {
        // An unpublished relation for menu M1 already exists, so ensure should update this row
        // rather than add another.
        Object cfg = save("hrec_menurelcfg", "menuid", "M1", "type", "munu", "ispublished", false, "form", form.getId()).getPkValue();
        FormView pubMenu = ensure(app, "M1");

        assertEquals(List.of("success: 菜单发布成功。"), pubMenu.getMessages());
        List<DynamicObject> menus = DataStore.query("bos_devportal_appmenu");
        // Exactly one menu is expected: under parent M1, for form hspm_bill, named after the form
        // and visible.
        assertEquals(List.of("M1|hspm_bill|调动单|true"), menus.stream().map(menu -> String.join("|", menu.getString("parentid"),
                menu.getString("formid"), menu.getString("name"), menu.getString("visible"))).toList());
        assertEquals(app, menus.get(0).getDynamicObject("app").getPkValue());
        List<DynamicObject> cfgs = DataStore.query("hrec_menurelcfg");
        assertEquals(List.of(cfg), cfgs.stream().map(DynamicObject::getPkValue).toList());
        assertTrue(cfgs.get(0).getBoolean("ispublished"));
        // The task record ends with execstatus 1, and its detail result names the app menu entity.
        assertEquals("1", DataStore.query("hrec_taskrecord").get(0).getString("execstatus"));
        assertTrue(DataStore.query("hrec_taskdetail").get(0).getString("result").contains("\"number\":\"bos_devportal_appmenu\""));
    }

    @Test
    void aMenuWithoutConfigGetsAPublishedOne() {
        // Menu M2 has no relation configuration, so ensure creates one: type munu, status C,
        // enabled, pointing at the form and already published.
        ensure(app, "M2");
        DynamicObject cfg = DataStore.query("hrec_menurelcfg").get(0);
        assertEquals(List.of("M2", "munu", "C", "1", form.getId(), "true"), List.of(cfg.getString("menuid"), cfg.getString("type"),
                cfg.getString("status"), cfg.getString("enable"), cfg.getString("form.id"), cfg.getString("ispublished")));
    }

    @Test
    void failureAndIncompleteParametersAreErrors() {
        // The app id 404 matches no stored app, so publishing fails: the task record keeps
        // execstatus 0 with a message, and no menu is written.
        FormView failed = ensure("404", "M1");
        assertEquals(List.of("error: 菜单发布失败，请查看任务记录。"), failed.getMessages());
        DynamicObject task = DataStore.query("hrec_taskrecord").get(0);
        assertEquals("0", task.getString("execstatus"));
        assertTrue(task.getString("message").startsWith("发布菜单的表单或应用不存在"));
        assertTrue(DataStore.query("bos_devportal_appmenu").isEmpty());

        // An empty menu id is refused before any task record is written, so the count stays at
        // one.
        assertEquals(List.of("error: 发布菜单参数不完整，请检查。"), ensure(app, "").getMessages());
        assertEquals(1, DataStore.query("hrec_taskrecord").size());
    }
}
