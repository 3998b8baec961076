// Host stand-in: the version of the domain model the designer works with.
package kd.bos.metadata.domainmodel;

public class DomainModelType {
    public static String getVersion() {
        return "1.0";
    }
}
