// Host stand-in: a multiple base-data field element on a history-model entity.
package kd.bos.ext.hr.metadata.entity.businessfield;

import kd.bos.metadata.entity.businessfield.MulBasedataField;

public class MulHisModelBasedataField extends MulBasedataField {
}
