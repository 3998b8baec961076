// Host stand-in: the bean types a serializer knows (the stand-in's serializer needs none).
package kd.bos.dataentity.serialization;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;

public class ListDcxmlBinder {
    public ListDcxmlBinder(boolean onlyDbProperty, List<IDataEntityType> types) {
    }
}
