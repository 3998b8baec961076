// Sibling-app replacement: a metadata record: its id and number.
package kd.hdtc.hrdbs.business.domain.metadata.impl.bo;

public class MetadataBo {
    private final String id;
    private final String number;

    public MetadataBo(String id, String number) {
        this.id = id;
        this.number = number;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }
}
