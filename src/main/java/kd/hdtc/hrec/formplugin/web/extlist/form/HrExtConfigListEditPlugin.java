/*
 * Shows the cloud, app and menu tree on the left and, for a selected menu node, fills three grids
 * of related forms: business objects, layout pages and filter lists. When the form's data is
 * created, the full tree is loaded and hidden apps and menus are pruned unless a config switch
 * says to keep them. Both the full and the visible trees are cached as JSON in the page cache.
 * Every later click, refresh, search, hyperlink or add-new action rebuilds the tree from the
 * cached "treeviewap" JSON, not from the control. Clicking a menu resolves related form metadata
 * for that menu and all its descendants, then fills the grids with rows de-duplicated per grid and
 * sorted by key. Grid hyperlinks and the add-new operation open entity object forms and pass them
 * a serialized show parameter built from the focused tree node.
 */
package kd.hdtc.hrec.formplugin.web.extlist.form;

import com.google.common.collect.Sets;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrdbs.business.domain.metadata.impl.util.MetadataUtils;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.formplugin.web.HDTCDataBaseEdit;
import kd.hdtc.hrec.business.common.ServiceFactory;
import kd.hdtc.hrec.business.common.model.RelatedFormMetadata;
import kd.hdtc.hrec.business.common.resolver.MenuFormMetadataResolver;
import kd.hdtc.hrec.business.domain.baseconfig.IBaseConfigDomainService;
import kd.hdtc.hrec.business.domain.entityobject.IEntityObjectDomainService;
import kd.hdtc.hrec.business.domain.entityobject.entity.IFormMetaEntityService;
import kd.hdtc.hrec.business.domain.menurelcfg.entity.IMenuRelCfgEntityService;
import kd.hdtc.hrec.business.external.IHbssHrCloudAppDomainService;
import kd.hdtc.hrec.common.constants.ExtConfigListConstants;
import kd.hdtc.hrec.common.pojo.entityobject.EntityObjectShowParam;
import kd.hdtc.hrec.formplugin.web.entityobject.EntityObjectUtils;
import kd.hr.hbp.formplugin.web.util.TreeViewSearchTool;

import org.apache.commons.collections.MapUtils;

/**
 * Listens for tree node clicks, grid hyperlink clicks and search-box enter events. These callbacks
 * fire only for the controls wired up in registerListener.
 */
public final class HrExtConfigListEditPlugin extends HDTCDataBaseEdit
        implements TreeNodeClickListener, HyperLinkClickListener, SearchEnterListener {
    private static final Log LOG = LogFactory.getLog(HrExtConfigListEditPlugin.class);
    private static final String KEY_PARAM_SEARCH_TEXT = "searchText";
    /**
     * Domain services are fetched from the service factory once per plugin instance. This one
     * supplies the full tree root and builds the empty root that pruning starts from.
     */
    private final IHbssHrCloudAppDomainService hbssHrCloudAppDomainService =
            ServiceFactory.getService(IHbssHrCloudAppDomainService.class);
    private final IMenuRelCfgEntityService menuRelCfgEntityService =
            ServiceFactory.getService(IMenuRelCfgEntityService.class);
    private final IFormMetaEntityService formMetaEntityService =
            ServiceFactory.getService(IFormMetaEntityService.class);
    private final IBaseConfigDomainService baseConfigService =
            ServiceFactory.getService(IBaseConfigDomainService.class);
    private static final String LAYOUT_ENTRY = "layout_entry";
    private static final String KEY_TREEVIEW = "treeviewap";
    private static final String LIST_ENTRY = "list_entry";
    private static final String BARNEW = "barnew";
    private static final String BARREFRESH = "barrefresh";
    private static final String BARREFRESH_LY = "barrefresh_ly";
    private static final String BILLVIEW = "billview";
    private final IEntityObjectDomainService entityObjectDomainService =
            ServiceFactory.getService(IEntityObjectDomainService.class);

    /**
     * Builds the tree once, when the form's data is created. Later handlers look nodes up by id in
     * the "treeviewap" cache entry, so that entry must hold the same tree that is added to the
     * control.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        TreeView tView = this.getControl(KEY_TREEVIEW);
        TreeNode node = this.hbssHrCloudAppDomainService.getHrCloudRootNode();
        // The unpruned tree is cached before pruning, so it still holds hidden apps and menus.
        this.getPageCache().put("allRootNode", SerializationUtils.toJsonString(node));
        TreeNode rootNode = this.dealVisibleTreeNode(node);
        this.getPageCache().put(KEY_TREEVIEW, SerializationUtils.toJsonString(rootNode));
        this.getPageCache().put("visibleRootNode", SerializationUtils.toJsonString(rootNode));
        // The root itself is added but not focused. Focus goes to its first child, a cloud node,
        // only when the pruned tree has any children.
        tView.addNode(rootNode);
        if (CollectionUtils.isNotEmpty(rootNode.getChildren())) {
            tView.focusNode(rootNode.getChildren().get(0));
        }
        // The toolbar buttons stay hidden until showListData finds that a menu node was selected.
        this.getView().setVisible(Boolean.FALSE, BARNEW, BARREFRESH, BARREFRESH_LY, BILLVIEW);
    }

    /**
     * Returns the input tree unchanged only when the config value is exactly "1". Any other value,
     * including null, builds a new pruned tree three levels deep (cloud, app, menu). New nodes are
     * created with copyNodeProperties and attached, rather than children being removed from the
     * input.
     */
    private TreeNode dealVisibleTreeNode(TreeNode node) {
        // visible:1 不隐藏；0 隐藏
        String showInvisibleMenuVal = this.baseConfigService.getValueByKey("show.invisible.menu.config");
        // The string comparison means a missing config entry falls through to pruning.
        if (StringUtils.equals(showInvisibleMenuVal, "1")) {
            return node;
        } else {
            // The pruned tree starts from a freshly built root, not a copy of the input root, so
            // only the children copied below appear in it.
            TreeNode rootNode = this.hbssHrCloudAppDomainService.buildHrCloudRootNode();
            List<TreeNode> cloudNodes = node.getChildren();
            if (cloudNodes != null && !cloudNodes.isEmpty()) {
                for (TreeNode cloudNode : cloudNodes) {
                    TreeNode newCloudNode = copyNodeProperties(cloudNode);
                    List<TreeNode> appNodes = cloudNode.getChildren();
                    if (appNodes != null && !appNodes.isEmpty()) {
                        for (TreeNode appNode : appNodes) {
                            // 检查应用 visible 属性，隐藏则跳过
                            if (!isAppVisible(appNode)) {
                                // A hidden app is skipped together with all of its menus, which
                                // are never inspected.
                                continue;
                            }
                            // 过滤可见菜单
                            List<TreeNode> visibleMenuNodes =
                                filterVisibleMenuNodes(appNode.getChildren(), appNode.getId());
                            TreeNode newAppNode = copyNodeProperties(appNode);
                            // A visible app is attached even when none of its menus are visible,
                            // so it can appear with no children.
                            newCloudNode.addChild(newAppNode);
                            if (!visibleMenuNodes.isEmpty()) {
                                newAppNode.addChildren(visibleMenuNodes);
                            }
                        }
                        // A cloud is added only if at least one app survived. A cloud with apps A
                        // (visible, all menus hidden) and B (appVisible "false") is kept with A
                        // alone, and A has no children.
                        if (newCloudNode.getChildren() != null && !newCloudNode.getChildren().isEmpty()) {
                            rootNode.addChild(newCloudNode);
                        }
                    }
                }
            }
            return rootNode;
        }
    }

    /**
     * Walks the menu subtrees breadth first, using a queue of MenuFilterItem. A menu is kept only
     * if its data map holds the string "true" under "menuVisible". A dropped menu's children are
     * never queued, so its whole subtree disappears. Kept top-level menus are returned, and deeper
     * kept menus are attached to the copy of their parent. For example, M1 ("true") with children
     * M2 ("false") and M3 ("true") returns [M1'], with only M3' under it.
     */
    private List<TreeNode> filterVisibleMenuNodes(List<TreeNode> menuNodes, String parentId) {
        List<TreeNode> result = new ArrayList<>();
        if (menuNodes != null && !menuNodes.isEmpty()) {
            // All top-level menus enter the queue with no new parent. That null parent is what
            // later sends their copies into the result list.
            Deque<MenuFilterItem> queue = new ArrayDeque<>();
            for (TreeNode menuNode : menuNodes) {
                queue.offer(new MenuFilterItem(menuNode, parentId, null));
            }
            while (!queue.isEmpty()) {
                MenuFilterItem item = queue.poll();
                Map<String, Object> data = (Map)item.originalNode.getData();
                // A menu with a null or empty data map is dropped. This differs from apps, which
                // default to visible.
                if (!MapUtils.isEmpty(data)) {
                    // The check compares against the String "true", so a Boolean true stored here
                    // does not keep the menu.
                    if ("true".equals(data.get("menuVisible"))) {
                        TreeNode newNode = copyNodeProperties(item.originalNode);
                        // The queue runs breadth first, so a parent's copy always exists before
                        // its children are polled and attached to it.
                        if (item.newParentNode == null) {
                            result.add(newNode);
                        } else {
                            item.newParentNode.addChild(newNode);
                        }
                        // Children are queued from the original node but carry the new copy as
                        // their target parent.
                        List<TreeNode> children = item.originalNode.getChildren();
                        if (children != null && !children.isEmpty()) {
                            for (TreeNode child : children) {
                                queue.offer(new MenuFilterItem(child,
                                    item.originalNode.getId(), newNode));
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /** 检查应用 visible 属性是否可见，visible为false则隐藏 */
    private boolean isAppVisible(TreeNode appNode) {
        // Data that is null or not a Map counts as visible.
        Object dataObj = appNode.getData();
        if (!(dataObj instanceof Map)) {
            // data为空或非Map类型，默认可见
            return true;
        } else {
            @SuppressWarnings("unchecked")
            Map<String, Object> data = (Map<String, Object>)dataObj;
            Object visible = data.get("appVisible");
            // String.valueOf lets both a Boolean true and the string "true" count as visible, as
            // does a missing key. Any other value, such as "false", hides the app.
            return visible == null || "true".equals(String.valueOf(visible));
        }
    }

    /**
     * Copies a node's identity, type, data, opened flag and long text but not its children. Every
     * caller attaches the children it wants itself.
     */
    private TreeNode copyNodeProperties(TreeNode source) {
        TreeNode target = new TreeNode(source.getParentid(), source.getId(),
            source.getText());
        target.setType(source.getType());
        target.setData(source.getData());
        target.setIsOpened(source.getIsOpened());
        target.setLongText(source.getLongText());
        return target;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The tree and all three grids must exist in the layout, because their listeners are added
        // without a null check.
        TreeView treeView = this.getView().getControl(KEY_TREEVIEW);
        treeView.addTreeNodeClickListener(this);
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        EntryGrid layoutEntryGrid = this.getView().getControl(LAYOUT_ENTRY);
        EntryGrid listEntryGrid = this.getView().getControl(LIST_ENTRY);
        entryGrid.addHyperClickListener(this);
        layoutEntryGrid.addHyperClickListener(this);
        listEntryGrid.addHyperClickListener(this);
        Search search = this.getView().getControl("searchap");
        // Only the search box is optional; without it, search is never called.
        if (search != null) {
            search.addEnterListener(this);
        }
    }

    public void treeNodeClick(TreeNodeEvent evt) {
        String newNodeId = (String)evt.getNodeId();
        String currNodeId = this.getPageCache().get("current_node");
        // Clicking the node that is already current does nothing, so its grids are not reloaded.
        // The refresh operation reloads through showListData directly, bypassing this check.
        if (!newNodeId.equals(currNodeId)) {
            this.showListData(newNodeId);
            this.getPageCache().put("current_node", newNodeId);
        }
    }

    /**
     * Opens the entity object page for the clicked grid row. Each grid stores the entity number in
     * its own field and passes a different source type, so the opened form can tell which grid the
     * link came from.
     */
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex();
        Control control = (Control)evt.getSource();
        String controlKey = control.getKey();
        DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
        String entityNumber = "";
        String sourceType = "";
        // The clicked control's key is also the entry collection's key, so the row index selects
        // the row in that grid.
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection(controlKey);
        DynamicObject rowData = entryEntity.get(rowIndex);
        switch (controlKey) {
            case "entryentity":
                entityNumber = rowData.getString("entitynumber");
                sourceType = "entitylist";
                break;
            case LAYOUT_ENTRY:
                entityNumber = rowData.getString("entitynumber_ly");
                sourceType = "layoutlist";
                break;
            case LIST_ENTRY:
                entityNumber = rowData.getString("entitynumber_list");
                sourceType = "filterlist";
                break;
            default:
                break;
        }

        // Runtime form metadata is read by number. Its key and id become the show parameter's
        // entity, and the clicked number is also passed as the original entity number.
        FormMetadata formMetadataByNumber =
            (FormMetadata)MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form),
                MetaCategory.Form);
        // A form with no name passes a null name rather than failing.
        String nameStr = formMetadataByNumber.getName() == null ? null
                : formMetadataByNumber.getName().getLocaleValue();
        EntityObjectShowParam showParam =
            this.getEntityObjectShowParam(formMetadataByNumber.getKey(), formMetadataByNumber.getId(), entityNumber,
                sourceType, nameStr);
        FormShowParameter formShowParam = new FormShowParameter();
        // The entity object form opens in a new main tab, not as a modal.
        formShowParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParam.setFormId("hrec_entityobject");
        formShowParam.setCustomParam("EntityObjectShowParam", SerializationUtils.toJsonString(showParam));
        this.getView().showForm(formShowParam);
    }

    public void search(SearchEnterEvent searchEnterEvent) {
        // An empty search text leaves the tree and grids unchanged.
        String text = searchEnterEvent.getText();
        // 搜索文本为空时不更新视图
        if (StringUtils.isEmpty(text)) {
            return;
        }
        // 执行搜索
        TreeView tView = this.getControl(KEY_TREEVIEW);
        // The search works on the tree control together with the cached "treeviewap" JSON, so it
        // searches the pruned tree, not the full one.
        TreeViewSearchTool.search(text, tView, this.getPageCache(), KEY_TREEVIEW, 10);
        String focusNodeId = tView.getTreeState().getFocusNodeId();
        Map<String, Object> focusNodeMap = tView.getTreeState().getFocusNode();
        String parentNodeId = (String)focusNodeMap.get("parentid");
        // Fires a node click on the tree with the focused node's parent id and its own id.
        // This is meant to make the grids follow the search match through treeNodeClick.
        tView.treeNodeClick(parentNodeId, focusNodeId);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // Only a successful billviewop opens the bill view list; other operations, and failed
        // results, do nothing here.
        if (operationResult != null && operationResult.isSuccess()
            && StringUtils.equals(operateKey, "billviewop")) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("hrec_billviewlist");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            StyleCss style = new StyleCss();
            style.setWidth("65%");
            style.setHeight("85%");
            showParameter.getOpenStyle().setInlineStyleCss(style);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate)args.getSource()).getOperateKey();
        // Add-new and refresh are handled before the operation runs, and neither cancels it.
        if (StringUtils.equals(operateKey, "addnew")) {
            this.showAddNewData();
        } else if (StringUtils.equals(operateKey, "refresh")) {
            String currNodeId = this.getPageCache().get("current_node");
            // Refresh does nothing until a node has been clicked, because "current_node" is only
            // written on clicks.
            if (StringUtils.isNotEmpty(currNodeId)) {
                this.showListData(currNodeId);
                this.getPageCache().put("current_node", currNodeId);
            }
        }
    }

    /**
     * Pairs a node from the original tree with the copy its own copy should be attached to. A null
     * newParentNode marks a top-level menu, whose copy goes into the result list.
     */
    private static final class MenuFilterItem {
        final TreeNode originalNode;
        final String parentId;
        final TreeNode newParentNode;

        MenuFilterItem(TreeNode originalNode, String parentId, TreeNode newParentNode) {
            this.originalNode = originalNode;
            this.parentId = parentId;
            this.newParentNode = newParentNode;
        }
    }

    /**
     * Reloads the three grids for a node id. All grids are emptied first, so selecting a non-menu
     * node leaves them empty and hides the toolbar buttons.
     */
    private void showListData(String newNodeId) {
        String rootNodeJsonStr = this.getPageCache().get(KEY_TREEVIEW);
        this.getModel().deleteEntryData("entryentity");
        this.getModel().deleteEntryData(LAYOUT_ENTRY);
        this.getModel().deleteEntryData(LIST_ENTRY);
        // The node is looked up in the cached visible tree, so only menus that survived pruning
        // can be found.
        TreeNode rootNode = SerializationUtils.fromJsonString(rootNodeJsonStr, TreeNode.class);
        TreeNode treeNode = rootNode.getTreeNode(newNodeId);
        if ("hrMenu".equals(treeNode.getType())) {
            this.getView().setVisible(Boolean.TRUE, BARNEW, BARREFRESH, BARREFRESH_LY, BILLVIEW);
            // The selected menu and every descendant are gathered, with the selected node appended
            // last. Relation configs for all of them are loaded in one batch call, keyed by menu
            // id.
            List<TreeNode> allTreeNode = this.getAllChildren(treeNode);
            allTreeNode.add(treeNode);
            List<String> allMenuIds =
                allTreeNode.stream().map(TreeNode::getId).collect(Collectors.toList());
            // 批量加载所有菜单的关系配置
            Map<String, List<DynamicObject>> menuRelCfgMap =
                this.menuRelCfgEntityService.batchLoadMenuRelCfgs(allMenuIds);
            List<RelatedFormMetadata> relatedFormMetadataList = new ArrayList<>();
            // The path from the root to the node gives the app id: the first node of type hrApp,
            // or null if there is none.
            List<TreeNode> pathNodes = rootNode.getChildPathNodes(newNodeId);
            String appId = pathNodes.stream().filter(node -> "hrApp".equals(node.getType()))
                .map(TreeNode::getId).findFirst().orElse(null);
            allTreeNode.forEach(node -> {
                Object nodeData = node.getData();
                // The app number comes from a map under "appNumber". Otherwise the data's string
                // form is used, so null data gives the text "null".
                String nodeAppNumber =
                    nodeData instanceof Map ? (String)((Map)nodeData).get("appNumber")
                            : String.valueOf(nodeData);
                // 使用批量加载的菜单关系配置数据
                List<DynamicObject> preloadedCfgs =
                    menuRelCfgMap.getOrDefault(node.getId(), Collections.emptyList());
                // Menus without loaded configs still get a resolver run, with an empty list.
                List<RelatedFormMetadata> result = new MenuFormMetadataResolver(node.getId(), nodeAppNumber,
                    appId).resolve(preloadedCfgs);
                relatedFormMetadataList.addAll(result);
            });
            // Results from all menus are merged before filling, so duplicates across menus are
            // removed per grid inside fillEntryData.
            this.fillEntryData(relatedFormMetadataList);
            this.getView().updateView("entryentity");
            this.getView().updateView(LAYOUT_ENTRY);
            this.getView().updateView(LIST_ENTRY);
        } else {
            this.getView().setVisible(Boolean.FALSE,
                BARNEW, BARREFRESH, BARREFRESH_LY, BILLVIEW);
        }
    }

    /**
     * Fills the grids from the resolved metadata in key order. One item can add a row to several
     * grids. Layout and filter-list rows also require the entity to be marked extended, while
     * business object rows do not. Each grid has its own id set, so de-duplication works per grid.
     */
    private void fillEntryData(List<RelatedFormMetadata> relatedFormMetadataList) {
        DynamicObjectCollection entryEntity =
            this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        DynamicObjectCollection layoutEntry =
            this.getView().getModel().getDataEntity(true).getDynamicObjectCollection(LAYOUT_ENTRY);
        DynamicObjectCollection listEntry =
            this.getView().getModel().getDataEntity(true).getDynamicObjectCollection(LIST_ENTRY);
        entryEntity.clear();
        layoutEntry.clear();
        listEntry.clear();
        // The sets are sized to the input count, since each grid holds at most one row per item.
        Set<String> entityFormIds =
                Sets.newHashSetWithExpectedSize(relatedFormMetadataList.size());
        Set<String> layoutFormIds =
                Sets.newHashSetWithExpectedSize(relatedFormMetadataList.size());
        Set<String> filterLayoutFormIds =
                Sets.newHashSetWithExpectedSize(relatedFormMetadataList.size());
        // Extension flags for all entities are fetched in one query before the loop, instead of
        // once per row.
        Map<String, Boolean> allowExtMap = this.buildAllowExtMap(relatedFormMetadataList);
        relatedFormMetadataList.stream().sorted(Comparator.comparing(RelatedFormMetadata::getKey))
            .forEach(relatedFormMetadata -> {
                String entityNumber = this.getEntityNumber(relatedFormMetadata);
                // allowExt is false when the number is empty or absent from the query result,
                // because only a stored Boolean TRUE passes.
                boolean allowExt = StringUtils.isNotEmpty(entityNumber)
                        && Boolean.TRUE.equals(allowExtMap.get(entityNumber));

                // 处理业务场景分录
                if (relatedFormMetadata.isBusinessObject()) {
                    this.fillBusinessObjectEntry(entryEntity, relatedFormMetadata, entityFormIds);
                }
                // 处理布局分录 - 过滤扩展状态
                if (relatedFormMetadata.isLayoutPage() && allowExt) {
                    this.fillLayoutEntry(layoutEntry, relatedFormMetadata, layoutFormIds);
                }
                // 处理列表分录 - 过滤扩展状态
                if (relatedFormMetadata.isFilterList() && allowExt) {
                    this.fillListEntry(listEntry, relatedFormMetadata, filterLayoutFormIds);
                }
            });
    }

    /**
     * Collects the distinct non-empty entity numbers and runs one "in" query for their number and
     * isextended fields, returning a map from number to flag. With no numbers, it returns an empty
     * map and skips the query. Numbers with no matching record have no entry.
     */
    private Map<String, Boolean> buildAllowExtMap(List<RelatedFormMetadata> relatedFormMetadataList) {
        Set<String> entityNumbers =
                Sets.newHashSetWithExpectedSize(relatedFormMetadataList.size());

        for (RelatedFormMetadata relatedFormMetadata : relatedFormMetadataList) {
            String entityNumber = this.getEntityNumber(relatedFormMetadata);
            if (StringUtils.isNotEmpty(entityNumber)) {
                entityNumbers.add(entityNumber);
            }
        }

        if (entityNumbers.isEmpty()) {
            return Collections.emptyMap();
        } else {
            Map<String, Boolean> allowExtMap = new HashMap<>(entityNumbers.size());
            // Duplicate numbers were already merged by the set, so each number appears once in the
            // filter.
            DynamicObject[] metas =
                this.formMetaEntityService.query("number,isextended", new QFilter[] {new QFilter("number", "in", entityNumbers.toArray())});
            if (metas != null) {
                for (DynamicObject meta : metas) {
                    allowExtMap.put(meta.getString("number"), meta.getBoolean("isextended"));
                }
            }

            return allowExtMap;
        }
    }

    /**
     * The form metadata key takes precedence over the entity metadata key. When both are null the
     * result is "", which buildAllowExtMap and fillEntryData both treat as no entity.
     */
    private String getEntityNumber(RelatedFormMetadata relatedFormMetadata) {
        if (relatedFormMetadata.getFormMetadata() != null) {
            return relatedFormMetadata.getFormMetadata().getKey();
        } else {
            return relatedFormMetadata.getEntityMetadata() != null ? relatedFormMetadata.getEntityMetadata().getKey() : "";
        }
    }

    /**
     * Adds a filter-list row, using form metadata if present and otherwise entity metadata. A
     * metadata id already in the set adds nothing, so the first item in key order wins.
     */
    private void fillListEntry(DynamicObjectCollection listEntry, RelatedFormMetadata relatedFormMetadata,
        Set<String> filterLayoutFormIds) {
        AbstractMetadata metadata = relatedFormMetadata.getFormMetadata() != null ? relatedFormMetadata.getFormMetadata()
                : relatedFormMetadata.getEntityMetadata();
        if (metadata == null) {
            LOG.info("fillLayoutEntry,relatedFormMetadata is null and formMetadata is null");
        } else if (!filterLayoutFormIds.contains(metadata.getId())) {
            // The id is recorded before the row is filled, so duplicates later in the same pass
            // are skipped.
            filterLayoutFormIds.add(metadata.getId());
            DynamicObject row = listEntry.addNew();
            String entityNumber = "";
            if (relatedFormMetadata.getFormMetadata() != null) {
                entityNumber = relatedFormMetadata.getFormMetadata().getKey();
                row.set("entityname_list", relatedFormMetadata.getFormMetadata().getName());
                row.set("entitynumber_list", entityNumber);
                row.set("issyspreset_list",
                    "kingdee".equalsIgnoreCase(relatedFormMetadata.getFormMetadata().getIsv()));
            } else if (relatedFormMetadata.getEntityMetadata() != null) {
                entityNumber = relatedFormMetadata.getEntityMetadata().getKey();
                row.set("entityname_list", relatedFormMetadata.getEntityMetadata().getName());
                row.set("entitynumber_list", entityNumber);
                row.set("issyspreset_list",
                    "kingdee".equalsIgnoreCase(relatedFormMetadata.getEntityMetadata().getIsv()));
            }
            // The status is INIT_STATUS when getExtMetaNumber returns the number unchanged, and
            // EXT_STATUS otherwise. The system-preset flag above is true when the metadata's ISV
            // matches a fixed string, ignoring case.
            row.set("status_list", entityNumber.equals(MetadataUtils.getExtMetaNumber(entityNumber))
                    ? ExtConfigListConstants.INIT_STATUS : ExtConfigListConstants.EXT_STATUS);
        }
    }

    /**
     * Adds a layout row in the same way as fillListEntry. It also sets the page type from the
     * entity number through EntityObjectUtils, with the same de-duplication by metadata id and the
     * same status rule.
     */
    private void fillLayoutEntry(DynamicObjectCollection layoutEntry, RelatedFormMetadata relatedFormMetadata,
        Set<String> layoutFormIds) {
        String entityNumber = "";
        AbstractMetadata metadata = relatedFormMetadata.getFormMetadata() != null ? relatedFormMetadata.getFormMetadata()
                : relatedFormMetadata.getEntityMetadata();
        if (metadata == null) {
            LOG.info("fillLayoutEntry,relatedFormMetadata is null and formMetadata is null");
        } else if (!layoutFormIds.contains(metadata.getId())) {
            DynamicObject row = layoutEntry.addNew();
            layoutFormIds.add(metadata.getId());
            if (relatedFormMetadata.getFormMetadata() != null) {
                entityNumber = relatedFormMetadata.getFormMetadata().getKey();
                row.set("entityname_ly", relatedFormMetadata.getFormMetadata().getName());
                row.set("entitynumber_ly", entityNumber);
                row.set("issyspreset_ly",
                    "kingdee".equalsIgnoreCase(relatedFormMetadata.getFormMetadata().getIsv()));
            } else if (relatedFormMetadata.getEntityMetadata() != null) {
                entityNumber = relatedFormMetadata.getEntityMetadata().getKey();
                row.set("entityname_ly", relatedFormMetadata.getEntityMetadata().getName());
                row.set("entitynumber_ly", entityNumber);
                row.set("issyspreset_ly",
                    "kingdee".equalsIgnoreCase(relatedFormMetadata.getEntityMetadata().getIsv()));
            }
            // If neither metadata branch ran, entityNumber stays "" and the page type and status
            // are derived from the empty string.
            row.set("pagetype_ly", EntityObjectUtils.getLyPageType(entityNumber));
            row.set("status_ly", entityNumber.equals(MetadataUtils.getExtMetaNumber(entityNumber))
                    ? ExtConfigListConstants.INIT_STATUS : ExtConfigListConstants.EXT_STATUS);
        }
    }

    /**
     * Adds a business object row in the same way as the other fills, without an extension check.
     * The rows it writes use the grid's unsuffixed field names, which hyperLinkClick reads back.
     */
    private void fillBusinessObjectEntry(DynamicObjectCollection entryEntity,
        RelatedFormMetadata relatedFormMetadata, Set<String> formIds) {
        String entityNumber = "";
        AbstractMetadata metadata = relatedFormMetadata.getFormMetadata() != null ? relatedFormMetadata.getFormMetadata()
                : relatedFormMetadata.getEntityMetadata();
        if (metadata == null) {
            LOG.info("relatedFormMetadata is null and formMetadata is null");
        } else if (!formIds.contains(metadata.getId())) {
            DynamicObject row = entryEntity.addNew();
            formIds.add(metadata.getId());
            if (relatedFormMetadata.getFormMetadata() != null) {
                formIds.add(relatedFormMetadata.getFormMetadata().getId());
                entityNumber = relatedFormMetadata.getFormMetadata().getKey();
                row.set("entityname", relatedFormMetadata.getFormMetadata().getName());
                row.set("entitynumber", entityNumber);
                row.set("issyspreset",
                    "kingdee".equalsIgnoreCase(relatedFormMetadata.getFormMetadata().getIsv()));
            } else if (relatedFormMetadata.getEntityMetadata() != null) {
                formIds.add(relatedFormMetadata.getEntityMetadata().getId());
                entityNumber = relatedFormMetadata.getEntityMetadata().getKey();
                row.set("entityname", relatedFormMetadata.getEntityMetadata().getName());
                row.set("entitynumber", entityNumber);
                row.set("issyspreset",
                    "kingdee".equalsIgnoreCase(relatedFormMetadata.getEntityMetadata().getIsv()));
            }
            // The status rule is the same as for the other two grids: unchanged by
            // getExtMetaNumber means INIT_STATUS.
            row.set("status", entityNumber.equals(MetadataUtils.getExtMetaNumber(entityNumber))
                    ? ExtConfigListConstants.INIT_STATUS : ExtConfigListConstants.EXT_STATUS);
        }
    }

    /**
     * Returns every descendant, not including the node itself. Direct children come first,
     * followed by each child's descendants. For A with children B (which has child C) and D, the
     * result is [B, D, C]. A null node or a leaf gives an empty list.
     */
    private List<TreeNode> getAllChildren(TreeNode node) {
        List<TreeNode> allChildren = new ArrayList<>();
        if (node != null && node.getChildren() != null && !node.getChildren().isEmpty()) {
            allChildren.addAll(node.getChildren());

            for (TreeNode child : node.getChildren()) {
                allChildren.addAll(this.getAllChildren(child));
            }
        }
        return allChildren;
    }

    /**
     * Builds the parameter for the entity object forms. Entity fields are set only when a number
     * is given, so add-new, which passes empty strings, sends only menu, app and cloud context.
     * All context comes from the tree's focused node, not from any grid row.
     */
    private EntityObjectShowParam getEntityObjectShowParam(String entityNumber, String entityId,
        String originalEntityNumber, String sourceType, String entityName) {
        EntityObjectShowParam showParam = new EntityObjectShowParam();
        if (StringUtils.isNotEmpty(entityNumber)) {
            showParam.setEntityNumber(entityNumber);
            showParam.setEntityId(entityId);
            showParam.setEntityName(entityName);
            String entityConfigType = this.entityObjectDomainService.getEntityConfigType(entityNumber);
            showParam.setConfigType(entityConfigType);
        }

        // The original entity id is looked up again from its number in form metadata.
        if (StringUtils.isNotEmpty(originalEntityNumber)) {
            showParam.setOriginalEntityId(
                MetadataDao.getIdByNumber(originalEntityNumber, MetaCategory.Form));
            showParam.setOriginalEntityNumber(originalEntityNumber);
        }
        TreeView tView = this.getControl(KEY_TREEVIEW);
        String focusNodeId = tView.getTreeState().getFocusNodeId();
        Map<String, Object> focusNode = tView.getTreeState().getFocusNode();

        // 从页面缓存获取树的根节点
        String rootNodeJsonStr = this.getPageCache().get(KEY_TREEVIEW);
        // The tree is rebuilt from the cache because the control's state holds only the focused
        // node's id and a map, without its type or children.
        TreeNode rootNode = SerializationUtils.fromJsonString(rootNodeJsonStr, TreeNode.class);
        TreeNode treeNode = rootNode.getTreeNode(focusNodeId);
        showParam.setMenuId(focusNodeId);
        showParam.setMenuName((String)focusNode.get("text"));
        showParam.setSourceType(sourceType);
        // If the focused id is not in the cached tree, only the menu id, menu name and source type
        // are set.
        if (treeNode != null) {
            Object nodeData = treeNode.getData();
            if (nodeData instanceof Map) {
                String menuFormId = (String)((Map)nodeData).get("menuFormId");
                showParam.setMenuFormId(menuFormId);
            }

            // The app and cloud ids come from the first hrApp and hrCloud nodes on the path to the
            // focused node. The cloud id is left unset when there is no cloud node.
            List<TreeNode> childPathNodes = rootNode.getChildPathNodes((String)focusNode.get("id"));
            String appId =
                childPathNodes.stream().filter(node -> "hrApp".equals(node.getType()))
                    .map(TreeNode::getId).findFirst().orElse(null);
            showParam.setAppId(appId);
            TreeNode cloudNode =
                childPathNodes.stream().filter(node -> "hrCloud".equals(node.getType())).findFirst()
                    .orElse(null);
            if (cloudNode != null) {
                showParam.setBizCloudId(cloudNode.getId());
            }
        }

        return showParam;
    }

    /**
     * Opens the new entity object dialog only when the focused tree node is a menu. Otherwise it
     * shows a tip asking the user to select a menu node.
     */
    private void showAddNewData() {
        TreeView tView = this.getControl(KEY_TREEVIEW);
        // 从页面缓存获取树的根节点
        String rootNodeJsonStr = this.getPageCache().get(KEY_TREEVIEW);
        TreeNode rootNode = SerializationUtils.fromJsonString(rootNodeJsonStr, TreeNode.class);
        // Focus is read from the tree state, not from "current_node", so a node focused by search
        // or on the initial load also counts.
        TreeNode focusNode = rootNode.getTreeNode(tView.getTreeState().getFocusNodeId());
        // The source type "addnew" tells the opened form that it was not reached through a grid
        // hyperlink.
        if ("hrMenu".equals(focusNode.getType())) {
            FormShowParameter fsp = new FormShowParameter();
            EntityObjectShowParam entityObjectShowParam =
                this.getEntityObjectShowParam("", "", "", "addnew", "");
            fsp.setCustomParam("EntityObjectShowParam",
                SerializationUtils.toJsonString(entityObjectShowParam));
            fsp.setFormId("hrec_newentityobject");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(fsp);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请在左树选中菜单节点再点击新增。",
                "HrExtConfigListEditPlugin_1", "hdtc-hrec-formplugin"));
        }
    }
}
