// Host stand-in: a position field element: which base data it shows.
package kd.bos.ext.hr.metadata.entity.businessfield;

import kd.bos.metadata.entity.businessfield.BasedataField;

public class HRPositionField extends BasedataField {
    private String showBasedata;

    public String getShowBasedata() {
        return showBasedata;
    }
}
