// Host stand-in: an employee field element: the employee entity type and its query list form.
package kd.bos.ext.hr.metadata.entity.businessfield;

import kd.bos.metadata.entity.businessfield.BasedataField;

public class EmployeeField extends BasedataField {
    private String employeeEntityName;
    private String billFormId;

    public String getEmployeeEntityName() {
        return employeeEntityName;
    }

    public String getBillFormId() {
        return billFormId;
    }
}
