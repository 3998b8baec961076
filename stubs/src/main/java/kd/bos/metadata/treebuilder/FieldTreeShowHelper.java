// Host stand-in: opens the field picker (form bos_fieldtree) on a field tree; it returns the key
// of the chosen node.
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class FieldTreeShowHelper {
    public static void showSingleTreeNode(IFormView view, TreeNode root, CloseCallBack callBack) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_fieldtree");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("treenode", SerializationUtils.toJsonString(root));
        parameter.setCloseCallBack(callBack);
        view.showForm(parameter);
    }
}
