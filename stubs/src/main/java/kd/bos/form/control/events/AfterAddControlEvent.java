// Host stand-in: a control was added to a designer page.
package kd.bos.form.control.events;

import java.util.EventObject;

public class AfterAddControlEvent extends EventObject {
    public AfterAddControlEvent(Object source) {
        super(source);
    }
}
