// Host stand-in: a multiple-choice combo field element.
package kd.bos.metadata.entity.commonfield;

public class MulComboField extends ComboField {
}
