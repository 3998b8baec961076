// Host stand-in: the page of a bill, with its bill status.
package kd.bos.mvc.bill;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.mvc.FormRegistry.FormDef;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView implements IBillView {
    private BillOperationStatus billStatus = BillOperationStatus.ADDNEW;

    public BillView(FormDef def) {
        super(def);
    }

    @Override
    public void setBillStatus(BillOperationStatus status) {
        billStatus = status;
    }

    @Override
    public BillOperationStatus getBillStatus() {
        return billStatus;
    }
}
