/*
 * Creates a new business entity from a chosen type configuration. On bind, it fills the entry grid
 * with enabled type configurations sorted by id, selects the first row and seeds the number field
 * with the ISV id and an app segment. A row click shows the info panel for that configuration and
 * re-prefixes the number. The ensure operation always cancels the platform action and does the
 * work itself: it validates the number and name, resolves a template through TplMappingResolver,
 * then either saves directly through the ext case service or, for "bill", first asks a Yes/No
 * question. For that question the save arguments are stored in the page cache and replayed by
 * confirmCallBack. After a successful save, hrec_entityobject opens in a new tab of the parent
 * view and this form closes.
 */
package kd.hdtc.hrec.formplugin.web.entityobject;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hdtc.hrdbs.common.pojo.metadata.TimeLineConfigParam;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrec.business.common.ServiceFactory;
import kd.hdtc.hrec.business.common.tpl.handler.TplMappingResolver;
import kd.hdtc.hrec.business.domain.baseconfig.IBaseConfigDomainService;
import kd.hdtc.hrec.business.domain.entityobject.IBillTemplateRelService;
import kd.hdtc.hrec.business.domain.entityobject.IEntityObjectDomainService;
import kd.hdtc.hrec.business.domain.entityobject.entity.IEntityTypeConfigEntityService;
import kd.hdtc.hrec.business.domain.extcase.IExtCaseManageDomainService;
import kd.hdtc.hrec.business.domain.extcase.bo.ExtCaseParamBo;
import kd.hdtc.hrec.business.external.entity.IBosBizAppEntityService;
import kd.hdtc.hrec.common.constants.bizentity.NewEntityObjectConstants;
import kd.hdtc.hrec.common.pojo.entityobject.EntityObjectShowParam;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sdk.hr.hbp.business.helper.timeline.TimelineServiceHelper;

/**
 * description: 新增业务实体
 */
public class NewEntityObjectFormPlugin extends HRDataBaseEdit implements RowClickEventListener, NewEntityObjectConstants {
    /**
     * Each service is fetched once per plugin instance; entityTypeConfigEntityService both lists
     * configurations for the grid and reloads the selected one during ensure.
     */
    private final IEntityTypeConfigEntityService entityTypeConfigEntityService =
        ServiceFactory.getService(IEntityTypeConfigEntityService.class);
    private final IBaseConfigDomainService baseConfigDomainService = ServiceFactory.getService(IBaseConfigDomainService.class);
    private final IExtCaseManageDomainService extCaseManageDomainService = ServiceFactory.getService(IExtCaseManageDomainService.class);
    private final IBillTemplateRelService billTemplateRelService = ServiceFactory.getService(IBillTemplateRelService.class);
    private final IBosBizAppEntityService bosBizAppEntityService = ServiceFactory.getService(IBosBizAppEntityService.class);
    private final static Log LOG = LogFactory.getLog(NewEntityObjectFormPlugin.class);
    /**
     * Applies to the whole number, so only lowercase letters, digits and underscores pass;
     * "abc_hr_x1" passes, while "Abc_x" and "abc-x" fail. It is checked only after the ISV prefix
     * check in checkNumberField.
     */
    private final static String NUMBER_REGEX = "^[a-z0-9_]+$";
    private final IEntityObjectDomainService entityObjectDomainService = ServiceFactory.getService(IEntityObjectDomainService.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Row clicks on entryentity are routed to entryRowClick; without this listener the visible
        // panel and the number prefix would not follow the selected row.
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // The show parameter supplies the menu name and id written below and the app id used for
        // the number prefix.
        EntityObjectShowParam formShowParam = EntityObjectUtils.getFormShowParam(this.getView());

        this.getModel().setValue("menuname", formShowParam.getMenuName());
        this.getModel().setValue("menuid", formShowParam.getMenuId());

        // Existing rows are removed before refilling, so a rebind does not add the configurations
        // a second time.
        this.getModel().deleteEntryData("entryentity");
        // 初始化分录
        List<DynamicObject> configList = initEntryEntity(formShowParam.getMenuId());
        // The first row is selected by default because ensure and propertyChanged read the first
        // selected row index and would do nothing if no row were selected.
        if (CollectionUtils.isNotEmpty(configList)) {
            // 默认选中第一行
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            entryGrid.selectRows(0);
            // 默认生成第一行编码
            initNumberField(configList.get(0), formShowParam.getAppId());
        } else {
            // With no enabled configurations, the number is seeded with only the ISV id and an
            // underscore, with no app segment.
            this.getModel().setValue("number", ISVService.getISVInfo().getId() + "_");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Repeats the first-row selection and number seeding, this time from rows already in the
        // model, taking the configuration from the pagetypeconfig field of row 0.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        EntityObjectShowParam formShowParam = EntityObjectUtils.getFormShowParam(this.getView());

        if (CollectionUtils.isNotEmpty(entryEntity)) {
            // 默认选中第一行
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            entryGrid.selectRows(0);
            // 默认生成第一行编码
            initNumberField(entryEntity.get(0).getDynamicObject("pagetypeconfig"), formShowParam.getAppId());
        } else {
            this.getModel().setValue("number", ISVService.getISVInfo().getId() + "_");
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        Control source = (Control)evt.getSource();
        if (StringUtils.equals("entryentity", source.getKey())) {
            int row = evt.getRow();
            // A negative row index means no data row was clicked, so nothing changes.
            if (row < 0) {
                return;
            }
            // 选种行配置类型
            DynamicObject selectedRow = this.getModel().getEntryEntity("entryentity").get(row);
            String configNumber = selectedRow.getString("pagetypeconfig.number");

            // 显示对应的信息
            Container infomationap = this.getView().getControl("infomationap");
            List<Control> items = infomationap.getItems();
            // Every child of infomationap whose key differs from the selected configuration number
            // is hidden; for example, configuration "bill" keeps only the child keyed "bill"
            // visible.
            String[] hiddenAps = items.stream().map(Control::getKey).filter(key -> !key.equals(configNumber)).toArray(String[]::new);

            // 控制配置的显示和影藏
            this.getView().setVisible(Boolean.TRUE, configNumber);
            this.getView().setVisible(Boolean.FALSE, hiddenAps);

            // 生成编码
            EntityObjectShowParam formShowParam = EntityObjectUtils.getFormShowParam(this.getView());
            // The number is re-prefixed for the newly selected configuration; a number that
            // already starts with the new prefix is kept.
            initNumberField(selectedRow.getDynamicObject("pagetypeconfig"), formShowParam.getAppId());
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Second half of the bill path: handleBillClassifyConfirm cancelled ensure and showed this
        // question, and only a Yes on callback "confirm_ensure" goes on to save.
        if ("confirm_ensure".equals(messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                IPageCache pageCache = this.getPageCache();
                // An empty or missing cache entry ends the callback without saving or showing a
                // message.
                String confirmEnsureVal = pageCache.get("cache_confirm_ensure_val");
                if (StringUtils.isNotEmpty(confirmEnsureVal)) {
                    // Values are read back under the same keys handleBillClassifyConfirm wrote:
                    // tpl.number, tpl.id, bizunit, extcase.id and parseType.
                    Map<String, Object> confirmEnsureMap = SerializationUtils.fromJsonString(confirmEnsureVal, Map.class);
                    EntityObjectShowParam entityShowParam = EntityObjectUtils.getFormShowParam(this.getView());
                    DynamicObjectCollection entryEntities = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                    int[] selectRowIndexs = ((EntryGrid)this.getView().getControl("entryentity")).getSelectRows();
                    // The first selected row again supplies the configuration number passed to
                    // openInfoPage; with no selection nothing is saved.
                    if (selectRowIndexs.length > 0) {
                        DynamicObject entryEntity = entryEntities.get(selectRowIndexs[0]);
                        // Uses the same doSave and openInfoPage calls as the direct path in
                        // beforeDoOperation, so both paths save and open the page the same way.
                        boolean saveSuccess =
                            this.doSave((String)confirmEnsureMap.get("tpl.number"), (String)confirmEnsureMap.get("bizunit"), entityShowParam,
                                ((Number)confirmEnsureMap.get("extcase.id")).longValue());
                        if (saveSuccess) {
                            this.openInfoPage((String)confirmEnsureMap.get("tpl.number"), (String)confirmEnsureMap.get("tpl.id"),
                                (String)confirmEnsureMap.get("parseType"), entityShowParam,
                                entryEntity.getString("pagetypeconfig.number"));
                        } else {
                            this.getView().showErrorNotification(ResManager.loadKDString("保存失败，请检查数据。",
                                "NewEntityObjectFormPlugin_7", "hdtc-hrec-formplugin"));
                        }
                    }
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();

        if (StringUtils.equals(operateKey, "ensure")) {
            // Cancelled at once so the platform's own ensure never runs; every exit below,
            // including success, leaves the operation cancelled.
            args.setCancel(Boolean.TRUE);

            // 校验编码
            DynamicObject dataEntity = this.getModel().getDataEntity(true);

            // checkField has already shown the reason for the failure, so the handler just
            // returns.
            boolean checkSuccess = this.checkField(dataEntity);
            if (!checkSuccess) {
                return;
            }

            // 校验模板
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            DynamicObjectCollection entryEntities = dataEntity.getDynamicObjectCollection("entryentity");
            // 获取选中的配置类型
            int[] selectRowIndexs = entryGrid.getSelectRows();
            if (selectRowIndexs.length > 0) {
                DynamicObject entryEntity = entryEntities.get(selectRowIndexs[0]);
                // The configuration is reloaded by id so the resolver works on the full record
                // rather than the reference held in the grid row.
                DynamicObject configDy = entityTypeConfigEntityService.loadOne(
                    new QFilter("id", "=", entryEntity.getLong("pagetypeconfig.id")).toArray());

                TplMappingResolver tplMappingResolver = new TplMappingResolver(dataEntity, configDy);
                Map<String, Object> parseResult = tplMappingResolver.parse();

                String parseType = (String)parseResult.get("parseType");
                // An "EXTEND" result must carry sourceDy, the template number; any other parse
                // type must carry tplEntry, a template entry row.
                boolean extend = "EXTEND".equals(parseType);

                String sourceDyNumber = (String)parseResult.get("sourceDy");
                DynamicObject pageTypeTplEntry = (DynamicObject)parseResult.get("tplEntry");

                // For example, parseType "EXTEND" with sourceDy null fails, as does a non-EXTEND
                // result with tplEntry null or a map with no entries at all.
                boolean isEmptyResult = parseResult.isEmpty() || (extend && sourceDyNumber == null) || (!extend && pageTypeTplEntry == null);
                if (isEmptyResult) {
                    LOG.info("template parse failed, configId:{}, parseType:{}, sourceDy:{}, tplEntry:{}, parseResult:{}",
                        configDy == null ? null : configDy.getLong("id"), parseType, sourceDyNumber, pageTypeTplEntry, parseResult);
                    this.getView().showErrorNotification(ResManager.loadKDString("模板解析失败，请检查模板配置。", "NewEntityObjectFormPlugin_3",
                        "hdtc-hrec-formplugin"));
                    args.setCancel(Boolean.TRUE);
                    return;
                }

                // 形成业务实体表
                EntityObjectShowParam entityShowParam = EntityObjectUtils.getFormShowParam(this.getView());
                Object extCaseIdObj = parseResult.get("extCaseId");
                // For EXTEND, the case id comes from the parse result as any Number (Integer 5
                // becomes 5L; null becomes 0); otherwise it comes from extcase.id on the reloaded
                // configuration.
                long extCaseId = extend ? (extCaseIdObj == null ? 0L : ((Number)extCaseIdObj).longValue()) : configDy.getLong("extcase.id");
                // EXTEND keeps these defaults: the sourceDy number as template number, an empty
                // bizunit and an empty template id.
                String tplNumber = sourceDyNumber;
                String bizUnitInfo = "";
                String tplId = "";

                // A case id of 0 means no scenario was resolved; it stops here before any save.
                if (extCaseId == 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("模板解析失败，未解析到场景，请检查模板。",
                        "NewEntityObjectFormPlugin_6", "hdtc-hrec-formplugin"));
                    args.setCancel(Boolean.TRUE);
                    return;
                }

                // For non-EXTEND results, the bizunit JSON and the template number and id come
                // from the template entry.
                if (!extend) {
                    bizUnitInfo = pageTypeTplEntry.getString("bizunit");
                    tplNumber = pageTypeTplEntry.getString("tpl.number");
                    tplId = pageTypeTplEntry.getString("tpl.id");
                    // Only the configuration numbered "bill" asks for confirmation;
                    // handleBillClassifyConfirm always returns true, so this path always returns
                    // here and the save moves to confirmCallBack.
                    if ("bill".equals(entryEntity.getString("pagetypeconfig.number"))
                        && this.handleBillClassifyConfirm(dataEntity, bizUnitInfo, tplNumber, tplId, extCaseId, parseType, args)) {
                        return;
                    }
                }

                // Direct path: saves through the ext case service, then opens the info page only
                // if effect reports success.
                boolean saveSuccess = this.doSave(tplNumber, bizUnitInfo, entityShowParam, extCaseId);
                if (saveSuccess) {
                    // 打开信息页面
                    openInfoPage(tplNumber, tplId, parseType, entityShowParam, entryEntity.getString("pagetypeconfig.number"));
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("保存失败，请检查数据。", "NewEntityObjectFormPlugin_7",
                        "hdtc-hrec-formplugin"));
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propKey = e.getProperty().getName();
        if (StringUtils.equals(propKey, "number")) {
            // 编码修改后，保证是指定格式
            String currentNumber = this.getModel().getDataEntity().getString("number");
            String isvPrefix = ISVService.getISVInfo().getId() + "_";
            // The prefix alone, or any value that starts with it and ends with "_", is skipped;
            // with ISV id "abc", "abc_" and "abc_hr_" are skipped, while "abc_hr_x" is checked.
            // Seeded values end with "_", so the setValue calls below, which fire this handler
            // again, return here instead of recursing.
            if (StringUtils.equals(isvPrefix, currentNumber)
                || (currentNumber != null && currentNumber.startsWith(isvPrefix) && currentNumber.endsWith("_"))) {
                return;
            }
            // checkNumberField also rejects numbers already used by form metadata; any failure
            // resets the number to the prefix of the selected configuration, or to the bare ISV
            // prefix when no row is selected.
            boolean checkSuccess = this.checkNumberField(this.getModel().getDataEntity());
            if (!checkSuccess) {
                EntryGrid entryGrid = this.getView().getControl("entryentity");
                int[] selectRows = entryGrid.getSelectRows();
                if (selectRows.length > 0) {
                    DynamicObject selectedRow = this.getModel().getEntryEntity("entryentity").get(selectRows[0]);
                    EntityObjectShowParam formShowParam = EntityObjectUtils.getFormShowParam(this.getView());
                    initNumberField(selectedRow.getDynamicObject("pagetypeconfig"), formShowParam.getAppId());
                } else {
                    this.getModel().setValue("number", isvPrefix);
                }
            }

        } else if (StringUtils.equals(propKey, "timeline")) {
            // 勾选时间线，多行
            DynamicObject dataEntity = this.getModel().getDataEntity();
            // Checking timeline forces mulline to "1"; unchecking it leaves mulline unchanged.
            if (dataEntity.getBoolean("timeline")) {
                this.getModel().setValue("mulline", "1");
            }
        } else if (StringUtils.equals(propKey, "attachtype")) {
            // 分配大类，单行
            DynamicObject dataEntity = this.getModel().getDataEntity();
            // Choosing "assign" forces mulline to "0"; because each change sets mulline, the most
            // recent timeline or attachtype change decides its value.
            if (StringUtils.equals(dataEntity.getString("attachtype"), "assign")) {
                this.getModel().setValue("mulline", "0");
            }
        }
    }

    /**
     * 初始化编码字段
     *
     * @param configDy 配置DY
     * @param defaultAppId 默认应用ID
     */
    private void initNumberField(DynamicObject configDy, String defaultAppId) {
        // The configuration with id 1010 always uses the app segment "hrpi"; any other
        // configuration, or none, uses the original app number that bosBizAppEntityService returns
        // for the app id in the show parameter.
        String appNumber = configDy != null && configDy.getLong("id") == 1010L ? "hrpi" : bosBizAppEntityService.queryOriAppNumber(defaultAppId);

        // e.g: kdext_hrpi_monthlyreport
        String prefix = (ISVService.getISVInfo().getId() + "_") + (StringUtils.isNotEmpty(appNumber) ? (appNumber + "_") : "");

        String number = (String)this.getModel().getValue("number");
        // A typed number is replaced only when it is empty or lacks the prefix; with prefix
        // "kdext_hrpi_", "kdext_hrpi_report" is kept and "kdext_x" becomes "kdext_hrpi_".
        if (StringUtils.isEmpty(number) || !number.startsWith(prefix)) {
            this.getModel().setValue("number", prefix);
        }
    }

    /**
     * 初始化分录
     *
     * @param menuId 菜单ID
     * @return 配置列表
     */
    private List<DynamicObject> initEntryEntity(String menuId) {
        // 首先获取所有的启用实体配置 status=C enable=1

        // 过滤掉企业员工扩展配置
        QFilter qFilter = new QFilter("status", "=", "C").and("enable", "=", "1");
        String employeeMenuId = baseConfigDomainService.getValueByKey("employee.menuid");
        // Id 1010 is excluded only when employee.menuid is configured and the current menu is not
        // in its comma-separated list; for example, "m1,m2" with menu "m3" excludes it, and an
        // empty setting excludes nothing.
        if (StringUtils.isNotEmpty(employeeMenuId) && !StringUtils.equalsAny(menuId, employeeMenuId.split(","))) {
            qFilter.and("id", "!=", 1010L);
        }

        DynamicObject[] dynamicObjects =
            entityTypeConfigEntityService.loadDynamicObjectArray(qFilter.toArray());
        if (dynamicObjects.length == 0) {
            // An empty list makes both callers fall back to the bare ISV prefix.
            return Collections.emptyList();
        }

        // 添加排序，详细ID正序
        List<DynamicObject> dys =
            Arrays.stream(dynamicObjects).sorted(Comparator.comparingLong(item -> item.getLong("id"))).collect(Collectors.toList());
        // The number of new rows equals the array length, which equals the sorted list size, so
        // each row index receives one configuration in ascending id order.
        this.getModel().batchCreateNewEntryRow("entryentity", dynamicObjects.length);
        for (int index = 0; index < dys.size(); index++) {
            this.getModel().setValue("pagetypeconfig", dys.get(index), index);
        }

        return dys;
    }

    /**
     * 检查编码字段
     *
     * @param dataEntity 数据实体
     * @return true 校验通过
     */
    private boolean checkNumberField(final DynamicObject dataEntity) {
        String number = dataEntity.getString("number");
        // Checks run in order (prefix, then character set, then duplicate) and the first failure
        // returns false after its own notification.
        if (StringUtils.isEmpty(number) || !number.startsWith(ISVService.getISVInfo().getId() + "_")) {
            this.getView().showErrorNotification(ResManager.loadKDString("编码格式必须以开发商标识开头。",
                "NewEntityObjectFormPlugin_1", "hdtc-hrec-formplugin"));
            return false;
        } else if (!number.matches(NUMBER_REGEX)) {
            this.getView().showErrorNotification(ResManager.loadKDString("编码仅支持小写字母、数字和下划线，请修改后重试。",
                "NewEntityObjectFormPlugin_5", "hdtc-hrec-formplugin"));
            return false;
        }

        // 查看编码在元数据是否存在
        String existedEntityId = MetadataDao.getIdByNumber(number, MetaCategory.Form);
        // A form already registered under this number makes the check fail; true is returned only
        // when no metadata id is found.
        if (StringUtils.isNotEmpty(existedEntityId)) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("编码重复，请重新设置编码。", "NewEntityObjectFormPlugin_4", "hdtc-hrec-formplugin"));
        }
        return StringUtils.isEmpty(existedEntityId);
    }

    /**
     * 处理单据分类确认
     *
     * @param dataEntity 数据实体
     * @param bizUnitInfo 业务单元信息
     * @param tplNumber 模板编号
     * @param extCaseId 扩展案例ID
     * @param parseType 解析类型
     * @param args 操作参数
     * @return 返回true
     */
    private boolean handleBillClassifyConfirm(DynamicObject dataEntity, String bizUnitInfo, String tplNumber, String tplId, long extCaseId,
        String parseType, BeforeDoOperationEventArgs args) {
        // The current row of billclassifyentry supplies the classify value; its display name is
        // looked up among the classify field's combo items and stays "" when no item matches.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("billclassifyentry");
        DynamicObject currentClassifyDy = dataEntity.getDynamicObjectCollection("billclassifyentry").get(rowIndex);
        String classify = currentClassifyDy.getString("classify");
        FieldEdit fieldEdit = this.getControl("classify");
        AtomicReference<String> itemName = new AtomicReference<>("");
        ((ComboProp)fieldEdit.getProperty()).getComboItems().stream().filter(item -> item.getValue().equals(classify)).findFirst()
            .ifPresent(item -> itemName.set(item.getName().getLocaleValue()));

        // The save arguments are kept in the page cache because the confirmation is answered in a
        // later request, where confirmCallBack reads them back under the same keys.
        IPageCache pageCache = this.getView().getPageCache();
        Map<String, Object> cacheMap = Maps.newHashMapWithExpectedSize(10);
        cacheMap.put("bizunit", bizUnitInfo);
        cacheMap.put("tpl.number", tplNumber);
        cacheMap.put("tpl.id", tplId);
        cacheMap.put("extcase.id", extCaseId);
        cacheMap.put("parseType", parseType);
        pageCache.put("cache_confirm_ensure_val", JSON.toJSONString(cacheMap));
        // The message is filled with the bizcloud name and the classify display name, and the
        // answer is delivered to confirmCallBack with id "confirm_ensure".
        this.getView()
            .showConfirm(
                ResManager.loadKDString("%1$s下预置的%2$s已经被全部占用，如果确认，则该新增单据会占运行时开发许可。",
                    "NewEntityObjectFormPlugin_8", "hdtc-hrec-formplugin",
                    dataEntity.getString("bizcloud.name"), itemName.get()),
                MessageBoxOptions.YesNo, new ConfirmCallBackListener("confirm_ensure", this));
        // The operation is cancelled again and true is returned so the caller stops before saving.
        args.setCancel(Boolean.TRUE);
        return true;
    }

    /**
     * 检查字段
     *
     * @param dataEntity 数据实体
     * @return true 校验通过
     */
    private boolean checkField(final DynamicObject dataEntity) {
        // The number check runs first and may show its own notification; a blank name then returns
        // false anyway, otherwise the number result decides.
        boolean checkSuccess = this.checkNumberField(dataEntity);

        String name = dataEntity.getString("name");
        if (StringUtils.isBlank(name)) {
            this.getView()
                .showErrorNotification(ResManager.loadKDString("请输入名称。", "NewEntityObjectFormPlugin_2", "hdtc-hrec-formplugin"));
            return false;
        }
        return checkSuccess;
    }

    /**
     * 执行保存操作
     * @param tplNumber 模板编号
     * @param bizUnitInfo 业务单元信息
     * @param entityShowParam 实体显示参数
     * @param extCaseId 扩展案例ID
     * @return 保存成功返回true，否则返回false
     */
    private boolean doSave(String tplNumber, String bizUnitInfo, EntityObjectShowParam entityShowParam, long extCaseId) {
        // effect's boolean result decides whether callers open the info page or show the
        // save-failed notification.
        ExtCaseParamBo extCaseParamBo = this.buildExtCaseParamBo(tplNumber, bizUnitInfo, entityShowParam, extCaseId);
        return extCaseManageDomainService.effect(extCaseParamBo);
    }

    /**
     * 构建扩展案例参数对象
     * @param tplNumber 模板编号
     * @param bizUnitInfo 业务单元信息
     * @param entityShowParam 实体显示参数
     * @param extCaseId 扩展案例ID
     * @return 构建好的扩展案例参数对象
     */
    private ExtCaseParamBo buildExtCaseParamBo(String tplNumber, String bizUnitInfo, EntityObjectShowParam entityShowParam, long extCaseId) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // A fresh hrec_entityconfig object carries only the name and number from the form model.
        DynamicObject bizEntityDy = new DynamicObject(MetadataServiceHelper.getDataEntityType("hrec_entityconfig"));
        bizEntityDy.set("name", dataEntity.getString("name"));
        bizEntityDy.set("number", dataEntity.getString("number"));

        ExtCaseParamBo extCaseParamBo = new ExtCaseParamBo();
        extCaseParamBo.setBizEntityDy(bizEntityDy);
        extCaseParamBo.setExtCaseId(String.valueOf(extCaseId));
        extCaseParamBo.setTreeNodeId("");
        // The rule starts from the show parameter's newParams when present, otherwise from an
        // empty map, and collects the template number, app id, optional bizUnit, timeline and menu
        // settings.
        Map<String, Object> rule = entityShowParam.getNewParams() != null ? entityShowParam.getNewParams() : Maps.newHashMapWithExpectedSize(4);
        rule.put("tplNumber", tplNumber);
        String appId = entityShowParam.getAppId();
        // Bizunit JSON such as {"appId":"x","bizUnit":...} overrides the app id with "x" and
        // copies its bizUnit value; a missing or empty appId keeps the show parameter's app id.
        if (StringUtils.isNotEmpty(bizUnitInfo)) {
            Map<String, Object> bizUnitMap = SerializationUtils.fromJsonString(bizUnitInfo, Map.class);
            if (StringUtils.isNotEmpty((String)bizUnitMap.get("appId"))) {
                appId = (String)bizUnitMap.get("appId");
            }
            rule.put("bizUnit", bizUnitMap.get("bizUnit"));
        }
        rule.put("appId", appId);
        extCaseParamBo.setCaseDataRule(rule);

        // 时间线
        if (TimelineServiceHelper.isInheritTpl(tplNumber)) {
            TimeLineConfigParam timeLineConfig =
                entityObjectDomainService.getTimeLineConfigByTemplateId(dataEntity.getString("timelinetype"), tplNumber);
            rule.put("timeLineConfig", SerializationUtils.toJsonString(timeLineConfig));
        }

        // Menu configuration binds the menu id to a form with the new entity number and marks it
        // as not published.
        Map<String, Object> menuCfg = Maps.newHashMapWithExpectedSize(16);
        menuCfg.put("menuid", dataEntity.getString("menuid"));
        menuCfg.put("form.number", dataEntity.getString("number"));
        menuCfg.put("ispublished", Boolean.FALSE);

        rule.put("menuCfg", menuCfg);
        return extCaseParamBo;
    }

    /**
     * 打开信息页面
     * @param tplNumber 模板编号
     * @param parseType 解析类型
     * @param entityShowParam 实体显示参数
     * @param configType 配置类型
     */
    private void openInfoPage(String tplNumber, String tplId, String parseType, EntityObjectShowParam entityShowParam, String configType) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        entityShowParam.setSourceType("addnew");
        entityShowParam.setConfigType(configType);
        // 修改数据
        String entityNumber = dataEntity.getString("number");
        // For EXTEND, the entity id, key and name come from the template's runtime form metadata,
        // and the template supplies the original id and number.
        if ("EXTEND".equals(parseType)) {
            FormMetadata formMetadataByNumber =
                (FormMetadata)MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(tplNumber, MetaCategory.Form), MetaCategory.Form);
            entityShowParam.setEntityId(formMetadataByNumber.getId());
            entityShowParam.setEntityNumber(formMetadataByNumber.getKey());
            entityShowParam.setOriginalEntityId(MetadataDao.getIdByNumber(tplNumber, MetaCategory.Form));
            entityShowParam.setOriginalEntityNumber(tplNumber);
            entityShowParam.setEntityName(formMetadataByNumber.getName() == null ? null : formMetadataByNumber.getName().getLocaleValue());
        } else {
            // Otherwise the form metadata is loaded by the new entity number, which depends on
            // doSave having run first; the same id and number fill both the entity and original
            // fields.
            DynamicObject pageInfo = BusinessDataServiceHelper.loadSingle("bos_formmeta", new QFilter("number", "=", entityNumber).toArray());
            entityShowParam.setEntityId(pageInfo.getString("id"));
            entityShowParam.setEntityNumber(entityNumber);
            entityShowParam.setOriginalEntityId(pageInfo.getString("id"));
            entityShowParam.setOriginalEntityNumber(entityNumber);
            entityShowParam.setEntityName(pageInfo.getString("name"));
        }

        // 取一些新增的属性 方便区分是分配还是扩展新建; 是否开启时间线; 时间线类型
        Map<String, Object> newParams = Maps.newHashMap();
        newParams.put("tplNumber", tplNumber);
        newParams.put("tplId", tplId);
        newParams.put("attachtype", dataEntity.getString("attachtype"));
        newParams.put("timeline", dataEntity.getBoolean("timeline"));
        newParams.put("timelinetype", dataEntity.getString("timelinetype"));
        newParams.put("mulline", StringUtils.equals(dataEntity.getString("mulline"), "1"));
        newParams.put("controlentity", dataEntity.getBoolean("controlentity"));
        entityShowParam.setNewParams(newParams);

        FormShowParameter formShowParam = new FormShowParameter();
        // The serialized show parameter opens hrec_entityobject as a new main tab of the parent
        // view under the custom parameter "EntityObjectShowParam".
        formShowParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParam.setFormId("hrec_entityobject");
        formShowParam.setCustomParam("EntityObjectShowParam", SerializationUtils.toJsonString(entityShowParam));
        this.getView().getParentView().showForm(formShowParam);
        // The parent's pending showForm is sent to the client before this form closes itself.
        this.getView().sendFormAction(this.getView().getParentView());
        this.getView().close();
    }
}
