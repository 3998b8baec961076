// Host stand-in: a CurrencyField element.
package kd.bos.metadata.entity.businessfield;

public class CurrencyField extends BasedataField {
}
