/*
 * Drives a dialog that edits one mirror configuration: a source form and entity, a mirror type and
 * entry key, join fields, a filter, writeback options and a per-field mirror mapping entry. The
 * whole result goes back to the parent view as a map. On creation, afterCreateNewData parses the
 * JSON in the "value" custom param and pushes each part into the model. User edits then flow
 * through propertyChanged, click and closedCallBack, which open field-tree or filter pickers and
 * write their results back. mirrorFieldEntries is the shared in-memory row list: it is built from
 * metadata or parsed JSON, copied into the entry by refreshEntryRows, and read again by
 * getMirrorFields on OK. The "readonly" custom param disables editing and makes OK only close.
 */
package kd.hdtc.hrec.formplugin.web.entityobject;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.hr.metadata.plugin.mirror.MetadataUtil;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.isv.ISVService;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.entity.BaseEntity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.treebuilder.EntityFieldTreeBuildOption;
import kd.bos.metadata.treebuilder.ExpressionEditHelper;
import kd.bos.metadata.treebuilder.FieldTreeShowHelper;
import kd.bos.metadata.treebuilder.FilterEditHelper;
import kd.bos.metadata.treebuilder.FilterFieldBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hdtc.hrec.business.common.metadatafield.parse.IMetaDataFieldParser;
import kd.hdtc.hrec.business.common.metadatafield.parse.MetaDataFieldParserFactory;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Listens to F7 selection itself so the source-form lookup list can be narrowed before it opens.
 */
public class EntityMirrorConfigFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final String FIELD_SRC_FORM_ID = "srcformid";
    private static final String FIELD_SRC_ENTITY_ID = "srcentityid";
    private static final String FIELD_MIRROR_TYPE = "mirrortype";
    private static final String FIELD_MIR_CONTAINER = "mircontainerid";
    private static final String FIELD_MIR_ENTRY_KEY = "mirentrykey";
    private static final String FIELD_LOAD_MIR = "loadmirdataenabled";
    /**
     * Each join field is a pair: FIELD_LEFT_JOIN and FIELD_RIGHT_JOIN hold the raw field key that
     * is returned, while the matching *_NAME fields hold display text and double as clickable
     * controls that open a field picker.
     */
    private static final String FIELD_LEFT_JOIN = "leftjoinfield";
    private static final String FIELD_LEFT_JOIN_NAME = "leftjoinfieldname";
    private static final String FIELD_RIGHT_JOIN = "rightjoinfield";
    private static final String FIELD_RIGHT_JOIN_NAME = "rightjoinfieldname";
    /**
     * FIELD_FILTER keeps the serialized FilterCondition JSON that is returned, and
     * FIELD_FILTER_DESC keeps its readable description and opens the filter editor when clicked.
     */
    private static final String FIELD_FILTER = "filter";
    private static final String FIELD_FILTER_DESC = "filterdesc";
    private static final String FIELD_WB_ENABLED = "writebackenabled";
    private static final String FIELD_WB_TYPE = "writebacktype";
    private static final String FIELD_OP_KEYS = "operationkeys";
    private static final String ENTRY_MIRROR_FIELD = "mirrorfieldentry";

    private static final String ENTITY_HREC_FORMMETA = "hrec_formmeta";
    private static final String ENTITY_BOS_ENTITYMETA = "bos_entitymeta";

    private static final String BTN_OK = "btnok";

    /**
     * Mirror type value that makes setEntryKeyAndTable generate an entry key; it is also the
     * middle word of that generated key.
     */
    private static final String MIRROR_TYPE_ENTRY = "entry";

    /**
     * Template metadata ids matched against a form's comma-separated inherit path. The non-dialog
     * ids restrict the F7 lookup in buildInheritPathFilter, and all six ids classify a form in
     * detectFormCategory.
     */
    private static final String ASSIGN_TPL_META_ID = "4S1QMD18NBVI";
    private static final String ASSIGN_TIMELINE_TPL_META_ID = "4S264WARXWSY";
    private static final String ASSIGN_DIALOG_TPL_META_ID = "5+IDZ0B+M0K=";

    /** 信息集 模板 */
    private static final String EMPLOYEE_TPL_META_ID = "4S1QHXFUTL+B";
    /** 信息集 时间轴 模板 */
    private static final String EMPLOYEE_TIMELINE_TPL_META_ID = "4S261NBA2/VN";
    /** 信息集 对话框 模板 */
    private static final String EMPLOYEE_DIALOG_TPL_META_ID = "5+IDXDQ48CFP";

    /**
     * Values returned by detectFormCategory; only assign and employee lead applyJoinFieldDefaults
     * to fill anything.
     */
    private static final String FORM_CATEGORY_ASSIGN = "assign";
    private static final String FORM_CATEGORY_EMPLOYEE = "employee";
    private static final String FORM_CATEGORY_OTHER = "other";

    /** 只读模式参数 */
    private static final String PARAM_READONLY = "readonly";
    /** 字段 key 最大长度 */
    private static final int MAX_FIELD_KEY_LENGTH = 20;
    /** 镜像字段 key 后缀 */
    private static final String MIR_SUFFIX = "_mir";

    /**
     * 截断 fieldKey 防止超过最大长度
     * 若 key 已含 _mir 后缀则保留后缀
     * @param key 字段标识
     * @return 截断后的字段标识
     */
    private static String truncateFieldKey(String key) {
        // A null key or one of at most 20 characters is returned unchanged.
        if (key != null && key.length() > MAX_FIELD_KEY_LENGTH) {
            if (key.endsWith(MIR_SUFFIX)) {
                // Keeps the suffix at the end: a 25-character key ending in "_mir" becomes its
                // first 16 characters plus "_mir", which is 20 characters in all; a key without
                // the suffix is simply cut to its first 20 characters.
                return key.substring(0, MAX_FIELD_KEY_LENGTH - MIR_SUFFIX.length()) + MIR_SUFFIX;
            }
            return key.substring(0, MAX_FIELD_KEY_LENGTH);
        }
        return key;
    }

    /**
     * Lazily built caches of the designer's field tree and entity items, filled on first use by
     * buildEntityFieldTree and getEntityItems and never reset for the life of this plugin
     * instance.
     */
    private TreeNode entityTreeRoot = null;
    private List<Map<String, Object>> entityItems = null;

    /**
     * 模板实体ID -> 不参与镜像的黑名单字段标识
     */
    private static final Map<String, Set<String>> ENTITY_ID_TO_BLACK_FIELD_KEYS;

    static {
        // 业务数据模板
        Map<String, Set<String>> blackFieldMap = new HashMap<>();
        // Keys listed per template id are dropped from the mirror field list by getBlackFieldKeys
        // whenever the source form inherits from, or is, that template.
        Set<String> originalMinTplBlackKeys =
                new HashSet<>(Arrays.asList("creator", "createtime", "modifier", "modifytime", "initdatasource"));
        // 业务数据精简模板
        String originalMinTplEntityId = "0NKB12K4VH2O";
        blackFieldMap.put(originalMinTplEntityId, originalMinTplBlackKeys);
        // 时间轴精简模板
        Set<String> timelineMinTplBlackKeys = new HashSet<>(Arrays.asList("isdeleted", "iscurrentdata"));
        String timelineMinTplEntityId = "4P3X7D6IF4T1";
        blackFieldMap.put(timelineMinTplEntityId, timelineMinTplBlackKeys);

        // 信息集 时间轴 模板
        Set<String> employeeTimelineTplBlackKeys = new HashSet<>(Arrays.asList("sourcesyskey", "modifyexceptional"));
        blackFieldMap.put(EMPLOYEE_TIMELINE_TPL_META_ID, employeeTimelineTplBlackKeys);
        // 信息集 模板
        Set<String> employeeTplBlackKeys = new HashSet<>(Arrays.asList("sourcesyskey", "modifyexceptional"));
        blackFieldMap.put(EMPLOYEE_TPL_META_ID, employeeTplBlackKeys);
        // 任职信息 模板
        Set<String> assignTplBlackKeys = new HashSet<>(Arrays.asList("sourcesyskey", "modifyexceptional"));
        blackFieldMap.put(ASSIGN_TPL_META_ID, assignTplBlackKeys);
        // 任职信息 时间轴 模板
        Set<String> assignTimelineTplBlackKeys = new HashSet<>(Arrays.asList("sourcesyskey", "modifyexceptional"));
        blackFieldMap.put(ASSIGN_TIMELINE_TPL_META_ID, assignTimelineTplBlackKeys);

        // The shared static map is wrapped as unmodifiable; getBlackFieldKeys copies the sets it
        // finds into a new set before returning them, so callers never touch these sets directly.
        ENTITY_ID_TO_BLACK_FIELD_KEYS = Collections.unmodifiableMap(blackFieldMap);
    }

    /**
     * 数据包含的属性信息
     */
    private Map<String, Object> propValue = null;

    /**
     * Row maps keyed srcFieldId, srcFieldKey, srcFieldName, mirFieldId, mirFieldKey, mirFieldName,
     * mirror, mirFieldType, mirFieldConfig and mustInput. It stays null until initMirrorFields,
     * initMirrorFieldEntries or returnData assigns it. refreshEntryRows and disableMirroredFields
     * iterate it without a null check, so they must run only after one of those assignments.
     */
    private List<Map<String, Object>> mirrorFieldEntries;
    
    /** 因重复引入字段实体导致的冲突, 存储冲突的实体编号 */
    private String conflictFormNumber = null;
    
    /** 当前实体中已通过"引入字段"引入的源实体编号列表 */
    private static final String PARAM_IMPORTED_FIELD_ENTITY_NUMBERS = "importedFieldEntityNumbers";

    /**
     * Besides OK, the three *_NAME display fields get click listeners so clicking them opens a
     * picker. Each picker's CloseCallBack reuses the control key as its action id, which
     * closedCallBack uses to route the returned value.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BasedataEdit refFormEdit = this.getControl(FIELD_SRC_FORM_ID);
        refFormEdit.addBeforeF7SelectListener(this);

        addClickListeners(BTN_OK, FIELD_LEFT_JOIN_NAME, FIELD_RIGHT_JOIN_NAME, FIELD_FILTER_DESC);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Only the source form field is narrowed. The other basedata fields keep their default
        // lookup.
        String fieldName = beforeF7SelectEvent.getProperty().getName();
        if (FIELD_SRC_FORM_ID.equals(fieldName)) {
            ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> filters = formShowParameter.getListFilterParameter().getQFilters();
            // The added QFilters are combined with any filters already present on the list
            // parameter. Only forms of the BaseFormModel model type inheriting from one of the
            // templates remain.
            filters.add(new QFilter("type", "!=", "2"));
            filters.add(new QFilter("modeltype", "=", "BaseFormModel"));
            filters.add(buildInheritPathFilter());
        }
    }

    private QFilter buildInheritPathFilter() {
        // With % on both sides, the like pattern matches the template id anywhere in the inherit
        // path. The four filters are ORed, so inheriting from any one template suffices; the
        // dialog templates are not included here.
        QFilter path1 = new QFilter("inheritpath", "like", '%' + EMPLOYEE_TIMELINE_TPL_META_ID + '%');
        QFilter path2 = new QFilter("inheritpath", "like", '%' + EMPLOYEE_TPL_META_ID + '%');
        QFilter path3 = new QFilter("inheritpath", "like", '%' + ASSIGN_TPL_META_ID + '%');
        QFilter path4 = new QFilter("inheritpath", "like", '%' + ASSIGN_TIMELINE_TPL_META_ID + '%');
        return path1.or(path2).or(path3).or(path4);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A missing or empty "value" param returns here, so none of the initialisation below runs
        // and the read-only disabling at the end is skipped as well. The init order matters: the
        // source entity must be in the model before the join names and filter description are
        // resolved. The mirror type must be set before initEntryKey, since its fallback reads that
        // type.
        Map<String, Object> propValue = getPropValue();
        if (propValue == null || propValue.isEmpty()) {
            return;
        }
        // 初始化源实体和源单据
        initSrcFormAndEntity(propValue);
        // 初始化镜像方式
        initMirrorType(propValue);
        // 初始化镜像容器
        initMirContainerId(propValue);
        // 初始化分录Key
        initEntryKey(propValue);
        // 初始化加载镜像数据
        initLoadMirData(propValue);
        // 初始化关联条件字段
        initJoinFields(propValue);
        // 初始化过滤条件
        initFilter(propValue);
        // 初始化回写配置
        initWritebackConfig(propValue);
        // 初始化镜像字段映射
        initMirrorFieldEntries(propValue);

        // Disabling the entry key ENTRY_MIRROR_FIELD locks the whole mapping grid;
        // disableMirroredFields additionally locks single ismirror cells.
        if (isReadOnly()) {
            // 只读模式下禁用所有表单字段和分录字段
            getView().setEnable(Boolean.FALSE, FIELD_SRC_FORM_ID, FIELD_SRC_ENTITY_ID, FIELD_MIRROR_TYPE, FIELD_MIR_CONTAINER,
                    FIELD_MIR_ENTRY_KEY, FIELD_LOAD_MIR, FIELD_LEFT_JOIN_NAME, FIELD_RIGHT_JOIN_NAME, FIELD_FILTER_DESC,
                    FIELD_WB_ENABLED, FIELD_WB_TYPE, FIELD_OP_KEYS, ENTRY_MIRROR_FIELD);
        }
    }

    /**
     * 初始化源实体和源单据
     *
     * @param propValue
     *            属性值Map
     */
    private void initSrcFormAndEntity(Map<String, Object> propValue) {
        // Both records are looked up by number. A number with no matching record leaves the field
        // empty rather than failing.
        String srcFormNumber = (String)propValue.get("SrcFormNumber");
        if (StringUtils.isNotEmpty(srcFormNumber)) {
            DynamicObject formObj =
                BusinessDataServiceHelper.loadSingle(ENTITY_HREC_FORMMETA, new QFilter[] {new QFilter("number", "=", srcFormNumber)});
            if (formObj != null) {
                getModel().setValue(FIELD_SRC_FORM_ID, formObj);
            }
        }
        String srcEntityNumber = (String)propValue.get("SrcEntityNumber");
        if (StringUtils.isNotEmpty(srcEntityNumber)) {
            DynamicObject entityObj =
                BusinessDataServiceHelper.loadSingle(ENTITY_BOS_ENTITYMETA, new QFilter[] {new QFilter("number", "=", srcEntityNumber)});
            if (entityObj != null) {
                getModel().setValue(FIELD_SRC_ENTITY_ID, entityObj);
            }
        }
    }

    /**
     * 初始化镜像方式
     *
     * @param propValue
     *            属性值Map
     */
    private void initMirrorType(Map<String, Object> propValue) {
        Object mirrorType = propValue.get("MirrorType");
        if (mirrorType != null) {
            getModel().setValue(FIELD_MIRROR_TYPE, mirrorType);
        }
    }

    /**
     * 初始化镜像容器
     *
     * @param propValue
     *            属性值Map
     */
    private void initMirContainerId(Map<String, Object> propValue) {
        Object mirContainerId = propValue.get("MirContainerId");
        if (mirContainerId != null) {
            getModel().setValue(FIELD_MIR_CONTAINER, mirContainerId);
        }
    }

    /**
     * 初始化分录Key
     *
     * @param propValue
     *            属性值Map
     */
    private void initEntryKey(Map<String, Object> propValue) {
        Object mirEntryKey = propValue.get("MirEntryKey");
        // An empty string counts as absent, so a saved config without an entry key gets one
        // generated from the current mirror type.
        if (mirEntryKey != null && StringUtils.isNotEmpty(mirEntryKey.toString())) {
            getModel().setValue(FIELD_MIR_ENTRY_KEY, mirEntryKey.toString());
        } else {
            // 如果没有MirEntryKey，根据isv生成一个默认值
            setEntryKeyAndTable();
        }
    }

    /**
     * 初始化是否加载镜像数据
     *
     * @param propValue
     *            属性值Map
     */
    private void initLoadMirData(Map<String, Object> propValue) {
        Object loadMirDataEnabled = propValue.get("LoadMirDataEnabled");
        if (loadMirDataEnabled != null) {
            getModel().setValue(FIELD_LOAD_MIR, loadMirDataEnabled);
        }
    }

    /**
     * 初始化镜像关联条件字段
     *
     * @param propValue
     *            属性值Map
     */
    private void initJoinFields(Map<String, Object> propValue) {
        Object leftJoinField = propValue.get("LeftJoinField");
        if (leftJoinField != null) {
            String leftField = leftJoinField.toString();
            getModel().setValue(FIELD_LEFT_JOIN, leftField);
            // The left key belongs to the entity being designed, so its name comes from
            // getFieldName and the designer field tree, not from the source entity.
            String leftFieldName = getFieldName(leftField);
            getModel().setValue(FIELD_LEFT_JOIN_NAME, leftFieldName);
        }

        Object rightJoinField = propValue.get("RightJoinField");
        if (rightJoinField != null) {
            // setRightFieldName resolves the name against the source entity, which
            // initSrcFormAndEntity has already put into the model.
            setRightFieldName(rightJoinField.toString());
        }
    }

    /**
     * 初始化镜像过滤字段
     *
     * @param propValue
     *            属性值Map
     */
    private void initFilter(Map<String, Object> propValue) {
        Object filter = propValue.get("Filter");
        if (filter != null) {
            // setFilterValue also builds the readable description from the source entity set
            // earlier.
            setFilterValue(filter.toString());
        }
    }

    /**
     * 初始化回写配置
     *
     * @param propValue
     *            属性值Map
     */
    private void initWritebackConfig(Map<String, Object> propValue) {
        Object writebackEnabled = propValue.get("WritebackEnabled");
        if (writebackEnabled != null) {
            getModel().setValue(FIELD_WB_ENABLED, writebackEnabled);
        }
        Object writebackType = propValue.get("WritebackType");
        if (writebackType != null) {
            getModel().setValue(FIELD_WB_TYPE, writebackType);
        }
        Object operationKeys = propValue.get("OperationKeys");
        if (operationKeys != null) {
            getModel().setValue(FIELD_OP_KEYS, operationKeys);
        }
    }

    @Override
    public void click(EventObject evt) {
        // The control key decides the action: OK returns the data, and the three display fields
        // open their pickers.
        String key = ((Control)evt.getSource()).getKey();
        if (BTN_OK.equals(key)) {
            returnData();
        } else if (FIELD_LEFT_JOIN_NAME.equals(key)) {
            showLeftFields();
        } else if (FIELD_RIGHT_JOIN_NAME.equals(key)) {
            showRightFields();
        } else if (FIELD_FILTER_DESC.equals(key)) {
            showFilterEdit();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Adds nothing to the base behaviour; closing without OK sends no data to the parent.
        super.beforeClosed(e);
    }

    /**
     * 返回数据到父页面
     */
    private void returnData() {
        // 显示模式下直接关闭表单，不返回数据
        if (isReadOnly()) {
            // In read-only mode returnDataToParent is never called, so the parent receives no
            // return data.
            getView().close();
            return;
        }
        // 检查实体是否已在列表中
        String excludeEntityNumbers = (String)getView().getFormShowParameter().getCustomParams().get("excludeEntityNumbers");
        if (StringUtils.isNotEmpty(excludeEntityNumbers)) {
            DynamicObject entityObj = (DynamicObject)getModel().getValue(FIELD_SRC_ENTITY_ID);
            String entityNumber = entityObj != null ? entityObj.getString("number") : null;
            if (StringUtils.isNotEmpty(entityNumber)) {
                // 解析JSON数组格式
                List<String> excludeList = JSON.parseArray(excludeEntityNumbers, String.class);
                if (excludeList.contains(entityNumber)) {
                    getView().showErrorNotification("该实体已在列表中，请选择其他实体");
                    return;
                }
            }
        }

        // Reusing the saved container id keeps an edited configuration bound to the same
        // container; only a new configuration gets a fresh id.
        Map<String, Object> existingPropValue = getPropValue();
        // 镜像容器Id
        String mirContainerId = (String)existingPropValue.get("MirContainerId");
        if (mirContainerId == null || mirContainerId.isEmpty()) {
            mirContainerId = ID.genStringId();
        }
        // 镜像主表主键字段
        String mirPkFieldId = ID.genStringId();
        // getMirrorFields runs before this assignment, so it still sees the previous list when
        // backfilling field configs. Afterwards the in-memory list holds the rows as edited in the
        // grid.
        this.mirrorFieldEntries = getMirrorFields();
        Map<String, Object> mirrorParams = packageMirrorParams(mirContainerId, mirrorFieldEntries, mirPkFieldId);
        getView().returnDataToParent(mirrorParams);
        getView().close();
    }

    /**
     * 判断是否为只读模式
     *
     * @return 是否只读模式
     */
    private boolean isReadOnly() {
        // String.valueOf(null) gives "null", so a missing param means not read-only. Both
        // Boolean.TRUE and any casing of the string "true" count as read-only.
        Object readonly = getView().getFormShowParameter().getCustomParams().get(PARAM_READONLY);
        return Boolean.TRUE.toString().equalsIgnoreCase(String.valueOf(readonly));
    }

    /**
     * 获取属性值Map，无传入值时缓存为空Map
     *
     * @return 属性值Map
     */
    private Map<String, Object> getPropValue() {
        // Only the empty case is cached. A parsed map is not stored in propValue, so each call
        // parses the param again and returns a new map.
        if (propValue != null) {
            return propValue;
        }
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object customValue = customParams.get("value");
        if (customValue instanceof String && StringUtils.isNotEmpty((String)customValue)) {
            // The value is a JSON object string whose keys are the ones buildParams writes, such
            // as MirrorType or MirrorAllFieldEntry.
            return JSON.parseObject((String)customValue, Map.class);
        }
        propValue = Collections.emptyMap();
        return propValue;
    }

    private Map<String, Object> packageMirrorParams(String mirContainerId, List<Map<String, Object>> mirrorFields,
        String mirPkFieldId) {
        // With no source form chosen, value and alias are null, which hands the parent an empty
        // mirror setting instead of a partial one.
        Map<String, Object> returnData = new HashMap<>(9);
        DynamicObject formObj = (DynamicObject)getModel().getValue(FIELD_SRC_FORM_ID);
        if (formObj != null) {
            returnData.put("value", buildParams(mirContainerId, mirrorFields, mirPkFieldId));
            returnData.put("alias", buildAlias());
        } else {
            // 未配置镜像
            returnData.put("value", null);
            returnData.put("alias", null);
        }
        // 回调
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // itemId, metaType, propertyName and editRowIndex are echoed back unchanged from the
        // custom params, so the parent can locate the property row that opened this dialog.
        returnData.put("itemId", customParams.get("itemId"));
        returnData.put("metaType", customParams.get("metaType"));
        returnData.put("propertyName", customParams.get("propertyName"));
        returnData.put("editRowIndex", customParams.get("editRowIndex"));
        return returnData;
    }

    /**
     * 构建镜像信息别名
     *
     * @return 别名
     */
    private String buildAlias() {
        DynamicObject form = (DynamicObject)getModel().getValue(FIELD_SRC_FORM_ID);
        // For a form named "Orders" with number "ord01" the alias is "Orders(ord01)"; with no form
        // it is an empty string.
        return form == null ? "" : String.format("%s(%s)", form.getString("name"), form.getString("number"));
    }

    /**
     * 构建镜像参数Map
     *
     * @param mirrorFields
     *            镜像字段映射
     * @return 参数Map
     */
    private Map<String, Object> buildParams(String mirContainerId, List<Map<String, Object>> mirrorFields,
        String mirPkFieldId) {
        // The keys written here are the same ones the init methods read, so a returned
        // configuration can be shown again in this dialog. Missing form or entity values become
        // empty strings, while model values are passed through as is, including nulls.
        Map<String, Object> mirrorParams = new HashMap<>(32);

        DynamicObject formObj = (DynamicObject)getModel().getValue(FIELD_SRC_FORM_ID);
        DynamicObject entityObj = (DynamicObject)getModel().getValue(FIELD_SRC_ENTITY_ID);
        // 源单据ID
        mirrorParams.put("SrcFormId", formObj != null ? formObj.getString("id") : "");
        // 源单据Number
        mirrorParams.put("SrcFormNumber", formObj != null ? formObj.getString("number") : "");
        // 源实体Name
        mirrorParams.put("SrcEntityName", entityObj != null ? entityObj.getString("name") : "");
        // 源实体Number
        mirrorParams.put("SrcEntityNumber", entityObj != null ? entityObj.getString("number") : "");

        // 镜像方式
        mirrorParams.put("MirrorType", getMirrorType());

        // 镜像容器ID
        mirrorParams.put("MirContainerId", mirContainerId);
        // 镜像主表PK字段ID
        mirrorParams.put("MirPkFieldId", mirPkFieldId);

        // 加载镜像数据
        mirrorParams.put("LoadMirDataEnabled", getValue(FIELD_LOAD_MIR));

        // 镜像关联条件字段
        mirrorParams.put("LeftJoinField", getValue(FIELD_LEFT_JOIN));
        mirrorParams.put("RightJoinField", getValue(FIELD_RIGHT_JOIN));
        // 镜像过滤字段
        mirrorParams.put("Filter", getValue(FIELD_FILTER));

        // 回写配置
        mirrorParams.put("WritebackEnabled", getValue(FIELD_WB_ENABLED));
        mirrorParams.put("WritebackType", getValue(FIELD_WB_TYPE));
        mirrorParams.put("OperationKeys", getValue(FIELD_OP_KEYS));

        // 分录Key
        mirrorParams.put("MirEntryKey", getValue(FIELD_MIR_ENTRY_KEY));

        // 镜像字段映射和镜像子表字段
        if (!mirrorFields.isEmpty()) {
            // Only rows with the mirror flag checked go into MirrorFields. The flag always comes
            // from row.getBoolean in convertToEntry, so the cast never sees null.
            List<Map<String, Object>> checkedMirrorFields =
                mirrorFields.stream().filter(row -> (boolean)row.get("mirror")).collect(Collectors.toList());
            // MirrorFields is the compact list of checked fields, while MirrorAllFieldEntry keeps
            // every row with all its columns, so a later edit can restore the grid exactly. When
            // the list is empty neither key is written.
            mirrorParams.put("MirrorFields", buildMirrorFieldsJson(checkedMirrorFields));
            mirrorParams.put("MirrorAllFieldEntry", SerializationUtils.toJsonString(mirrorFields));
        }

        return mirrorParams;
    }

    /**
     * 构建镜像字段json
     *
     * @return 镜像字段映射json
     */
    private String buildMirrorFieldsJson(List<Map<String, Object>> mirrorFields) {
        List<Map<String, String>> mirrorFieldParams = new ArrayList<>(mirrorFields.size());
        for (Map<String, Object> mirrorField : mirrorFields) {
            Map<String, String> mirrorFieldParam = new HashMap<>(4);
            // Each entry holds srcId, a mirId and optionally mirFieldKey. An existing mirFieldId
            // is kept so an already mirrored field keeps its id; otherwise a new id is generated.
            mirrorFieldParam.put("srcId", (String)mirrorField.get("srcFieldId"));
            String mirId = (String)mirrorField.get("mirFieldId");
            mirrorFieldParam.put("mirId", HRStringUtils.isEmpty(mirId) ? (String) mirrorField.compute("mirFieldId", (key, none) -> ID.genStringId()) : mirId);
            String mirFieldKey = (String)mirrorField.get("mirFieldKey");
            // An empty mirror key is left out of the map entirely rather than written as an empty
            // value.
            if (!HRStringUtils.isEmpty(mirFieldKey)) {
                mirrorFieldParam.put("mirFieldKey", mirFieldKey);
            }
            mirrorFieldParams.add(mirrorFieldParam);
        }
        return SerializationUtils.toJsonString(mirrorFieldParams);
    }

    /**
     * 获取镜像方式
     *
     * @return 镜像方式
     */
    private String getMirrorType() {
        // Returns the raw combo value; comparisons elsewhere use MIRROR_TYPE_ENTRY.
        return (String)getModel().getValue(FIELD_MIRROR_TYPE);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Reacts to the source form, the source entity, the mirror type and the two load/writeback
        // switches; other properties are ignored.
        String propertyName = e.getProperty().getName();
        if (FIELD_SRC_FORM_ID.equals(propertyName)) {
            // Only the first change in the set is read.
            DynamicObject formObj = (DynamicObject)e.getChangeSet()[0].getNewValue();
            if (formObj != null) {
                String formNumber = formObj.getString("number");
                // On a conflict the number is remembered and the method returns early, so the old
                // join and writeback values stay in place. The remembered number later stops a
                // source entity with the same number from rebuilding the field list.
                if (checkImportedFieldConflict(formNumber)) {
                    conflictFormNumber = formNumber;
                    return;
                }
            }
            // A normal form change clears everything tied to the previous form: both join fields
            // with their names, the load switch and the writeback settings.
            conflictFormNumber = null;
            getModel().setValue(FIELD_LEFT_JOIN, null);
            getModel().setValue(FIELD_LEFT_JOIN_NAME, null);
            getModel().setValue(FIELD_RIGHT_JOIN, null);
            getModel().setValue(FIELD_RIGHT_JOIN_NAME, null);
            getModel().setValue(FIELD_LOAD_MIR, null);
            getModel().setValue(FIELD_WB_ENABLED, null);
            getModel().setValue(FIELD_WB_TYPE, null);
            getModel().setValue(FIELD_OP_KEYS, null);
        } else if (FIELD_SRC_ENTITY_ID.equals(propertyName)) {
            // An empty number, or one equal to the remembered conflict, leaves the mapping grid
            // unchanged.
            String entityNumber = getSrcEntityNumber();
            if (entityNumber == null || entityNumber.isEmpty()) {
                return;
            }
            if (entityNumber.equals(conflictFormNumber)) {
                return;
            }
            conflictFormNumber = null;
            // Order matters: the list is built from metadata, default mirror keys and names are
            // filled in, and operations are loaded from the target entity. Only then are the rows
            // written to the grid and, in read-only mode, checked cells locked.
            initMirrorFields(entityNumber);
            setDefaultTargetFields();
            loadOperationKeysFromEntity(getTargetEntityNumber());
            refreshEntryRows();
            disableMirroredFields();
        } else if (FIELD_MIRROR_TYPE.equals(propertyName)) {
            // Choosing the entry type generates a numbered entry key, while any other type clears
            // the key to an empty string.
            setEntryKeyAndTable();
        } else if (FIELD_WB_ENABLED.equals(propertyName) || FIELD_LOAD_MIR.equals(propertyName)) {
            // Both switches share one path. Turning either on fills join defaults for assign and
            // employee forms, while turning it off changes nothing.
            Boolean switchedOn = (Boolean)e.getChangeSet()[0].getNewValue();
            if (Boolean.TRUE.equals(switchedOn)) {
                applyJoinFieldDefaults();
            }
        }
    }

    /**
     * 检查当前实体是否与已引入字段的实体存在重复引用冲突。
     * 若存在冲突则显示提示信息并返回 true。
     */
    private boolean checkImportedFieldConflict(String formNumber) {
        // importedFieldEntityNumbers is a JSON string array of form numbers. A match only shows an
        // advisory message and returns true; the caller keeps the chosen form and skips the usual
        // reset.
        if (StringUtils.isEmpty(formNumber)) {
            return false;
        }
        String importedJson = (String)getView().getFormShowParameter().getCustomParams().get(PARAM_IMPORTED_FIELD_ENTITY_NUMBERS);
        if (StringUtils.isEmpty(importedJson)) {
            return false;
        }
        List<String> importedList = JSON.parseArray(importedJson, String.class);
        if (importedList != null && importedList.contains(formNumber)) {
            getView().showMessage("当前单据已通过\"引入字段\"引入了实体【" + formNumber + "】的字段，选择该实体作为镜像源可能导致重复配置，建议先删除对应的引入字段。");
            return true;
        }
        return false;
    }

    /**
     * 根据继承路径判断单据类型
     *
     * @param formNumber 单据编号
     * @return assign / employee / other
     */
    private String detectFormCategory(String formNumber) {
        // Assign templates are checked first, so an inherit path containing both an assign and an
        // employee template id counts as assign. Unlike the F7 filter, the dialog template ids are
        // included here.
        if (StringUtils.isEmpty(formNumber)) {
            return FORM_CATEGORY_OTHER;
        }
        FormMetadata formMetadata = MetadataUtils.getFormMetadataByNumber(formNumber);
        if (formMetadata == null) {
            return FORM_CATEGORY_OTHER;
        }
        String inheritPath = formMetadata.getInheritPath();
        if (StringUtils.isEmpty(inheritPath)) {
            return FORM_CATEGORY_OTHER;
        }
        if (inheritPath.contains(ASSIGN_TPL_META_ID) || inheritPath.contains(ASSIGN_TIMELINE_TPL_META_ID)
            || inheritPath.contains(ASSIGN_DIALOG_TPL_META_ID)) {
            return FORM_CATEGORY_ASSIGN;
        }
        if (inheritPath.contains(EMPLOYEE_TPL_META_ID) || inheritPath.contains(EMPLOYEE_TIMELINE_TPL_META_ID)
            || inheritPath.contains(EMPLOYEE_DIALOG_TPL_META_ID)) {
            return FORM_CATEGORY_EMPLOYEE;
        }
        return FORM_CATEGORY_OTHER;
    }

    /**
     * 回写开关或加载镜像数据开关打开时，根据单据类型自动填充关联条件默认值。
     */
    private void applyJoinFieldDefaults() {
        // Only empty join fields are filled; values the user already set are kept. For an assign
        // form the right join defaults to "assignment", and for an employee form to "employee".
        DynamicObject formObj = (DynamicObject)getModel().getValue(FIELD_SRC_FORM_ID);
        if (formObj == null) {
            return;
        }
        String formNumber = formObj.getString("number");
        String category = detectFormCategory(formNumber);
        String defaultLeft;
        String defaultRight;
        if (FORM_CATEGORY_ASSIGN.equals(category)) {
            defaultLeft = "";
            defaultRight = "assignment";
        } else if (FORM_CATEGORY_EMPLOYEE.equals(category)) {
            defaultLeft = "";
            defaultRight = "employee";
        } else {
            return;
        }
        String leftField = (String)getValue(FIELD_LEFT_JOIN);
        String rightField = (String)getValue(FIELD_RIGHT_JOIN);
        if (StringUtils.isEmpty(leftField)) {
            // The left default is an empty string. getFieldName returns it unchanged, so both left
            // join fields are set to "".
            setLeftFieldName(defaultLeft);
        }
        if (StringUtils.isEmpty(rightField)) {
            setRightFieldName(defaultRight);
        }
    }

    /**
     * 构建分录镜像 key。<br>
     * <p/>
     * 拼接顺序：{isv_id}_entry_mir[N]，
     * 字段 key 最大长度为 20，超出时截断 entry 部分（保留 {isv}_ 开头和 _mir 结尾）。
     *
     * @param isvId      ISV 标识
     * @param existingCount 已存在的分录镜像数
     * @return 生成的分录镜像 key
     */
    private static String buildEntryMirKey(String isvId, int existingCount) {
        // With isvId "abcd" and count 0 the key is "abcd_entry_mir" (14 characters). With count 2
        // it is "abcd_entry_mir2".
        String prefix = isvId + '_';
        String keySuffix = existingCount == 0 ? MIR_SUFFIX : MIR_SUFFIX + existingCount;
        String full = prefix + MIRROR_TYPE_ENTRY + keySuffix;

        // 字段 key 不超过最大长度
        if (full.length() <= MAX_FIELD_KEY_LENGTH) {
            return full;
        }

        // 超出时截断 "entry" 部分，保留 prefix 和 keySuffix
        int available = MAX_FIELD_KEY_LENGTH - prefix.length() - keySuffix.length();
        if (available <= 0) {
            // When prefix and suffix alone reach 20 characters, the full key is cut to 20
            // characters, which can drop part of the suffix.
            return full.substring(0, MAX_FIELD_KEY_LENGTH);
        }
        return prefix + MIRROR_TYPE_ENTRY.substring(0, Math.min(MIRROR_TYPE_ENTRY.length(), available)) + keySuffix;
    }

    /**
     * 获取已存在的分录镜像数量
     *
     * @return 已存在的分录镜像数量
     */
    private int getExistingEntryMirrorCount() {
        // The count comes from the caller's custom params. A missing or non-numeric value yields
        // 0, which produces the unnumbered key.
        Object val = getView().getFormShowParameter().getCustomParams().get("existingEntryMirrorCount");
        if (val != null) {
            try {
                return Integer.parseInt(val.toString());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * 获取目标实体编号
     *
     * @return 目标实体编号
     */
    private String getTargetEntityNumber() {
        // The entity being designed, passed in by the caller; used for the operation list and as
        // the fallback tree in showLeftFields.
        return getView().getFormShowParameter().getCustomParam("targetEntityNumber");
    }

    /**
     * 从元数据获取指定实体的操作并加载到操作下拉选项中。
     *
     * @param entityNumber 目标实体编号
     */
    private void loadOperationKeysFromEntity(String entityNumber) {
        if (StringUtils.isEmpty(entityNumber)) {
            return;
        }
        // Each operation map supplies a key and a name. A missing entity number, an empty result
        // or a list with no usable keys leaves the existing combo items as they are.
        List<Map<String, Object>> operateInfoList = MetadataUtils.getDataEntityOperateInfo(entityNumber);
        if (operateInfoList == null || operateInfoList.isEmpty()) {
            return;
        }
        List<ComboItem> comboItems = new ArrayList<>(operateInfoList.size());
        for (Map<String, Object> op : operateInfoList) {
            String key = (String)op.get("key");
            if (StringUtils.isEmpty(key)) {
                continue;
            }
            Object nameObj = op.get("name");
            // The display text joins name and key, for example name "Save" with key "save" shows
            // "Save(save)". A blank name shows the key alone.
            String displayName = nameObj != null && !nameObj.toString().isEmpty()
                ? nameObj.toString() + "(" + key + ")"
                : key;
            comboItems.add(new ComboItem(new LocaleString(displayName), key));
        }
        if (comboItems.isEmpty()) {
            return;
        }
        Control opKeysControl = this.getView().getControl(FIELD_OP_KEYS);
        // The items replace the combo's options only when the control really is a ComboEdit; the
        // current value is not touched.
        if (opKeysControl instanceof ComboEdit) {
            ComboEdit comboEdit = (ComboEdit)opKeysControl;
            comboEdit.setComboItems(comboItems);
        }
    }

    /**
     * 根据镜像方式设置默认的分录Key
     */
    private void setEntryKeyAndTable() {
        if (MIRROR_TYPE_ENTRY.equals(getValue(FIELD_MIRROR_TYPE))) {
            int nextIndex = getExistingEntryMirrorCount();
            // The numbering suffix comes from the number of entry mirrors the caller already has,
            // so each new entry mirror gets a distinct key under the current ISV id.
            String mirEntryKey = buildEntryMirKey(ISVService.getISVInfo().getId(), nextIndex);
            getModel().setValue(FIELD_MIR_ENTRY_KEY, mirEntryKey);
        } else {
            getModel().setValue(FIELD_MIR_ENTRY_KEY, "");
        }
    }

    private Object getValue(String key) {
        return getModel().getValue(key);
    }

    /**
     * Returns the number of the chosen source entity, or null when none is chosen.
     */
    private String getSrcEntityNumber() {
        DynamicObject entityObj = (DynamicObject)getModel().getValue(FIELD_SRC_ENTITY_ID);
        return entityObj != null ? entityObj.getString("number") : null;
    }

    /**
     * 初始化镜像字段
     *
     * @param entityNumber 源实体标识
     */
    private void initMirrorFields(String entityNumber) {
        // The same number is used to load both the entity items and the form metadata whose
        // inherit path decides the blacklist. Items that are BaseEntity instances are dropped,
        // leaving only field-level items.
        List<EntityItem<?>> entityItems = MetadataUtils.getAllEntityItems(entityNumber);
        FormMetadata formMetadata = MetadataUtils.getFormMetadataByNumber(entityNumber);
        Set<String> blackFieldKeys = getBlackFieldKeys(formMetadata);
        mirrorFieldEntries = entityItems.stream().filter(item -> !blackFieldKeys.contains(item.getKey()))
            .filter(item -> !(item instanceof BaseEntity)).map(item -> {
                Map<String, Object> m = new HashMap<>();
                m.put("srcFieldId", item.getId());
                m.put("srcFieldKey", item.getKey());
                m.put("srcFieldName", item.getName().toString());
                // mustInput is true only for Field items marked must-input; other item types
                // always record false.
                boolean mustInput = item instanceof Field && ((Field)item).isMustInput();
                m.put("mustInput", mustInput);
                // The item's simple class name is stored as the field type and later decides which
                // parser applies.
                m.put("mirFieldType", item.getClass().getSimpleName());
                // 获取字段配置并存储到Map中（单据页面初始化时即预计算）
                IMetaDataFieldParser<?> parser = MetaDataFieldParserFactory.getMetaDataFieldParserByFieldType(item);
                // Some field types have no parser, and an empty config is not stored. Each parser
                // sees the full item list, so a config may depend on other items of the same
                // entity.
                if (parser != null) {
                    String fieldConfig = parser.fieldConfigContent(item, entityItems);
                    if (fieldConfig != null && !fieldConfig.isEmpty()) {
                        m.put("mirFieldConfig", fieldConfig);
                    }
                }
                // No mirror flag is set here, so freshly built rows start without a checked mirror
                // box.
                return m;
            }).collect(Collectors.toList());
    }

    /**
     * Reads the grid rather than the in-memory list, so user edits to keys, names and checkboxes
     * are what get returned. An empty grid yields an immutable empty list.
     */
    public List<Map<String, Object>> getMirrorFields() {
        DynamicObjectCollection entryRows = getModel().getEntryEntity(ENTRY_MIRROR_FIELD);
        if (entryRows.isEmpty()) {
            return Collections.emptyList();
        }
        // 从内存中的mirrorFieldEntries提取srcFieldKey -> mirFieldConfig映射
        // （initMirrorFields时已预计算，避免每次保存重新解析）
        Map<String, String> fieldConfigMap = new HashMap<>();
        if (mirrorFieldEntries != null) {
            // Builds a srcFieldKey-to-config map from the list computed in initMirrorFields. When
            // two entries share a key, the later one wins.
            for (Map<String, Object> e : mirrorFieldEntries) {
                String srcKey = (String)e.get("srcFieldKey");
                Object config = e.get("mirFieldConfig");
                if (srcKey != null && config != null) {
                    fieldConfigMap.put(srcKey, config.toString());
                }
            }
        }
        return entryRows.stream().map(row -> {
            Map<String, Object> m = convertToEntry(row);
            // 分录行无配置时从内存映射回填
            String srcFieldKey = (String)m.get("srcFieldKey");
            // Fills a null config from that map, so a config computed at load time still reaches
            // the result even if the grid row does not carry it.
            if (m.get("mirFieldConfig") == null && srcFieldKey != null && fieldConfigMap.containsKey(srcFieldKey)) {
                m.put("mirFieldConfig", fieldConfigMap.get(srcFieldKey));
            }
            return m;
        }).collect(Collectors.toList());
    }

    /**
     * Inverse of refreshEntryRows: grid column names are mapped back to the camelCase keys the
     * in-memory list uses.
     */
    private Map<String, Object> convertToEntry(DynamicObject row) {
        Map<String, Object> m = new HashMap<>();
        m.put("srcFieldId", row.getString("srcfieldid"));
        m.put("srcFieldKey", row.getString("srcfieldkey"));
        m.put("srcFieldName", row.getString("srcfieldname"));
        m.put("mirFieldId", row.getString("mirfieldid"));
        m.put("mirFieldKey", row.getString("mirfieldkey"));
        m.put("mirFieldName", row.getString("mirfieldname"));
        m.put("mirror", row.getBoolean("ismirror"));
        m.put("mirFieldType", row.getString("mirfieldtype"));
        m.put("mirFieldConfig", row.getString("mirfieldconfig"));
        m.put("mustInput", row.getBoolean("mustinput"));
        return m;
    }

    private void setDefaultTargetFields() {
        // Every entry's mirror key is derived from its source key and the current ISV id, then cut
        // to 20 characters by truncateFieldKey. Its mirror name copies the source name,
        // overwriting any earlier values.
        String isvId = ISVService.getISVInfo().getId();
        for (Map<String, Object> m : mirrorFieldEntries) {
            m.put("mirFieldKey", truncateFieldKey(MetadataUtil.getItemExtKey((String)m.get("srcFieldKey"), isvId)));
            m.put("mirFieldName", m.get("srcFieldName"));
        }
    }

    @SuppressWarnings("unchecked")
    private void initMirrorFieldEntries(Map<String, Object> propValue) {
        // MirrorAllFieldEntry is preferred because it restores every row exactly as saved,
        // including checkboxes, keys and ids. The compact MirrorFields list is only a fallback.
        Object mirrorAllFieldEntryObj = propValue.get("MirrorAllFieldEntry");
        if (mirrorAllFieldEntryObj != null && StringUtils.isNotEmpty(mirrorAllFieldEntryObj.toString())) {
            String json = mirrorAllFieldEntryObj.toString();
            List<Map<String, Object>> entries = (List)JSON.parseArray(json, Map.class);
            if (entries != null && !entries.isEmpty()) {
                this.mirrorFieldEntries = entries;
                refreshEntryRows();
                disableMirroredFields();
                return;
            }
        }
        // Fallback path: MirrorFields records only source ids, so the rows are rebuilt from
        // metadata and the saved ids decide which rows get checked.
        Object mirrorFieldsObj = propValue.get("MirrorFields");
        if (mirrorFieldsObj == null) {
            return;
        }
        String mirrorFieldsStr = mirrorFieldsObj.toString();
        if (StringUtils.isEmpty(mirrorFieldsStr)) {
            return;
        }
        // During initialisation the list is still null, so it is rebuilt from the source entity
        // that initSrcFormAndEntity loaded. With no source entity nothing is rebuilt and the
        // method returns.
        if (mirrorFieldEntries == null || mirrorFieldEntries.isEmpty()) {
            String entityNumber = getSrcEntityNumber();
            if (StringUtils.isNotEmpty(entityNumber)) {
                initMirrorFields(entityNumber);
                setDefaultTargetFields();
            }
        }

        if (mirrorFieldEntries == null || mirrorFieldEntries.isEmpty()) {
            return;
        }
        // 构建已镜像字段源ID集合
        Set<String> mirroredSrcIds = new HashSet<>();
        // Each element is a map with an "srcId" key, matching the output of buildMirrorFieldsJson.
        List<Map> mirrorFieldsList = JSON.parseArray(mirrorFieldsStr, Map.class);
        if (mirrorFieldsList != null) {
            for (Map<String, Object> mf : mirrorFieldsList) {
                Object srcId = mf.get("srcId");
                if (srcId != null) {
                    mirroredSrcIds.add(srcId.toString());
                }
            }
        }
        // 标记已镜像字段
        for (Map<String, Object> entry : mirrorFieldEntries) {
            String srcFieldId = (String)entry.get("srcFieldId");
            // Only matching rows are set to true; unmatched rows keep whatever flag they had,
            // which after a fresh rebuild means none.
            if (srcFieldId != null && mirroredSrcIds.contains(srcFieldId)) {
                entry.put("mirror", true);
            }
        }
        refreshEntryRows();
        disableMirroredFields();
    }

    /**
     * 从mirrorFieldEntries刷新分录行
     */
    private void refreshEntryRows() {
        // The grid is emptied and recreated with one row per list entry, so row index i always
        // matches list index i. The writes are wrapped in beginInit/endInit, and the view is
        // refreshed afterwards.
        IDataModel model = this.getView().getModel();
        model.beginInit();
        model.deleteEntryData(ENTRY_MIRROR_FIELD);
        model.batchCreateNewEntryRow(ENTRY_MIRROR_FIELD, mirrorFieldEntries.size());
        for (int i = 0; i < mirrorFieldEntries.size(); i++) {
            Map<String, Object> entry = mirrorFieldEntries.get(i);
            model.setValue("srcfieldid", entry.get("srcFieldId"), i);
            model.setValue("srcfieldname", entry.get("srcFieldName"), i);
            model.setValue("srcfieldkey", entry.get("srcFieldKey"), i);
            model.setValue("ismirror", entry.get("mirror"), i);
            model.setValue("mirfieldkey", entry.get("mirFieldKey"), i);
            model.setValue("mirfieldname", entry.get("mirFieldName"), i);
            model.setValue("mirfieldid", entry.get("mirFieldId"), i);
            model.setValue("mirfieldtype", entry.get("mirFieldType"), i);
            model.setValue("mirfieldconfig", entry.get("mirFieldConfig"), i);
            model.setValue("mustinput", entry.get("mustInput"), i);
        }
        model.endInit();
        this.getView().updateView(ENTRY_MIRROR_FIELD);
    }

    /**
     * 禁用已镜像字段的操作（仅在只读模式下生效）
     */
    private void disableMirroredFields() {
        // Outside read-only mode the checkboxes stay editable, so previously mirrored fields can
        // be unchecked.
        if (!isReadOnly()) {
            return;
        }
        for (int i = 0; i < mirrorFieldEntries.size(); i++) {
            Map<String, Object> entry = mirrorFieldEntries.get(i);
            // Locks the ismirror cell of each row whose mirror flag is Boolean TRUE, relying on
            // row indices matching list indices.
            if (Boolean.TRUE.equals(entry.get("mirror"))) {
                this.getView().setEnable(Boolean.FALSE, i, "ismirror");
            }
        }
    }

    /**
     * Returns the union of blacklists for every id in the inherit path and for the metadata's own
     * id. For example, a path containing EMPLOYEE_TPL_META_ID yields {"sourcesyskey",
     * "modifyexceptional"}. Null metadata gives an empty set.
     */
    private Set<String> getBlackFieldKeys(FormMetadata entityMetadata) {
        if (entityMetadata == null) {
            return Collections.emptySet();
        }
        Set<String> allBlackKeys = new HashSet<>();
        // 1. 收集所有继承实体的黑名单
        String inheritPath = entityMetadata.getInheritPath();
        if (StringUtils.isNotEmpty(inheritPath)) {
            // The inherit path is split on commas and each piece is looked up as an exact id,
            // unlike the substring match used elsewhere.
            for (String inheritEntityId : inheritPath.split(",")) {
                Set<String> blackKeys = ENTITY_ID_TO_BLACK_FIELD_KEYS.get(inheritEntityId);
                if (blackKeys != null) {
                    allBlackKeys.addAll(blackKeys);
                }
            }
        }
        // 2. 自身黑名单
        Set<String> currentBlackKeys = ENTITY_ID_TO_BLACK_FIELD_KEYS.get(entityMetadata.getId());
        if (currentBlackKeys != null) {
            allBlackKeys.addAll(currentBlackKeys);
        }
        return allBlackKeys;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The action id is the control key given to CloseCallBack when the picker was opened.
        // Null, blank or the literal text "null" means the picker was closed without a choice, and
        // nothing changes.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnObj = closedCallBackEvent.getReturnData();
        if (returnObj == null) {
            return;
        }
        String returnData = returnObj.toString();
        if (StringUtils.isBlank(returnData) || "null".equals(returnData)) {
            return;
        }
        if (FIELD_LEFT_JOIN_NAME.equals(actionId)) {
            setLeftFieldName(returnData);
        } else if (FIELD_RIGHT_JOIN_NAME.equals(actionId)) {
            setRightFieldName(returnData);
        } else if (FIELD_FILTER_DESC.equals(actionId)) {
            setFilterValue(returnData);
        }
    }

    /**
     * 获取字段的显示名称（以实体名称为前缀）
     *
     * @param fieldKey 字段Key
     * @return 字段名称
     */
    private String getFieldName(String fieldKey) {
        // An empty key is returned unchanged, as is any key when no designer tree is available.
        if (StringUtils.isEmpty(fieldKey)) {
            return fieldKey;
        }
        TreeNode root = buildEntityFieldTree();
        if (root == null) {
            return fieldKey;
        }
        // A key not found in the tree falls back to itself, so the result is "rootText.nodeText"
        // or "rootText.fieldKey".
        TreeNode node = root.getTreeNode(fieldKey, 10);
        String fieldName = node != null ? node.getText() : fieldKey;
        return String.format("%s.%s", root.getText(), fieldName);
    }

    private void setLeftFieldName(String leftField) {
        // The name is resolved first and then stored with the raw key.
        String fieldName = getFieldName(leftField);
        getModel().setValue(FIELD_LEFT_JOIN_NAME, fieldName);
        getModel().setValue(FIELD_LEFT_JOIN, leftField);
    }

    /**
     * 设置右侧字段名称
     *
     * @param rightField
     *            字段编号
     */
    private void setRightFieldName(String rightField) {
        // An empty key is ignored, so clearing the right join has to go through propertyChanged
        // rather than through this method.
        if (StringUtils.isEmpty(rightField)) {
            return;
        }
        DynamicObject entityObj = (DynamicObject)getModel().getValue(FIELD_SRC_ENTITY_ID);
        if (entityObj == null) {
            // Without a source entity or entity number the raw key doubles as its display name.
            getModel().setValue(FIELD_RIGHT_JOIN_NAME, rightField);
            getModel().setValue(FIELD_RIGHT_JOIN, rightField);
            return;
        }
        String entityNumber = entityObj.getString("number");
        if (StringUtils.isEmpty(entityNumber)) {
            getModel().setValue(FIELD_RIGHT_JOIN_NAME, rightField);
            getModel().setValue(FIELD_RIGHT_JOIN, rightField);
            return;
        }
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        PropTreeBuildOption option = new PropTreeBuildOption();
        option.setIncludePKField(true);
        option.setOnlyPhysicsField(true);
        option.setCurrentEntity(mainType.getName());
        // Builds a header-level property tree of the source entity including the primary key, then
        // lets ExpressionEditHelper turn the key into readable text.
        TreeNode root = FormTreeBuilder.buildDynamicPropertyTree(mainType, option);
        String fieldName = ExpressionEditHelper.tranExpr(root, rightField);
        // 添加实体名称
        if (mainType.getDisplayName() != null) {
            fieldName = String.format("%s.%s", mainType.getDisplayName().toString(), fieldName);
        }
        // The stored name is the entity display name, the readable field text and the key in
        // brackets, for example "Employees.Name(name)".
        getModel().setValue(FIELD_RIGHT_JOIN_NAME, String.format("%s(%s)", fieldName, rightField));
        getModel().setValue(FIELD_RIGHT_JOIN, rightField);
    }

    /**
     * 设置过滤条件值
     *
     * @param filterJson
     *            过滤条件JSON
     */
    private void setFilterValue(String filterJson) {
        // A blank filter clears both the JSON and its description.
        if (StringUtils.isBlank(filterJson)) {
            getModel().setValue(FIELD_FILTER_DESC, null);
            getModel().setValue(FIELD_FILTER, null);
            return;
        }
        DynamicObject entityObj = (DynamicObject)getModel().getValue(FIELD_SRC_ENTITY_ID);
        if (entityObj == null) {
            // Without a source entity the JSON itself is shown as the description.
            getModel().setValue(FIELD_FILTER_DESC, filterJson);
            getModel().setValue(FIELD_FILTER, filterJson);
            return;
        }
        String entityNumber = entityObj.getString("number");
        if (StringUtils.isEmpty(entityNumber)) {
            getModel().setValue(FIELD_FILTER_DESC, filterJson);
            getModel().setValue(FIELD_FILTER, filterJson);
            return;
        }
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        // The JSON is deserialized and described against the source entity's type, while the raw
        // JSON is what gets stored and returned.
        FilterCondition filterCondition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
        String filterDesc = FilterEditHelper.tranCondition(mainType, filterCondition);
        getModel().setValue(FIELD_FILTER_DESC, filterDesc);
        getModel().setValue(FIELD_FILTER, filterJson);
    }

    private void showLeftFields() {
        // 优先使用当前设计器实体元数据构建的字段树
        TreeNode root = buildEntityFieldTree();
        if (root == null) {
            // 回退：根据目标实体的MainEntityType构建
            String formNumber = getView().getFormShowParameter().getCustomParam("targetEntityNumber");
            if (StringUtils.isNotEmpty(formNumber)) {
                MainEntityType mainType = MetadataUtils.getMainEntityType(formNumber);
                if (mainType != null) {
                    PropTreeBuildOption option = new PropTreeBuildOption();
                    option.setIncludePKField(true);
                    option.setOnlyPhysicsField(true);
                    option.setTestIncludeFiledNumber(true);
                    option.setIncludeBDRefProp(false);
                    option.setIncludeChildEntity(true);
                    option.setCurrentEntity(mainType.getName());
                    root = FormTreeBuilder.buildDynamicPropertyTree(mainType, option);
                }
            }
        }
        if (root != null) {
            // The chosen key comes back through closedCallBack under the left-name action id and
            // is stored by setLeftFieldName.
            FieldTreeShowHelper.showSingleTreeNode(getView(), root, new CloseCallBack(this, FIELD_LEFT_JOIN_NAME));
        }
    }

    /**
     * 构建实体字段树（仅单据头）
     *
     * @return 实体字段树根节点
     */
    private TreeNode buildEntityFieldTree() {
        // Returns the cached tree after the first successful build. A null items list is not
        // cached, so the build is retried on the next call.
        if (entityTreeRoot != null) {
            return entityTreeRoot;
        }
        List<Map<String, Object>> items = getEntityItems();
        if (items == null) {
            return null;
        }
        EntityFieldTreeBuildOption option = new EntityFieldTreeBuildOption();
        // The tree holds header fields and the primary key only, shows each node's text together
        // with its key, and leaves out basedata reference properties and child entities.
        option.setOnlyBillHead(true);
        option.setIncludePKField(true);
        option.setOutTextWithKey(true);
        option.setIncludeBDRefProp(false);
        option.setIncludeChildEntity(false);
        entityTreeRoot = FormTreeBuilder.buildEntityFieldsTree(items, option);
        return entityTreeRoot;
    }

    /**
     * 获取实体字段元数据（通过PropertyEditHelper获取）
     *
     * @return 实体字段元数据列表
     */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> getEntityItems() {
        if (entityItems != null) {
            return entityItems;
        }
        // The items come from the designer context of this view, meaning the entity being edited
        // rather than the chosen source entity.
        PropertyEditHelper editHelper = new PropertyEditHelper();
        entityItems = (List<Map<String, Object>>)editHelper.getEntityMeta(getView());
        return entityItems;
    }

    private void showRightFields() {
        // Nothing opens until a source entity with a non-blank number is chosen.
        DynamicObject entityObj = (DynamicObject)getModel().getValue(FIELD_SRC_ENTITY_ID);
        if (entityObj == null) {
            return;
        }
        String entityNumber = entityObj.getString("number");
        if (StringUtils.isBlank(entityNumber)) {
            return;
        }
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        PropTreeBuildOption option = new PropTreeBuildOption();
        option.setIncludePKField(true);
        option.setOnlyPhysicsField(true);
        option.setTestIncludeFiledNumber(true);
        option.setIncludeBDRefProp(false);
        // The tree stays at header level, without child entities or basedata reference properties.
        // The choice returns under the right-name action id and goes through setRightFieldName.
        option.setIncludeChildEntity(false);
        option.setCurrentEntity(mainType.getName());
        TreeNode root = FormTreeBuilder.buildDynamicPropertyTree(mainType, option);
        FieldTreeShowHelper.showSingleTreeNode(getView(), root, new CloseCallBack(this, FIELD_RIGHT_JOIN_NAME));
    }

    private void showFilterEdit() {
        // Nothing opens without a source entity. The stored filter JSON seeds the editor, and the
        // edited JSON returns under the filter-description action id and goes through
        // setFilterValue.
        DynamicObject entityObj = (DynamicObject)getModel().getValue(FIELD_SRC_ENTITY_ID);
        if (entityObj == null) {
            return;
        }
        String entityNumber = entityObj.getString("number");
        String filter = (String)getModel().getValue(FIELD_FILTER);
        FilterCondition filterCondition = parseFilterCondition(filter);
        FilterEditHelper.showFilterConditionEdit(getView(), entityNumber, (FilterFieldBuildOption)null, filterCondition,
            new CloseCallBack(this, FIELD_FILTER_DESC));
    }

    /**
     * An empty or unparseable filter yields null, so the editor opens with no conditions instead
     * of failing.
     */
    private FilterCondition parseFilterCondition(String filterJson) {
        if (StringUtils.isEmpty(filterJson)) {
            return null;
        }
        try {
            return SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
