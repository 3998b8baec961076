/*
 * Each time data is bound, this puts a base configuration bill into edit mode on both the show
 * parameter and the bill view, after the parent's own binding. It also locks the number field of
 * system preset records.
 */
package kd.hdtc.hrec.formplugin.web.common.config;

import java.util.EventObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrdbs.formplugin.web.HDTCDataBaseEdit;

public class BaseConfigEditPlugin extends HDTCDataBaseEdit {
    private static final Log LOG = LogFactory.getLog(BaseConfigEditPlugin.class);

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        LOG.info("set base config bill status to EDIT, billId={}, entityNumber={} ",
                getModel().getDataEntity().getLong("id"), getModel().getDataEntity().getDataEntityType().getName());
        getView().getFormShowParameter().setStatus(OperationStatus.EDIT);
        ((IBillView) getView()).setBillStatus(BillOperationStatus.EDIT);
        // Boolean.TRUE.equals treats a null or non-Boolean issyspreset value as false, so only an
        // explicit true locks the number.
        boolean isSysPreset = Boolean.TRUE.equals(getModel().getValue("issyspreset"));
        if (isSysPreset) {
            getView().setEnable(Boolean.FALSE, "number");
        }
    }
}
