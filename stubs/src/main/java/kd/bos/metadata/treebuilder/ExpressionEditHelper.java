// Host stand-in: the readable text of a field key in a field tree.
package kd.bos.metadata.treebuilder;

import kd.bos.entity.tree.TreeNode;

public class ExpressionEditHelper {
    public static String tranExpr(TreeNode root, String expression) {
        TreeNode node = root.getTreeNode(expression);
        return node == null ? expression : node.getText();
    }
}
