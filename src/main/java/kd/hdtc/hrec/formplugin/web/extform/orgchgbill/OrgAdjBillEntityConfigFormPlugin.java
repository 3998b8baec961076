/*
 * Backs the configuration page of the organization change bill, where a tree entry lists the
 * bill's fields and extra fields of the "haos_adminorg" entity can be added to it. After a
 * successful "add_fromorg" operation it opens the "hrec_showextfields" modal and passes it the
 * entity number and the field numbers already in the tree entry. When that modal closes with a
 * list of FieldInfoBO, closedCallBack inserts one tree-entry row per field under the
 * "entryentity_all" row, fills the row from metadata, and locks its identity columns. During that
 * insert a page-cache flag marks the batch, and the "next" operation clears sync on every
 * non-"kingdee" row.
 */
package kd.hdtc.hrec.formplugin.web.extform.orgchgbill;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.businessfield.OrgField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hdtc.hrec.business.common.metadatafield.parse.IMetaDataFieldParser;
import kd.hdtc.hrec.business.common.metadatafield.parse.MetaDataFieldParserFactory;
import kd.hdtc.hrec.common.constants.bizentity.EntityconfigConstants;
import kd.hdtc.hrec.common.pojo.entityobject.FieldInfoBO;
import kd.hdtc.hrec.formplugin.web.entityobject.AbsEntityConfigFormPlugin;

/**
 * desc:组织基础信息变更单配置单据模型界面类
 *
 */
public class OrgAdjBillEntityConfigFormPlugin extends AbsEntityConfigFormPlugin implements EntityconfigConstants {

    /**
     * Custom parameter key for the entity whose fields the selection form lists;
     * ShowExtFieldsFormPlugin reads it in beforeBindData.
     */
    public static final String PARAM_KEY_ENTITY_NUMBER = "entityNumber";

    /**
     * Custom parameter key for a JSON array of field numbers already in the tree entry, so the
     * selection form can leave them out.
     */
    public static final String PARAM_KEY_EXT_FIELDS = "extFields";

    // region 常量 交互操作标识
    /**
     * 查看组织扩展字段标识
     */
    public static final String ACTION_ID_SHOW_ORG_EXT_FIELDS = "showOrgExtFields";
    // endregion

    // region 缓存字段
    /**
     * 扩展字段选择页面id缓存key
     */
    public static final String EXT_FIELDS_SHOW_F7_PAGE_ID_CACHE_KEY = "extFieldsShowF7PageId";
    /**
     * 扩展字段实体编号
     */
    public static final String HREC_EXTFIELDS = "hrec_extfields";
    /**
     * 组织节点实体编号
     */
    public static final String HAOS_ADMINORG = "haos_adminorg";
    /**
     * 批量插入分录行标识缓存key
     */
    public static final String IS_INSERT_ROW_ORG_BATCH_CHG_BILL_ROW = "isInsertRowOrgBatchChgBillRow";
    // endregion

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // The selection modal opens only when the add_fromorg operation ran and succeeded; a null
        // result or a failed result skips it.
        if (operationResult != null && operationResult.isSuccess() && StringUtils.equals(operateKey, "add_fromorg")) {
            showOrgExtFields();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Before the "next" step, every tree-entry row whose fieldisv is not "kingdee", including
        // a row with a null isv, gets sync set to false directly on the row objects of the model's
        // data entity.
        if (StringUtils.equals(operateKey, "next")) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection treeEntryDynCol = dataEntity.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject dy : treeEntryDynCol) {
                String fieldIsv = dy.getString("fieldisv");
                if (!StringUtils.equals(fieldIsv, "kingdee")) {
                    dy.set("sync", Boolean.FALSE);
                }
            }
        }
    }

    /**
     * 显示组织扩展字段f7
     */
    private void showOrgExtFields() {
        // The close callback carries ACTION_ID_SHOW_ORG_EXT_FIELDS, so closedCallBack can tell
        // this modal's return data apart from that of other forms.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hrec_showextfields");
        OpenStyle style = new OpenStyle();
        style.setShowType(ShowType.Modal);
        formShowParameter.setOpenStyle(style);
        Set<String> existExtFields = this.getAddedExtFields();
        // The already added field numbers are sent as JSON text, for example the set {f1, f2}
        // becomes ["f1","f2"], and the selection form parses it back into a set.
        formShowParameter.setCustomParam(PARAM_KEY_EXT_FIELDS, JSON.toJSONString(existExtFields));
        formShowParameter.setCustomParam(PARAM_KEY_ENTITY_NUMBER, HAOS_ADMINORG);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, ACTION_ID_SHOW_ORG_EXT_FIELDS));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 保存临时数据到扩展字段实体
     *
     * @param entityNumber   实体编号
     * @param addedExtFields 分录中已经添加的扩展字段
     * @param pageId         上下文付随页面id
     */
    private void saveTempDataToExtFields(String entityNumber, Set<String> addedExtFields, String pageId) {
        List<EntityItem<?>> allItems = MetadataUtils.getAllEntityItems(entityNumber);
        List<DynamicObject> extFieldsDynList = Lists.newArrayListWithCapacity(16);
        for (EntityItem<?> item : allItems) {
            // 只处理字段
            if (!(item instanceof Field)) {
                continue;
            }
            Field field = (Field) item;
            String isv = field.getIsv();
            // 排除金蝶封装字段和已经添加的字段
            if (StringUtils.equals("kingdee", isv) || addedExtFields.contains(field.getKey())) {
                continue;
            }
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(HREC_EXTFIELDS);
            extFieldsDynList.add(obj);
            obj.set("fieldnumber", field.getKey());
            obj.set("fieldname", field.getName());
            obj.set("fieldtype", field.getClass().getSimpleName());
            obj.set("pageid", pageId);
            FieldInfoBO fieldInfoBO = new FieldInfoBO(field.getKey(), field.getName(), field.getClass().getSimpleName(), field.isMustInput(), field.getIsv(), "0");
            obj.set("fieldprops", JSON.toJSONString(fieldInfoBO));
        }
        if (CollectionUtils.isNotEmpty(extFieldsDynList)) {
            // 生成批量id
            long[] ids = DB.genLongIds("t_hrec_extfields", extFieldsDynList.size());
            for (int i = 0; i < extFieldsDynList.size(); i++) {
                extFieldsDynList.get(i).set("id", ids[i]);
            }
            SaveServiceHelper.save(extFieldsDynList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 获取已经添加的扩展字段编号
     *
     * @return Set<String>
     */
    private Set<String> getAddedExtFields() {
        // Collects fieldnumber from every tree-entry row whose fieldisv is not "kingdee"; rows
        // with a null isv count as added, and duplicates collapse in the set.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection treeEntryDynCol = dataEntity.getDynamicObjectCollection("treeentryentity");
        Set<String> extFields = new HashSet<>();
        for (DynamicObject dy : treeEntryDynCol) {
            String fieldIsv = dy.getString("fieldisv");
            if (!StringUtils.equals(fieldIsv, "kingdee")) {
                extFields.add(dy.getString("fieldnumber"));
            }
        }
        return extFields;
    }

    // region 交互操作回调处理 包括添加组织扩展字段

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only this modal's callback is handled; a null return adds nothing, otherwise the data is
        // the List<FieldInfoBO> that ShowExtFieldsFormPlugin passed to returnDataToParent.
        if (StringUtils.equals(ACTION_ID_SHOW_ORG_EXT_FIELDS, closedCallBackEvent.getActionId())) {
            List<FieldInfoBO> returnData = (List<FieldInfoBO>) closedCallBackEvent.getReturnData();
            if (returnData != null) {
                this.addSelectedExtFieldToEntryRow(returnData);
            }
        }
    }

    /**
     * 将选择的扩展字段数据添加到分录中
     *
     * @param fieldInfoBOList List<FieldInfoBO>
     */
    private void addSelectedExtFieldToEntryRow(List<FieldInfoBO> fieldInfoBOList) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection treeEntryEntity = dataEntity.getDynamicObjectCollection("treeentryentity");
        // 字段编号与分录数据实体映射集合
        Map<String, DynamicObject> treeEntryEntityMap = treeEntryEntity.stream().collect(Collectors.toMap(dy -> dy.getString("fieldnumber"), dy -> dy));
        List<EntityItem<?>> allItems = MetadataUtils.getAllEntityItems(HAOS_ADMINORG);
        // Metadata items of haos_adminorg keyed by field key, used to find each selected field's
        // EntityItem; duplicate keys would make toMap throw.
        Map<String, ? extends EntityItem<?>> itemMap = allItems.stream().collect(Collectors.toMap(item -> item.getKey(), item -> item));
        // 获取父节点记录信息行信息id
        DynamicObject entryEntityAllDy = treeEntryEntity.stream().filter(dy -> StringUtils.equals(dy.getString("fieldnumber"), "entryentity_all")).findFirst().get();
        long pid = entryEntityAllDy.getLong("id");
        // The children of that parent are sorted by seq, and at least one is needed. The last
        // child's row index (seq - 1) is the first insert position, and it rises by one per field,
        // so the new rows follow the last child in the selection order; children with seq 3, 4
        // and 7 give inserts after the rows at index 6, 7 and so on.
        List<DynamicObject> childrenEntry = treeEntryEntity.stream().filter(dy -> pid == dy.getLong("pid")).sorted(Comparator.comparingInt(dy -> dy.getInt("seq"))).collect(Collectors.toList());
        DynamicObject lastChildEntry = childrenEntry.get(childrenEntry.size() - 1);
        int insertRowIndex = lastChildEntry.getInt("seq") - 1;
        int parentRowIndex = entryEntityAllDy.getInt("seq");
        // One global id per selected field, handed out in list order through index.
        long[] rowIds = DB.genGlobalLongIds(fieldInfoBOList.size());
        int index = 0;
        // The flag stays in the page cache only while rows are inserted, so other handlers on this
        // page can tell rows added by this batch from rows added by hand.
        this.getPageCache().put(IS_INSERT_ROW_ORG_BATCH_CHG_BILL_ROW, String.valueOf(Boolean.TRUE));
        for (FieldInfoBO fieldInfoBO : fieldInfoBOList) {
            // insertEntryRow returns the real index of the new row, and every setValue below
            // addresses that index together with parentRowIndex.
            int insertIndex = this.getModel().insertEntryRow("treeentryentity", insertRowIndex++);
            this.getModel().setValue("pid", pid, insertIndex, parentRowIndex);
            this.getModel().setValue("sync", Boolean.FALSE, insertIndex, parentRowIndex);
            this.getModel().setValue("imported", Boolean.TRUE, insertIndex, parentRowIndex);
            this.getModel().setValue("datatype", "entityfield", insertIndex, parentRowIndex);
            String fieldNumber = fieldInfoBO.getFieldNumber();
            // The field number must exist in the haos_adminorg metadata, or entityItem is null and
            // the next line fails on getClass.
            EntityItem<?> entityItem = itemMap.get(fieldNumber);
            // The parser type is chosen by the item's class name through META_FIELD_MAP; this call
            // writes fieldconfig, which the BasedataPropField branch below reads, so it must run
            // first.
            this.setFieldItemName(MetaDataFieldParserFactory.META_FIELD_MAP.get(entityItem.getClass().getName()), entityItem, allItems, insertIndex, parentRowIndex);
            this.getModel().setValue("fieldnumber", fieldNumber, insertIndex, parentRowIndex);
            this.getModel().setValue("fieldstatus", "0", insertIndex, parentRowIndex);
            this.getModel().setValue("treeentryentity.id", rowIds[index++], insertIndex, parentRowIndex);
            this.getModel().setValue("fieldname", fieldInfoBO.getFieldName(), insertIndex, parentRowIndex);
            this.getModel().setValue("fieldisv", fieldInfoBO.getFieldIsv(), insertIndex, parentRowIndex);
            this.getModel().setValue("mustinput", fieldInfoBO.isMustInput(), insertIndex, parentRowIndex);
            this.getModel().setValue("fieldtype", fieldInfoBO.getFieldType(), insertIndex, parentRowIndex);
            // A base data property field clears sync on the row of its base data field, but only
            // when that row existed before this batch.
            if (entityItem instanceof BasedataPropField) {
                this.updateRelateBaseDataFieldSyncToFalse(insertIndex, parentRowIndex, treeEntryEntityMap);
            }
            this.getModel().setValue("inherit", Boolean.FALSE, insertIndex, parentRowIndex);
            // ISV可以编辑 非ISV字段不能编辑
            this.getView().setEnable(ISVServiceHelper.getISVInfo().getId().equals(fieldInfoBO.getFieldIsv()), insertIndex, "fieldname", "mustinput");
            this.getView().setEnable(Boolean.FALSE, insertIndex, "fieldnumber", "fieldtype", "fieldisv", "fieldextattrname");
        }
        // After the refresh, enabledEntryFields applies the column locks again across the whole
        // entry, including the rows just inserted.
        this.getView().updateView("treeentryentity");
        this.enabledEntryFields();
        this.getPageCache().remove(IS_INSERT_ROW_ORG_BATCH_CHG_BILL_ROW);
    }

    /**
     * Runs the base class logic first, then locks fieldnumber, fieldtype, fieldisv and
     * fieldextattrname on every row flagged imported, addressing each row by its position in the
     * entry collection.
     */
    @Override
    protected void enabledEntryFields() {
        super.enabledEntryFields();
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity");
        for (int rowIndex = 0; rowIndex < entryEntity.size(); rowIndex++) {
            DynamicObject entryRow = entryEntity.get(rowIndex);
            if (entryRow.getBoolean("imported")) {
                this.getView().setEnable(Boolean.FALSE, rowIndex, "fieldnumber", "fieldtype", "fieldisv", "fieldextattrname");
            }
        }
    }

    /**
     * 更新关联的基础资料字段同步数据为否
     *
     * @param insertIndex        int 插入行索引
     * @param parentRowIndex     int 父行索引
     * @param treeEntryEntityMap 分录映射集合
     */
    private void updateRelateBaseDataFieldSyncToFalse(int insertIndex, int parentRowIndex, Map<String, DynamicObject> treeEntryEntityMap) {
        // Reads the new row's fieldconfig JSON and takes its baseDataNumber. If that field number
        // has a row in the map, which holds only rows that existed before insertion, that row's
        // sync is set to false on the row object.
        DynamicObject curEntryRowEntity = this.getModel().getEntryRowEntity("treeentryentity", insertIndex, parentRowIndex);
        String fieldConfig = curEntryRowEntity.getString("fieldconfig");
        Map<String, Object> fieldConfigMap = JSON.parseObject(fieldConfig, Map.class);
        String baseDataNumber = (String) fieldConfigMap.get("baseDataNumber");
        if (treeEntryEntityMap.containsKey(baseDataNumber)) {
            DynamicObject entity = treeEntryEntityMap.get(baseDataNumber);
            entity.set("sync", Boolean.FALSE);
        }
    }

    /**
     * 设置字段项然后名称
     *
     * @param fieldType     String 字段类型
     * @param entityItem    EntityItem< ?>
     * @param allItems      所有字段项
     * @param insertRowIndex int 插入行索引
     * @param parentRowIndex int 父行索引
     */
    private void setFieldItemName(String fieldType, EntityItem<?> entityItem, List<EntityItem<?>> allItems, int insertRowIndex, int parentRowIndex) {
        // When no parser matches the type, fieldconfig and fieldextattrname stay unset. An
        // OrgField is cast to BasedataField so the base data overload builds its config, and the
        // alias shown in fieldextattrname is parsed back out of that same config text.
        IMetaDataFieldParser metaDataFieldParser = MetaDataFieldParserFactory.getMetaDataFieldParser(fieldType);
        String fieldConfig;
        if (metaDataFieldParser != null) {
            if (entityItem instanceof OrgField) {
                fieldConfig = metaDataFieldParser.fieldConfigContent((BasedataField) entityItem, allItems);
            } else {
                fieldConfig = metaDataFieldParser.fieldConfigContent(entityItem, allItems);
            }
            this.getModel().setValue("fieldconfig", fieldConfig, insertRowIndex, parentRowIndex);
            this.getModel().setValue("fieldextattrname", metaDataFieldParser.parseAlias(fieldConfig), insertRowIndex, parentRowIndex);
        }
    }
    // endregion
}
