/*
 * Tests the extension config list hrec_extconfiglist. Its left tree shows clouds, apps and menus
 * from devportal data, dropping hidden apps and menus unless the base config
 * show.invisible.menu.config is "1". Clicking a menu fills three grids (entities, layouts, lists)
 * from the forms of that menu, its descendant menus and hrec_menurelcfg links, and clicking any
 * other node empties them. Refresh, search, the layout hyperlink, addnew and billviewop work from
 * the node last clicked or found. The fixtures are saved before each test, so each test starts
 * with the same tree.
 */
package kd.hdtc.hrec.formplugin.web.extlist.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mvc.form.FormView;
import kd.hdtc.hrec.HostTest;
import kd.hdtc.hrec.common.pojo.entityobject.EntityObjectShowParam;

class HrExtConfigListEditPluginTest extends HostTest {
    private DynamicObject app;
    private String menu;
    private String subMenu;

    @BeforeEach
    void tree() {
        // Cloud HR云 holds the visible app hspm, a hidden app and the app hdtc_hspm, which points
        // to hspm by masterid; cloud 空云 holds only a hidden app.
        DynamicObject cloud = save("bos_devportal_bizcloud", "name", "HR云");
        app = save("bos_devportal_bizapp", "number", "hspm", "name", "档案", "bizcloud", cloud);
        save("bos_devportal_bizapp", "number", "hidden", "name", "隐藏应用", "bizcloud", cloud, "visible", false);
        save("bos_devportal_bizapp", "number", "hdtc_hspm", "name", "扩展应用", "bizcloud", cloud, "masterid", app.getPkValue());
        // An entity saved in the hspm app, next to the forms of the menus below.
        EntityMetadata appEntity = new EntityMetadata();
        appEntity.setKey("hspm_entity");
        appEntity.setBizappId(app.getPkValue().toString());
        MetadataDao.save(appEntity);
        DynamicObject other = save("bos_devportal_bizcloud", "name", "空云");
        save("bos_devportal_bizapp", "number", "gone", "name", "隐藏", "bizcloud", other, "visible", false);
        // Menu 员工 has the visible child 入职 and the hidden child 停用; 员工 and 入职 both open hspm_bill.
        menu = menu(null, "员工", "hspm_bill", true);
        subMenu = menu(menu, "入职", "hspm_bill", true);
        menu(menu, "停用", "hspm_off", false);
        // hspm_bill gets the default entity id "Ehspm_bill", which its mobile layout and its hdtc
        // extension then share.
        String entity = form("hspm_bill", "BillFormModel", null, "kingdee", null).getEntityId();
        form("hspm_billmob", "MobileFormModel", entity, "kingdee", null);
        form("hdtc_hspm_bill_ext", "BillFormModel", entity, "hdtc", MetadataDao.getIdByNumber("hspm_bill", MetaCategory.Form));
        form("hspm_plain", "BillFormModel", null, "hdtc", null);
        // hrec_formmeta marks hspm_bill and hspm_billmob as extended.
        save("hrec_formmeta", "number", "hspm_bill", "isextended", true);
        save("hrec_formmeta", "number", "hspm_billmob", "isextended", true);
    }

    /**
     * Saves an app menu under the given parent (null for a top menu) and returns its id as a
     * string, which is also its tree node id.
     */
    private String menu(String parent, String name, String form, boolean visible) {
        return save("bos_devportal_appmenu", "app", app, "parentid", parent, "name", name, "formid", form, "visible", visible)
                .getPkValue().toString();
    }

    private static FormMetadata form(String number, String modelType, String entityId, String isv, String masterId) {
        FormMetadata form = new FormMetadata();
        form.setKey(number);
        form.setName(new LocaleString(number + "名"));
        form.setModelType(modelType);
        // With no entity id given, the form gets "E" + number, so each such form has its own
        // entity.
        form.setEntityId(entityId == null ? "E" + number : entityId);
        form.setIsv(isv);
        form.setMasterId(masterId);
        MetadataDao.save(form);
        return form;
    }

    /**
     * Renders a node's text followed by its children in brackets, comma-separated and recursive; a
     * node whose children are null is a leaf, giving for example "档案[员工[入职]]".
     */
    private static String shape(TreeNode node) {
        return node.getText() + (node.getChildren() == null ? ""
                : node.getChildren().stream().map(HrExtConfigListEditPluginTest::shape).collect(Collectors.joining(",", "[", "]")));
    }

    /**
     * Joins the chosen fields of each row with |, one string per row in row order.
     */
    private static List<String> rows(FormView view, String entry, String... fields) {
        return view.getModel().getEntryEntity(entry).stream()
                .map(row -> Arrays.stream(fields).map(row::getString).collect(Collectors.joining("|"))).toList();
    }

    @Test
    void treePrunesHiddenAppsAndMenusUnlessConfigKeepsThem() {
        FormView view = open("hrec_extconfiglist");
        TreeView tree = view.getControl("treeviewap");
        // By default the hidden app, the hidden menu 停用, the extension app and the cloud 空云 (whose
        // only app is hidden) are all left out.
        assertEquals("HR云[HR云[档案[员工[入职]]]]", shape(tree.getNodes().get(0)));
        assertEquals("HR云", tree.getTreeState().getFocusNode().get("text"));
        // Before any menu is clicked the barnew and billview buttons are hidden.
        assertFalse(view.isVisible("barnew") || view.isVisible("billview"));

        save("hrec_baseconfig", "number", "show.invisible.menu.config", "value", "1");
        TreeView all = open("hrec_extconfiglist").getControl("treeviewap");
        // With the config value "1" the hidden app, the hidden menu and 空云 with its hidden app all
        // appear; the extension app still does not.
        assertEquals("HR云[HR云[档案[员工[入职,停用]],隐藏应用],空云[隐藏]]", shape(all.getNodes().get(0)));
    }

    @Test
    void menuClickFillsGridsFromMenuAndDescendantsAndOtherNodesEmptyThem() {
        // Links hspm_plain to the child menu 入职, so it should show when the parent menu 员工 is
        // clicked.
        save("hrec_menurelcfg", "menuid", subMenu, "form", MetadataDao.getIdByNumber("hspm_plain", MetaCategory.Form));
        FormView view = open("hrec_extconfiglist");
        TreeView tree = view.getControl("treeviewap");
        tree.treeNodeClick(null, menu);

        // hspm_bill, which both menus open, appears once; the kingdee form is marked preset and
        // the hdtc form is not.
        assertEquals(List.of("hspm_bill|hspm_bill名|true|20", "hspm_plain|hspm_plain名|false|10"),
                rows(view, "entryentity", "entitynumber", "entityname", "issyspreset", "status"));
        // The layout grid lists hspm_bill and its mobile layout, while the list grid has only
        // hspm_bill.
        assertEquals(List.of("hspm_bill|20|20", "hspm_billmob|40|10"), rows(view, "layout_entry", "entitynumber_ly", "pagetype_ly", "status_ly"));
        assertEquals(List.of("hspm_bill"), rows(view, "list_entry", "entitynumber_list"));
        assertTrue(view.isVisible("barnew"));

        // Clicking the app node empties the grids and hides barrefresh.
        tree.treeNodeClick(null, app.getPkValue().toString());
        assertEquals(0, view.getModel().getEntryRowCount("entryentity") + view.getModel().getEntryRowCount("layout_entry"));
        assertFalse(view.isVisible("barrefresh"));
    }

    @Test
    void refreshReloadsTheCurrentNode() {
        FormView view = open("hrec_extconfiglist");
        // Refresh with no node clicked loads nothing; after a menu click, refresh queries again,
        // so the link saved afterwards shows up.
        view.invokeOperation("refresh");
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
        view.<TreeView>getControl("treeviewap").treeNodeClick(null, subMenu);
        save("hrec_menurelcfg", "menuid", subMenu, "form", MetadataDao.getIdByNumber("hspm_plain", MetaCategory.Form));
        view.invokeOperation("refresh");
        assertEquals(List.of("hspm_bill", "hspm_plain"), rows(view, "entryentity", "entitynumber"));
    }

    @Test
    void searchFocusesTheNodeAndShowsItsForms() {
        FormView view = open("hrec_extconfiglist");
        // Entering the menu name in the search focuses the matching node and loads its forms as a
        // click would.
        view.<Search>getControl("searchap").enter("入职");
        assertEquals(subMenu, view.<TreeView>getControl("treeviewap").getTreeState().getFocusNodeId());
        assertEquals(List.of("hspm_bill"), rows(view, "entryentity", "entitynumber"));
    }

    @Test
    void hyperlinkOpensEntityObjectWithTheShowParameter() {
        // A page step config with source type layoutlist; row 1 of the layout grid is
        // hspm_billmob.
        save("hrec_pagestepconfig", "sourcetype", "layoutlist");
        FormView view = open("hrec_extconfiglist");
        view.<TreeView>getControl("treeviewap").treeNodeClick(null, subMenu);
        view.<EntryGrid>getControl("layout_entry").hyperLinkClick("entitynumber_ly", 1);

        assertEquals("hrec_entityobject", shown(view).getFormId());
        assertEquals(ShowType.MainNewTabPage, shown(view).getOpenStyle().getShowType());
        EntityObjectShowParam param = JSON.parseObject((String) shown(view).getCustomParam("EntityObjectShowParam"), EntityObjectShowParam.class);
        // The parameter takes entity, name and original number from the clicked layout, menu id
        // and name from the clicked menu, and the menu form and app id from the menu.
        assertEquals(List.of("hspm_billmob", "hspm_billmob名", "hspm_billmob", subMenu, "入职", "layoutlist", "hspm_bill",
                        app.getPkValue().toString()),
                List.of(param.getEntityNumber(), param.getEntityName(), param.getOriginalEntityNumber(), param.getMenuId(),
                        param.getMenuName(), param.getSourceType(), param.getMenuFormId(), param.getAppId()));
        // The entity id is the clicked form's metadata id, and the original entity id is the same
        // id.
        assertEquals(MetadataDao.getIdByNumber("hspm_billmob", MetaCategory.Form), param.getEntityId());
        assertEquals(param.getEntityId(), param.getOriginalEntityId());
        assertTrue(param.getBizCloudId() != null);
    }

    @Test
    void addNewOpensNewEntityObjectOnAMenuElseTips() {
        FormView view = open("hrec_extconfiglist");
        // Addnew with no menu node chosen only shows a tip; after a menu click it opens
        // hrec_newentityobject modally with source type addnew and no entity number.
        view.invokeOperation("addnew");
        assertEquals(List.of("tip: 请在左树选中菜单节点再点击新增。"), view.getMessages());

        view.<TreeView>getControl("treeviewap").treeNodeClick(null, menu);
        view.invokeOperation("addnew");
        assertEquals("hrec_newentityobject", shown(view).getFormId());
        assertEquals(ShowType.Modal, shown(view).getOpenStyle().getShowType());
        EntityObjectShowParam param = JSON.parseObject((String) shown(view).getCustomParam("EntityObjectShowParam"), EntityObjectShowParam.class);
        assertEquals(List.of("addnew", menu, "员工"), List.of(param.getSourceType(), param.getMenuId(), param.getMenuName()));
        assertEquals(null, param.getEntityNumber());
    }

    @Test
    void billViewOpensTheBillViewList() {
        FormView view = open("hrec_extconfiglist");
        // The bill view list opens at 65% width.
        view.invokeOperation("billviewop");
        assertEquals("hrec_billviewlist", shown(view).getFormId());
        assertEquals("65%", shown(view).getOpenStyle().getInlineStyleCss().getWidth());
    }
}
