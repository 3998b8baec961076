/*
 * Tests the two person file steps of the wizard: a filter list that opens the form designer, and a
 * file layout page that adds a sub table to chosen person files. Before each test it saves form
 * metadata for the person file, its hdtc extension, a mobile file, a reform file and the award sub
 * table. It also saves a personfile extension case, a filter step and a file step that carries
 * that case. It then opens the wizard for menu form hspm_ermanfile with original entity
 * hdtc_hrpi_award. The wizard's last child is the current step's page, and btnnext moves on to the
 * file step.
 */
package kd.hdtc.hrec.formplugin.web.extendedscenario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.hdtc.hrec.common.pojo.entityobject.EntityObjectShowParam;
import kd.hdtc.hrec.formplugin.web.entityobject.WizardTest;

class PersonConfigPluginsTest extends WizardTest {
    private EntityObjectShowParam param;
    private FormView wizard;

    /**
     * Saves form metadata named number + "名" in app A1; a master id marks the form as an extension
     * of the form with that id.
     */
    private static FormMetadata form(String number, String isv, String masterId, String modelType) {
        FormMetadata form = new FormMetadata();
        form.setKey(number);
        form.setName(new LocaleString(number + "名"));
        form.setIsv(isv);
        form.setMasterId(masterId);
        form.setModelType(modelType);
        form.setBizappId("A1");
        MetadataDao.save(form);
        return form;
    }

    @BeforeEach
    void personFileWizard() {
        FormMetadata file = form("hspm_ermanfile", "kingdee", null, "BillFormModel");
        // The hdtc extension of hspm_ermanfile, linked by master id, is the form the designer is
        // expected to open.
        form("hdtc_hspm_ermanfile_ext", "hdtc", file.getId(), "BillFormModel");
        form("hspm_ermanfilemob", "kingdee", null, "MobileFormModel");
        form("hspm_myermanfilereform", "kingdee", null, "BillFormModel");
        form("hdtc_hrpi_award", "hdtc", null, "BaseFormModel");
        Object extCase = save("hrec_extcase", "casetype", "personfile").getPkValue();
        // Only the file step carries the extension case; the filter step has no values or cases.
        steps(step("filter", "hrec_personfilterlist"), step("file", "hrec_personfilelayout", extCase));
        param = param();
        param.setMenuFormId("hspm_ermanfile");
        param.setOriginalEntityNumber("hdtc_hrpi_award");
        wizard = wizard(param);
    }

    @Test
    void filterListOpensTheDesignerOnTheIsvExtensionInListMode() {
        FormView filterList = wizard.getLastChild();
        // The filter list opens the designer as its own child, so its show parameter is read from
        // there.
        FormShowParameter designer = filterList.getLastChild().getFormShowParameter();
        String extId = MetadataDao.getIdByNumber("hdtc_hspm_ermanfile_ext", MetaCategory.Form);
        assertEquals(List.of("hbp_customdesigner", ShowType.InContainer, "flexpanelap"),
                List.of(designer.getFormId(), designer.getOpenStyle().getShowType(), designer.getOpenStyle().getTargetKey()));
        // The designer gets the extension's id and number, not the base form's, with the pclist
        // open type and its tab key.
        assertEquals(Map.of("id", extId, "number", "hdtc_hspm_ermanfile_ext", "bizappid", "A1", "openType", "pclist", "tabKey", "pclisttab"),
                designer.getCustomParams());
        assertEquals(Map.of("modeltype", "BillFormModel", "modelver", "1.0"), designer.getClientParams());
        // The designer's close callback goes to the filter list's first plugin.
        assertEquals(filterList.getPlugins().get(0), designer.getCloseCallBack().getPlugin());
        // The filter list's caption is the extension form's name.
        assertEquals("hdtc_hspm_ermanfile_ext名", filterList.getFormShowParameter().getCaption());
    }

    @Test
    void aQueryListOpensInTheFormDesigner() {
        // Turning the extension into a QueryListModel and reopening the wizard makes the designer
        // open in pcform mode with pcformtab.
        AbstractMetadata ext = MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber("hdtc_hspm_ermanfile_ext", MetaCategory.Form), MetaCategory.Form);
        ((FormMetadata) ext).setModelType("QueryListModel");
        MetadataDao.save(ext);
        Map<String, Object> designer = wizard(param).getLastChild().getLastChild().getFormShowParameter().getCustomParams();
        assertEquals(List.of("pcform", "pcformtab"), List.of(designer.get("openType"), designer.get("tabKey")));
    }

    @Test
    void fileLayoutAddsTheSubTableToTheChosenFilesAndOpensTheirLayouts() {
        wizard.click("btnnext");
        FormView layout = wizard.getLastChild();
        // The multi-combo value lists form numbers, each followed by a comma.
        layout.getModel().setValue("mulcombofield", "hspm_ermanfilemob,");
        assertTrue(layout.invokeOperation("effect").isSuccess());

        // After effect the choice also holds hspm_myermanfilereform, and one task record with
        // execstatus "1" is written.
        assertEquals("hspm_ermanfilemob,hspm_myermanfilereform,", layout.getModel().getValue("mulcombofield"));
        assertEquals("1", DataStore.query("hrec_taskrecord").get(0).getString("execstatus"));
        // Effect creates the extension hdtc_hspm_ermanfilemob_ext, whose first item is the sub
        // table, keyed and named after hdtc_hrpi_award.
        FormMetadata ext = (FormMetadata) MetadataDao.readRuntimeMeta(
                MetadataDao.getIdByNumber("hdtc_hspm_ermanfilemob_ext", MetaCategory.Form), MetaCategory.Form);
        assertEquals(List.of("hdtc_hrpi_award", "hdtc_hrpi_award名"), List.of(ext.getItems().get(0).getKey(), ext.getItems().get(0).getName().getLocaleValue()));
        assertEquals(List.of(Map.of("id", "hspm_ermanfilemob", "key", "hspm_ermanfilemob", "name", "员工档案（移动端）"),
                Map.of("id", "hspm_myermanfilereform", "key", "hspm_myermanfilereform", "name", "复职档案")),
                ((Map<?, ?>) layout.getControlMetadata("tabap")).get("items"));
        // Each chosen file gets one child page, opened into the tab keyed by its form number, with
        // its extension as entity and source type entitylist.
        assertEquals(List.of("hspm_ermanfilemob|hdtc_hspm_ermanfilemob_ext|entitylist", "hspm_myermanfilereform|hdtc_hspm_myermanfilereform_ext|entitylist"),
                layout.getChildren().stream().map(child -> child.getFormShowParameter().getOpenStyle().getTargetKey() + "|"
                        + paramOf(child).getEntityNumber() + "|" + paramOf(child).getSourceType()).toList());
        // The child's entity id is the metadata id of the newly saved extension.
        assertEquals(ext.getId(), paramOf(layout.getChildren().get(0)).getEntityId());
    }

    @Test
    void fileLayoutWithoutAChoiceTips() {
        wizard.click("btnnext");
        FormView layout = wizard.getLastChild();
        // With no file chosen, effect fails with a tip, opens no child page and writes no task
        // record.
        assertFalse(layout.invokeOperation("effect").isSuccess());
        assertEquals(List.of("tip: 请填写附表需要添加至哪些档案"), layout.getMessages());
        assertTrue(layout.getChildren().isEmpty() && DataStore.query("hrec_taskrecord").isEmpty());
    }
}
