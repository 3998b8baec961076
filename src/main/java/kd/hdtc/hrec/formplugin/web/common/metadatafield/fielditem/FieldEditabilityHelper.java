/*
 * Decides whether the fields of a metadata-field edit dialog may be changed, based on the
 * controlType and lockType of the edited field's extension properties. A plugin passes its view,
 * its custom params and the names of its page fields to applyFieldEditability. That method skips
 * extension fields and loads the entity's FieldExtInfo map through MetadataUtils. It then picks
 * the entry for the field key and gets one boolean per page field from calcPageFieldsEditable,
 * which it pushes to the view with setEnable. calcMustInputEditable holds the shared decision
 * rule. calcEntryFieldEditable and isSpecialLock apply the same rule to the MustInput property or
 * to a single property. Every member is static, and nothing is shared between calls except the
 * logger.
 */
package kd.hdtc.hrec.formplugin.web.common.metadatafield.fielditem;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrdbs.common.pojo.extelement.FieldExtInfo;
import kd.hdtc.hrdbs.common.pojo.extelement.PropExtInfo;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

/**
 * 字段编辑能力判断的公共工具类
 * <p>
 * 用于 HREmployeeItemsEditPlugin、HRPersonItemsEditPlugin、
 * TextItemsEditPlugin 等字段编辑插件的编辑状态设置逻辑复用。
 * <p>
 * 核心计算规则：
 * <pre>
 * 第一步：根据 controlType 确定可编辑状态
 *   unlock  → 完全解锁，可直接编辑
 *   lock    → 完全锁定，不可编辑
 *   defaults → 跳转第二步
 *
 * 第二步：根据 lockType 确定默认状态（当 controlType == defaults 时）
 *   unlock       → 可编辑
 *   lock         → 不可编辑
 *   speciallock  → 可编辑（分录字段时取标准必录状态的反值）
 * </pre>
 * <p>
 * 功能包括：
 * <ul>
 *   <li>获取字段扩展信息</li>
 *   <li>计算字段编辑状态</li>
 *   <li>设置单个或多个字段的编辑状态</li>
 * </ul>
 *
 */
public final class FieldEditabilityHelper {

    /**
     * The only output is debug lines written while editability is applied, and they are built only
     * when debug logging is on.
     */
    private static final Log LOG = LogFactory.getLog(FieldEditabilityHelper.class);

    private FieldEditabilityHelper() {
        // 工具类，禁止实例化
    }

    // ==================== 控制类型常量 ====================

    /** 控制类型：解锁 */
    public static final String LOCK_TYPE_UNLOCK = "unlock";
    /** 控制类型：锁定 */
    public static final String LOCK_TYPE_LOCK = "lock";
    /** 控制类型：特殊锁定 */
    public static final String LOCK_TYPE_SPECIAL_LOCK = "speciallock";
    /** 控制类型：默认值控制（需进一步根据 lockType 判断） */
    public static final String CONTROL_TYPE_DEFAULTS = "defaults";

    // ==================== customParam 键常量 ====================

    /** customParam 键：实体编号 */
    public static final String ENTITY_NUMBER = "entityNumber";
    /** customParam 键：字段 Key */
    public static final String FIELD_NUMBER = "fieldNumber";
    /** customParam 键：是否扩展字段 */
    public static final String IS_EXTEND = "isExtend";

    // ==================== 扩展属性 Key 常量 ====================

    /** 扩展属性 Key：必录项属性 */
    public static final String PROP_KEY_MUSTINPUT = "MustInput";
    /** 扩展属性 Key：字段类型 */
    public static final String PROP_KEY_FIELDTYPE = "fieldtype";

    /**
     * 根据字段扩展信息设置页面字段编辑状态（复用公共逻辑）
     * <p>
     * 扩展字段（isExtend = true）不做处理；否则根据 entityNumber、fieldNumber 获取字段扩展信息，
     * 按 {@link #calcPageFieldsEditable(FieldExtInfo, String[])} 的结果设置各页面字段的编辑状态。
     *
     * @param view          表单视图，用于设置编辑状态
     * @param customParam   自定义参数，包含 entityNumber、fieldNumber、isExtend 等
     * @param pageFields    需要设置编辑状态的页面字段名称（可变参数）
     */
    public static void applyFieldEditability(IFormView view, Map<String, Object> customParam, String... pageFields) {
        // Any missing input ends the call before the view is touched, so every field keeps the
        // enabled state the form already had.
        if (view == null || CollectionUtils.isEmpty(customParam) || pageFields == null || pageFields.length == 0) {
            return;
        }

        // Only a Boolean TRUE value counts; a missing key or the string "true" is treated as a
        // standard field and processing continues.
        if (Boolean.TRUE.equals(customParam.get(IS_EXTEND))) {
            return;
        }

        // The params must hold Strings under these keys, because any other type fails at the cast.
        String entityNumber = (String) customParam.get(ENTITY_NUMBER);
        String fieldKey = (String) customParam.get(FIELD_NUMBER);
        if (entityNumber == null || entityNumber.isEmpty() || fieldKey == null || fieldKey.isEmpty()) {
            return;
        }

        // Each lookup returns null on a miss, and any null stops the method without changing the
        // view.
        Map<String, FieldExtInfo> fieldExtInfoMap = getFieldExtInfoMap(entityNumber);
        if (fieldExtInfoMap == null) {
            return;
        }
        FieldExtInfo fieldExtInfo = getFieldExtInfo(fieldExtInfoMap, fieldKey);
        if (fieldExtInfo == null) {
            return;
        }

        // Null here means that none of the requested page fields has an extension property, so
        // nothing is enabled or disabled.
        Map<String, Boolean> editableMap = calcPageFieldsEditable(fieldExtInfo, pageFields);
        if (editableMap == null) {
            return;
        }
        // Only page fields that had a property entry appear in the map, so the other fields are
        // left untouched.
        for (Map.Entry<String, Boolean> entry : editableMap.entrySet()) {
            String pageField = entry.getKey();
            Boolean editable = entry.getValue();
            // The property map is searched with the name as given, but the control is addressed in
            // lower case, so "MaxLength" is found as "MaxLength" and enabled as "maxlength".
            view.setEnable(editable, pageField.toLowerCase());

            if (LOG.isDebugEnabled()) {
                LOG.debug("设置字段[{}]编辑状态: {}", pageField, editable);
            }
        }
    }

    /**
     * 根据字段扩展属性判断字段是否可编辑
     * <p>
     * 规则：
     * <ol>
     *   <li>如果 controlType == "unlock" → 返回 true（完全解锁，可编辑）</li>
     *   <li>如果 controlType == "lock" → 返回 false（完全锁定，不可编辑）</li>
     *   <li>如果 controlType == "defaults"：
     *     <ul>
     *       <li>查看 lockType 默认状态：
     *         <ul>
     *           <li>"unlock" → 返回 true（可编辑）</li>
     *           <li>"lock" → 返回 false（不可编辑）</li>
     *           <li>"speciallock" → 返回 true（可编辑）</li>
     *         </ul>
     *       </li>
     *     </ul>
     *   </li>
     *   <li>其他情况 → 默认返回 true</li>
     * </ol>
     *
     * @param propExtInfo 字段扩展属性信息，可为 null
     * @return true-可编辑，false-不可编辑
     */
    public static boolean calcMustInputEditable(PropExtInfo propExtInfo) {

        // With no property info there is no restriction, so the field stays editable.
        if (propExtInfo == null) {
            return true;
        }

        String controlType = propExtInfo.getControlType();
        String lockType = propExtInfo.getLockType();

        // Comparisons ignore case, and a null controlType matches no constant, so a missing or
        // unknown value falls through to the final true.
        if (LOCK_TYPE_UNLOCK.equalsIgnoreCase(controlType)) {
            return true;
        }

        if (LOCK_TYPE_LOCK.equalsIgnoreCase(controlType)) {
            return false;
        }

        // Example: controlType "DEFAULTS" with lockType "lock" misses the first two checks,
        // matches here and returns false.
        if (CONTROL_TYPE_DEFAULTS.equalsIgnoreCase(controlType)) {
            if (LOCK_TYPE_UNLOCK.equalsIgnoreCase(lockType)) {
                return true;
            }
            if (LOCK_TYPE_LOCK.equalsIgnoreCase(lockType)) {
                return false;
            }
            // Unlike calcEntryFieldEditable, which negates stdMustInput in this case, this method
            // always yields true for speciallock.
            if (LOCK_TYPE_SPECIAL_LOCK.equalsIgnoreCase(lockType)) {
                // 特殊锁定时仍可编辑
                return true;
            }
        }

        // 其他情况默认可编辑
        return true;
    }

    /**
     * 根据字段扩展信息计算页面字段的编辑状态
     * <p>
     * 对存在扩展属性的页面字段按 {@link #calcMustInputEditable(PropExtInfo)} 计算编辑状态。
     *
     * @param fieldExtInfo 字段扩展信息，可为 null
     * @param pageFields   需要设置编辑状态的页面字段名称
     * @return 字段编辑状态映射（Map<字段名称, 是否可编辑>），无可计算字段时返回 null
     */
    public static Map<String, Boolean> calcPageFieldsEditable(FieldExtInfo fieldExtInfo,
            String[] pageFields) {
        // It returns null instead of an empty map, so applyFieldEditability needs only one null
        // check to skip the whole update.
        if (fieldExtInfo == null || pageFields == null || pageFields.length == 0) {
            return null;
        }

        Map<String, PropExtInfo> propExtInfoMap = fieldExtInfo.getPropExtInfoMap();
        if (CollectionUtils.isEmpty(propExtInfoMap)) {
            return null;
        }

        Map<String, Boolean> result = new HashMap<>();
        for (String pageField : pageFields) {
            // Page field names are used as property keys exactly, including their case.
            PropExtInfo propExtInfo = propExtInfoMap.get(pageField);
            if (propExtInfo != null) {
                Boolean enabled = calcMustInputEditable(propExtInfo);
                result.put(pageField, enabled);
            }
        }

        // An empty result becomes null. Example: for fields {"MaxLength","MinLength"} where only
        // MaxLength has a property, the result is {MaxLength=…} alone.
        return result.isEmpty() ? null : result;
    }

    /**
     * 根据字段扩展信息中的 MustInput 扩展属性计算分录字段的编辑状态
     * <p>
     * 规则：
     * <ol>
     *   <li>如果 controlType == "unlock" → 返回 true（完全解锁，可编辑）</li>
     *   <li>如果 controlType == "lock" → 返回 false（完全锁定，不可编辑）</li>
     *   <li>如果 controlType == "defaults"：
     *     <ul>
     *       <li>查看 lockType 默认状态：
     *         <ul>
     *           <li>"unlock" → 返回 true（可编辑）</li>
     *           <li>"lock" → 返回 false（不可编辑）</li>
     *           <li>"speciallock" → 返回 !stdMustInput（取反）</li>
     *         </ul>
     *       </li>
     *     </ul>
     *   </li>
     *   <li>其他情况 → 默认返回 true</li>
     * </ol>
     *
     * @param fieldExtInfo    字段扩展信息，可为 null
     * @param stdMustInput     标准字段的必填项状态（用于 speciallock 情况下的取反计算）
     * @return true-可编辑，false-不可编辑；如果 fieldExtInfo 为 null 或没有 MustInput 扩展属性则返回 null
     */
    public static Boolean calcEntryFieldEditable(FieldExtInfo fieldExtInfo, boolean stdMustInput) {
        // It returns null, not false, when there is nothing to decide, so a caller can tell "no
        // rule" apart from "locked".
        if (fieldExtInfo == null) {
            return null;
        }

        Map<String, PropExtInfo> propExtInfoMap = fieldExtInfo.getPropExtInfoMap();
        if (CollectionUtils.isEmpty(propExtInfoMap)) {
            return null;
        }

        // Only the MustInput property is consulted, whichever field is being edited.
        PropExtInfo mustInputPropExtInfo = propExtInfoMap.get(PROP_KEY_MUSTINPUT);
        if (mustInputPropExtInfo == null) {
            return null;
        }

        String controlType = mustInputPropExtInfo.getControlType();
        String lockType = mustInputPropExtInfo.getLockType();

        // 情况1: controlType = "unlock" -> 永远可编辑
        if (LOCK_TYPE_UNLOCK.equalsIgnoreCase(controlType)) {
            return true;
        }

        // 情况2: controlType = "lock" -> 永远不可编辑
        if (LOCK_TYPE_LOCK.equalsIgnoreCase(controlType)) {
            return false;
        }

        // 情况3: controlType = "defaults" -> 根据 lockType 进一步判断
        if (CONTROL_TYPE_DEFAULTS.equalsIgnoreCase(controlType)) {
            if (LOCK_TYPE_UNLOCK.equalsIgnoreCase(lockType)) {
                return true;
            }
            if (LOCK_TYPE_LOCK.equalsIgnoreCase(lockType)) {
                return false;
            }
            // Example: stdMustInput true returns false and stdMustInput false returns true.
            if (LOCK_TYPE_SPECIAL_LOCK.equalsIgnoreCase(lockType)) {
                // 特殊处理: 取反标准字段的必填项状态
                return !stdMustInput;
            }
        }

        // 其他情况默认可编辑
        return true;
    }

    /**
     * 检查指定页面字段是否处于特殊锁定状态
     * <p>
     * 特殊锁定也就是controlType为defaults且lockType为speciallock。
     *
     * @param fieldExtInfo 字段扩展信息，可为 null
     * @param pageField    页面字段名称
     * @return true 表示该字段处于特殊锁定状态，false 表示不处于特殊锁定状态
     */
    public static boolean isSpecialLock(FieldExtInfo fieldExtInfo, String pageField) {
        // A null field name, an empty property map or a missing property all read as not
        // special-locked.
        if (fieldExtInfo == null || pageField == null) {
            return false;
        }

        Map<String, PropExtInfo> propExtInfoMap = fieldExtInfo.getPropExtInfoMap();
        if (CollectionUtils.isEmpty(propExtInfoMap)) {
            return false;
        }

        PropExtInfo propExtInfo = propExtInfoMap.get(pageField);
        if (propExtInfo == null) {
            return false;
        }

        // 检查 controlType 是否为 defaults 且 lockType 是否为 speciallock
        return CONTROL_TYPE_DEFAULTS.equalsIgnoreCase(propExtInfo.getControlType())
                && LOCK_TYPE_SPECIAL_LOCK.equalsIgnoreCase(propExtInfo.getLockType());
    }

    // ==================== 数据获取方法 ====================

    /**
     * 根据实体编号获取字段扩展信息
     * <p>
     * 调用 {@link MetadataUtils#getFieldExtElements(String)} 获取扩展元素。
     *
     * @param entityNumber 实体编号
     * @return 字段扩展信息映射（Map<字段编号, FieldExtInfo>），如果 entityNumber 为空则返回 null
     */
    public static Map<String, FieldExtInfo> getFieldExtInfoMap(String entityNumber) {
        // An empty number returns null before any metadata lookup is made.
        if (entityNumber == null || entityNumber.isEmpty()) {
            return null;
        }
        // The result of MetadataUtils is passed through unchanged, and applyFieldEditability
        // treats null as no extension info.
        return MetadataUtils.getFieldExtElements(entityNumber);
    }

    /**
     * 根据字段编号获取单个字段的扩展信息
     *
     * @param fieldExtInfoMap 字段扩展信息映射，可为 null
     * @param fieldNumber     字段编号
     * @return 字段扩展信息，如果 fieldExtInfoMap 或 fieldNumber 为空则返回 null
     */
    public static FieldExtInfo getFieldExtInfo(Map<String, FieldExtInfo> fieldExtInfoMap,
            String fieldNumber) {
        if (fieldExtInfoMap == null || fieldNumber == null || fieldNumber.isEmpty()) {
            return null;
        }
        // This is an exact-key match, and a field number absent from the map yields null.
        return fieldExtInfoMap.get(fieldNumber);
    }

}
