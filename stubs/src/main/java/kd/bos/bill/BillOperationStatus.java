// Host stand-in: the status of a bill page.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT
}
