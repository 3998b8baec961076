/*
 * Lets a user manage an entity configuration form with two grids: "entryentity", which lists
 * mirrored source entities with their mirror parameters as JSON, and "treeentryentity", a field
 * tree. After binding, mirror controls found in the target form's deployed metadata are added as
 * read-only synced rows, and their source entity numbers are stored in the page cache. Import,
 * edit and delete actions open the "hrec_mirrorfieldparam" or "hrec_sourceperson" modal dialogs,
 * and closedCallBack writes the dialog results back into the matching grid. Field editability in
 * the tree is recalculated row by row from datatype, ISV, inherit flag, field status and field
 * extension info.
 */
package kd.hdtc.hrec.formplugin.web.entityobject;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.hr.metadata.form.control.mirror.MirrorControlAp;
import kd.bos.ext.hr.metadata.form.control.mirror.MirrorFieldParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.id.ID;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.hdtc.hrdbs.common.pojo.extelement.FieldExtInfo;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hdtc.hrec.business.common.metadatafield.FieldTypeEnum;
import kd.hdtc.hrec.common.constants.bizentity.EntityconfigConstants;
import kd.hdtc.hrec.common.pojo.entityobject.EntityObjectShowParam;
import kd.hdtc.hrec.common.utils.FieldPrefixUtil;
import kd.hdtc.hrec.formplugin.web.common.metadatafield.fielditem.FieldEditabilityHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 *
 * @Description  单据/卡片实体配置
 */
public class HRBillEntityConfigFormPlugin extends HRDataBaseEdit implements EntityconfigConstants {

    /**
     * 可编辑字段扩展属性名称的字段类型集合
     */
    protected static final Set<String>EDITABLE_FIELD_TYPES=new HashSet<>(
            Arrays.asList(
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
                    FieldTypeEnum.HR_MULPOSITIONFIELD.getType()
            )
    );

    /**
     * Used only to warn when form metadata cannot be loaded, so those failures never stop the
     * page.
     */
    private static final Log LOG = LogFactory.getLog(HRBillEntityConfigFormPlugin.class);

    /**
     * Callback id that links openPersonFieldSelectForm to the first branch of closedCallBack.
     */
    private static final String ACTION_ID_SHOW_HRPERSON_FIELDS="showHrPersonFields";
    /**
     * 镜像字段参数弹窗回调标识
     * */
    public static final String ACTION_ID_SHOW_MIRROR_FIELD_PARAM="showMirrorFieldParam";
    /**
     * Key of the DynamicObjectCollection in the map returned by the field selection dialog.
     */
    private static final String PREVIEW_ENTRY_ENTITY="previewentryentity";
    private static final String FORM_ID_SOURCE_PERSON = "hrec_sourceperson";
    /**
     * Both the description-label click and the import-entity operation open this dialog with the
     * same callback id, so a single closedCallBack branch handles editing and importing.
     */
    private static final String FORM_ID_MIRROR_FIELD_PARAM = "hrec_mirrorfieldparam";
    private static final String OPERATE_KEY_IMPORT_ENTITY = "importentity";
    private static final String OPERATE_KEY_DELETE_ENTITY = "deleteentity";
    private static final String CTRL_DESCRIPTION_LABEL = "descriptionlabel";

    /**
     * Each selected field row may fill the before prop, the after prop or both, and each filled
     * one becomes its own tree row.
     */
    private static final String FIELD_BEFORE_PROP = "beforeprop";
    private static final String FIELD_AFTER_PROP = "afterprop";
    private static final String FIELD_PREVIEW_PROPSNAME = "previewpropsname";
    private static final String FIELD_PREVIEW_PROPSNUMBER = "previewpropsnumber";
    private static final String FIELD_PREVIEW_FIELDTYPE = "previewfieldtype";
    private static final String FIELD_PREVIEW_MUSTINPUT = "previewmustinput";
    private static final String FIELD_PREVIEW_FIELDEXTATTRNAME = "previewfieldextattrname";
    private static final String FIELD_PREVIEW_FIELDCONFIG = "previewfieldconfig";
    private static final String FIELD_PREVIEW_LOGICENTITY = "previewlogicentity";
    private static final String FIELD_SEQ = "seq";

    private static final String NUMBER_PREFIX_FIELD = "field";
    /**
     * Matches exactly three digits, so "007" passes while "07" and "1000" do not.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("\\d{3}");
    /**
     * 格式化数字为3位整数
     */
    private static final String NUMBER_FORMAT = "%03d";

    /**
     * With this ISV id, getPrefix leaves the ISV part out of the prefix.
     */
    private static final String ISV_KINGDEE = "kingdee";
    private static final String BEFORE_KEY = "b";
    private static final String AFTER_KEY = "a";
    /**
     * This page cache value is passed as-is to FieldPrefixUtil.computeFieldPrefix on every
     * generated field number.
     */
    private static final String CACHE_KEY_ITEMS = "CACHE_ITEMS";
    /**
     * 页面缓存key：记录从部署元数据中识别出的已同步镜像实体编码集合（JSON数组存储）
     * 用于 isSyncedRow() 判断某条录入行是否属于同步行
     */
    private static final String CACHE_KEY_SYNCED_NUMBERS = "syncedMirrorNumbers";

    /**
     * Registers the description label so that its clicks reach click(), which opens the mirror
     * parameter dialog for the current row.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 单据实体管理，监听镜像实体描述标签点击（打开镜像字段参数弹窗）
        Label label = getControl(CTRL_DESCRIPTION_LABEL);
        label.addClickListener(this);
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * 数据绑定完成后触发，用于从元数据中识别镜像控件并将其同步为录入行数据
     */
    @Override
    public void afterBindData(EventObject e){
        // The parent binding runs first so that "number" and the existing entry rows are loaded
        // before the sync reads them.
        super.afterBindData(e);
        syncMirrorControlsFromMetadata();
    }

    /**
     * 从目标实体元数据中识别镜像控件（MirrorControlAp），将其同步为分录录入行
     * <p>
     * 规则：
     * <ul>
     *   <li>以录入表格已有的 srcEntityNumber（entitykey_mir）集合为基准</li>
     *   <li>元数据中有但录入表没有的 → 自动新增同步行（issync=true）</li>
     *   <li>元数据和录入表都有的 → 保持不变</li>
     *   <li>录入表有但元数据中没有的 → 不删除</li>
     * </ul>
     * </p>
     */
    private void syncMirrorControlsFromMetadata() {
        // "number" is the target form number; if it is blank, as on a record not yet saved, there
        // is no metadata to sync and the method exits.
        Object numberObj = getModel().getValue("number");
        if (numberObj == null || StringUtils.isBlank(numberObj.toString())) {
            return;
        }
        String formNumber = numberObj.toString();

        FormMetadata formMetadata;
        // A failed metadata load is logged and swallowed so the form still opens, only without
        // synced rows.
        try {
            formMetadata = MetadataUtils.getFormMetadataByNumber(formNumber);
        } catch (Exception ex) {
            LOG.warn("syncMirrorControlsFromMetadata: failed to load form meta for formNumber={}, reason: {}",
                    formNumber, ex.getMessage());
            return;
        }
        if (formMetadata == null) {
            return;
        }

        // 收集录入表格已有的 srcEntityNumber（entitykey_mir）
        int existCount = this.getModel().getEntryRowCount("entryentity");
        // The capacity of count*2+1 keeps the set under the default load factor, so it does not
        // resize while it is filled.
        Set<String> existNumbers = new HashSet<>(existCount * 2 + 1);
        for (int i = 0; i < existCount; i++) {
            // Rows that have no entitykey_mir are left out, so they can never block a metadata
            // control from being added.
            Object val = this.getModel().getValue("entitykey_mir", i);
            if (val != null && StringUtils.isNotBlank(val.toString())) {
                existNumbers.add(val.toString());
            }
        }

        // 提取元数据中所有镜像控件
        List<MirrorControlAp> mirrorControls = formMetadata.getItems().stream()
                .filter(item -> item instanceof MirrorControlAp)
                .map(item -> (MirrorControlAp) item)
                .collect(Collectors.toList());

        // 收集本次扫描到的 srcEntityNumber（即元数据中有镜像控件的实体编码），供 isSyncedRow 使用
        Set<String> syncedNumbers = new HashSet<>(mirrorControls.size() * 2 + 1);
        // 合并已有缓存（保留后续无镜像控件的实体编码，避免丢失历史同步标记）
        String cachedJson = this.getView().getPageCache().get(CACHE_KEY_SYNCED_NUMBERS);
        // The set starts from the cached numbers, so a number synced earlier keeps its read-only
        // status even after its control is gone from the metadata.
        if (StringUtils.isNotBlank(cachedJson)) {
            List<String> cached = JSON.parseArray(cachedJson, String.class);
            if (cached != null) {
                syncedNumbers.addAll(cached);
            }
        }

        // Only controls with a mirror param and a non-blank source entity number are counted; the
        // rest are skipped without any record.
        for (MirrorControlAp mirrorControlAp : mirrorControls) {
            MirrorFieldParam mp = mirrorControlAp.getMirrorParam();
            if (mp == null) {
                continue;
            }

            String srcEntityNumber = mp.getSrcEntityNumber();
            if (StringUtils.isBlank(srcEntityNumber)) {
                continue;
            }

            // 记录同步实体编码
            syncedNumbers.add(srcEntityNumber);

            // 已在录入表中，跳过
            if (existNumbers.contains(srcEntityNumber)) {
                continue;
            }

            // 新通过元数据发现的镜像控件，新增录入行
            Map<String, Object> paramData = new LinkedHashMap<>(32);
            putIfNotBlank(paramData, "SrcFormId", mp.getSrcFormId());
            putIfNotBlank(paramData, "SrcFormNumber", mp.getSrcFormNumber());
            putIfNotBlank(paramData, "SrcEntityNumber", srcEntityNumber);
            putIfNotBlank(paramData, "MirrorType", mp.getMirrorType());
            putIfNotBlank(paramData, "MirContainerId", mp.getMirContainerId());
            putIfNotBlank(paramData, "LeftJoinField", mp.getLeftJoinField());
            putIfNotBlank(paramData, "RightJoinField", mp.getRightJoinField());
            putIfNotBlank(paramData, "MirrorFields", mp.getMirrorFields());
            putIfNotBlank(paramData, "MirPkFieldId", mp.getMirPkFieldId());
            // Boolean flags are written only when they are true, so a false flag is simply absent
            // from the JSON.
            if (mp.isLoadMirDataEnabled()) {
                paramData.put("LoadMirDataEnabled", true);
            }
            // WritebackType and OperationKeys are recorded only while writeback is enabled; when
            // it is off they are left out even if they are set.
            if (mp.isWritebackEnabled()) {
                paramData.put("WritebackEnabled", true);
                putIfNotBlank(paramData, "WritebackType", mp.getWritebackType());
                putIfNotBlank(paramData, "OperationKeys", mp.getOperationKeys());
            }
            putIfNotBlank(paramData, "Filter", mp.getFilter());

            String mirrorparamsTag = JSON.toJSONString(paramData);
            String srcFormNum = mp.getSrcFormNumber();
            // A null source form number becomes "", and buildAliasFromFormNumber turns that into
            // an empty alias.
            String alias = buildAliasFromFormNumber(srcFormNum != null ? srcFormNum : "");

            // New rows are always appended after the last existing row.
            int insertIndex = getModel().getEntryRowCount("entryentity");
            this.getModel().insertEntryRow("entryentity", insertIndex);
            this.getModel().setValue("mirrorparams_tag", mirrorparamsTag, insertIndex);
            this.getModel().setValue("alias", alias, insertIndex);
            this.getModel().setValue("entitykey_mir", srcEntityNumber, insertIndex);
            // The row is marked as synced; isSyncedRow itself checks the page cache and not this
            // flag.
            this.getModel().setValue("issync", Boolean.TRUE, insertIndex);
            // Adding the number here means that two metadata controls with the same source entity
            // produce only one row.
            existNumbers.add(srcEntityNumber);
        }

        // 将最终的同步实体编码集合写入缓存，供 isSyncedRow 判断同步行
        if (!syncedNumbers.isEmpty()) {
            this.getView().getPageCache().put(CACHE_KEY_SYNCED_NUMBERS, JSON.toJSONString(syncedNumbers));
        }

        // 刷新一次界面
        if (!mirrorControls.isEmpty()) {
            this.getView().updateView("entryentity");
        }
    }

    /**
     * Sets, row by row, which cells of the field tree can be edited. The result depends on the
     * row's datatype, the form id, the imported flag, the field number, the ISV, the inherit flag,
     * the field status and the field extension info of the original entity.
     */
    protected void enabledEntryFields() {
        // 当前ISV
        String currIsv = ISVServiceHelper.getISVInfo().getId();
        //获取同步实体树形录入实体entryEntity，设置录入行字段可修改性
        DynamicObjectCollection propEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity");

        // 获取原始实体编码，用于读取字段扩展信息
        EntityObjectShowParam formShowParam = EntityObjectUtils.getFormShowParam(this.getView());
        // Extension info is read from the original entity number in the show parameter, not from
        // the "number" field of the model.
        String originalEntityNumber = formShowParam.getOriginalEntityNumber();

        // 获取同步实体的字段扩展信息，用于判断字段级是否必录
        Map<String, FieldExtInfo> fieldExtInfoMap = MetadataUtils.getFieldExtElements(originalEntityNumber);
        // The collection index is used as the grid row index in setEnable, so this relies on the
        // collection order matching the grid rows.
        for (int rowIndex = 0; rowIndex < propEntry.size(); rowIndex++) {
            DynamicObject entryRow = propEntry.get(rowIndex);
            // 若是根节点则不允许修改 根：root   单据头：billhead
            if (StringUtils.equalsAny(entryRow.getString("datatype"), "root", "billhead")) {
                this.getView().setEnable(Boolean.FALSE, rowIndex, "fieldnumber", "fieldname", "fieldtype", "mustinput", "fieldextattrname");
            } else {
                // 若是组织单据类型的实体配置，通过字段同步引入的字段不做处理
                if (!HRStringUtils.equals(this.getView().getFormShowParameter().getFormId(), "hrec_entityconfig_orgbill")
                        || !entryRow.getBoolean("imported")) {
                    String fieldNumber = entryRow.getString("fieldnumber");
                    String fieldType = entryRow.getString("fieldtype");
                    // Any field number that contains "entryboid" is treated as internal: number,
                    // type and ext attr name are locked, while name and mustinput are not touched.
                    if (fieldNumber.contains("entryboid")) {
                        // 内部字段不允许修改
                        this.getView().setEnable(Boolean.FALSE, rowIndex,
                                "fieldnumber", "fieldtype", "fieldextattrname");
                    } else {
                        // 是否本isv新增字段
                        boolean isCurrentIsv = currIsv.equals(entryRow.getString("fieldisv"));
                        // 是否平台同步字段
                        boolean inherit = entryRow.getBoolean("inherit");
                        // 字段状态是否修改
                        boolean isEdit = !"0".equals(entryRow.getString("fieldstatus"));
                        // 字段扩展信息
                        FieldExtInfo fieldExtInfo = FieldEditabilityHelper.getFieldExtInfo(fieldExtInfoMap, fieldNumber);
                        // 获取是否必录字段值
                        boolean stdMustInput = entryRow.getBoolean("mustinput");
                        // 处理平台同步字段的只读情况
                        Boolean extEditable = FieldEditabilityHelper.calcEntryFieldEditable(fieldExtInfo, stdMustInput);
                        // Entity rows never allow the number, type, ext attr name or datatype to
                        // change.
                        if (StringUtils.equals(entryRow.getString("datatype"), "entity")) {
                            this.getView().setEnable(Boolean.FALSE, rowIndex,
                                    "fieldnumber", "fieldtype", "fieldextattrname", "datatype");
                            // 实体行：名称仅本ISV且非继承时可编辑
                            this.getView().setEnable(isCurrentIsv && !inherit, rowIndex,
                                    "fieldname");
                        } else {
                            // 判断字段类型是否可以修改字段扩展属性名称
                            boolean fieldExtAttrEditable = EDITABLE_FIELD_TYPES.contains(fieldType);
                            this.getView().setEnable(fieldExtAttrEditable, rowIndex,
                                    "fieldextattrname");
                            // A fieldstatus other than "0" marks an existing field, so its number
                            // and type are frozen and its name stays editable only for a field
                            // owned by this ISV that is not inherited.
                            if (isEdit) {
                                this.getView().setEnable(Boolean.FALSE, rowIndex,
                                        "fieldnumber", "fieldtype");
                                this.getView().setEnable(isCurrentIsv && !inherit, rowIndex,
                                        "fieldname");
                            } else {
                                // Status "0" marks a new field, such as the rows written by
                                // setFieldRowValues, so number, name and type stay open.
                                this.getView().setEnable(Boolean.TRUE, rowIndex,
                                        "fieldnumber", "fieldname", "fieldtype");
                            }
                            // 判断是否可修改是否必录，本ISV字段可修改，平台同步字段按扩展信息判断，无扩展信息按字段状态判断
                            boolean defaultMustInputEditable = !isEdit;
                            // The order of precedence is: the current ISV always wins, then
                            // extension info, then field status. For example, with another ISV, no
                            // extension info and fieldstatus "0", isEdit is false, so mustinput is
                            // editable.
                            boolean mustInputEditable = isCurrentIsv || (extEditable != null ? extEditable : defaultMustInputEditable);
                            // 附件控件默认不允许修改
                            mustInputEditable = (!FieldTypeEnum.ATTACHMENTPANEL.getType().equals(fieldType) && mustInputEditable);
                            this.getView().setEnable(mustInputEditable, rowIndex,
                                    "mustinput");
                        }
                    }
                }
            }
        }
    }

    /**
     * 判断指定录入行是否属于从元数据中识别出的同步行（只读）。
     * 依据录入行上的 entitykey_mir 字段值是否在同步实体编码缓存中
     */
    private boolean isSyncedRow(int rowIndex) {
        // A row without entitykey_mir is never synced, and neither is any row when the cache is
        // empty.
        Object val = this.getModel().getValue("entitykey_mir", rowIndex);
        if (val == null || StringUtils.isBlank(val.toString())) {
            return false;
        }
        String cachedJson = this.getView().getPageCache().get(CACHE_KEY_SYNCED_NUMBERS);
        if (StringUtils.isBlank(cachedJson)) {
            return false;
        }
        // The cache JSON is parsed again on every call, so the answer always reflects the latest
        // syncMirrorControlsFromMetadata run.
        List<String> syncedNumbers = JSON.parseArray(cachedJson, String.class);
        return syncedNumbers != null && syncedNumbers.contains(val.toString());
    }

    /**
     * 根据源单据编码从平台元数据获取别名，格式为 单据名称(单据编码)
     * 若获取不到元数据，则直接返回单据编码
     *
     * @param srcFormNumber 源单据编码
     * @return 格式化后的别名
     */
    private String buildAliasFromFormNumber(String srcFormNumber) {
        // A blank number gives "", which lets callers pass "" for a missing form number.
        if (StringUtils.isBlank(srcFormNumber)) {
            return "";
        }
        try {
            FormMetadata srcFormMeta = MetadataUtils.getFormMetadataByNumber(srcFormNumber);
            if (srcFormMeta == null || srcFormMeta.getName() == null) {
                return srcFormNumber;
            }
            String name = srcFormMeta.getName().getLocaleValue();
            // The result is the source form's locale name followed by its number in parentheses,
            // for example a name N and number F give "N(F)".
            return String.format("%s(%s)", name, srcFormNumber);
        } catch (Exception ex) {
            LOG.warn("buildAliasFromFormNumber: failed to load form meta for formNumber={}, reason: {}",
                    srcFormNumber, ex.getMessage());
            return srcFormNumber;
        }
    }

    /**
     * 若值非空白则放入 Map
     */
    private static void putIfNotBlank(Map<String, Object> map, String key, String value) {
        // Null and whitespace-only values are both dropped, so the JSON never holds empty strings
        // for these keys.
        if (StringUtils.isNotBlank(value)) {
            map.put(key, value);
        }
    }

    @Override
    public void click(EventObject evt) {
        // Only the description label is handled here; clicks on other controls fall through after
        // the parent handler.
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();

        // 单据实体管理：描述标签点击，打开镜像字段参数弹窗
        if (CTRL_DESCRIPTION_LABEL.equals(key)) {
            // A value of -1 means that no row is focused, so no dialog opens.
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            if (rowIndex < 0) {
                return;
            }

            // A row without mirror parameters has nothing to show, so the click is ignored.
            Object mirrorparamsJson = this.getModel().getValue("mirrorparams_tag", rowIndex);
            if (mirrorparamsJson == null || StringUtils.isBlank(mirrorparamsJson.toString())) {
                // 没有镜像参数，不弹窗
                return;
            }

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(FORM_ID_MIRROR_FIELD_PARAM);
            showParameter.setCloseCallBack(new CloseCallBack(this, ACTION_ID_SHOW_MIRROR_FIELD_PARAM));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("value", mirrorparamsJson.toString());
            // 如果该行是从元数据识别的同步行，只读展示
            if (isSyncedRow(rowIndex)) {
                showParameter.setCustomParam("readonly", "true");
            } else {
                showParameter.setCustomParam("editRowIndex", String.valueOf(rowIndex));
            }
            // 传入当前目标实体编号
            Object numberObj = this.getModel().getValue("number");
            // A missing number is sent as "" instead of null.
            showParameter.setCustomParam("targetEntityNumber", numberObj != null ? numberObj.toString() : "");

            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // The three checks are independent ifs, and each one matches a single operation key.
        String operateKey = ((AbstractOperate)args.getSource()).getOperateKey();

        // 字段管理：引入外部字段
        if (StringUtils.equals("importfield", operateKey)) {
            //打开选择字段对话框
            this.openPersonFieldSelectForm();
        }

        // 单据实体管理：引入实体
        if (StringUtils.equals(OPERATE_KEY_IMPORT_ENTITY, operateKey)) {
            this.openImportEntityForm();
        }

        // 单据实体管理：删除实体配置（同步行不可删除）
        if (StringUtils.equals(OPERATE_KEY_DELETE_ENTITY, operateKey)) {
            this.deleteSelectedEntity();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The two dialogs share this handler and are told apart only by their action id.
        if (StringUtils.equals(ACTION_ID_SHOW_HRPERSON_FIELDS, closedCallBackEvent.getActionId())) {
            // The field dialog is expected to return a map from entry key to
            // DynamicObjectCollection, and a null result means it was closed with no data.
            Map<String, DynamicObjectCollection> returnData = (Map<String, DynamicObjectCollection>)closedCallBackEvent.getReturnData();
            if (returnData != null) {
                this.addSelectedExtFieldToEntryRow(returnData);
            }
        }
        // 镜像字段参数弹窗回调：用设计器 Map 结构作为 mirrorparams_tag 的 JSON 值
        if (StringUtils.equals(ACTION_ID_SHOW_MIRROR_FIELD_PARAM, closedCallBackEvent.getActionId())) {
            @SuppressWarnings("unchecked")
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (returnData != null) {
                // A missing or non-numeric editRowIndex stays -1, which sends the result down the
                // new-row path together with its duplicate check.
                String editRowIndexStr = (String) returnData.get("editRowIndex");
                int editRowIndex = -1;
                if (StringUtils.isNotBlank(editRowIndexStr)) {
                    try {
                        editRowIndex = Integer.parseInt(editRowIndexStr);
                    } catch (NumberFormatException e) {
                        // ignore, treat as new row
                    }
                }
                addEntityToCardEntry(returnData, editRowIndex);
            }
        }
    }

    /**
     * 将返回数据写入单据实体配置主界面分录
     * <ul>
     *   <li>editRowIndex &gt;= 0：更新指定行（编辑模式）</li>
     *   <li>editRowIndex &lt; 0：新增分录行（新建模式）</li>
     * </ul>
     *
     * @param returnData 弹窗返回值，包含 value（镜像参数Map）和 alias（别名）字段
     * @param editRowIndex 编辑行索引，-1 表示新建
     */
    @SuppressWarnings("unchecked")
    private void addEntityToCardEntry(Map<String, Object> returnData, int editRowIndex) {
        if (returnData == null) {
            return;
        }

        // value 为镜像参数 Map
        Object rawValue = returnData.get("value");
        // Anything under "value" that is not a Map is dropped without a message.
        if (!(rawValue instanceof Map)) {
            return;
        }
        Map<String, Object> value = (Map<String, Object>) rawValue;
        // The map is serialized again here, so the stored JSON follows the dialog's key order and
        // not the order used in syncMirrorControlsFromMetadata.
        String mirrorparams = JSON.toJSONString(value);

        Object rawAlias = returnData.get("alias");
        String alias = rawAlias != null ? rawAlias.toString() : null;

        Object rawNumber = value.get("SrcEntityNumber");
        String numberMir = rawNumber != null ? rawNumber.toString() : null;

        // Edit mode overwrites the row without a duplicate check and leaves issync as it is.
        if (editRowIndex >= 0) {
            // 编辑模式：直接更新指定行
            this.getModel().setValue("mirrorparams_tag", mirrorparams, editRowIndex);
            this.getModel().setValue("alias", alias, editRowIndex);
            this.getModel().setValue("entitykey_mir", numberMir, editRowIndex);
        } else {
            // 新建模式：校验实体是否已引入
            Set<String> existingEntities = getMirroredEntityNumbers();
            // The duplicate check applies only when a source entity number is present, so several
            // rows with no number can be appended.
            if (StringUtils.isNotBlank(numberMir) && existingEntities.contains(numberMir)) {
                this.getView().showMessage("实体（" + numberMir + "）已引入，不可重复引入。");
                return;
            }
            // Appending at the current row count always places the new row last.
            int entryCount = this.getModel().getEntryRowCount("entryentity");
            this.getModel().insertEntryRow("entryentity", entryCount);
            this.getModel().setValue("mirrorparams_tag", mirrorparams, entryCount);
            this.getModel().setValue("alias", alias, entryCount);
            this.getModel().setValue("entitykey_mir", numberMir, entryCount);
        }
        this.getView().updateView("entryentity");
    }

    /**
     * 获取当前实体配置分录中已存在的实体编码集合
     */
    private Set<String> getMirroredEntityNumbers() {
        // The LinkedHashSet drops duplicate numbers and keeps the first-seen row order.
        int rowCount = this.getModel().getEntryRowCount("entryentity");
        Set<String> result = new LinkedHashSet<>();
        for (int i = 0; i < rowCount; i++) {
            Object val = this.getModel().getValue("entitykey_mir", i);
            if (val != null && StringUtils.isNotBlank(val.toString())) {
                result.add(val.toString());
            }
        }
        return result;
    }

    /**
     * 获取字段树形分录中已引入字段对应的源实体编号集合（取 logicentity 字段）
     */
    private Set<String> getImportedFieldEntityNumbers() {
        // Rows are read from the data entity, so values set with setValue are already visible
        // here.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection treeEntryEntity = dataEntity.getDynamicObjectCollection("treeentryentity");
        Set<String> result = new LinkedHashSet<>();
        for (DynamicObject dy : treeEntryEntity) {
            if (dy == null) {
                continue;
            }
            String logicentity = dy.getString("logicentity");
            if (StringUtils.isNotBlank(logicentity)) {
                result.add(logicentity);
            }
        }
        return result;
    }

    /**
     * Opens the mirror parameter dialog for a new import, with no editRowIndex, so the callback
     * adds a new row.
     */
    private void openImportEntityForm() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORM_ID_MIRROR_FIELD_PARAM);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, ACTION_ID_SHOW_MIRROR_FIELD_PARAM));
        // 传入当前实体编号
        Object number = this.getModel().getValue("number");
        String targetEntityNumber = number != null ? number.toString() : "";
        showParameter.setCustomParam("targetEntityNumber", targetEntityNumber);
        // 传入已引入的源实体编码列表，弹窗中排除已引入实体
        int rowCount = this.getModel().getEntryRowCount("entryentity");
        // Blank entity keys are skipped, and the parameter is sent only when the list is
        // non-empty.
        List<String> excludeList = new ArrayList<>();
        for (int i = 0; i < rowCount; i++) {
            Object val = this.getModel().getValue("entitykey_mir", i);
            if (val != null && StringUtils.isNotBlank(val.toString())) {
                excludeList.add(val.toString());
            }
        }
        if (!excludeList.isEmpty()) {
            showParameter.setCustomParam("excludeEntityNumbers", JSON.toJSONString(excludeList));
        }
        // 传入字段管理中已引入字段的源实体编码列表
        Set<String> importedFieldEntities = getImportedFieldEntityNumbers();
        if (!importedFieldEntities.isEmpty()) {
            showParameter.setCustomParam("importedFieldEntityNumbers", JSON.toJSONString(new ArrayList<>(importedFieldEntities)));
        }
        // 传入当前实体级镜像控件数量
        showParameter.setCustomParam("existingEntryMirrorCount", String.valueOf(countEntryMirrorControls()));
        this.getView().showForm(showParameter);
    }

    /**
     * 统计录入表格中「实体级镜像控件」（MirrorType = entry）的数量。
     * 其他类型的镜像控件不参与该统计。
     */
    private int countEntryMirrorControls() {
        // Matching is case-insensitive, so "entry" and "ENTRY" both count. A tag that cannot be
        // parsed as JSON is skipped instead of stopping the count.
        int rowCount = this.getModel().getEntryRowCount("entryentity");
        int count = 0;
        for (int i = 0; i < rowCount; i++) {
            Object tag = this.getModel().getValue("mirrorparams_tag", i);
            if (tag == null || StringUtils.isBlank(tag.toString())) {
                continue;
            }
            try {
                JSONObject json = JSON.parseObject(tag.toString());
                if ("entry".equalsIgnoreCase(json.getString("MirrorType"))) {
                    count++;
                }
            } catch (Exception ignore) {
                // ignore broken tag
            }
        }
        return count;
    }

    /**
     * 打开字段选择对话框
     */
    private void openPersonFieldSelectForm() {
        // Opens the field selection dialog and passes the already mirrored entity numbers only
        // when at least one exists.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORM_ID_SOURCE_PERSON);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, ACTION_ID_SHOW_HRPERSON_FIELDS));
        // 传入当前已引入镜像实体编码列表
        Set<String> mirroredEntities = getMirroredEntityNumbers();
        if (!mirroredEntities.isEmpty()) {
            showParameter.setCustomParam("mirroredEntityNumbers", JSON.toJSONString(new ArrayList<>(mirroredEntities)));
        }
        this.getView().showForm(showParameter);
    }

    /**
     * 选择字段对话框关闭，将返回的字段集合插入字段树形分录
     *
     * @param returnData 含 previewentryentity 录入行集合的Map
     */
    private void addSelectedExtFieldToEntryRow(Map<String, DynamicObjectCollection> returnData) {
        // Nothing is inserted when the collection under "previewentryentity" is null or empty.
        DynamicObjectCollection entryEntity = returnData.get(PREVIEW_ENTRY_ENTITY);
        if (entryEntity == null || entryEntity.isEmpty()) {
            return;
        }

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection treeEntryEntity = dataEntity.getDynamicObjectCollection("treeentryentity");
        // 取单据头行，若不存在则取第一行
        DynamicObject parentRow = treeEntryEntity.stream()
                .filter(dy -> "billhead".equals(dy.getString("datatype")))
                .findFirst()
                .orElseGet(() -> treeEntryEntity.get(0));
        long pid = parentRow.getLong("id");
        // The parent's seq serves as both the parent row index for setValue and the base for the
        // insert position.
        int parentRowIndex = parentRow.getInt(FIELD_SEQ);

        // 获取当前父节点下的子节点
        List<DynamicObject> childrenEntry = treeEntryEntity.stream()
                .filter(dy -> pid == dy.getLong("pid"))
                .sorted(Comparator.comparingInt(dy -> dy.getInt(FIELD_SEQ)))
                .collect(Collectors.toList());

        int insertRowIndex;
        // The new rows follow the parent's last child, or the parent itself when it has none:
        // the insertion starts after that row's index (seq - 1), so a parent with seq 1 and no
        // children gives 0.
        if (childrenEntry.isEmpty()) {
            insertRowIndex = parentRowIndex - 1;
        } else {
            DynamicObject lastChildEntry = childrenEntry.get(childrenEntry.size() - 1);
            insertRowIndex = lastChildEntry.getInt(FIELD_SEQ) - 1;
        }

        // 统计新增行数并预先生成行主键
        String isvId = ISVService.getISVInfo().getId();
        // Rows are counted first so that all keys come from one genLongIds call. For example,
        // three selections where two have both props and one has only before give 5 ids.
        int totalRows = 0;
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dy = entryEntity.get(i);
            if (StringUtils.isNotBlank(dy.getString(FIELD_BEFORE_PROP))) {
                totalRows++;
            }
            if (StringUtils.isNotBlank(dy.getString(FIELD_AFTER_PROP))) {
                totalRows++;
            }
        }
        long[] rowIds = ID.genLongIds(totalRows);
        int idIndex = 0;

        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject extFieldDyn = entryEntity.get(i);
            // 勾选了前、后字段时各生成一条数据
            String beforeProp = extFieldDyn.getString(FIELD_BEFORE_PROP);
            String afterProp = extFieldDyn.getString(FIELD_AFTER_PROP);
            if (StringUtils.isNotBlank(beforeProp)) {
                // 前缀
                String beforePropsNumber = FieldPrefixUtil.computeFieldPrefix(isvId, "", treeEntryEntity, getView().getPageCache().get(CACHE_KEY_ITEMS), true);
                // The post-increment places the rows one after another, a before row followed by
                // its after row, in the order the selections were made.
                int insertIndex = this.getModel().insertEntryRow("treeentryentity", insertRowIndex++);
                setFieldRowValues(extFieldDyn, insertIndex, parentRowIndex, pid, beforePropsNumber, rowIds[idIndex++], isvId);
            }
            if (StringUtils.isNotBlank(afterProp)) {
                // 后缀
                String afterPropsNumber = FieldPrefixUtil.computeFieldPrefix(isvId, "", treeEntryEntity, getView().getPageCache().get(CACHE_KEY_ITEMS), false);
                int insertIndex = this.getModel().insertEntryRow("treeentryentity", insertRowIndex++);
                setFieldRowValues(extFieldDyn, insertIndex, parentRowIndex, pid, afterPropsNumber, rowIds[idIndex++], isvId);
            }
        }
        // Editability is recalculated after the refresh so that the new rows get the same locks as
        // existing ones.
        this.getView().updateView("treeentryentity");
        enabledEntryFields();
    }

    /**
     * 给字段树形录入行赋值
     *
     * @param extFieldDyn    选择的字段数据
     * @param insertIndex    插入行索引
     * @param parentRowIndex 父节点行索引
     * @param pid            父节点ID
     * @param fieldNumber    字段编号
     * @param rowId          录入行主键
     * @param isvId          ISV ID
     */
    private void setFieldRowValues(DynamicObject extFieldDyn, int insertIndex, int parentRowIndex, long pid, String fieldNumber, long rowId, String isvId) {
        // The field number comes in already generated, and the source prop number goes to
        // logicentityfield instead of fieldnumber.
        String propsName = extFieldDyn.getString(FIELD_PREVIEW_PROPSNAME);
        String propsNumber = extFieldDyn.getString(FIELD_PREVIEW_PROPSNUMBER);
        String fieldType = extFieldDyn.getString(FIELD_PREVIEW_FIELDTYPE);
        String mustInput = extFieldDyn.getString(FIELD_PREVIEW_MUSTINPUT);
        String fieldExtAttrName = extFieldDyn.getString(FIELD_PREVIEW_FIELDEXTATTRNAME);
        String fieldConfig = extFieldDyn.getString(FIELD_PREVIEW_FIELDCONFIG);
        // Each row gets a pre-generated id, and pid ties it to the parent found earlier.
        this.getModel().setValue("treeentryentity.id", rowId, insertIndex, parentRowIndex);
        this.getModel().setValue("pid", pid, insertIndex, parentRowIndex);
        this.getModel().setValue("datatype", "headfield", insertIndex, parentRowIndex);
        // A fieldstatus of "0" makes enabledEntryFields treat the row as a new field, so its
        // number, name and type stay editable.
        this.getModel().setValue("fieldstatus", "0", insertIndex, parentRowIndex);
        this.getModel().setValue("sync", Boolean.FALSE, insertIndex, parentRowIndex);
        this.getModel().setValue("fieldnumber", fieldNumber, insertIndex, parentRowIndex);
        this.getModel().setValue("fieldname", propsName, insertIndex, parentRowIndex);
        this.getModel().setValue("fieldtype", fieldType, insertIndex, parentRowIndex);
        this.getModel().setValue("fieldisv", isvId, insertIndex, parentRowIndex);
        this.getModel().setValue("mustinput", mustInput, insertIndex, parentRowIndex);
        this.getModel().setValue("fieldextattrname", fieldExtAttrName, insertIndex, parentRowIndex);
        this.getModel().setValue("fieldconfig", fieldConfig, insertIndex, parentRowIndex);
        // The logicentity set here is what getImportedFieldEntityNumbers later collects for the
        // import entity dialog.
        String logicentity = extFieldDyn.getString(FIELD_PREVIEW_LOGICENTITY);
        this.getModel().setValue("logicentity", logicentity, insertIndex, parentRowIndex);
        this.getModel().setValue("logicentityfield", propsNumber, insertIndex, parentRowIndex);
    }

    /**
     * 生成下一个字段编号，格式：{前缀}001、{前缀}002 等
     *
     * @param treeEntryEntity 字段树形分录集合
     * @param isvId           ISV ID
     * @param before          是否生成前缀（true：前缀，false：后缀）
     * @return 生成的字段编号
     */
    private String generateNextFieldNumber(DynamicObjectCollection treeEntryEntity, String isvId, boolean before) {
        // Asks for a single number and returns it.
        LinkedList<String> numberList = getNumberList(treeEntryEntity, 1, isvId, before);
        return numberList.getFirst();
    }

    /**
     * 获取字段编号列表
     *
     * @param treeEntryEntity 字段树形分录集合
     * @param count           数量
     * @param isvId           ISV ID
     * @param before          是否生成前缀（true：前缀，false：后缀）
     */
    private LinkedList<String> getNumberList(DynamicObjectCollection treeEntryEntity, int count, String isvId, boolean before) {
        // Numbering uses the largest existing three-digit suffix after the prefix, or 0 when there
        // is none.
        String prefix = getPrefix(before, isvId);
        LinkedList<String> numberList = new LinkedList<>();
        Optional<Integer> max = treeEntryEntity.stream()
                .map(dy -> {
                    String fieldNum = dy.getString("fieldnumber");
                    if (fieldNum == null) {
                        return null;
                    }
                    // The prefix is removed wherever it appears, and only a remainder of exactly
                    // three digits counts. For example, "b_field007" becomes "007", which is 7.
                    return fieldNum.replace(prefix, "");
                })
                .filter(str -> str != null && NUMBER_PATTERN.matcher(str).matches())
                .map(Integer::parseInt)
                .max(Integer::compare);
        int maxInt = max.orElse(0);
        for (int i = 1; i <= count; i++) {
            // Continuing the example, a max of 7 and a count of 1 give "b_field008", and an empty
            // tree gives "b_field001".
            numberList.offer(prefix + String.format(NUMBER_FORMAT, ++maxInt));
        }
        return numberList;
    }

    /**
     * 获取字段编号前缀，格式：{ISV}_{b或a}_field，ISV为kingdee时省略ISV部分
     *
     * @param before 是否生成前缀（true：前缀，false：后缀）
     * @param isv    ISV ID
     * @return 生成的字段编号前缀
     */
    private String getPrefix(boolean before, String isv) {
        StringBuilder sb;
        // For ISV "kingdee" the builder starts empty and gives "_b_field", which becomes "b_field"
        // after the leading "_" is removed. An ISV id X with before=false gives "X_a_field".
        if (HRStringUtils.equals(isv, ISV_KINGDEE)) {
            sb = new StringBuilder();
        } else {
            sb = new StringBuilder(isv);
        }
        sb.append("_").append(before ? BEFORE_KEY : AFTER_KEY);
        sb.append("_").append(NUMBER_PREFIX_FIELD);
        String result = sb.toString();
        // Removes the leading underscore that appears when the ISV part is omitted.
        if (result.startsWith("_")) {
            result = result.substring(1);
        }
        return result;
    }

    /**
     * 删除选择的实体配置分录。
     * 同步行（CACHE_KEY_SYNCED_NUMBERS 缓存中的实体）不允许删除。
     */
    private void deleteSelectedEntity() {
        // Only the first selected row is considered, even when several rows are selected.
        EntryGrid grid = getControl("entryentity");
        int[] selectRows = grid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            this.getView().showMessage("请先选择要删除的实体配置。");
            return;
        }
        int rowIndex = selectRows[0];
        // A synced row blocks the whole delete, and a message is shown instead.
        if (isSyncedRow(rowIndex)) {
            this.getView().showMessage("该实体配置来自已部署的元数据，不可删除。");
            return;
        }
        // The grid is refreshed after deletion so the removed row disappears from view.
        this.getModel().deleteEntryRow("entryentity", rowIndex);
        this.getView().updateView("entryentity");
    }
}
