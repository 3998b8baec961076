// Host stand-in: a multiple employee field element.
package kd.bos.ext.hr.metadata.entity.businessfield;

public class MulEmployeeField extends EmployeeField {
}
