// Host stand-in: hears controls added to a designer page.
package kd.bos.form.control.events;

public interface AfterAddControlListener {
    default void afterAddControl(AfterAddControlEvent e) {
    }
}
