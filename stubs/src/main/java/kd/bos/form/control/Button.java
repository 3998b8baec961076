// Host stand-in: a button.
package kd.bos.form.control;

public class Button extends Control {
}
