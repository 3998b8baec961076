package kd.hdtc.hrec.common.utils;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 字段编号生成：the next free number of an imported field, {isv}_b_field{NNN} before a change and
 * {isv}_a_field{NNN} after it (no ISV part for kingdee).
 */
public final class FieldPrefixUtil {
    private FieldPrefixUtil() {
    }

    /**
     * @param fieldPrefix     a prefix to use instead of the default one, when not empty
     * @param cacheItemsJson  JSON array of the item keys of the entity, taken too
     */
    public static String computeFieldPrefix(String isvId, String fieldPrefix, DynamicObjectCollection treeEntryEntity,
                                            String cacheItemsJson, boolean before) {
        String prefix = StringUtils.isNotEmpty(fieldPrefix) ? fieldPrefix
                : ("kingdee".equals(isvId) ? "" : isvId + "_") + (before ? "b" : "a") + "_field";
        Set<String> taken = new HashSet<>();
        treeEntryEntity.stream().map(row -> row.getString("fieldnumber")).filter(Objects::nonNull).forEach(taken::add);
        if (StringUtils.isNotEmpty(cacheItemsJson)) {
            List<String> cachedKeys = JSON.parseArray(cacheItemsJson, String.class);
            taken.addAll(cachedKeys);
        }
        int next = taken.stream().filter(key -> key.startsWith(prefix) && NumberUtils.isDigits(key.substring(prefix.length())))
                .map(key -> Integer.parseInt(key.substring(prefix.length())) + 1)
                .max(Comparator.naturalOrder()).orElse(1);
        return prefix + String.format("%03d", next);
    }
}
