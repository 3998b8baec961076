// Host stand-in: the view of a bill page.
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {
    void setBillStatus(BillOperationStatus status);

    BillOperationStatus getBillStatus();
}
