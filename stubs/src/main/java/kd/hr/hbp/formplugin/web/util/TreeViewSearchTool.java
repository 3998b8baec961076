// Host stand-in: finds the first node (the root aside) of the tree kept as JSON in the page cache
// whose text contains the search text, and focuses it in the tree control.
package kd.hr.hbp.formplugin.web.util;

import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;

public class TreeViewSearchTool {
    public static void search(String text, TreeView tree, IPageCache cache) {
        search(text, tree, cache, tree.getKey(), Integer.MAX_VALUE);
    }

    public static void search(String text, TreeView tree, IPageCache cache, String cacheKey, int maxDepth) {
        String json = cache.get(cacheKey);
        if (json == null) {
            return;
        }
        TreeNode root = SerializationUtils.fromJsonString(json, TreeNode.class);
        Deque<TreeNode> open = new ArrayDeque<>();
        open.add(root);
        while (!open.isEmpty()) {
            TreeNode node = open.poll();
            if (node != root && node.getText() != null && node.getText().contains(text)) {
                tree.focusNode(node);
                return;
            }
            if (node.getChildren() != null) {
                open.addAll(node.getChildren());
            }
        }
    }
}
