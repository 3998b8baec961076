/*
 * Shows a dispatch result record with its raw result field hidden, and embeds the hrec_resultview
 * form in the flexpanelap container. It passes this record's primary key as id and the page's
 * entity id as bizentitynumber, which the result view uses to decide which record type to load.
 */
package kd.hdtc.hrec.formplugin.web.taskrecord;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.hdtc.hrdbs.formplugin.web.HDTCDataBaseEdit;

/**
 * @description 下发结果记录
 */
public final class BizEntityRecordEditPlugin extends HDTCDataBaseEdit {


    /**
     * Runs after binding so that the bound entity's primary key is available to pass to the result
     * view.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 隐藏结果字段
        this.getView().setVisible(false, "result");
        // 显示结果视图
        showResultView(this.getModel().getDataEntity().getPkValue());
    }

    private void showResultView(Object pkValue) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hrec_resultview");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("flexpanelap");
        parameter.setCustomParam("id", pkValue);
        parameter.setCustomParam("bizentitynumber", this.getView().getEntityId());
        this.getView().showForm(parameter);
    }
}
