/*
 * Field picker page that shows a tree of HR cloud apps and their entities, lists the clicked
 * entity's fields in the entryentity grid, and returns the selected rows to the parent when it
 * closes. afterCreateNewData builds the root node once and caches it as JSON under the tree
 * control key. Tree clicks and the mirrored-entity check rebuild the tree from that cache instead
 * of querying again, so the cache must be filled before any click. The cache key current_node
 * stops a repeated click on the same node from reloading the grid.
 */
package kd.hdtc.hrec.formplugin.web.entityobject;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.formplugin.web.HDTCDataBaseEdit;
import kd.hdtc.hrec.business.common.ServiceFactory;
import kd.hdtc.hrec.business.external.IHbssHrCloudAppDomainService;
import kd.hr.hbp.formplugin.web.util.TreeViewSearchTool;

public final class EntityPropsInfoEditPlugin extends HDTCDataBaseEdit implements TreeNodeClickListener, SearchEnterListener {
    private static final Log LOG = LogFactory.getLog(EntityPropsInfoEditPlugin.class);
    private static final String KEY_TREEVIEW = "treeviewap";
    /**
     * These filter paths limit the tree to the cloud numbered HR and the app numbered hspm.
     */
    private static final String FILTER_CLOUD_NUMBER = "app.bizcloud.number";
    private static final String FILTER_APP_NUMBER = "app.number";
    private static final String CLOUD_NUMBER_HR = "HR";
    private static final String APP_NUMBER_HSPM = "hspm";

    // 实体属性字段键名常量
    private static final String FIELD_PROPSNAME = "propsname";
    private static final String FIELD_PROPSNUMBER = "propsnumber";
    private static final String FIELD_LOGICENTITY = "logicentity";
    private static final String FIELD_FIELDTYPE = "fieldtype";
    private static final String FIELD_ISV = "isv";
    private static final String FIELD_MUST_INPUT = "mustInput";
    private static final String FIELD_FIELDEXTATTRNAME = "fieldextattrname";
    private static final String FIELD_FIELDCONFIG = "fieldconfig";

    /**
     * Key in a field map that holds the owning entity's number. It fills logicentity and is
     * compared against the mirrored entity list.
     */
    private static final String DATA_KEY_ROOT = "rootKey";

    private static final String DATA_KEY_TYPE = "type";

    /**
     * The service is resolved once per plugin instance and supplies the whole root node that every
     * later node lookup searches.
     */
    private final IHbssHrCloudAppDomainService hbssHrCloudAppDomainService =
            ServiceFactory.getService(IHbssHrCloudAppDomainService.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        TreeView tView = this.getControl(KEY_TREEVIEW);
        QFilter cloudFilter = new QFilter(FILTER_CLOUD_NUMBER, "=", CLOUD_NUMBER_HR);
        // An "in" filter with a single value matches only hspm.
        QFilter appFilter = new QFilter(FILTER_APP_NUMBER, "in", APP_NUMBER_HSPM);
        TreeNode rootNode = hbssHrCloudAppDomainService.getHrCloudRootNode(cloudFilter, appFilter);
        // The tree is serialized before the expansion below sets isOpened, so the cached JSON
        // keeps the unexpanded state.
        this.getPageCache().put(KEY_TREEVIEW, SerializationUtils.toJsonString(rootNode));
        tView.addNode(rootNode);
        Object isOpenAll = this.getView().getFormShowParameter().getCustomParams().get("isOpenAll");
        // Only a Boolean true under isOpenAll expands the tree. The string "true" or a missing
        // value leaves it collapsed.
        if (isOpenAll instanceof Boolean && (boolean) isOpenAll) {
            expandAllNodes(rootNode);
        }
    }

    /**
     * Recursively marks every descendant as opened; the node passed in is not changed itself.
     */
    private void expandAllNodes(TreeNode node) {
        List<TreeNode> children = node.getChildren();
        if (CollectionUtils.isNotEmpty(children)) {
            children.forEach(child -> {
                child.setIsOpened(true);
                expandAllNodes(child);
            });
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = this.getView().getControl(KEY_TREEVIEW);
        treeView.addTreeNodeClickListener(this);
        Search search = this.getView().getControl("searchap");
        // The search box is optional on the layout. Without it, only the tree click listener is
        // registered.
        if (search != null) {
            search.addEnterListener(this);
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String newNodeId = (String) evt.getNodeId();
        String currNodeId = this.getPageCache().get("current_node");
        // Clicking the node already shown does nothing. Because nothing is stored before the first
        // click, the first click on any node always loads.
        if (!StringUtils.equals(newNodeId, currNodeId)) {
            // 检测当前节点是否为通过"引入实体"配置镜像的主实体，若有则给出提示
            checkMirroredEntityConflict(newNodeId);
            showListData(newNodeId);
            this.getPageCache().put("current_node", newNodeId);
        }
    }

    /**
     * 检测当前点击的树节点是否为已通过"引入实体"配置了镜像的主实体
     * 若存在冲突，在界面给出提示信息
     */
    private void checkMirroredEntityConflict(String nodeId) {
        // The parent passes mirroredEntityNumbers as a JSON array of entity numbers. Any empty
        // value along the way ends the check silently.
        String mirroredJson = (String) this.getView().getFormShowParameter()
                .getCustomParams().get("mirroredEntityNumbers");
        if (StringUtils.isEmpty(mirroredJson)) {
            return;
        }
        List<String> mirroredList = JSON.parseArray(mirroredJson, String.class);
        if (CollectionUtils.isEmpty(mirroredList)) {
            return;
        }
        // 从缓存取出树根节点，判断当前节点数据是否包含rootKey
        String rootNodeJsonStr = this.getPageCache().get(KEY_TREEVIEW);
        if (StringUtils.isEmpty(rootNodeJsonStr)) {
            return;
        }
        TreeNode rootNode = SerializationUtils.fromJsonString(rootNodeJsonStr, TreeNode.class);
        TreeNode treeNode = rootNode.getTreeNode(nodeId);
        // Only hrEntity nodes carry field data. Other node types, and ids not found in the cached
        // tree, are skipped.
        if (treeNode == null || !"hrEntity".equals(treeNode.getType())) {
            return;
        }
        List<Map<String, Object>> dataList = (List<Map<String, Object>>) treeNode.getData();
        if (CollectionUtils.isEmpty(dataList)) {
            return;
        }
        // The first field map's rootKey is taken as the node's entity number. The message only
        // informs the user: treeNodeClick still loads the grid afterwards.
        String entityNumber = (String) dataList.get(0).get(DATA_KEY_ROOT);
        if (StringUtils.isNotEmpty(entityNumber) && mirroredList.contains(entityNumber)) {
            this.getView().showMessage(
                    "当前单据已通过\"引入实体\"配置了实体【" + entityNumber + "】的镜像实体，该实体已引入，如需引入该实体字段请先删除对应的镜像实体配置。");
        }
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        TreeView tView = this.getControl(KEY_TREEVIEW);
        String text = searchEnterEvent.getText();
        // TreeViewSearchTool moves the tree focus to a matching node. That node and its parent id
        // are then passed to the control's treeNodeClick.
        TreeViewSearchTool.search(text, tView, this.getPageCache());
        String focusNodeId = tView.getTreeState().getFocusNodeId();
        Map<String, Object> focusNodeMap = tView.getTreeState().getFocusNode();
        String parentNodeId = (String) focusNodeMap.get("parentid");
        tView.treeNodeClick(parentNodeId, focusNodeId);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        // Returns the rows selected in entryentity to the parent. When nothing is selected, the
        // parent receives null.
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] selectedRows = entryGrid.getSelectRows();
        DynamicObjectCollection allData = this.getView().getModel().getEntryEntity("entryentity");

        // 检查是否有选中行
        if (selectedRows == null || selectedRows.length == 0) {
            // 没有选中行，返回空数据
            getView().returnDataToParent(null);
            return;
        }

        // 获取选中行的数据
        DynamicObjectCollection selectedData = new DynamicObjectCollection();
        // Indexes outside the entry's current size are dropped, so the result can hold fewer rows
        // than were selected.
        for (int rowIndex : selectedRows) {
            if (rowIndex >= 0 && rowIndex < allData.size()) {
                selectedData.add(allData.get(rowIndex));
            }
        }

        getView().returnDataToParent(selectedData);
    }

    private void showListData(String newNodeId) {
        // 从缓存取出树根节点，并清空单据列表分录
        String rootNodeJsonStr = this.getPageCache().get(KEY_TREEVIEW);
        // The grid is cleared before the node check, so clicking a non-entity node leaves the list
        // empty.
        getModel().deleteEntryData("entryentity");
        TreeNode rootNode = SerializationUtils.fromJsonString(rootNodeJsonStr, TreeNode.class);
        // 若为实体节点且有数据，更新单据列表分录
        TreeNode treeNode = rootNode.getTreeNode(newNodeId);
        if (treeNode == null || !"hrEntity".equals(treeNode.getType())) {
            return;
        }

        List<Map<String, Object>> dataList = (List<Map<String, Object>>) treeNode.getData();
        if (CollectionUtils.isNotEmpty(dataList)) {
            fillEntryData(dataList);
            // Without updateView, the rows added to the data entity would not reach the client.
            this.getView().updateView("entryentity");
        }
    }

    private void fillEntryData(List<Map<String, Object>> dataList) {
        // Rows are written straight into the data entity's collection, which is cleared first, so
        // each call replaces the rows rather than appending to them.
        DynamicObjectCollection entryEntity = this.getView().getModel().getDataEntity(true)
                .getDynamicObjectCollection("entryentity");
        entryEntity.clear();
        dataList.forEach(data -> fillBusinessObjectEntry(data, entryEntity));
    }

    private void fillBusinessObjectEntry(Map<String, Object> data, DynamicObjectCollection entryEntity) {
        if (data == null) {
            LOG.info("fillBusinessObjectEntry: data is null, skip this entry");
            return;
        }
        // Each map becomes one row. rootKey goes to logicentity and type goes to fieldtype, the
        // other keys share their column names, and a missing key sets its column to null.
        DynamicObject row = entryEntity.addNew();
        row.set(FIELD_PROPSNAME, data.get(FIELD_PROPSNAME));
        row.set(FIELD_PROPSNUMBER, data.get(FIELD_PROPSNUMBER));
        row.set(FIELD_LOGICENTITY, data.get(DATA_KEY_ROOT));
        row.set(FIELD_FIELDTYPE, data.get(DATA_KEY_TYPE));
        row.set(FIELD_ISV, data.get(FIELD_ISV));
        row.set(FIELD_MUST_INPUT, data.get(FIELD_MUST_INPUT));
        row.set(FIELD_FIELDEXTATTRNAME, data.get(FIELD_FIELDEXTATTRNAME));
        row.set(FIELD_FIELDCONFIG, data.get(FIELD_FIELDCONFIG));
    }
}
