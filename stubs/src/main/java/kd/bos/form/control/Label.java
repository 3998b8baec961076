// Host stand-in: a label.
package kd.bos.form.control;

public class Label extends Control {
}
