// Host stand-in: a multiple position field element.
package kd.bos.ext.hr.metadata.entity.businessfield;

public class HRMulPositionField extends HRPositionField {
}
