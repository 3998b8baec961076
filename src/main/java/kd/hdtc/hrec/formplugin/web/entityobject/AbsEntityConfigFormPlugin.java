/*
 * Serves as the shared base for field-configuration forms built on the tree entry
 * "treeentryentity". enabledEntryFields walks every row and sets which columns can be edited,
 * based on the row's datatype, its owning isv, the inherit flag, fieldstatus and the original
 * entity's extension settings. doAddRow picks the parent row from the grid selection and hands off
 * to doAddRowData, which inserts the child row and seeds its field number through getFieldPrefix.
 * getFieldPrefix and getEntryPropPrefix both build unique numbers by scanning the current field
 * numbers plus a JSON set kept in the page cache under CACHE_ITEMS.
 */
package kd.hdtc.hrec.formplugin.web.entityobject;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.isv.ISVService;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.hdtc.hrdbs.common.exception.HRDBSBizException;
import kd.hdtc.hrdbs.common.pojo.extelement.FieldExtInfo;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hdtc.hrec.business.common.metadatafield.FieldTypeEnum;
import kd.hdtc.hrec.common.constants.bizentity.EntityconfigConstants;
import kd.hdtc.hrec.common.pojo.entityobject.EntityObjectShowParam;
import kd.hdtc.hrec.formplugin.web.common.metadatafield.fielditem.FieldEditabilityHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * description: 字段配置公共表单抽象类
 */
public abstract class AbsEntityConfigFormPlugin extends HRDataBaseEdit implements EntityconfigConstants {
    // 允许编辑扩展属性的字段类型
    protected static final Set<String> EDITABLE_FIELD_TYPES = new HashSet<>(Arrays.asList(
            FieldTypeEnum.TEXTFIELD.getType(),
            FieldTypeEnum.MULILANGTEXTFIELD.getType(),
            FieldTypeEnum.BASEDATAFIELD.getType(),
            FieldTypeEnum.MULBASEDATAFIELD.getType(),
            FieldTypeEnum.BASEDATAPROPFIELD.getType(),
            FieldTypeEnum.COMBOFIELD.getType(),
            FieldTypeEnum.MULCOMBOFIELD.getType(),
            FieldTypeEnum.DECIMALFIELD.getType(),
            FieldTypeEnum.AMOUNTFIELD.getType(),
            FieldTypeEnum.BILLSTATUSFIELD.getType(),
            FieldTypeEnum.TEXTAREAFIELD.getType(),
            FieldTypeEnum.ASSISTANTFIELD.getType(),
            FieldTypeEnum.HISBASEDATAFIELD.getType(),
            FieldTypeEnum.MULHISMODELBASEDATAFIELD.getType(),
            FieldTypeEnum.EMPLOYEEFIELD.getType(),
            FieldTypeEnum.MULEMPLOYEEFIELD.getType(),
            FieldTypeEnum.HR_POSITIONFIELD.getType(),
            FieldTypeEnum.HR_MULPOSITIONFIELD.getType()));

    /**
     * Must run after the entry rows are loaded, because it only changes enablement for rows that
     * exist at call time.
     */
    protected void enabledEntryFields() {
        String currIsv = ISVServiceHelper.getISVInfo().getId();
        DynamicObjectCollection propEntry = getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity");
        EntityObjectShowParam formShowParam = EntityObjectUtils.getFormShowParam(this.getView());
        String originalEntityNumber = formShowParam.getOriginalEntityNumber();
        // Extension settings of the original entity, looked up per field number to decide whether
        // mustinput may be edited.
        Map<String, FieldExtInfo> fieldExtInfoMap = MetadataUtils.getFieldExtElements(originalEntityNumber);
        for (int rowIndex = 0; rowIndex < propEntry.size(); ++rowIndex) {
            DynamicObject entryRow = propEntry.get(rowIndex);
            // Root and billhead rows are structural nodes, so all five editable columns are
            // locked.
            if (StringUtils.equalsAny(entryRow.getString("datatype"),
                    "root",
                    "billhead")) {
                getView().setEnable(Boolean.FALSE, rowIndex,
                        "fieldnumber",
                        "fieldname",
                        "fieldtype",
                        "mustinput",
                        "fieldextattrname");
            } else if (!HRStringUtils.equals(this.getView().getFormShowParameter().getFormId(), "hrec_entityconfig_orgbill")
                    || !entryRow.getBoolean("imported")) {
                // This branch is reached unless the form is hrec_entityconfig_orgbill and the row
                // is imported; such imported rows get no enable calls at all.
                String fieldNumber = entryRow.getString("fieldnumber");
                String fieldType = entryRow.getString("fieldtype");
                // Numbers containing entryboid lock number, type and extension attribute, but
                // leave name and mustinput unchanged.
                if (fieldNumber.contains("entryboid")) {
                    getView().setEnable(Boolean.FALSE, rowIndex,
                            "fieldnumber",
                            "fieldtype",
                            "fieldextattrname");
                } else {
                    boolean isCurrentIsv = currIsv.equals(entryRow.getString("fieldisv"));
                    boolean inherit = entryRow.getBoolean("inherit");
                    // Only a fieldstatus of exactly "0" counts as not edited; any other value,
                    // including null, sets isEdit.
                    boolean isEdit = !"0".equals(entryRow.getString("fieldstatus"));
                    FieldExtInfo fieldExtInfo = FieldEditabilityHelper.getFieldExtInfo(fieldExtInfoMap, fieldNumber);
                    boolean stdMustInput = entryRow.getBoolean("mustinput");
                    // A null result means the extension has no setting for this field, and the
                    // status-based default below then applies.
                    Boolean extEditable = FieldEditabilityHelper.calcEntryFieldEditable(fieldExtInfo, stdMustInput);
                    // Entity rows never allow their number, type, extension attribute or datatype
                    // to change; the name can change only when the row belongs to the current isv
                    // and is not inherited.
                    if (StringUtils.equals(entryRow.getString("datatype"), "entity")) {
                        getView().setEnable(Boolean.FALSE, rowIndex,
                                "fieldnumber",
                                "fieldtype",
                                "fieldextattrname",
                                "datatype");
                        getView().setEnable(isCurrentIsv && !inherit, rowIndex, "fieldname");
                    } else {
                        // 限制文档化字段属性可编辑性
                        boolean fieldExtAttrEditable = EDITABLE_FIELD_TYPES.contains(fieldType);
                        getView().setEnable(fieldExtAttrEditable, rowIndex, "fieldextattrname");
                        // An already-edited field keeps its number and type fixed; a new one
                        // (status "0") opens number, name and type.
                        if (isEdit) {
                            getView().setEnable(Boolean.FALSE, rowIndex, "fieldnumber", "fieldtype");
                            getView().setEnable(isCurrentIsv && !inherit, rowIndex, "fieldname");
                        } else {
                            getView().setEnable(Boolean.TRUE, rowIndex, "fieldnumber", "fieldname", "fieldtype");
                        }
                        // 当前isv的字段必填可编辑；否则优先取扩展配置，缺省按字段状态判断
                        boolean defaultMustInputEditable = !isEdit;
                        // Example: a field from another isv with extEditable null and isEdit true
                        // gives false, so mustinput is locked; with extEditable TRUE it is
                        // unlocked whatever the status.
                        boolean mustInputEditable = isCurrentIsv
                                || (extEditable != null ? extEditable : defaultMustInputEditable);
                        // 校正附件字段是否可编辑，附件字段无论如何都不可编辑
                        mustInputEditable = !FieldTypeEnum.ATTACHMENTPANEL.getType().equals(fieldType) && mustInputEditable;
                        getView().setEnable(mustInputEditable, rowIndex, "mustinput");
                    }
                }
            }
        }
    }

    /**
     * 新增字段行
     */
    protected void doAddRow() {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        TreeEntryGrid grid = getControl("treeentryentity");
        int[] selectRows = grid.getSelectRows();
        // Selecting several rows is refused with a tip; zero or one selected row continues.
        if (selectRows.length > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选中一行执行新增行操作。", "EntityConfigFormPlugin_2", "hdtc-hrec-formplugin"));
            return;
        }
        String isv = ISVService.getISVInfo().getId();
        DynamicObjectCollection fieldEntry = dataEntity.getDynamicObjectCollection("treeentryentity");
        // 第二行为单据头，默认作为父节点
        DynamicObject selectedRow = fieldEntry.get(1);
        // 选中第一行，或未选中
        if (selectRows.length == 0 || selectRows[0] == 0) {
            doAddRowData(selectedRow.getLong("id"), "headfield", isv);
        } else {
            selectedRow = fieldEntry.get(selectRows[0]);
            // 子字段不能添加
            if (StringUtils.equalsAny(selectedRow.getString("datatype"), "headfield", "entityfield")) {
                this.doAddRowData(selectedRow.getLong("pid"), selectedRow.getString("datatype"), isv);
            } else {
                // Selecting billhead adds a headfield child; selecting any other container row,
                // such as an entity, adds an entityfield child.
                String dataType = "billhead".equals(selectedRow.getString("datatype")) ?
                        "headfield" : "entityfield";
                this.doAddRowData(selectedRow.getLong("id"), dataType, isv);
            }
        }
    }

    /**
     * 设置新行默认数据并展开到选中行
     */
    protected int doAddRowData(long pid, String dataType, String isv) {
        // Returns the index of the inserted row; the caller must pass the id of an existing row as
        // pid.
        DynamicObject dataEntity = getModel().getDataEntity(true);
        TreeEntryGrid grid = getControl("treeentryentity");
        DynamicObjectCollection fieldEntry = dataEntity.getDynamicObjectCollection("treeentryentity");
        for (DynamicObject field : fieldEntry) {
            // 寻找在DynamicObject中的位置
            if (field.getLong("id") == pid) {
                // seq is 1-based, so rowKey is the parent's 0-based index; a parent with seq 2
                // gives rowKey 1.
                int rowKey = field.getInt("seq") - 1;
                int newEntryRow = getModel().insertEntryRow("treeentryentity", rowKey);
                getModel().setValue("pid", pid, newEntryRow);
                getModel().setValue("datatype", dataType, newEntryRow);
                // A null prefix makes getFieldPrefix use the default isv + "_field" form.
                getModel().setValue("fieldnumber", this.getFieldPrefix(isv, null), newEntryRow);
                getModel().setValue("fieldisv", isv, newEntryRow);
                // The parent is expanded first so the new child is visible when it gets selected.
                grid.expand(rowKey);
                grid.selectRows(newEntryRow);
                return newEntryRow;
            }
        }
        // Reached only when no row's id equals pid.
        throw new HRDBSBizException(ResManager.loadKDString("未找到指定的父节点。", "EntityConfigFormPlugin_7", "hdtc-hrec-formplugin"));
    }

    protected String getFieldPrefix(String isv, String fieldPrefix) {
        // An empty prefix falls back to isv + "_field".
        if (StringUtils.isEmpty(fieldPrefix)) {
            fieldPrefix = isv + "_" + "field";
        }

        String cachedItemsJson = getView().getPageCache().get("CACHE_ITEMS");
        Set<String> entryKeySet = getModel().getDataEntity().getDynamicObjectCollection("treeentryentity").stream()
                .map(dy -> dy.getString("fieldnumber")).collect(Collectors.toSet());
        // Numbers kept in the page cache count as taken too, so a number already listed under
        // CACHE_ITEMS is never handed out again.
        if (StringUtils.isNotEmpty(cachedItemsJson)) {
            Set<String> cachedItemKeys = SerializationUtils.fromJsonString(cachedItemsJson, Set.class);
            entryKeySet.addAll(cachedItemKeys);
        }

        String finalFieldPrefix = fieldPrefix;
        // Example: prefix abc_field with abc_field001, abc_field007 and abc_fieldx present; only
        // the first two have all-digit tails, giving 2 and 8, so abc_field008 is returned. With no
        // matches the result is abc_field001.
        int suffix = entryKeySet.stream().filter(key -> key.startsWith(finalFieldPrefix)
                        && NumberUtils.isDigits(key.substring(finalFieldPrefix.length())))
                .map(s -> Integer.parseInt(s.substring(finalFieldPrefix.length())) + 1)
                .max(Comparator.naturalOrder()).orElse(1);
        // %03d pads to three digits but does not cap them, so a suffix of 1000 yields four digits.
        return fieldPrefix + String.format("%03d", suffix);
    }

    /**
     * 分录属性字段编号前缀
     * 逻辑: entry_ + 去除isv前缀后实体编号第一个下划线后的部分，已存在时追加3位数字编号
     *
     * @param isv 供应商标识
     * @return 字段编号前缀
     */
    protected String getEntryPropPrefix(String isv) {
        String entityNumber = getModel().getDataEntity().getString("number");
        // 去除实体编号的isv前缀 (例如: hrpi_employee -> employee)
        String isvPrefix = isv + "_";
        // The isv prefix is stripped only when isv is non-empty and the number actually starts
        // with it.
        if (StringUtils.isNotEmpty(isv) && entityNumber.startsWith(isvPrefix)) {
            entityNumber = entityNumber.substring(isvPrefix.length());
        }
        // 取第一个下划线后面的部分
        String numberSuffix = entityNumber.contains("_") ? entityNumber.substring(entityNumber.indexOf("_") + 1) : entityNumber;

        // 逻辑: entry_ + 实体编号后缀
        String basePrefix = "entry" + "_" + numberSuffix;

        // 1.编号不能超过20位
        final int MAX_LEN = 20;
        final int SUFFIX_LEN = 4; // 下划线1位 + 数字3位
        // The first 20 characters are kept, so the base itself never exceeds the limit.
        if (basePrefix.length() > MAX_LEN) {
            basePrefix = basePrefix.substring(0, MAX_LEN);
        }
        // 2.获取当前所有属性编号
        Set<String> entryKeySet = getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity").stream()
                .map(dy -> dy.getString("fieldnumber"))
                .collect(Collectors.toSet());
        String cachedItemsJson = getView().getPageCache().get("CACHE_ITEMS");
        if (StringUtils.isNotEmpty(cachedItemsJson)) {
            Set<String> cachedItemKeys = SerializationUtils.fromJsonString(cachedItemsJson, Set.class);
            entryKeySet.addAll(cachedItemKeys);
        }
        // 3.第一个不存在直接返回
        if (!entryKeySet.contains(basePrefix)) {
            // A base that is not yet used is returned without any numeric suffix.
            return basePrefix;
        }
        // 4.加上后缀超长时截取，添加下划线
        if (basePrefix.length() + SUFFIX_LEN > MAX_LEN) {
            // Example: an 18-character base fails 18 + 4 <= 20, so it becomes 16 characters plus
            // an underscore, and adding three digits gives exactly 20.
            basePrefix = basePrefix.substring(0, MAX_LEN - SUFFIX_LEN) + "_";
        }
        // 5.找同样的最大的
        String finalBasePrefix = basePrefix;
        // The bare base has an empty tail, which is not all digits, so it is skipped; with only
        // entry_entity taken the result is entry_entity001.
        int nextSuffix = entryKeySet.stream()
                .filter(key -> key.startsWith(finalBasePrefix)
                        && NumberUtils.isDigits(key.substring(finalBasePrefix.length())))
                .map(s -> Integer.parseInt(s.substring(finalBasePrefix.length())) + 1)
                .max(Comparator.naturalOrder())
                .orElse(1);

        return finalBasePrefix + String.format("%03d", nextSuffix);
    }
}
