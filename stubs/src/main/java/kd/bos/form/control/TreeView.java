// Host stand-in: a tree control: its nodes, its focused node, and node clicks that reach its
// listeners (a click also focuses the node).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final TreeState treeState = new TreeState();
    private final List<TreeNodeClickListener> listeners = new ArrayList<>();

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void focusNode(TreeNode node) {
        treeState.setFocusNode(node);
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listeners.add(listener);
    }

    public void treeNodeClick(String parentId, String nodeId) {
        nodes.stream().map(root -> root.getTreeNode(nodeId)).filter(node -> node != null).findFirst()
                .ifPresent(treeState::setFocusNode);
        TreeNodeEvent e = new TreeNodeEvent(this, parentId, nodeId);
        new ArrayList<>(listeners).forEach(listener -> listener.treeNodeClick(e));
    }
}
