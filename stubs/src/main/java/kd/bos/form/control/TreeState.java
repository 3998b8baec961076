// Host stand-in: the state of a tree control: its focused node.
package kd.bos.form.control;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;

public class TreeState {
    private TreeNode focusNode;

    public String getFocusNodeId() {
        return focusNode == null ? null : focusNode.getId();
    }

    public Map<String, Object> getFocusNode() {
        Map<String, Object> node = new HashMap<>();
        if (focusNode != null) {
            node.put("id", focusNode.getId());
            node.put("parentid", focusNode.getParentid());
            node.put("text", focusNode.getText());
        }
        return node;
    }

    void setFocusNode(TreeNode focusNode) {
        this.focusNode = focusNode;
    }
}
