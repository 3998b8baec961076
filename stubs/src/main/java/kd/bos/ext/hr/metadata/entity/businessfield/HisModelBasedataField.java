// Host stand-in: a base-data field element on a history-model entity.
package kd.bos.ext.hr.metadata.entity.businessfield;

import kd.bos.metadata.entity.businessfield.BasedataField;

public class HisModelBasedataField extends BasedataField {
}
