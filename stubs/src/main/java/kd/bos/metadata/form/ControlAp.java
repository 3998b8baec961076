// Host stand-in: a control element of form metadata.
package kd.bos.metadata.form;

import kd.bos.metadata.AbstractElement;

public class ControlAp<T> extends AbstractElement {
}
