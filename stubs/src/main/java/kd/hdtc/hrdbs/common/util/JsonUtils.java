// Sibling-app replacement: JSON through fastjson.
package kd.hdtc.hrdbs.common.util;

import com.alibaba.fastjson.JSON;

public class JsonUtils {
    public static String toStr(Object value) {
        return JSON.toJSONString(value);
    }

    public static <T> T castType(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
