/*
 * Lists task details and, when opened with an id custom parameter as the task record page does,
 * narrows the list to that task and hides the toolbar and filter panel. The logrecord operation
 * opens the result view modally for a selected detail. It passes that detail's key and the list's
 * bill form id, so the view loads a task detail and not a business entity record.
 */
package kd.hdtc.hrec.formplugin.web.taskrecord;

import com.google.common.collect.Lists;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrdbs.formplugin.web.HDTCDataBaseList;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @description 任务明细列表
 */
public final class TaskDetailListPlugin extends HDTCDataBaseList {


    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        Object taskRecordId = this.getView().getFormShowParameter().getCustomParam("id");
        // 从任务记录打开时隐藏工具栏和过滤面板
        if (taskRecordId != null) {
            this.getView().setVisible(Boolean.FALSE, "toolbarap");
            this.getView().setVisible(Boolean.FALSE, "filtercontainerap");
        }
    }


    @Override
    public void setFilter(SetFilterEvent filterEvent) {
        super.setFilter(filterEvent);
        Object taskRecordId = this.getView().getFormShowParameter().getCustomParam("id");
        // Without an id, the list keeps only the base filters. With an id, the custom filters are
        // set to a single condition that matches task.id against that id.
        if (null != taskRecordId) {
            filterEvent.setCustomQFilters(Lists.newArrayList(
                    new QFilter("task.id", "=", taskRecordId)
            ));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOp = (FormOperate) args.getSource();
        String operateKey = formOp.getOperateKey();
        if (HRStringUtils.equals(operateKey, "logrecord")) {
            // Only the first selected row's key is used, so when several rows are selected the
            // view shows just the first one.
            Object primaryKeyValue = args.getListSelectedData().getPrimaryKeyValues()[0];
            showResultView(primaryKeyValue);
        }
    }

    private void showResultView(Object primaryKeyValue) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hrec_resultview");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("id", primaryKeyValue);
        parameter.setCustomParam("bizentitynumber", ((ListView) this.getView()).getBillFormId());
        this.getView().showForm(parameter);
    }
}
