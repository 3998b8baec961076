/*
 * Checks the custom designer page opened on a saved bill form: when its extend button shows, what
 * page a click on it opens and with which parameters, and how that page's result reaches the
 * designer. Each test saves a form through page(), sometimes also a business app and a unit
 * relation for it, then opens the designer on the returned id through designer(). It then clicks
 * and reads visibility, messages, the last shown child and the return data.
 */
package kd.hdtc.hrec.formplugin.web.cusdesigner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.ShowType;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrec.HostTest;

class HDTCCustomDesignerPluginTest extends HostTest {
    /**
     * Key, name, entity id and model type are fixed, so only the ISV and the app id vary between
     * tests; a null appId leaves the app id unset, and the saved id is what designer() opens.
     */
    private static String page(String isv, Object appId) {
        FormMetadata form = new FormMetadata();
        form.setKey("hspm_bill");
        form.setName(new LocaleString("调动单"));
        form.setIsv(isv);
        form.setBizappId(appId == null ? null : appId.toString());
        form.setEntityId("E1");
        form.setModelType("BillFormModel");
        return MetadataDao.save(form);
    }

    private static FormView designer(String id) {
        return open("hbp_customdesigner", Map.of("id", id, "openType", "pclist"));
    }

    @Test
    void extendButtonOnlyForKingdeePagesAndTypeAndCaptionSet() {
        // A form of ISV "hdtc" hides the extend button, while one of ISV "kingdee" shows it;
        // opening records the caption command as its one message and copies the "pclist" open type
        // into designertype.
        FormView own = designer(page("hdtc", null));
        assertFalse(own.isVisible("btnextend"));
        assertEquals("pclist", own.getModel().getValue("designertype"));
        assertEquals(List.of("command: setCaption"), own.getMessages());
        assertTrue(designer(page("kingdee", null)).isVisible("btnextend"));
    }

    @Test
    void extendOpensTheExtensionPageWithTheExtensionAppReusedOnTheNextClick() {
        // This app becomes the form's app id, and the unit relation saved next supplies the "U1"
        // that comes back as oriBizunitId.
        Object app = save("bos_devportal_bizapp", "number", "hspm", "name", "档案").getPkValue();
        String id = page("kingdee", app);
        save("bos_devportal_unitrelform", "form", id, "bizunit", "U1");
        FormView view = designer(id);
        view.click("btnextend");

        // The extension app is found by masterid equal to the original app, so the click must have
        // made an app linked that way; the second click must pass this same id again.
        String extAppId = DataStore.query("bos_devportal_bizapp", new QFilter("masterid", "=", app)).get(0).getString("id");
        assertEquals("bos_devp_extappextpage", shown(view).getFormId());
        assertEquals(ShowType.Modal, shown(view).getOpenStyle().getShowType());
        assertEquals(Map.of("oriBizunitId", "U1", "oriFormId", id, "oriBizPageName", new LocaleString("调动单"),
                "extBizAppId", extAppId, "entityid", "E1", "modelType", "BillFormModel", "oriBizPageNumber", "hspm_bill"),
                shown(view).getCustomParams());
        view.click("btnextend");
        assertEquals(extAppId, shown(view).getCustomParam("extBizAppId"));
    }

    @Test
    void extendWithoutTheOriginalAppOpensNothing() {
        // 404L names no saved business app, so the click finds no original app and opens no child.
        String id = page("kingdee", 404L);
        save("bos_devportal_unitrelform", "form", id, "bizunit", "U1");
        FormView view = designer(id);
        view.click("btnextend");
        assertNull(view.getLastChild());
    }

    @Test
    void extensionPageResultReachesTheParentOrShowsItsMessage() {
        Object app = save("bos_devportal_bizapp", "number", "hspm").getPkValue();
        String id = page("kingdee", app);
        save("bos_devportal_unitrelform", "form", id, "bizunit", "U1");
        FormView view = designer(id);
        view.click("btnextend");
        FormView ext = view.getLastChild();
        Map<String, Object> failed = new HashMap<>(Map.of("success", false, "message", "编码重复"));
        // A result with success false shows its message as an error and leaves the designer open;
        // a successful one hands its inner "data" map up as the designer's return data and closes
        // it.
        ext.returnDataToParent(failed);
        ext.close();
        assertEquals(List.of("command: setCaption", "error: 编码重复"), view.getMessages());
        assertFalse(view.isClosed());

        view.click("btnextend");
        ext = view.getLastChild();
        ext.returnDataToParent(Map.of("success", true, "data", Map.of("bizpageid", "P1")));
        ext.close();
        assertEquals(Map.of("bizpageid", "P1"), view.getReturnData());
        assertTrue(view.isClosed());
    }
}
