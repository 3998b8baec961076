/*
 * Shows a runtime entity's structure as a tree in the entry "treeentryentity" and lets the user
 * edit it. The tree holds the header fields, entries, entry fields and attachment panels. Before
 * data binding, the entity and form metadata are read, the header block is filled, and loadData
 * turns the metadata into rows linked through "pid", with fixed row ids 1010 for the root and 1020
 * for the header. Edits go through propertyChanged, which clears the row's "sync" flag and keeps
 * base-data-property and amount rows pointing at the base data or currency rows they depend on.
 * Deletes are checked in beforeDoOperation, and per-field settings go through a modal dialog that
 * reports back in closedCallBack.
 */
package kd.hdtc.hrec.formplugin.web.entityobject;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.hr.metadata.form.control.mirror.MirrorControlAp;
import kd.bos.ext.hr.metadata.form.control.mirror.MirrorFieldParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.id.ID;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.businessfield.OrgField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.JsonUtils;
import kd.hdtc.hrdbs.common.util.PatternUtil;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrec.business.common.ServiceFactory;
import kd.hdtc.hrec.business.common.metadatafield.FieldTypeEnum;
import kd.hdtc.hrec.business.common.metadatafield.parse.IMetaDataFieldParser;
import kd.hdtc.hrec.business.common.metadatafield.parse.MetaDataFieldParserFactory;
import kd.hdtc.hrec.business.domain.entityobject.IEntityConfigDomainService;
import kd.hdtc.hrec.business.domain.entityobject.IEntityObjectDomainService;
import kd.hdtc.hrec.business.domain.entityobject.entity.IEntityTypeConfigEntityService;
import kd.hdtc.hrec.common.msgEnum.BizModelMsgEnum;
import kd.hdtc.hrec.common.pojo.entityobject.EntityObjectShowParam;
import kd.hdtc.hrec.common.pojo.entityobject.ValidateResultBo;
import kd.hr.hbp.business.service.timeline.dao.TimelineEntityConf;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hbp.business.helper.timeline.TimelineServiceHelper;

import org.apache.commons.lang.BooleanUtils;

/**
 * Each instance works on one view and keeps no tree state in fields. The rows live in the data
 * model, and the list of form item keys lives in the page cache under "CACHE_ITEMS".
 */
public class EntityConfigFormPlugin extends AbsEntityConfigFormPlugin {

    private static final Log LOG = LogFactory.getLog(EntityConfigFormPlugin.class);

    /**
     * 表单参数：是否校验过标识
     */
    private static final String HAVE_CHECKED_PROP_NUMBER = "haveCheckedPropNumber";
    /**
     * Callback id of a confirmation box. When confirmCallBack sees a Yes answer under this id, it
     * re-runs the "next" operation with the checked flag set.
     */
    private static final String SAVE_CHECK_PROP_NUMBER_CONFIRM = "saveCheckPropNumberConfirm";
    
    /**
     * Format arguments in order: the base data field's name, the 1-based row number of the
     * property row that uses it, and that row's field number. One line is appended per conflicting
     * row before a delete is refused.
     */
    protected final String MESSAGE = ResManager.loadKDString("基础资料“%1$s”已被第%2$s行的“%3$s”使用，请释放此基础资料属性后，再重新修改。", "EntityConfigFormPlugin_6", "hdtc-hrec-formplugin");
    /**
     * Format arguments in order: the currency field's name, the 1-based row number of the amount
     * row, and the amount row's field name. Amount rows are matched through the "value" key of
     * their field config.
     */
    protected final String CURRENCYERROR_MESSAGE = ResManager.loadKDString("币种“%1$s”已被第%2$s行的“%3$s”使用，请释放此金额属性后，再重新修改。", "EntityConfigFormPlugin_5", "hdtc-hrec-formplugin");

    /**
     * Supplies the entity structure read in beforeBindData. The three services are looked up once
     * in the constructor and shared by all handlers of this instance.
     */
    private final IEntityObjectDomainService bizEntityDomainService;
    private final IEntityTypeConfigEntityService entityTypeConfigEntityService;
    /**
     * Validates a row after its field type changes. Results come back through a ValidateResultBo
     * rather than an exception.
     */
    private final IEntityConfigDomainService configDomainService;
    /**
     * Holds the same text as the close-callback action id that clickFieldAttrName registers and
     * closedCallBack tests.
     */
    private static final String SELECT_ITEMS = "selectitmes";
    /**
     * Key in the dialog's return data that carries the display text written to "fieldextattrname".
     */
    private static final String ALIAS = "alias";

    public EntityConfigFormPlugin() {
        bizEntityDomainService = ServiceFactory.getService(IEntityObjectDomainService.class);
        entityTypeConfigEntityService = ServiceFactory.getService(IEntityTypeConfigEntityService.class);
        configDomainService = ServiceFactory.getService(IEntityConfigDomainService.class);
    }

    /**
     * Order matters here. Buttons and the header block are set first, then loadData creates every
     * tree row, and only then are row states applied and the tree refreshed. Calling
     * setTreeEntryEntityStatus before loadData would expand an empty grid.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        EntityObjectUtils.cachePageId(this.getView());
        // 根据表单参数决定是否显示按钮
        this.btnPanelShow();
        // 实体参数
        EntityObjectShowParam formShowParam = EntityObjectUtils.getFormShowParam(this.getView());
        // The entity id in the show parameter is used for both the structure and the runtime form
        // metadata. The form metadata supplies the mirror controls and attachment panels that
        // loadData needs.
        LOG.info("EntityConfigFormPlugin#beforeBindData(), formShowParam:{}", formShowParam);
        // 实体定义，字段信息
        EntityMetadata entityMetadata = bizEntityDomainService.getEntityStruct(formShowParam.getEntityId());
        // 单据表单定义
        FormMetadata formMetadata = (FormMetadata) MetadataDao.readRuntimeMeta(formShowParam.getEntityId(), MetaCategory.Form);

        this.baseInfoShow(formShowParam, entityMetadata);
        this.loadData(entityMetadata, formMetadata);
        this.enabledEntryFields();
        this.setTreeEntryEntityStatus();
    }

    /**
     * Handles four operations by key. "addrow" calls doAddRow, "addentry" appends a new entry row
     * under the root, "delrow" runs the delete checks and "next" the field number check. The
     * checks may cancel the operation through args.setCancel.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if (StringUtils.equalsAny(operateKey, "addrow")) {
            this.doAddRow();
        } else if (StringUtils.equals("delrow", operateKey)) {
            // 删除前校验
            this.doBeforeDeleteEntry(args);
        } else if (StringUtils.equals("addentry", operateKey)) {
            this.doAddEntry(args);
        } else if (StringUtils.equals("next", operateKey)) {
            this.checkPropNumber(formOperate.getOption(), args);
        }
    }

    /**
     * 校验当前开发商的字段标识前缀：未确认过时，第一个不以“开发商标识_”开头的字段弹出确认框并取消操作
     */
    private void checkPropNumber(OperateOption option, BeforeDoOperationEventArgs args) {
        if (option.containsVariable(HAVE_CHECKED_PROP_NUMBER) && Boolean.TRUE.toString().equals(option.getVariableValue(HAVE_CHECKED_PROP_NUMBER))) {
            return;
        }
        String isvId = ISVService.getISVInfo().getId();
        for (DynamicObject prop : this.getModel().getEntryEntity("treeentryentity")) {
            if (!this.checkPropKeyPrefix(prop, isvId)) {
                String message = String.format(Locale.ROOT, ResManager.loadKDString("字段标识“%1$s”没有以“%2$s_”开头，是否继续？", "EntityConfigFormPlugin_10", "hdtc-hrec-formplugin"), prop.getString("fieldnumber"), isvId);
                this.getView().showConfirm(message, MessageBoxOptions.YesNo, new ConfirmCallBackListener(SAVE_CHECK_PROP_NUMBER_CONFIRM, this));
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * The SHOW_BUTTONS custom parameter is read as a Boolean. A missing parameter or false hides
     * both panels, because BooleanUtils.isTrue treats null as false.
     */
    private void btnPanelShow() {
        Boolean showButton = this.getView().getFormShowParameter().getCustomParam("SHOW_BUTTONS");
        this.getView().setVisible(BooleanUtils.isTrue(showButton), "emptypanel", "btnpanel");
    }

    /**
     * Fills number, name, menu and entity id from the show parameter and the form metadata. The
     * name is null when the form has no name. The attachment-related fields are shown only for
     * config type "emp_attach", and only then are they filled.
     */
    private void baseInfoShow(EntityObjectShowParam formShowParam, EntityMetadata entityMetadata) {
        this.getModel().setValue("number", formShowParam.getOriginalEntityNumber());
        FormMetadata metadata = (FormMetadata) MetadataDao.readRuntimeMeta(formShowParam.getEntityId(), MetaCategory.Form);
        this.getModel().setValue("name", metadata.getName() == null ? null : metadata.getName().getLocaleValue());
        this.getModel().setValue("menu", formShowParam.getMenuName());
        this.getModel().setValue("entityid", formShowParam.getOriginalEntityId());
        this.getView().setVisible("emp_attach".equals(formShowParam.getConfigType()), "mulline", "attachtype", "timeline", "timelinetype");
        if ("emp_attach".equals(formShowParam.getConfigType())) {
            // The inherit path is a comma-separated list of template ids. It is matched against
            // the "tpl.id" of the entries in the "emp_attach" type config.
            String[] inheritParts = entityMetadata.getInheritPath().split(",");
            DynamicObject[] pageConfigDy = this.entityTypeConfigEntityService.loadDynamicObjectArray((new QFilter("number", "=", "emp_attach")).toArray());
            // With no "emp_attach" type config on record, the attachment fields stay visible but
            // empty.
            if (pageConfigDy.length == 0) {
                return;
            }

            DynamicObjectCollection entryEntity = pageConfigDy[0].getDynamicObjectCollection("entryentity");
            Map<String, DynamicObject> entryMap = Maps.newHashMapWithExpectedSize(entryEntity.size());
            for (DynamicObject tplEntry : entryEntity) {
                entryMap.put(tplEntry.getString("tpl.id"), tplEntry);
            }

            // Walks the inherit path from its last id to its first, and the first id with a
            // template entry wins. For example, with path "a,b,c" and entries for a and c, the
            // mapping rule of c is used.
            for (int i = inheritParts.length - 1; i >= 0; --i) {
                DynamicObject tplEntry = entryMap.get(inheritParts[i]);
                if (tplEntry != null) {
                    String mappingRuleStr = tplEntry.getString("mappingrule");
                    JSONObject mappingRule = SerializationUtils.fromJsonString(mappingRuleStr, JSONObject.class);
                    this.getModel().setValue("attachtype", mappingRule.getString("attachtype"));
                    // The mapping rule JSON keeps "timeline" and "mulline" as booleans, but the
                    // form fields take "1" or "0". A missing key counts as false through
                    // BooleanUtils.isTrue.
                    boolean isTimeLine = BooleanUtils.isTrue(mappingRule.getBoolean("timeline"));
                    this.getModel().setValue("timeline", isTimeLine ? "1" : "0");
                    if (isTimeLine) {
                        // The timeline type is filled only if the timeline service has a config
                        // for the original entity number. Otherwise the field keeps its previous
                        // value.
                        TimelineEntityConf timelineEntityConf = TimelineServiceHelper.queryTimelineEntityConf(formShowParam.getOriginalEntityNumber());
                        if (timelineEntityConf != null) {
                            this.getModel().setValue("timelinetype", timelineEntityConf.getModelTypeEnum().getType());
                        }
                    }

                    boolean isMulLine = BooleanUtils.isTrue(mappingRule.getBoolean("mulline"));
                    this.getModel().setValue("mulline", isMulLine ? "1" : "0");
                    return;
                }
            }
        }

    }

    /**
     * Decides whether an entity item becomes a tree row, checking in a fixed order. Mirror fields
     * are left out first. An entry counts only if it is top level and has a table name. Any other
     * item needs a type known to META_FIELD_MAP, and a multi-select base data field also needs a
     * table name. Finally, a plain field with an empty field name is left out, while base data
     * property fields pass without a field name.
     */
    private boolean isIncludeEntityItem(EntityItem<?> entityStruct, Set<String> mirrorFieldIds) {
        // 排除镜向字段
        if (mirrorFieldIds.contains(entityStruct.getId())) {
            return false;
        } else if (entityStruct instanceof EntryEntity) {
            // 不处理隐藏分录和子级分录
            return StringUtils.isEmpty(entityStruct.getParentId()) && StringUtils.isNotEmpty(((EntryEntity) entityStruct).getTableName());
        } else if (StringUtils.isEmpty(MetaDataFieldParserFactory.META_FIELD_MAP.get(entityStruct.getClass().getName()))) {
            // 仅处理已支持的字段类型
            return false;
        } else if (entityStruct instanceof MulBasedataField && HRStringUtils.isEmpty(((MulBasedataField) entityStruct).getTableName())) {
            // 不处理缺省表名的多选基础资料字段
            return false;
        } else {
            // 是字段，且非基础资料属性，且字段名称为空，不处理
            return !(entityStruct instanceof Field) || entityStruct instanceof BasedataPropField || !StringUtils.isEmpty(((Field) entityStruct).getFieldName());
        }
    }

    private Field<?> createHeadItem() {
        return new Field<DynamicProperty>() {
            private static final long serialVersionUID = 1L;

            @Override
            public String getKey() {
                return "billhead";
            }

            @Override
            public String getId() {
                return "billhead";
            }

            @Override
            public LocaleString getName() {
                return new LocaleString(ResManager.loadKDString("单据头", "EntityConfigFormPlugin_1", "hdtc-hrec-formplugin"));
            }
        };
    }

    /**
     * updateView pushes the rows created in the model to the grid. setCollapse(false) then shows
     * the whole tree expanded.
     */
    private void setTreeEntryEntityStatus() {
        this.getView().updateView("treeentryentity");
        TreeEntryGrid grid = this.getControl("treeentryentity");
        grid.setCollapse(false);
    }

    /**
     * Builds a tree row for an attachment panel. The panel is shown as a header field that is
     * never required, and it gets no field config because no parser is applied. A missing ISV
     * falls back to a fixed default id, and the field type comes from META_FIELD_MAP by the
     * panel's class name.
     */
    private void createAttachmentPanelRow(AttachmentPanelAp attachmentPanel, long pid, long rowId) {
        String key = attachmentPanel.getKey();
        int newEntryRow = this.getModel().createNewEntryRow("treeentryentity");
        this.getModel().setValue("sync", Boolean.TRUE, newEntryRow);
        this.getModel().setValue("fieldnumber", key, newEntryRow);
        this.getModel().setValue("treeentryentity.id", rowId, newEntryRow);
        String isvFlag = StringUtils.isEmpty(attachmentPanel.getIsv()) ? "kingdee" : attachmentPanel.getIsv();
        this.getModel().setValue("fieldname", attachmentPanel.getName(), newEntryRow);
        this.getModel().setValue("fieldisv", isvFlag, newEntryRow);
        this.getModel().setValue("datatype", "headfield", newEntryRow);
        this.getModel().setValue("mustinput", Boolean.FALSE, newEntryRow);
        this.getModel().setValue("fieldtype", MetaDataFieldParserFactory.META_FIELD_MAP.get(attachmentPanel.getClass().getName()), newEntryRow);
        // 是否继承字段
        boolean inherit = BooleanUtils.isTrue(attachmentPanel.isInherit());
        this.getModel().setValue("inherit", inherit, newEntryRow);

        // Only the root row is created with pid 0. Every other row is linked to its parent through
        // "pid".
        if (pid != 0L) {
            this.getModel().setValue("pid", pid, newEntryRow);
            this.getModel().setValue("fieldstatus", "2", newEntryRow);
        } else {
            // The ISV check is only needed for the root row. A row counts as the current ISV's
            // own, status "1", only when its ISV equals the current one and it is not inherited;
            // otherwise the status is "2".
            boolean isCurrentIsv = ISVServiceHelper.getISVInfo().getId().equals(isvFlag);
            this.getModel().setValue("fieldstatus", (isCurrentIsv && !inherit) ? "1" : "2", newEntryRow);
        }

    }

    /**
     * Creates one tree row from an entity item. The row stores its id, key, caption, ISV, data
     * type, required flag, field type, inherit flag and status, and setFieldItemName adds the
     * parsed settings. The caller picks rowId and pid, so the rows form a tree: root 1010, header
     * 1020, entries under 1010, and fields under their entry's row id or under 1020.
     */
    private void createEntryRow(List<EntityItem<?>> allItems, EntityItem<?> entityItem, long pid, long rowId, String dataType) {
        String key = entityItem.getKey();
        int newEntryRow = this.getModel().createNewEntryRow("treeentryentity");

        this.getModel().setValue("sync", Boolean.TRUE, newEntryRow);
        this.getModel().setValue("fieldnumber", key, newEntryRow);
        this.getModel().setValue("treeentryentity.id", rowId, newEntryRow);
        String isvFlag = StringUtils.isEmpty(entityItem.getIsv()) ? "kingdee" : entityItem.getIsv();
        boolean isCurrentIsv = ISVServiceHelper.getISVInfo().getId().equals(isvFlag);
        this.getModel().setValue("fieldname", entityItem.getName(), newEntryRow);
        this.getModel().setValue("fieldisv", isvFlag, newEntryRow);
        this.getModel().setValue("datatype", dataType, newEntryRow);

        // Fields report their own required flag and entries report their entry-level one. Any
        // other item leaves "mustinput" at its default.
        if (entityItem instanceof Field) {
            this.getModel().setValue("mustinput", ((Field) entityItem).isMustInput(), newEntryRow);
        } else if (entityItem instanceof EntryEntity) {
            this.getModel().setValue("mustinput", ((EntryEntity) entityItem).isEntryMustInput(), newEntryRow);
        }

        this.getModel().setValue("fieldtype", MetaDataFieldParserFactory.META_FIELD_MAP.get(entityItem.getClass().getName()), newEntryRow);
        // 设置字段本身属性信息
        this.setFieldItemName(MetaDataFieldParserFactory.META_FIELD_MAP.get(entityItem.getClass().getName()), entityItem, allItems, newEntryRow);
        // 是否继承字段
        boolean inherit = BooleanUtils.isTrue(entityItem.isInherit());
        this.getModel().setValue("inherit", inherit, newEntryRow);

        if (pid != 0L) {
            this.getModel().setValue("pid", pid, newEntryRow);
            this.getModel().setValue("fieldstatus", "2", newEntryRow);
        } else {
            this.getModel().setValue("fieldstatus", (isCurrentIsv && !inherit) ? "1" : "2", newEntryRow);
        }
    }

    /**
     * Looks up the parser for the field type and sets two columns. "fieldconfig" gets the parser's
     * serialized config content for the item, which may use the whole item list to resolve
     * references. "fieldextattrname" gets the display alias taken from that content. With no
     * parser for the type, both columns stay unset.
     */
    private void setFieldItemName(String fieldType, EntityItem<?> entityItem, List<EntityItem<?>> allItems, int newEntryRow) {
        // 设置字段本身属性信息
        IMetaDataFieldParser metaDataFieldParser = MetaDataFieldParserFactory.getMetaDataFieldParser(fieldType);
        if (metaDataFieldParser != null) {
            String fieldConfig;
            if (entityItem instanceof OrgField) {
                fieldConfig = metaDataFieldParser.fieldConfigContent((BasedataField) entityItem, allItems);
            } else {
                fieldConfig = metaDataFieldParser.fieldConfigContent(entityItem, allItems);
            }

            this.getModel().setValue("fieldconfig", fieldConfig, newEntryRow);
            this.getModel().setValue("fieldextattrname", metaDataFieldParser.parseAlias(fieldConfig), newEntryRow);
        }
    }

    // 删除字段
    private void doBeforeDeleteEntry(BeforeDoOperationEventArgs args) {
        
        // Collects, for the selected grid rows, the captions of rows that may not be deleted, plus
        // the base data and currency rows whose dependants must be checked. Any blocked row
        // cancels the whole delete.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        TreeEntryGrid grid = this.getControl("treeentryentity");
        int[] selectRows = grid.getSelectRows();
        DynamicObjectCollection treeEntries = dataEntity.getDynamicObjectCollection("treeentryentity");
        List<String> nameList = Lists.newArrayListWithExpectedSize(selectRows.length);
        List<DynamicObject> baseDataEntityRowList = Lists.newArrayListWithCapacity(10);
        Map<Long, DynamicObject> selectRowMaps = Maps.newHashMapWithExpectedSize(selectRows.length);
        for (int rowIndex : selectRows) {
            DynamicObject row = treeEntries.get(rowIndex);
            selectRowMaps.put(row.getLong("id"), row);
            String name = row.getString("fieldname");
            // A row is blocked in three cases: its status is not "0", it belongs to another ISV,
            // or it is neither a header field, an entry field nor an entry. Rows built by
            // createEntryRow carry status "1" or "2", so such loaded rows are always blocked.
            if (!"0".equals(row.getString("fieldstatus"))) {
                nameList.add(row.getString("fieldname"));
            } else if (!HRStringUtils.equalsIgnoreCase(row.getString("fieldisv"), ISVService.getISVInfo().getId())) {
                nameList.add(name);
            } else if (!StringUtils.equalsAny(row.getString("datatype"), "headfield", "entityfield", "entity")) {
                // 非“头字段”、“分录字段”、“分录”不允许删除
                nameList.add(name);
            }

            String fieldType = row.getString("fieldtype");
            // Base data and currency rows are kept for the dependency checks in
            // handleDeleteEntryEntity. Deleting one of them would leave property or amount rows
            // pointing at a missing key.
            if (FieldTypeEnum.BASEDATAFIELD.getType().equals(fieldType) || FieldTypeEnum.CURRENCYFIELD.getType().equals(fieldType)) {
                // 基础资料、币别字段
                baseDataEntityRowList.add(row);
            }
        }

        // An "entryboid" row may go only if its parent entry row is selected too. selectRowMaps is
        // keyed by row id, so the lookup by "pid" tells whether the parent is in the selection.
        // The check covers every selected row, so the notice can appear more than once.
        Arrays.stream(selectRows).forEach((rowIndex) -> {
            DynamicObject row = treeEntries.get(rowIndex);
            String fieldNumber = row.getString("fieldnumber");
            if (fieldNumber.contains("entryboid") && selectRowMaps.get(row.getLong("pid")) == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("entryboid字段不允许删除，如果要删除分录，请选中分录所有字段行进行删除。", "EntityConfigFormPlugin_9", "hdtc-hrec-formplugin"));
                args.setCancel(true);
            }

        });
        this.handleDeleteEntryEntity(args, nameList, baseDataEntityRowList);
    }

    /**
     * The checks run in order and stop at the first failure: blocked names, then base data
     * references, then currency references. Each failure shows one notification and cancels the
     * operation.
     */
    private void handleDeleteEntryEntity(BeforeDoOperationEventArgs args, List<String> nameList, List<DynamicObject> baseDataEntityRowList) {
        if (CollectionUtils.isNotEmpty(nameList)) {
            // Blocked captions are joined with commas into one message, for example "Name,Code".
            this.getView().showErrorNotification(String.format(Locale.ROOT, BizModelMsgEnum.CURR_SELECT_PROP_NOT_DELETE.get(), String.join(",", nameList)));
            args.setCancel(true);
        } else {
            // 处理基础资料
            List<DynamicObject> baseDatas = baseDataEntityRowList.stream().filter((row) -> {
                return FieldTypeEnum.BASEDATAFIELD.getType().equals(row.getString("fieldtype"));
            }).collect(Collectors.toList());
            String baseDataTypeErrorMessage = this.checkBaseDataTypeErrorMessage(baseDatas);
            if (StringUtils.isNotEmpty(baseDataTypeErrorMessage)) {
                this.getView().showErrorNotification(baseDataTypeErrorMessage);
                args.setCancel(true);
            } else {
                // 处理币别
                List<DynamicObject> currencys = baseDataEntityRowList.stream().filter((row) -> {
                    return FieldTypeEnum.CURRENCYFIELD.getType().equals(row.getString("fieldtype"));
                }).collect(Collectors.toList());
                String currencyTypeErrorMessage = this.checkCurrencyTypeErrorMessage(currencys);
                if (StringUtils.isNotEmpty(currencyTypeErrorMessage)) {
                    this.getView().showErrorNotification(currencyTypeErrorMessage);
                    args.setCancel(true);
                }
            }
        }

    }

    /**
     * Returns null when no base data rows are being deleted. Otherwise it returns one line per
     * base data property row whose "baseDataNumber" names a base data field being deleted, or an
     * empty string when there is none. The caller checks with isNotEmpty, so both mean no
     * conflict.
     */
    private String checkBaseDataTypeErrorMessage(List<DynamicObject> baseDataEntityRowList) {
        StringBuilder errorMessage = new StringBuilder();
        if (CollectionUtils.isEmpty(baseDataEntityRowList)) {
            return null;
        } else {
            Map<String, String> baseDataTypeAndNameMap = Maps.newHashMapWithExpectedSize(baseDataEntityRowList.size());
            for (DynamicObject baseDataEntityRow : baseDataEntityRowList) {
                String propKey = baseDataEntityRow.getString("fieldnumber");
                // A row without a field number cannot be referenced by key, so it is skipped.
                if (StringUtils.isEmpty(propKey)) {
                    continue;
                }
                baseDataTypeAndNameMap.put(propKey, baseDataEntityRow.getString("fieldname"));
            }

            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("treeentryentity");
            // Scans every tree row, not just the selected ones. A property row that is itself
            // being deleted still counts as a reference.
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject dynamicObject = entryEntity.get(i);
                if (FieldTypeEnum.BASEDATAPROPFIELD.getType().equals(dynamicObject.getString("fieldtype"))) {
                    String baseDataPropFieldConfig = dynamicObject.getString("fieldconfig");
                    if (StringUtils.isEmpty(baseDataPropFieldConfig)) {
                        continue;
                    }
                    Map<String, String> result = (Map<String, String>) SerializationUtils.fromJsonString(baseDataPropFieldConfig, Map.class);
                    String baseDataNumber = result.get("baseDataNumber");
                    // Example: a property row at index 4 whose config has baseDataNumber
                    // "abc_dept", while "abc_dept" is being deleted, yields a line for row 5.
                    if (baseDataTypeAndNameMap.get(baseDataNumber) != null) {
                        errorMessage.append(String.format(MESSAGE, baseDataTypeAndNameMap.get(baseDataNumber), i + 1, dynamicObject.getString("fieldnumber"))).append("\n");
                    }
                }
            }

            return errorMessage.toString();
        }
    }

    /**
     * Same contract as checkBaseDataTypeErrorMessage, but for amount rows whose config "value"
     * names a currency field being deleted. Returns null for an empty list and an empty string
     * when nothing conflicts.
     */
    private String checkCurrencyTypeErrorMessage(List<DynamicObject> currencyRowList) {
        StringBuilder errorMessage = new StringBuilder();
        if (CollectionUtils.isEmpty(currencyRowList)) {
            return null;
        } else {
            // Keyed by field number. Collectors.toMap without a merge function throws
            // IllegalStateException if two selected currency rows share a field number.
            Map<String, DynamicObject> currencyKeyMap = currencyRowList.stream().collect(Collectors.toMap((val) -> {
                return val.getString("fieldnumber");
            }, (val) -> {
                return val;
            }));
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("treeentryentity");
            for (int i = 0; i < entryEntity.size(); ++i) {
                DynamicObject dynamicObject = entryEntity.get(i);
                if (FieldTypeEnum.AMOUNTFIELD.getType().equals(dynamicObject.getString("fieldtype"))) {
                    String amountFieldConfig = dynamicObject.getString("fieldconfig");
                    if (StringUtils.isEmpty(amountFieldConfig)) {
                        continue;
                    }
                    Map<String, String> result = (Map<String, String>) SerializationUtils.fromJsonString(amountFieldConfig, Map.class);
                    String currencyKey = result.get("value");
                    DynamicObject currencyDy = currencyKeyMap.get(currencyKey);
                    if (currencyDy != null) {
                        errorMessage.append(String.format(CURRENCYERROR_MESSAGE, currencyDy.getString("fieldname"), i + 1, dynamicObject.getString("fieldname"))).append("\n");
                    }
                }
            }

            return errorMessage.toString();
        }
    }

    /**
     * Registers this plugin as click listener on the "fieldextattrname" text column. Without it,
     * clicking the column would not open the settings dialog.
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        TextEdit textEdit = this.getView().getControl("fieldextattrname");
        textEdit.addClickListener(this);
    }

    /**
     * Only clicks on "fieldextattrname" are handled here. They open the type-specific settings
     * dialog for the current tree row.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if (StringUtils.equals("fieldextattrname", control.getKey())) {
            this.clickFieldAttrName();
        }

    }

    /**
     * Opens the settings form named by the row type's parser as a modal. It passes the entity
     * number, the field number, whether the row belongs to the current ISV as "isExtend", and the
     * parsed current config. Nothing opens when the type has no parser, for example a row whose
     * type is still empty.
     */
    private void clickFieldAttrName() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("treeentryentity", this.getModel().getEntryCurrentRowIndex("treeentryentity"));
        // 具体设置
        String item = entryRowEntity.getString("fieldconfig");
        String fieldType = entryRowEntity.getString("fieldtype");
        String fieldNumber = entryRowEntity.getString("fieldnumber");
        EntityObjectShowParam formShowParam = EntityObjectUtils.getFormShowParam(this.getView());
        String originalEntityNumber = formShowParam.getOriginalEntityNumber();
        IMetaDataFieldParser metaDataFieldParser = MetaDataFieldParserFactory.getMetaDataFieldParser(fieldType);
        if (metaDataFieldParser != null) {
            parameter.setFormId(metaDataFieldParser.getMetaDataNumber());
            parameter.setCustomParam("entityNumber", originalEntityNumber);
            parameter.setCustomParam("fieldNumber", fieldNumber);
            String currIsv = ISVServiceHelper.getISVInfo().getId();
            boolean isCurrentIsv = currIsv.equals(entryRowEntity.getString("fieldisv"));
            parameter.setCustomParam("isExtend", isCurrentIsv);

            if (StringUtils.isNotEmpty(item)) {
                parameter.setCustomParam("value", metaDataFieldParser.parseItems(item));
            }

            // Property rows must pick a base data field from this form. They get a map of all base
            // data and history base data rows, keyed by field number.
            if (FieldTypeEnum.BASEDATAPROPFIELD.getType().equals(fieldType)) {
                // 基础资料字段，处理基础资料参数
                Map<String, Map<String, String>> baseDataMap = this.parseBaseDataMap(this.getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity"));
                parameter.setCustomParam("baseDataMap", baseDataMap);
            }

            // The dialog's result comes back to closedCallBack under this action id.
            parameter.setCloseCallBack(new CloseCallBack(this, SELECT_ITEMS));
            this.getView().showForm(parameter);
        }
    }

    /**
     * On a non-empty dialog result, writes the returned alias and value to the current row. For
     * property or amount rows it also clears "sync" on the first row whose field number matches
     * the referenced base data or currency key, so that row is treated as changed too.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (SELECT_ITEMS.equals(closedCallBackEvent.getActionId())) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (CollectionUtils.isNotEmpty(returnData)) {
                DynamicObjectCollection tree = this.getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity");
                int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("treeentryentity");
                DynamicObject row = this.getModel().getEntryRowEntity("treeentryentity", entryCurrentRowIndex);
                if (StringUtils.equalsAny(row.getString("fieldtype"), FieldTypeEnum.BASEDATAPROPFIELD.getType(), FieldTypeEnum.AMOUNTFIELD.getType())) {
                    Map<String, Object> txtValueMap = (Map<String, Object>) SerializationUtils.fromJsonString((String) returnData.get("value"), Map.class);
                    // Property rows keep the referenced key under "baseDataNumber", while amount
                    // rows keep it under "value". Example: {"baseDataNumber":"abc_dept"} clears
                    // "sync" on the row numbered "abc_dept".
                    String key = FieldTypeEnum.BASEDATAPROPFIELD.getType().equals(row.getString("fieldtype")) ? (String) txtValueMap.get("baseDataNumber") : (String) txtValueMap.get("value");
                    for (int index = 0; index < tree.size(); index++) {
                        if (StringUtils.equals(key, tree.get(index).getString("fieldnumber"))) {
                            this.getModel().setValue("sync", false, index);
                            break;
                        }
                    }
                }
                this.getModel().setValue("fieldextattrname", returnData.get(ALIAS), entryCurrentRowIndex);
                this.getModel().setValue("fieldconfig", returnData.get("value"), entryCurrentRowIndex);
            }
        }

    }

    /**
     * Returns true for rows owned by another ISV. For the given ISV's own rows, it returns true
     * only when the field number starts with the ISV id and an underscore. Example with ISV "abc":
     * "abc_name" gives true and "name" gives false.
     */
    private boolean checkPropKeyPrefix(DynamicObject prop, String isvId) {
        String eIsv = prop.getString("fieldisv");
        if (!isvId.equals(eIsv)) {
            return true;
        } else {
            String ePropKey = prop.getString("fieldnumber");
            String eIsvPrefix = eIsv + "_";
            return ePropKey.startsWith(eIsvPrefix);
        }
    }

    /**
     * 新增分录
     */
    private void doAddEntry(BeforeDoOperationEventArgs args) {

        // Appends an entry row under the root (pid 1010) with a freshly generated id. Its field
        // number starts as the ISV-specific prefix from getEntryPropPrefix, and its field type
        // starts empty.
        String isv = ISVService.getISVInfo().getId();

        // 新增分录行
        int newEntryRow = this.getModel().createNewEntryRow("treeentryentity");
        long entryId = ID.genLongId();
        this.getModel().setValue("treeentryentity.id", entryId, newEntryRow);
        this.getModel().setValue("pid", 1010L, newEntryRow);
        this.getModel().setValue("datatype", "entity", newEntryRow);
        this.getModel().setValue("fieldnumber", getEntryPropPrefix(isv), newEntryRow);
        this.getModel().setValue("fieldisv", isv, newEntryRow);
        this.getModel().setValue("fieldtype", "", newEntryRow);

        // hismodel为true时，默认增加entryboid字段
        if (this.getModel().getDataEntity().getBoolean("hismodel")) {
            // History-model entities need an "entryboid" big-integer field in every entry. It is
            // added at once as a child of the new entry, using the generated entry id as its
            // parent.
            int rowIndex = this.doAddRowData(entryId, "entityfield", isv);
            this.getModel().setValue("fieldnumber", getFieldPrefix(isv, "entryboid"), rowIndex);
            this.getModel().setValue("fieldtype", FieldTypeEnum.BIGINTFIELD.getType(), rowIndex);
        }

        // The grid is refreshed before the selection, so the new row exists on the client when
        // selectRows targets it. enabledEntryFields then sets the row states.
        this.getView().updateView("treeentryentity");
        TreeEntryGrid grid = this.getControl("treeentryentity");
        grid.selectRows(newEntryRow);

        this.enabledEntryFields();
    }

    /**
     * Turns entity and form metadata into tree rows and sets "hismodel" and "isv" on the header.
     * Mirror fields and unsupported items are left out through isIncludeEntityItem. The form item
     * keys are kept in the page cache.
     */
    private void loadData(EntityMetadata entityMetadata, FormMetadata formMetadata) {
        boolean isHisModel = entityMetadata.getInheritPath().contains("2/TYVXZRP5/F") || entityMetadata.getInheritPath().contains("2/TYOWOSM0TE");
        this.getModel().setValue("hismodel", isHisModel);
        this.getModel().setValue("isv", StringUtils.isEmpty(entityMetadata.getIsv()) ? "kingdee" : entityMetadata.getIsv());
        Set<String> mirrorFieldIds = this.dealMirrorFields(formMetadata);
        List<EntityItem<?>> itemList = entityMetadata.getItems();
        // Indexes items by key. If two items share a key, the first one is kept.
        Map<String, EntityItem<?>> itemMap = itemList.stream().collect(Collectors.toMap(AbstractElement::getKey, Function.identity(), (existing, replacement) -> {
            return existing;
        }));
        List<AttachmentPanelAp> attachmentPanelApList = formMetadata.getItems().stream().filter((item) -> {
            return item instanceof AttachmentPanelAp;
        }).map((item) -> {
            return (AttachmentPanelAp) item;
        }).collect(Collectors.toList());
        Set<String> formMetaItemKeys = formMetadata.getItems().stream().map(AbstractElement::getKey).collect(Collectors.toSet());
        // Stores every form item key as a JSON array in the page cache under "CACHE_ITEMS". It
        // survives across requests of this view.
        this.getView().getPageCache().put("CACHE_ITEMS", SerializationUtils.toJsonString(formMetaItemKeys));

        List<EntityItem<?>> mainPropList = Lists.newArrayListWithExpectedSize(itemList.size());
        List<EntityItem<?>> entryPropList = Lists.newArrayListWithExpectedSize(itemList.size());
        EntityItem<?> rootPropItem = null;
        Field<?> headItem = this.createHeadItem();

        Map<String, List<EntityItem<?>>> parentPropGroupMap = Maps.newHashMapWithExpectedSize(itemList.size());
        // Pre-allocates one id per item, one per attachment panel, and one spare. Each non-fixed
        // row polls one id. The root is never polled and there is at most one header row, so the
        // queue cannot run dry. Example: 5 items and 2 panels give 8 ids.
        LinkedList<Long> queue = Arrays.stream(ID.genLongIds(itemList.size() + attachmentPanelApList.size() + 1)).boxed().collect(Collectors.toCollection(LinkedList::new));

        for (EntityItem<?> entityStruct : itemList) {
            // 处理实体字段
            String parentId = entityStruct.getParentId();
            // The MainEntity becomes the root. Top-level entries go to entryPropList and other
            // top-level items to mainPropList. Items with a parent are grouped by parent id, and a
            // group is shown only when its parent id belongs to an included entry.
            if (entityStruct instanceof MainEntity) {
                rootPropItem = entityStruct;
            } else if (this.isIncludeEntityItem(entityStruct, mirrorFieldIds)) {
                if (StringUtils.isEmpty(parentId)) {
                    if (entityStruct instanceof EntryEntity) {
                        // 分录
                        entryPropList.add(entityStruct);
                    } else {
                        mainPropList.add(entityStruct);
                    }
                } else {
                    List<EntityItem<?>> parentList = parentPropGroupMap.getOrDefault(parentId, Lists.newArrayList());
                    parentList.add(entityStruct);
                    parentPropGroupMap.put(parentId, parentList);
                }
            }
        }

        // Without a MainEntity no rows are created at all. The header fields were already filled
        // by baseInfoShow.
        if (rootPropItem == null) {
            return;
        }

        // 新增root行
        this.createEntryRow(itemList, rootPropItem, 0L, 1010L, "root");
        // 新增头行
        this.createEntryRow(itemList, headItem, 1010L, 1020L, "billhead");

        // 单据头
        for (EntityItem<?> headFieldItem : mainPropList) {
            // 从队列中获取此行id
            this.createEntryRow(itemList, itemMap.get(headFieldItem.getKey()), 1020L, queue.poll(), "headfield");
        }

        // 分录
        for (EntityItem<?> entryItem : entryPropList) {
            // 从队列中获取此行id
            long entryRowId = queue.poll();
            // The entry's pre-allocated row id becomes the pid of its fields, which links them
            // under it in the tree.
            this.createEntryRow(itemList, entryItem, 1010L, entryRowId, "entity");
            String id = entryItem.getId();
            List<EntityItem<?>> entryFieldItems = parentPropGroupMap.get(id);
            if (CollectionUtils.isNotEmpty(entryFieldItems)) {
                for (EntityItem<?> entryFieldItem : entryFieldItems) {
                    this.createEntryRow(itemList, entryFieldItem, entryRowId, queue.poll(), "entityfield");
                }
            }
        }

        // 附件属性
        for (AttachmentPanelAp controlAp : attachmentPanelApList) {
            // Attachment panels come from the form metadata, not the entity metadata. They are
            // placed under the header row 1020.
            this.createAttachmentPanelRow(controlAp, 1020L, queue.poll());
        }
    }

    /**
     * Reads each mirror control's "mirrorFields" JSON, a list of maps, and collects every map
     * value into one set. That set is what isIncludeEntityItem checks against item ids. Controls
     * with empty mirror fields add nothing.
     */
    private Set<String> dealMirrorFields(FormMetadata formMetadata) {
        List<MirrorControlAp> mirrorControls = formMetadata.getItems().stream().filter((item) -> {
            return item instanceof MirrorControlAp;
        }).map((mirrorItem) -> {
            return (MirrorControlAp) mirrorItem;
        }).collect(Collectors.toList());
        Set<String> mirrorFieldIds = Sets.newLinkedHashSetWithExpectedSize(16);

        for (MirrorControlAp mirrorControl : mirrorControls) {
            MirrorFieldParam mirrorParam = mirrorControl.getMirrorParam();
            String mirrorFields = mirrorParam.getMirrorFields();
            if (StringUtils.isNotEmpty(mirrorFields)) {
                List<Map<String, String>> mirrorFieldList = (List<Map<String, String>>) SerializationUtils.fromJsonString(mirrorFields, List.class);
                mirrorFieldIds.addAll(mirrorFieldList.stream().map(Map::values).flatMap(Collection::stream).collect(Collectors.toSet()));
            }
        }

        return mirrorFieldIds;
    }

    /**
     * Stops early while the page cache flag "isInsertRowOrgBatchChgBillRow" is "true". Otherwise
     * an edit to a row's type, name, number, required flag or config clears "sync" on the current
     * row. It then dispatches to the handler for the changed property, and a change to "number"
     * goes to changeNumber.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        // 验证缓存，是否进行插入分录行
        String isInsertRow = this.getPageCache().get("isInsertRowOrgBatchChgBillRow");
        if (HRStringUtils.isNotBlank(isInsertRow) && Boolean.parseBoolean(isInsertRow)) {
            return;
        }
        String propertyKey = propertyChangedArgs.getProperty().getName();
        // Only the first change of the set is used. It supplies the old value that changeFieldType
        // and changeEPropKey need.
        ChangeData changeData = propertyChangedArgs.getChangeSet()[0];
        if (StringUtils.equalsAny(propertyKey, "fieldtype", "fieldname", "fieldnumber", "mustinput", "fieldconfig")) {
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("treeentryentity");
            this.getModel().setValue("sync", false, entryCurrentRowIndex);
        }

        if ("fieldtype".equals(propertyKey)) {
            this.changeFieldType(changeData);
        } else if ("fieldname".equals(propertyKey)) {
            this.changeEName();
        } else if ("fieldnumber".equals(propertyKey)) {
            this.changeEPropKey(changeData);
        } else if ("fieldconfig".equals(propertyKey)) {
            this.changeFieldConfig();
        } else if ("number".equals(propertyKey)) {
            this.changeNumber();
        }

    }

    /**
     * On Yes to the property-number confirmation, runs "next" again with "haveCheckedPropNumber"
     * set to "true" in the operate options. That option carries the user's confirmation along with
     * the operation.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        if (SAVE_CHECK_PROP_NUMBER_CONFIRM.equals(callBackId) && MessageBoxResult.Yes.equals(event.getResult())) {
            String opKey = "next";
            OperateOption option = OperateOption.create();
            option.setVariableValue(HAVE_CHECKED_PROP_NUMBER, Boolean.TRUE.toString());
            this.getView().invokeOperation(opKey, option);
        }

    }

    /**
     * Does nothing once the type is cleared. Otherwise it first drops references to the row's old
     * role: property rows of a former base data field, or amount rows of a former currency field.
     * It then clears the row's own config and runs type validation. The extension column is set
     * only when validation succeeds.
     */
    private void changeFieldType(ChangeData changeData) {
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("treeentryentity");
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("treeentryentity", entryCurrentRowIndex);
        String fieldType = entryRowEntity.getString("fieldtype");
        if (StringUtils.isEmpty(fieldType)) {
            return;
        }
        if (FieldTypeEnum.BASEDATAFIELD.getType().equals(changeData.getOldValue())) {
            this.handleBaseDataPropValue(entryRowEntity.getString("fieldnumber"), true, null, null);
        } else if (FieldTypeEnum.CURRENCYFIELD.getType().equals(changeData.getOldValue())) {
            this.handleCurrencyValue(entryRowEntity.getString("fieldnumber"));
        }

        this.setExtFieldEnable(entryCurrentRowIndex, true);
        ValidateResultBo bo = new ValidateResultBo();
        this.configDomainService.validateFieldType(entryRowEntity, bo, entryCurrentRowIndex);
        if (!bo.isSuccess()) {
            this.getView().showErrorNotification(bo.getErrorMessage());
        } else {
            // 设置扩展属性控件状态
            this.getView().setEnable(FieldTypeEnum.getExtField(fieldType), entryCurrentRowIndex, "fieldextattrname");
        }
    }

    /**
     * With isDeleteAllValue true, clears both the config and its display alias on the given row.
     * With false, nothing changes.
     */
    protected void setExtFieldEnable(int entryCurrentRowIndex, boolean isDeleteAllValue) {
        if (isDeleteAllValue) {
            // 处理字段配置、字段属性名称
            this.getModel().setValue("fieldextattrname", null, entryCurrentRowIndex);
            this.getModel().setValue("fieldconfig", null, entryCurrentRowIndex);
        }

    }

    /**
     * Clears the config and alias on every amount row whose config "value" equals the given
     * currency key. Amount rows with an empty config are skipped. Values are set on the row
     * objects directly.
     */
    private void handleCurrencyValue(String currencyKey) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("treeentryentity");

        for (DynamicObject dynamicObject : entryEntity) {
            if (!FieldTypeEnum.AMOUNTFIELD.getType().equals(dynamicObject.getString("fieldtype"))) {
                continue;
            }

            String amountFieldConfig = dynamicObject.getString("fieldconfig");
            if (StringUtils.isEmpty(amountFieldConfig)) {
                continue;
            }
            Map<String, String> result = (Map<String, String>) JsonUtils.castType(amountFieldConfig, Map.class);
            if (currencyKey.equals(result.get("value"))) {
                dynamicObject.set("fieldconfig", null);
                dynamicObject.set("fieldextattrname", null);
            }
        }

    }

    /**
     * Finds property rows whose config "baseDataNumber" equals baseDataKey. With isClear, it
     * clears their config and alias. Otherwise it points them at the new key and name and rebuilds
     * the caption from the new name and the stored property name. Example: name "Dept" and
     * property name "name" give the caption "Dept.name".
     */
    private void handleBaseDataPropValue(String baseDataKey, boolean isClear, String newBaseDataPropKey, String newBaseDataPropName) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("treeentryentity");

        for (DynamicObject dynamicObject : entryEntity) {
            if (!FieldTypeEnum.BASEDATAPROPFIELD.getType().equals(dynamicObject.getString("fieldtype"))) {
                continue;
            }
            String baseDataPropFieldConfig = dynamicObject.getString("fieldconfig");
            if (StringUtils.isEmpty(baseDataPropFieldConfig)) {
                continue;
            }
            Map<String, String> result = (Map<String, String>) JsonUtils.castType(baseDataPropFieldConfig, Map.class);
            String baseDataNumber = result.get("baseDataNumber");
            if (baseDataKey.equals(baseDataNumber)) {
                if (isClear) {
                    dynamicObject.set("fieldconfig", null);
                    dynamicObject.set("fieldextattrname", null);
                } else {
                    String baseDataPropName = result.get("baseDataPropName");
                    String caption = newBaseDataPropName + "." + baseDataPropName;
                    result.put("caption", caption);
                    result.put("baseDataNumber", newBaseDataPropKey);
                    result.put("baseDataName", newBaseDataPropName);
                    dynamicObject.set("fieldconfig", JsonUtils.toStr(result));
                    dynamicObject.set("fieldextattrname", caption);
                }
            }
        }

    }

    /**
     * Maps each base data or history base data row's field number to its field number, name and
     * "baseEntityId". Both kinds of rows are parsed with the base data parser. Returns null for a
     * null collection or when there are no such rows, so the dialog then gets a null
     * "baseDataMap".
     */
    private Map<String, Map<String, String>> parseBaseDataMap(DynamicObjectCollection entryEntity) {
        if (entryEntity == null) {
            return null;
        }
        List<DynamicObject> baseDataEntry = entryEntity.stream().filter((dy) -> {
            return FieldTypeEnum.BASEDATAFIELD.getType().equals(dy.getString("fieldtype")) || FieldTypeEnum.HISBASEDATAFIELD.getType().equals(dy.getString("fieldtype"));
        }).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(baseDataEntry)) {
            return null;
        }
        Map<String, Map<String, String>> baseDataMap = Maps.newHashMapWithExpectedSize(baseDataEntry.size());
        IMetaDataFieldParser metaDataFieldParser = MetaDataFieldParserFactory.getMetaDataFieldParser(FieldTypeEnum.BASEDATAFIELD.getType());
        for (DynamicObject baseData : baseDataEntry) {
            Map<String, String> propMap = Maps.newHashMapWithExpectedSize(4);
            propMap.put("fieldnumber", baseData.getString("fieldnumber"));
            propMap.put("fieldname", baseData.getString("fieldname"));
            if (metaDataFieldParser != null) {
                Map<String, Object> itemMap = (Map<String, Object>) metaDataFieldParser.parseItems(baseData.getString("fieldconfig"));
                if (CollectionUtils.isNotEmpty(itemMap)) {
                    propMap.put("baseEntityId", (String) itemMap.get("value"));
                }
            }
            baseDataMap.put(baseData.getString("fieldnumber"), propMap);
        }
        return baseDataMap;
    }

    /**
     * Renaming a base data field refreshes the caption of every property row that refers to it.
     * The key stays the same, so only the name part changes.
     */
    private void changeEName() {
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("treeentryentity");
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("treeentryentity", entryCurrentRowIndex);
        String fieldType = entryRowEntity.getString("fieldtype");
        // 属性标识
        String propKey = entryRowEntity.getString("fieldnumber");
        if (FieldTypeEnum.BASEDATAFIELD.getType().equals(fieldType)) {
            this.handleBaseDataPropValue(propKey, false, propKey, entryRowEntity.getString("fieldname"));
        }

    }

    /**
     * 截取组织调整申请单分录标识，最大长度18
     */
    private String truncateOrgBatchChgBillEntryFieldNumber(String fieldNumber, DynamicObject entryRowEntity) {
        // Applies only to entity "homs_orgbatchchgbill", and only to rows whose parent row has the
        // field number "entryentity_all". Any other number is returned unchanged.
        String entityNumber = (String) this.getModel().getValue("number");
        if (!StringUtils.equals(entityNumber, "homs_orgbatchchgbill")) {
            return fieldNumber;
        }
        long pid = entryRowEntity.getLong("pid");
        DynamicObject parentEntry = this.getModel().getEntryEntity("treeentryentity").stream().filter(dy -> pid == dy.getLong("id")).findFirst().orElse(null);
        if (parentEntry != null) {
            String parentFieldNumber = parentEntry.getString("fieldnumber");
            int orgBatchChgBillEntryRequiredLength = 18;
            // Example: a 20-character number is cut to its first 18 characters, and a message
            // states the 18-character limit.
            if (StringUtils.equals(parentFieldNumber, "entryentity_all") && fieldNumber.length() > orgBatchChgBillEntryRequiredLength) {
                fieldNumber = fieldNumber.substring(0, orgBatchChgBillEntryRequiredLength);
                this.getView().showMessage(String.format(Locale.ROOT, ResManager.loadKDString("超过组织调整申请单分录字段标识最大长度%d，将自动截断超出部分。", "EntityConfigFormPlugin_8", "hdtc-hrec-formplugin"), orgBatchChgBillEntryRequiredLength));
            }
        }

        return fieldNumber;
    }

    /**
     * Lowercases the new field number in place. If the row is a base data field, it moves property
     * rows that used the old number, taken from the change data, to the newly entered one.
     */
    private void changeEPropKey(ChangeData changeData) {
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("treeentryentity");
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("treeentryentity", entryCurrentRowIndex);
        String fieldType = entryRowEntity.getString("fieldtype");
        String propKey = entryRowEntity.getString("fieldnumber");
        if (StringUtils.isNotEmpty(propKey)) {
            this.getModel().setValue("fieldnumber", propKey.toLowerCase(Locale.ROOT), entryCurrentRowIndex);
        }

        if (FieldTypeEnum.BASEDATAFIELD.getType().equals(fieldType)) {
            this.handleBaseDataPropValue(String.valueOf(changeData.getOldValue()), false, StringUtils.lowerCase(propKey, Locale.ROOT), entryRowEntity.getString("fieldname"));
        }

    }

    /**
     * A base data field's config names its base data. When the config changes, every property row
     * that refers to this field loses its config and alias.
     */
    private void changeFieldConfig() {
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("treeentryentity");
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("treeentryentity", entryCurrentRowIndex);
        String fieldType = entryRowEntity.getString("fieldtype");
        if (FieldTypeEnum.BASEDATAFIELD.getType().equals(fieldType)) {
            this.handleBaseDataPropValue(entryRowEntity.getString("fieldnumber"), true, null, null);
        }
    }

    /**
     * Entity numbers must start with the current ISV id and an underscore. A number without that
     * prefix is reset to the prefix alone; for ISV "abc", "test" becomes "abc_".
     */
    private void changeNumber() {
        String preFix = ISVService.getISVInfo().getId() + "_";
        String number = this.getModel().getDataEntity().getString("number");
        if (!number.startsWith(preFix)) {
            this.getModel().setValue("number", preFix);
        }
        // 转换为小写
        if (PatternUtil.containsUppercase(number)) {
            // The uppercase check uses the value read at the start. For ISV "abc", "abc_Test" is
            // stored as "abc_test".
            this.getModel().setValue("number", number.toLowerCase(Locale.ROOT));
        }
    }

}
