// Host stand-in: hears short-cut keys.
package kd.bos.form.control.events;

public interface ShortCutKeyListener {
    void keyDown(KeyPressArgs e);
}
