// Host stand-in: a OrgField element.
package kd.bos.metadata.entity.businessfield;

public class OrgField extends BasedataField {
}
