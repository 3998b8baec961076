// Host stand-in: the state of a record: the properties that hold a value.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DataEntityState {
    private final Set<String> setProperties;

    DataEntityState(Set<String> setProperties) {
        this.setProperties = setProperties;
    }

    public List<String> getBizChangedProperties() {
        return new ArrayList<>(setProperties);
    }
}
