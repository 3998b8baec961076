/*
 * Opens the entity object list and configuration pages as children, each with an
 * EntityObjectShowParam JSON built by EntityObjectStores, after seeding form metadata, extension
 * chains and business records. Each test then checks the rows a page builds, which panel it shows
 * and which child form it opens. Field mapping edits a single enabled mapping or falls back to a
 * list, and the layout pages open the designer on an extension. The entity list gathers the entity
 * and the forms it mirrors, and the bill view list gathers bills built on configured templates.
 * Grid rows are compared as pipe-joined strings.
 */
package kd.hdtc.hrec.formplugin.web.entityobject;

import static kd.hdtc.hrec.formplugin.web.entityobject.EntityObjectStores.extension;
import static kd.hdtc.hrec.formplugin.web.entityobject.EntityObjectStores.form;
import static kd.hdtc.hrec.formplugin.web.entityobject.EntityObjectStores.row;
import static kd.hdtc.hrec.formplugin.web.entityobject.EntityObjectStores.showParam;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.hr.metadata.form.control.mirror.MirrorControlAp;
import kd.bos.ext.hr.metadata.form.control.mirror.MirrorFieldParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hdtc.hrec.HostTest;

class EntityObjectListPluginsTest extends HostTest {
    /**
     * Each entryentity row becomes its field values joined by "|" in row order, and a null value
     * prints as "null", which the bill view assertions rely on.
     */
    private static List<String> cells(FormView view, String... fields) {
        return view.getModel().getEntryEntity("entryentity").stream()
                .map(row -> String.join("|", Arrays.stream(fields).map(row::getString).toList())).toList();
    }

    /**
     * Parses the show parameter JSON the opened child received, so that its keys can be checked
     * one by one.
     */
    private static JSONObject showParamOf(FormShowParameter parameter) {
        return JSON.parseObject((String) parameter.getCustomParam("EntityObjectShowParam"));
    }

    /**
     * Adds a mirror control naming srcFormNumber to the form's items, and this is how the entity
     * list tests make hrec_leave embed other forms.
     */
    private static void mirror(FormMetadata form, String srcFormNumber) {
        MirrorFieldParam param = new MirrorFieldParam();
        param.setSrcFormNumber(srcFormNumber);
        MirrorControlAp mirror = new MirrorControlAp();
        mirror.setMirrorParam(param);
        form.getItems().add(mirror);
    }

    @Test
    void fieldMappingEditsTheOnlyEnabledMappingElseListsAll() {
        DynamicObject bill = save("bos_formmeta", "number", "hdtc_leave");
        // Only this mapping is both enabled and for hdtc_leave, and the disabled one and the one
        // for hdtc_other do not count against it.
        Object only = save("hpfs_filemapmanager", "personnelbusinessbill", bill, "enable", "1").getPkValue();
        save("hpfs_filemapmanager", "personnelbusinessbill", bill, "enable", "0");
        save("hpfs_filemapmanager", "personnelbusinessbill", save("bos_formmeta", "number", "hdtc_other"), "enable", "1");

        // With exactly one enabled mapping for the bill, the page edits that record inside
        // flexpanelap instead of showing a list.
        BaseShowParameter edit = (BaseShowParameter) shown(openChild("hrec_fieldreflect", showParam("entityNumber", "hdtc_leave")));
        assertEquals("hpfs_filemapmanager", edit.getFormId());
        assertEquals(only, edit.getPkId());
        assertEquals(OperationStatus.EDIT, edit.getStatus());
        assertEquals(ShowType.InContainer, edit.getOpenStyle().getShowType());
        assertEquals("flexpanelap", edit.getOpenStyle().getTargetKey());

        // A second enabled mapping makes the page fall back to a list, which shows all three
        // mappings of the bill, the disabled one included.
        save("hpfs_filemapmanager", "personnelbusinessbill", bill, "enable", "1");
        ListView list = (ListView) openChild("hrec_fieldreflect", showParam("entityNumber", "hdtc_leave")).getLastChild();
        assertEquals(3, list.getRows().size());
        // Without an entity number the list holds every mapping, four in all.
        assertEquals(4, ((ListView) openChild("hrec_fieldreflect", showParam()).getLastChild()).getRows().size());
    }

    @Test
    void layoutConfigOpensTheDesignerOnTheExtensionAndReopensOnTheReturnedPage() {
        FormMetadata leave = form("hrec_leave", "kingdee", "BillFormModel", null, "");
        // hdtc_leave_ext extends hrec_leave directly, so its inherit path is the form's id alone.
        FormMetadata ext = extension(leave, leave, "hdtc_leave_ext", "hdtc");
        // Opened from the filter list, the designer edits that extension in pclist mode.
        FormView view = openChild("hrec_layoutconfig", showParam("entityNumber", "hrec_leave", "sourceType", "filterlist"));
        FormView designer = view.getLastChild();
        FormShowParameter shown = designer.getFormShowParameter();
        assertEquals("hbp_customdesigner", shown.getFormId());
        assertEquals(ext.getId(), shown.getCustomParam("id"));
        assertEquals("pclist", shown.getCustomParam("openType"));
        assertEquals("flexpanelap", shown.getOpenStyle().getTargetKey());

        // The designer returns the id of a newer extension. Closing it shows the success message
        // and reopens the designer on that page in pcform mode, this time without a close
        // callback.
        FormMetadata next = extension(leave, ext, "hdtc_leave_ext2", "hdtc");
        designer.returnDataToParent(new JSONObject(Map.of("bizpageid", next.getId())));
        designer.close();
        assertEquals(List.of("success: 扩展成功"), view.getMessages());
        FormShowParameter reopened = shown(view);
        assertEquals(next.getId(), reopened.getCustomParam("id"));
        assertEquals("pcform", reopened.getCustomParam("openType"));
        assertNull(reopened.getCloseCallBack());
    }

    @Test
    void layoutListShowsEachFormWithItsLatestOwnExtension() {
        EntityMetadata entity = new EntityMetadata();
        entity.setKey("hrec_leave");
        MetadataDao.save(entity);
        FormMetadata leave = form("hrec_leave", "kingdee", "BillFormModel", null, "");
        FormMetadata mobile = form("hrec_leave_mob", "kingdee", "MobileFormModel", null, "");
        leave.setEntityId(entity.getId());
        mobile.setEntityId(entity.getId());
        // The chain runs hrec_leave, ext1 and ext2 (both hdtc), then a kingdee extension and an
        // other-ISV extension on top of ext2.
        FormMetadata ext1 = extension(leave, leave, "hdtc_leave_ext1", "hdtc");
        FormMetadata ext2 = extension(leave, ext1, "hdtc_leave_ext2", "hdtc");
        FormMetadata preset = extension(leave, ext2, "kd_leave_ext", "kingdee");
        extension(leave, preset, "oth_leave_ext", "other");

        FormView view = openChild("hrec_layoutconfiglist", showParam("entityId", entity.getId()));
        // The bill row shows ext2, the last hdtc extension, over its original form, and the
        // kingdee and other-ISV extensions above it are not chosen. The mobile form has no
        // extension, so it is listed as itself, preset, with status 10 against 20 for the extended
        // bill.
        assertEquals(List.of("hdtc_leave_ext2|hrec_leave|20|false|20", "hrec_leave_mob|hrec_leave_mob|40|true|10"),
                cells(view, "formmeta.number", "oriformmeta.number", "pagetype", "ispreset", "status"));
        // With rows to show, the grid is visible, the info panel is hidden and no child is opened.
        assertTrue(view.isVisible("entryentity"));
        assertFalse(view.isVisible("infopanel"));
        assertTrue(view.getChildren().isEmpty());

        // With the mobile form's id as entityId only one form comes back, so the grid hides and
        // that form's layout page opens in infopanel.
        FormView single = openChild("hrec_layoutconfiglist", showParam("entityId", mobile.getId()));
        assertFalse(single.isVisible("entryentity"));
        assertEquals("infopanel", shown(single).getOpenStyle().getTargetKey());
        assertEquals("hrec_leave_mob", showParamOf(shown(single)).getString("entityNumber"));
    }

    @Test
    void layoutListLinkOpensTheLayoutOfThatForm() {
        EntityMetadata entity = new EntityMetadata();
        MetadataDao.save(entity);
        form("hrec_leave", "kingdee", "BillFormModel", null, "").setEntityId(entity.getId());
        FormMetadata mobile = form("hrec_leave_mob", "kingdee", "MobileFormModel", null, "");
        mobile.setEntityId(entity.getId());
        FormView view = openChild("hrec_layoutconfiglist", showParam("entityId", entity.getId()));

        ((EntryGrid) view.getControl("entryentity")).hyperLinkClick("formmeta", 1);
        // Row 1 is the mobile form. Its link opens the layout page modally with sourceType
        // layoutlist and that form's id, and the layout page then opens the designer on the same
        // id because the form has no extension.
        FormShowParameter layout = shown(view);
        assertEquals("hrec_layoutconfig", layout.getFormId());
        assertEquals(ShowType.Modal, layout.getOpenStyle().getShowType());
        JSONObject param = showParamOf(layout);
        assertEquals("layoutlist", param.getString("sourceType"));
        assertEquals(mobile.getId(), param.getString("entityId"));
        assertEquals(mobile.getId(), view.getLastChild().getLastChild().getFormShowParameter().getCustomParam("id"));
    }

    /** Extension case ids: a preset one within the int range, and one as the platform makes them. */
    private static final long OTHER_CASE = 1010L;
    private static final long CASE = 1432788928344894409L;

    /** hrec_leave embeds hrec_person (extended by the ISV), a dynamic form and an unknown form. */
    private static FormMetadata relatedEntities() {
        FormMetadata leave = form("hrec_leave", "kingdee", "BillFormModel", null, "");
        FormMetadata person = form("hrec_person", "kingdee", "BaseFormModel", null, "");
        extension(person, person, "hdtc_person_ext", "hdtc");
        form("hrec_dyn", "kingdee", "DynamicFormModel", null, "");
        mirror(leave, "hrec_person");
        mirror(leave, "hrec_dyn");
        mirror(leave, "hrec_gone");
        // OTHER_CASE is tied to another entity number and CASE to none, and the step link test
        // expects CASE to be the one handed on.
        save("hrec_extcase", "id", OTHER_CASE, "entitynumber", "hrec_other");
        save("hrec_extcase", "id", CASE);
        // Marks hrec_person as a basedata template, which becomes the configType of the step form
        // opened for it.
        DynamicObject typeConfig = BusinessDataServiceHelper.newDynamicObject("hrec_entitytypeconfig");
        typeConfig.set("number", "basedata");
        typeConfig.getDynamicObjectCollection("entryentity").addNew().set("tpl", row(person));
        SaveServiceHelper.save(new DynamicObject[]{typeConfig});
        // Returns the person form, not hrec_leave, because the link test checks against its id.
        return person;
    }

    /**
     * Saves a page step config entry whose extjson lists both case ids and the form a row link
     * opens. Its pk is what the pages take as pageStepConfigEntryId.
     */
    private static Object stepWithForm(String formId) {
        DynamicObject steps = BusinessDataServiceHelper.newDynamicObject("hrec_pagestepconfig");
        steps.getDynamicObjectCollection("entryentity").addNew().set("extjson", "{\"extCaseIds\":[" + OTHER_CASE + "," + CASE + "],\"formId\":\"" + formId + "\"}");
        SaveServiceHelper.save(new DynamicObject[]{steps});
        return steps.getDynamicObjectCollection("entryentity").get(0).getPkValue();
    }

    @Test
    void entityListListsTheEntityAndTheBusinessObjectsItEmbeds() {
        relatedEntities();
        FormView view = openChild("hrec_entityconfiglist", showParam("originalEntityNumber", "hrec_leave"));
        // hrec_person appears because hrec_leave mirrors it, while hrec_dyn (a dynamic form) and
        // hrec_gone (which has no metadata) are left out. hrec_person, which has an extension,
        // shows status 20, and hrec_leave shows 10.
        assertEquals(List.of("hrec_leave|hrec_leave name|true|10", "hrec_person|hrec_person name|true|20"),
                cells(view, "entitynumber", "entityname", "issyspreset", "status"));
        assertTrue(view.isVisible("entryentity"));
        assertTrue(view.getChildren().isEmpty());

        form("hrec_alone", "hdtc", "BillFormModel", null, "");
        // hrec_alone mirrors nothing, so the list holds only itself and opens that entity's page
        // in infopanel.
        FormView single = openChild("hrec_entityconfiglist", showParam("originalEntityNumber", "hrec_alone", "pageStepConfigEntryId", stepWithForm("hrec_fieldreflect")));
        assertFalse(single.isVisible("entryentity"));
        assertTrue(single.isVisible("infopanel"));
        assertEquals("infopanel", shown(single).getOpenStyle().getTargetKey());
        assertEquals("hrec_alone", showParamOf(shown(single)).getString("originalEntityNumber"));
    }

    @Test
    void entityListLinkOpensTheStepFormOnTheExtensionWithTheMatchedCase() {
        FormMetadata person = relatedEntities();
        FormView view = openChild("hrec_entityconfiglist", showParam("originalEntityNumber", "hrec_leave", "pageStepConfigEntryId", stepWithForm("hrec_fieldreflect")));
        ((EntryGrid) view.getControl("entryentity")).hyperLinkClick("entityname", 1);

        // The link on row 1, hrec_person, opens the step's form modally with its buttons shown. It
        // passes the person extension's number, the person form as original, the basedata config
        // type and CASE as ext case id.
        FormShowParameter step = shown(view);
        assertEquals("hrec_fieldreflect", step.getFormId());
        assertEquals(ShowType.Modal, step.getOpenStyle().getShowType());
        assertEquals(Boolean.TRUE, step.getCustomParam("SHOW_BUTTONS"));
        JSONObject param = showParamOf(step);
        assertEquals("hdtc_person_ext", param.getString("entityNumber"));
        assertEquals(person.getId(), param.getString("originalEntityId"));
        assertEquals("basedata", param.getString("configType"));
        assertEquals(CASE, param.getLongValue("extCaseId"));

        // An entry id that matches no step config makes the link open nothing.
        FormView noStep = openChild("hrec_entityconfiglist", showParam("originalEntityNumber", "hrec_leave", "pageStepConfigEntryId", 1L));
        ((EntryGrid) noStep.getControl("entryentity")).hyperLinkClick("entityname", 1);
        assertTrue(noStep.getChildren().isEmpty());
    }

    @Test
    void entityListRebuildsItsRowsWhenTheStepFormCloses() {
        relatedEntities();
        FormView view = openChild("hrec_entityconfiglist", showParam("originalEntityNumber", "hrec_leave", "pageStepConfigEntryId", stepWithForm("hrec_fieldreflect")));
        assertEquals(List.of("hrec_leave|10", "hrec_person|20"), cells(view, "entitynumber", "status"));
        ((EntryGrid) view.getControl("entryentity")).hyperLinkClick("entityname", 0);
        FormMetadata leave = MetadataUtils.getFormMetadataByNumber("hrec_leave");
        // The extension is added while the step form is still open.
        extension(leave, leave, "hdtc_leave_ext", "hdtc");

        // Closing the step form rebuilds the rows, so hrec_leave now shows status 20.
        view.getLastChild().close();
        assertEquals(List.of("hrec_leave|20", "hrec_person|20"), cells(view, "entitynumber", "status"));
    }

    @Test
    void billViewListsTheBillsMadeFromBillTemplates() {
        FormMetadata baseTpl = form("tpl_basebill", "kingdee", "BillFormModel", null, "");
        FormMetadata otherTpl = form("tpl_other", "kingdee", "BillFormModel", null, "");
        DynamicObject cloud = save("bos_devportal_bizcloud", "number", "HR");
        save("bos_devportal_bizapp", "id", "app1", "bizcloud", cloud);
        // hdtc_trip inherits baseTpl directly, belongs to app1 of the HR cloud and has an
        // extension. This gives preset false, status 20 and the basebill class from baseTpl's
        // mapping rule.
        FormMetadata trip = form("hdtc_trip", "hdtc", "BillFormModel", null, baseTpl.getId());
        trip.setBizappId("app1");
        MetadataDao.save(trip);
        extension(trip, trip, "hdtc_trip_ext", "hdtc");
        // kd_travel's inherit path holds otherTpl after another id, and it still counts as built
        // on that template. With no app and no mapping rule, its cloud and class print as null.
        form("kd_travel", "kingdee", "BillFormModel", null, "x," + otherTpl.getId());
        // hdtc_plain inherits no template and is absent from the list.
        form("hdtc_plain", "hdtc", "BillFormModel", null, "");
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("hrec_entitytypeconfig");
        config.set("number", "bill");
        DynamicObject baseRow = config.getDynamicObjectCollection("entryentity").addNew();
        baseRow.set("tpl", row(baseTpl));
        baseRow.set("mappingrule", "{\"billclassifyradio\":\"basebill\"}");
        config.getDynamicObjectCollection("entryentity").addNew().set("tpl", row(otherTpl));
        SaveServiceHelper.save(new DynamicObject[]{config});

        FormView view = open("hrec_billviewlist");
        assertEquals(List.of("hdtc_trip|hdtc_trip name|HR|basebill|false|20|hdtc", "kd_travel|kd_travel name|null|null|true|10|kingdee"),
                cells(view, "billnumber", "billname", "bizcloud.number", "billclasstype", "ispresetbill", "extstatus", "isv"));

        // A mapping rule that is not valid JSON fails the whole query with an error message and
        // leaves the grid empty.
        baseRow.set("mappingrule", "{");
        SaveServiceHelper.save(new DynamicObject[]{config});
        FormView broken = open("hrec_billviewlist");
        assertTrue(broken.getMessages().get(0).startsWith("error: 查询单据视图数据失败："));
        assertEquals(0, broken.getModel().getEntryRowCount("entryentity"));
    }
}
