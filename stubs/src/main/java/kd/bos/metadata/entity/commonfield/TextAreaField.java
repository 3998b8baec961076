// Host stand-in: a TextAreaField element.
package kd.bos.metadata.entity.commonfield;

public class TextAreaField extends TextField {
}
