// Host stand-in: a short-cut key was pressed.
package kd.bos.form.control.events;

import java.util.EventObject;

public class KeyPressArgs extends EventObject {
    public KeyPressArgs(Object source) {
        super(source);
    }
}
