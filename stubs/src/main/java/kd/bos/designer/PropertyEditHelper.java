// Host stand-in: the entity items of the form a designer page edits. Outside the designer, as
// every page of the stand-in is, there are none.
package kd.bos.designer;

import kd.bos.form.IFormView;

public class PropertyEditHelper {
    public Object getEntityMeta(IFormView view) {
        return null;
    }
}
