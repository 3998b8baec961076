/*
 * Shows a task record read-only and embeds the hrec_taskdetail list, through the hrec_innerlist
 * form, in the flexpanelap container. The list is limited to this record because the record's key
 * is passed as the id parameter. The retry button is hidden when the execution status is "1".
 */
package kd.hdtc.hrec.formplugin.web.taskrecord;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.hdtc.hrdbs.formplugin.web.HDTCDataBaseEdit;

/**
 * @description 任务记录编辑页面
 */
public final class TaskRecordEditPlugin extends HDTCDataBaseEdit {

    @Override
    public void beforeBindData(EventObject e) {
        // The status is changed before binding so that the fields bind in view mode.
        super.beforeBindData(e);
        // 将状态变为view
        this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 执行状态
        String execStatus = (String) this.getModel().getDataEntity().get("execstatus");
        if ("1".equals(execStatus)) {
            this.getView().setVisible(false, "retry");
        }
        // The detail list is opened after binding because it needs the bound record's primary key.
        showTaskDetail();
    }

    private void showTaskDetail() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.setBillFormId("hrec_taskdetail");
        parameter.getOpenStyle().setTargetKey("flexpanelap");
        parameter.setFormId("hrec_innerlist");
        parameter.setCustomParam("id", this.getModel().getDataEntity().getPkValue());
        this.getView().showForm(parameter);
    }
}
