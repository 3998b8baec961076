// Host stand-in: turns a bean into plain maps and lists, a property per getter (a LocaleString
// becomes its map of languages).
package kd.bos.dataentity.serialization;

import java.util.Map;

import com.alibaba.fastjson.JSON;

public class DcJsonSerializer {
    public DcJsonSerializer(ListDcxmlBinder binder) {
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> serializeToMap(Object bean, Object context) {
        return (Map<String, Object>) JSON.toJSON(bean);
    }
}
