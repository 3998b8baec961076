// Host stand-in: builds field trees: of an entity type (its properties under a root named after
// the entity) or of designer entity items (maps with id, key and name).
package kd.bos.metadata.treebuilder;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;

public class FormTreeBuilder {
    public static TreeNode buildDynamicPropertyTree(MainEntityType type, PropTreeBuildOption option) {
        TreeNode root = new TreeNode("", type.getName(), type.getDisplayName().getLocaleValue());
        if (option.isIncludePKField()) {
            root.addChild(new TreeNode(root.getId(), "id", "id"));
        }
        for (IDataEntityProperty property : type.getProperties()) {
            boolean entry = property instanceof DynamicProperty && ((DynamicProperty) property).getItemType() != null;
            if (!entry || option.isIncludeChildEntity()) {
                root.addChild(new TreeNode(root.getId(), property.getName(), property.getDisplayName().getLocaleValue()));
            }
        }
        return root;
    }

    public static TreeNode buildEntityFieldsTree(List<Map<String, Object>> items, EntityFieldTreeBuildOption option) {
        if (items.isEmpty()) {
            return null;
        }
        Map<String, Object> main = items.get(0);
        TreeNode root = new TreeNode("", String.valueOf(main.get("key")), String.valueOf(main.get("name")));
        if (option.isIncludePKField()) {
            root.addChild(new TreeNode(root.getId(), "id", "id"));
        }
        for (Map<String, Object> item : items.subList(1, items.size())) {
            boolean headField = item.get("parentId") == null || main.get("id").equals(item.get("parentId"));
            if (headField || !option.isOnlyBillHead()) {
                String text = String.valueOf(item.get("name"));
                root.addChild(new TreeNode(root.getId(), String.valueOf(item.get("key")),
                        option.isOutTextWithKey() ? text + "(" + item.get("key") + ")" : text));
            }
        }
        return root;
    }
}
