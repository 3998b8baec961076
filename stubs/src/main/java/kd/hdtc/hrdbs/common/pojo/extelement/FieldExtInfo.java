// Sibling-app replacement: the control and lock settings of a field's properties, by property.
package kd.hdtc.hrdbs.common.pojo.extelement;

import java.util.HashMap;
import java.util.Map;

public class FieldExtInfo {
    private Map<String, PropExtInfo> propExtInfoMap = new HashMap<>();

    public Map<String, PropExtInfo> getPropExtInfoMap() {
        return propExtInfoMap;
    }
}
