// Host stand-in: a MuliLangTextField element.
package kd.bos.metadata.entity.commonfield;

public class MuliLangTextField extends TextField {
}
