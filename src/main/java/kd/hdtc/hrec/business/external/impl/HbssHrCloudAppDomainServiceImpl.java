/*
 * Builds the HR cloud tree in one pass over the apps. The root comes from buildHrCloudRootNode,
 * and a cloud node is made on the first accepted app of that cloud. Each accepted app then goes
 * under its cloud with its menus nested by parentid. Entity nodes with their field lists join only
 * when filters are passed. App and menu nodes carry a map of strings as data, and entity nodes
 * carry a list of field maps.
 */
package kd.hdtc.hrec.business.external.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hdtc.hrec.business.common.metadatafield.parse.IMetaDataFieldParser;
import kd.hdtc.hrec.business.common.metadatafield.parse.MetaDataFieldParserFactory;
import kd.hdtc.hrec.business.external.IHbssHrCloudAppDomainService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The HR cloud tree from the developer portal: clouds (bos_devportal_bizcloud), their apps
 * (bos_devportal_bizapp: number, name, bizcloud, visible), and under each app its menus
 * (bos_devportal_appmenu: app, parentid, name, formid, visible) and, in a tree asked with app
 * filters, its entities (entity metadata of the app), each entity node carrying its fields. The
 * current ISV's extension apps (masterid set) are no apps of their own.
 */
public class HbssHrCloudAppDomainServiceImpl implements IHbssHrCloudAppDomainService {
    /**
     * Id of the root and parent id of every cloud node.
     */
    private static final String ROOT_ID = "hrcloudroot";

    @Override
    public TreeNode getHrCloudRootNode(QFilter... appFilters) {
        TreeNode root = buildHrCloudRootNode();
        // Kept by cloud key in first-seen order, so each cloud gets one node and a cloud with no
        // accepted app never appears.
        Map<Object, TreeNode> clouds = new LinkedHashMap<>();
        for (DynamicObject app : BusinessDataServiceHelper.load("bos_devportal_bizapp", "id", null)) {
            // A holder with only the app set lets the filters be tested in memory, so they must be
            // written on properties under app.
            DynamicObject relation = new DynamicObject(null);
            relation.set("app", app);
            DynamicObject cloud = app.getDynamicObject("bizcloud");
            // Apps without a cloud or with a masterid are dropped before the filters run.
            if (cloud == null || app.get("masterid") != null || !QFilter.testAll(relation, appFilters)) {
                continue;
            }
            TreeNode cloudNode = clouds.computeIfAbsent(cloud.getPkValue(), key -> {
                TreeNode node = new TreeNode(ROOT_ID, String.valueOf(key), cloud.getString("name"));
                node.setType("hrCloud");
                root.addChild(node);
                return node;
            });
            String appId = String.valueOf(app.getPkValue());
            TreeNode appNode = new TreeNode(cloudNode.getId(), appId, app.getString("name"));
            appNode.setType("hrApp");
            Map<String, Object> appData = new HashMap<>();
            appData.put("appNumber", app.getString("number"));
            // Sent as the text true or false; an unset flag counts as visible.
            appData.put("appVisible", String.valueOf(app.get("visible") == null || app.getBoolean("visible")));
            appNode.setData(appData);
            cloudNode.addChild(appNode);
            addMenus(appNode, app.getString("number"));
            // With no filters the tree holds clouds, apps and menus only.
            if (appFilters != null && appFilters.length > 0) {
                addEntities(appNode, appId);
            }
        }
        return root;
    }

    /**
     * A new root on each call, with an empty parent id and no children.
     */
    @Override
    public TreeNode buildHrCloudRootNode() {
        return new TreeNode("", ROOT_ID, "HR云");
    }

    private void addMenus(TreeNode appNode, String appNumber) {
        DynamicObject[] menus = new HRBaseServiceHelper("bos_devportal_appmenu")
                .loadDynamicObjectArray(new QFilter[]{new QFilter("app.id", "=", appNode.getId())});
        // Keyed by menu key as text, which is what parentid is compared with below.
        Map<String, TreeNode> nodes = new LinkedHashMap<>();
        for (DynamicObject menu : menus) {
            TreeNode node = new TreeNode(null, String.valueOf(menu.getPkValue()), menu.getString("name"));
            node.setType("hrMenu");
            Map<String, Object> data = new HashMap<>();
            data.put("menuVisible", String.valueOf(menu.get("visible") == null || menu.getBoolean("visible")));
            data.put("menuFormId", menu.getString("formid"));
            data.put("appNumber", appNumber);
            node.setData(data);
            nodes.put(node.getId(), node);
        }
        // A second pass lets a child listed before its parent still find it, e.g. menu 5 with
        // parentid 3, read first, lands under 3. A parentid that names no menu of this app, an
        // empty one included, puts the menu under the app.
        for (DynamicObject menu : menus) {
            TreeNode node = nodes.get(String.valueOf(menu.getPkValue()));
            TreeNode parent = nodes.getOrDefault(menu.getString("parentid"), appNode);
            // Replaces the null parent id given when the node was made.
            node.setParentid(parent.getId());
            parent.addChild(node);
        }
    }

    private void addEntities(TreeNode appNode, String appId) {
        for (DynamicObject entityRow : BusinessDataServiceHelper.load("bos_entitymeta", "id",
                new QFilter[]{new QFilter("bizappid", "=", appId)})) {
            // Each entity found for the app is read in full as runtime metadata for its fields.
            EntityMetadata entity = (EntityMetadata) MetadataDao.readRuntimeMeta(entityRow.getString("id"), MetaCategory.Entity);
            TreeNode node = new TreeNode(appNode.getId(), entity.getId(), entity.getName() == null
                    ? entity.getKey() : entity.getName().getLocaleValue());
            node.setType("hrEntity");
            List<Map<String, Object>> fields = new ArrayList<>();
            for (EntityItem<?> item : entity.getItems()) {
                String fieldType = MetaDataFieldParserFactory.META_FIELD_MAP.get(item.getClass().getName());
                // Items that are not fields, or whose class has no mapped type, are left out of
                // the list.
                if (!(item instanceof Field) || StringUtils.isEmpty(fieldType)) {
                    continue;
                }
                Map<String, Object> field = new HashMap<>();
                field.put("propsname", item.getName() == null ? item.getKey() : item.getName().getLocaleValue());
                field.put("propsnumber", item.getKey());
                field.put("rootKey", entity.getKey());
                field.put("type", fieldType);
                field.put("isv", item.getIsv());
                field.put("mustInput", ((Field<?>) item).isMustInput());
                // A type without a parser leaves fieldconfig and fieldextattrname out; with one,
                // the alias is parsed from the config just built.
                IMetaDataFieldParser<?> parser = MetaDataFieldParserFactory.getMetaDataFieldParser(fieldType);
                if (parser != null) {
                    String config = parser.fieldConfigContent(item, entity.getItems());
                    field.put("fieldconfig", config);
                    field.put("fieldextattrname", parser.parseAlias(config));
                }
                fields.add(field);
            }
            node.setData(fields);
            // Entities follow the menus among the app's children, since addMenus ran first.
            appNode.addChild(node);
        }
    }
}
