// Host stand-in: the control of a combo field, with the items set on it at run time.
package kd.bos.form.field;

import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems;

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
