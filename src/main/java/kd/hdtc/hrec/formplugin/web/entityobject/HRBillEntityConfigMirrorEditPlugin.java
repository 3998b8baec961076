/*
 * Keeps the entry grid "entryentity" of a bill entity configuration form in step with the mirror
 * controls stored in that form's metadata, and lets the user view, add, edit and delete mirror
 * entity rows. After data binding it first shows or hides the advanced mirror container, then
 * scans the metadata's MirrorControlAp items. It appends a flagged row for each source entity not
 * yet listed and records every source entity number as deployed in the page cache. That cached set
 * later opens rows read-only in the parameter dialog and blocks their deletion. The import
 * operation and the description label open the same modal dialog, whose close callback either
 * overwrites the row it was opened for or appends a new one after a duplicate check.
 */
package kd.hdtc.hrec.formplugin.web.entityobject;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.metadata.form.control.mirror.MirrorControlAp;
import kd.bos.ext.hr.metadata.form.control.mirror.MirrorFieldParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.FormMetadata;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hdtc.hrec.business.common.ServiceFactory;
import kd.hdtc.hrec.business.domain.entityobject.IBillEntityMirrorService;
import kd.hdtc.hrec.common.constants.bizentity.EntityconfigConstants;
import kd.hdtc.hrec.common.pojo.entityobject.EntityObjectShowParam;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * <p>单据实体配置-镜像编辑表单插件
 * <p>插件基类：<b>{@link HRDataBaseEdit} 实现字段镜像编辑</b>
 * <p>
 * 服务：
 * {@link IBillEntityMirrorService#isMirrorAdvVisible}
 */
public class HRBillEntityConfigMirrorEditPlugin extends HRDataBaseEdit implements EntityconfigConstants {

    /** 日志对象 */
    private static final Log LOG = LogFactory.getLog(HRBillEntityConfigMirrorEditPlugin.class);

    /** closedCallBack 中 showMirrorFieldParam 的 actionId 常量 */
    public static final String ACTION_ID_SHOW_MIRROR_FIELD_PARAM = "showMirrorFieldParam";

    /** 镜像字段参数设置表单 ID */
    private static final String FORM_ID_MIRROR_FIELD_PARAM = "hrec_mirrorfieldparam";

    /** 导入实体操作 key */
    private static final String OPERATE_KEY_IMPORT_ENTITY = "importentity";

    /** 删除实体操作 key */
    private static final String OPERATE_KEY_DELETE_ENTITY = "deleteentity";

    /** 说明文字Label控件key */
    private static final String CTRL_DESCRIPTION_LABEL = "descriptionlabel";

    /** PageCache 中缓存已部署镜像实体 number 集合的键 */
    private static final String CACHE_KEY_SYNCED_NUMBERS = "syncedMirrorNumbers";

    /** mirroradvconap 控件 key */
    private static final String CTRL_MIRROR_ADV_CON = "mirroradvconap";

    /** 单据实体镜像服务 */
    private final IBillEntityMirrorService billEntityMirrorService =
            ServiceFactory.getService(IBillEntityMirrorService.class);

    /** <p>注册事件监听，为说明文字标签绑定点击事件 */
    @Override
    public void registerListener(final EventObject e) {
        // The label is looked up by key and may be absent from the layout; without the null check,
        // binding the listener would throw.
        super.registerListener(e);
        Label label = this.getControl(CTRL_DESCRIPTION_LABEL);
        if (label != null) {
            label.addClickListener(this);
        }
    }

    /** <p>数据绑定完成后初始化镜像控件 */
    @Override
    public void afterBindData(final EventObject e) {
        // Both steps read the bound model's number field, so they must run after binding; if
        // computing visibility throws, the handler stops and the metadata sync does not run.
        super.afterBindData(e);
        // 控制镜像高级设置控件可见性
        this.controlMirrorAdvVisible();
        // 从元数据反向同步镜像控件到实体分录
        this.syncMirrorControlsFromMetadata();
    }

    /** <p>根据 isMirrorAdvVisible 控制镜像高级设置控件可见性 */
    private void controlMirrorAdvVisible() {
        // 先隐藏控件
        this.getView().setVisible(Boolean.FALSE, CTRL_MIRROR_ADV_CON);
        // The container is hidden and refreshed before the service is asked, so it stays hidden
        // when the answer is false or the computation throws.
        this.getView().updateView(CTRL_MIRROR_ADV_CON);
        try {
            // 不可见时保持隐藏
            if (!this.computeMirrorAdvVisible()) {
                return;
            }
        } catch (Exception ex) {
            // The failure is logged and rethrown as a business exception carrying only the
            // message, so the user sees the error instead of a silently hidden container.
            LOG.error("controlMirrorAdvVisible: compute visible failed, reason: {}", ex.getMessage());
            throw new KDBizException(ex.getMessage());
        }
        // 可见时显示控件
        this.getView().setVisible(Boolean.TRUE, CTRL_MIRROR_ADV_CON);
        this.getView().updateView(CTRL_MIRROR_ADV_CON);
    }

    /** <p>计算是否可见 */
    private boolean computeMirrorAdvVisible() {
        // The parent show parameter may be null when there is no parent view or it cannot be
        // resolved, and the form number is null when the number field is blank; both are passed to
        // the service as they are.
        EntityObjectShowParam param = this.resolveParentShowParam();
        String currentFormNumber = this.getCurrentFormNumber();
        return this.billEntityMirrorService.isMirrorAdvVisible(currentFormNumber, param);
    }

    /** <p>从父视图解析 EntityObjectShowParam，解析失败返回 null */
    private EntityObjectShowParam resolveParentShowParam() {
        try {
            // The parent view is fetched without its plugins; any exception while reading it is
            // logged at info level and turned into null, so the visibility check still proceeds.
            IFormView parentView = this.getView().getParentViewNoPlugin();
            if (parentView == null) {
                return null;
            }
            return EntityObjectUtils.getFormShowParam(parentView);
        } catch (Exception ex) {
            LOG.info("resolveParentShowParam: failed to resolve parent show param, reason: {}", ex.getMessage());
            return null;
        }
    }

    /**
     * <p>从元数据反向解析镜像控件并同步到实体分录 entryentity</p>
     * <p>规则：</p>
     * 1、所有镜像控件的 srcEntityNumber 记入 PageCache 的已部署集合</br>
     * 2、元数据中存在但分录中不存在的镜像实体，追加一行并写入 entitykey_mir，标记 issync=true</br>
     * 3、分录中已存在的镜像实体不重复写入</br>
     */
    private void syncMirrorControlsFromMetadata() {
        // 获取当前表单 number
        String formNumber = this.getCurrentFormNumber();
        // Without a number there is no metadata to read, so a record with a blank number skips the
        // sync entirely and leaves the page cache untouched.
        if (StringUtils.isBlank(formNumber)) {
            return;
        }
        // 加载元数据
        FormMetadata formMetadata = this.loadFormMetadata(formNumber);
        // Load failures have already been logged and shown as an error notification; here the sync
        // just stops.
        if (formMetadata == null) {
            return;
        }
        // 记录分录中已有的清单（用于去重判断） key=entitykey_mir
        Set<String> existNumbers = this.collectExistingMirrorEntityNumbers();
        // 获取元数据中所有的镜像控件
        List<MirrorControlAp> mirrorAps = this.collectMirrorControls(formMetadata);
        // 从 PageCache 加载已部署的 srcEntityNumber 集合
        Set<String> syncedNumbers = this.loadSyncedNumbersFromCache(mirrorAps.size());
        // 逐个处理镜像控件
        for (MirrorControlAp ap : mirrorAps) {
            // existNumbers is updated inside the loop, so two controls with the same source entity
            // add only one row.
            this.processOneMirrorControl(ap, existNumbers, syncedNumbers);
        }
        // 持久化 PageCache
        this.persistSyncedNumbers(syncedNumbers);
        // 更新视图
        if (!mirrorAps.isEmpty()) {
            // Rows are written to the model first, so one grid refresh shows them all; with no
            // mirror controls the grid is not redrawn.
            this.getView().updateView("entryentity");
        }
    }

    /** <p>获取当前表单 number */
    private String getCurrentFormNumber() {
        // A missing or blank number gives null rather than an empty string, and callers treat null
        // as having no current form.
        Object numberObj = this.getModel().getValue("number");
        if (numberObj == null || StringUtils.isBlank(numberObj.toString())) {
            return null;
        }
        return numberObj.toString();
    }

    /** <p>加载表单元数据 */
    private FormMetadata loadFormMetadata(final String formNumber) {
        try {
            return MetadataUtils.getFormMetadataByNumber(formNumber);
        } catch (Exception ex) {
            LOG.error("syncMirrorControlsFromMetadata: failed to load form meta for formNumber={}, reason: {}",
                    formNumber, ex.getMessage());
            // The error is shown to the user as well as logged, and null tells the caller to abort
            // the sync.
            this.getView().showErrorNotification(ex.getMessage());
            return null;
        }
    }

    /** <p>收集分录中已有的镜像实体 number（entitykey_mir 列），用于去重 */
    private Set<String> collectExistingMirrorEntityNumbers() {
        int existCount = this.getModel().getEntryRowCount("entryentity");
        // The initial capacity is twice the row count plus one, e.g. 3 rows give 7, so the set
        // holds every key without growing.
        Set<String> existNumbers = new HashSet<>(existCount * 2 + 1);
        for (int i = 0; i < existCount; i++) {
            Object val = this.getModel().getValue("entitykey_mir", i);
            // Blank keys are skipped so rows without a mirror entity never match a real source
            // entity number.
            if (val != null && StringUtils.isNotBlank(val.toString())) {
                existNumbers.add(val.toString());
            }
        }
        return existNumbers;
    }

    /** <p>筛选元数据中的 MirrorControlAp 控件 */
    private List<MirrorControlAp> collectMirrorControls(final FormMetadata formMetadata) {
        // Every item from getItems that is a MirrorControlAp is kept in its original order; all
        // other items are dropped.
        return formMetadata.getItems()
                .stream()
                .filter(item -> item instanceof MirrorControlAp)
                .map(item -> (MirrorControlAp) item)
                .collect(Collectors.toList());
    }

    /** <p>从 PageCache 加载已部署的 srcEntityNumber 集合（JSON 数组 → Set<String>） */
    private Set<String> loadSyncedNumbersFromCache(final int expectedCount) {
        Set<String> syncedNumbers = new HashSet<>(expectedCount * 2 + 1);
        // The cached value is the JSON array of strings written by persistSyncedNumbers; a blank
        // or absent value yields an empty set.
        String cachedJson = this.getView().getPageCache().get(CACHE_KEY_SYNCED_NUMBERS);
        if (StringUtils.isNotBlank(cachedJson)) {
            List<String> cached = JSON.parseArray(cachedJson, String.class);
            if (cached != null) {
                syncedNumbers.addAll(cached);
            }
        }
        return syncedNumbers;
    }

    /** <p>处理单个 MirrorControlAp：构建参数 → 比对 → 按需写入分录 */
    private void processOneMirrorControl(final MirrorControlAp ap,
                                         final Set<String> existNumbers,
                                         final Set<String> syncedNumbers) {
        // Controls with no parameter object or no source entity number are ignored entirely: they
        // are neither recorded as deployed nor added as rows.
        MirrorFieldParam mp = ap.getMirrorParam();
        if (mp == null) {
            return;
        }
        String srcEntityNumber = mp.getSrcEntityNumber();
        if (StringUtils.isBlank(srcEntityNumber)) {
            return;
        }
        // 收集本次镜像实体编号
        syncedNumbers.add(srcEntityNumber);
        // 分录中已有则跳过
        if (existNumbers.contains(srcEntityNumber)) {
            return;
        }
        // 构建 mirrorparams JSON
        String mirrorparamsTag = this.buildMirrorParamsTag(mp, srcEntityNumber);
        // 构建 alias
        String srcFormNum = mp.getSrcFormNumber();
        // A null source form number becomes an empty string, for which buildAliasFromFormNumber
        // returns an empty alias.
        String alias = this.buildAliasFromFormNumber(srcFormNum != null ? srcFormNum : "");
        // 写入分录
        this.appendMirrorRow(srcEntityNumber, mirrorparamsTag, alias);
        // 去重缓存
        existNumbers.add(srcEntityNumber);
    }

    /** <p>根据 MirrorFieldParam 对象构建 mirrorparams JSON 字符串</p> */
    private String buildMirrorParamsTag(final MirrorFieldParam mp, final String srcEntityNumber) {
        // A LinkedHashMap keeps insertion order, so the JSON keys always appear in the order
        // written here; blank string values are left out rather than written empty.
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
        // boolean 高级设置（仅在开启时写入，关闭时不持久化）
        if (mp.isLoadMirDataEnabled()) {
            paramData.put("LoadMirDataEnabled", true);
        }
        if (mp.isWritebackEnabled()) {
            // Writeback type and operation keys are written only when writeback is enabled, so
            // they are dropped whenever it is off, even if the parameter object holds values.
            paramData.put("WritebackEnabled", true);
            putIfNotBlank(paramData, "WritebackType", mp.getWritebackType());
            putIfNotBlank(paramData, "OperationKeys", mp.getOperationKeys());
        }
        // The filter is written whatever the advanced flags are; with only a source entity number
        // set, the result is a JSON object holding just SrcEntityNumber.
        putIfNotBlank(paramData, "Filter", mp.getFilter());
        return JSON.toJSONString(paramData);
    }

    /** <p>向分录追加一行镜像数据 */
    private void appendMirrorRow(final String srcEntityNumber,
                                 final String mirrorparamsTag,
                                 final String alias) {
        // The row count is read before inserting, so the new row lands at the end and its index
        // equals the old count, e.g. 4 existing rows give index 4.
        int insertIndex = this.getModel().getEntryRowCount("entryentity");
        this.getModel().insertEntryRow("entryentity", insertIndex);
        this.getModel().setValue("mirrorparams_tag", mirrorparamsTag, insertIndex);
        this.getModel().setValue("alias", alias, insertIndex);
        this.getModel().setValue("entitykey_mir", srcEntityNumber, insertIndex);
        // issync marks the row as coming from metadata; rows added through the dialog callback
        // never set it.
        this.getModel().setValue("issync", Boolean.TRUE, insertIndex);
    }

    /** <p>持久化已同步的镜像实体 number 集合到 PageCache</p> */
    private void persistSyncedNumbers(final Set<String> syncedNumbers) {
        // An empty set leaves any earlier cached value in place instead of clearing it; a
        // non-empty set is stored as a JSON array of strings.
        if (!syncedNumbers.isEmpty()) {
            this.getView().getPageCache().put(CACHE_KEY_SYNCED_NUMBERS, JSON.toJSONString(syncedNumbers));
        }
    }

    /**
     * <p>判断指定行的镜像实体是否已部署</p>
     * <p>判定逻辑：</p>
     * <ul>
     *   <li>行的 {@code entitykey_mir} 非空 且 PageCache 的 {@code syncedMirrorNumbers} 中包含该值 → 已部署</li>
     *   <li>其余情况 → 未部署（可编辑）</li>
     * </ul>
     */
    private boolean isSyncedRow(final int rowIndex) {
        // The cached set is parsed again on every call; a row with a blank key, or a page with no
        // cached set, always counts as not deployed.
        Object val = this.getModel().getValue("entitykey_mir", rowIndex);
        if (val == null || StringUtils.isBlank(val.toString())) {
            return false;
        }
        String cachedJson = this.getView().getPageCache().get(CACHE_KEY_SYNCED_NUMBERS);
        if (StringUtils.isBlank(cachedJson)) {
            return false;
        }
        List<String> syncedNumbers = JSON.parseArray(cachedJson, String.class);
        return syncedNumbers != null && syncedNumbers.contains(val.toString());
    }

    /**
     * <p>根据源表单 number 获取表单名称并构建 alias</p>
     * <p>格式：表单名称(表单number)</p>
     *
     * @param srcFormNumber 源表单 number
     * @return alias 格式字符串，如 "人员信息卡片(hrpi_person_card)"
     */
    private String buildAliasFromFormNumber(final String srcFormNumber) {
        // Blank input gives an empty alias; a missing form or a form without a name falls back to
        // the bare number, and a load failure is logged and also falls back to the number.
        if (StringUtils.isBlank(srcFormNumber)) {
            return "";
        }
        try {
            FormMetadata srcFormMeta = MetadataUtils.getFormMetadataByNumber(srcFormNumber);
            if (srcFormMeta == null || srcFormMeta.getName() == null) {
                return srcFormNumber;
            }
            String name = srcFormMeta.getName().getLocaleValue();
            // The name is the locale value, so a form named Person with number abc yields
            // "Person(abc)".
            return String.format("%s(%s)", name, srcFormNumber);
        } catch (Exception ex) {
            LOG.info("buildAliasFromFormNumber: failed to load form meta for formNumber={}, reason: {}",
                    srcFormNumber, ex.getMessage());
            return srcFormNumber;
        }
    }

    /**
     * Adds the entry only for non-blank strings, so null and whitespace-only values never reach
     * the JSON.
     */
    private static void putIfNotBlank(final Map<String, Object> map, final String key, final String value) {
        if (StringUtils.isNotBlank(value)) {
            map.put(key, value);
        }
    }

    /** <p>控件点击事件，点击说明文字时弹出当前行的镜像参数配置框 */
    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        // The event source is cast to Control and every click routed here is filtered by key; only
        // the description label opens the dialog.
        String key = ((Control) evt.getSource()).getKey();

        if (CTRL_DESCRIPTION_LABEL.equals(key)) {

            // 获取当前选中行的行号
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            // A negative index means no current row, so there is nothing to open.
            if (rowIndex < 0) {
                return;
            }

            // 获取当前选中行的 mirrorparams 值
            Object mirrorparamsJson = this.getModel().getValue("mirrorparams_tag", rowIndex);
            // The dialog receives the row's stored JSON as its value, so rows without stored
            // parameters open nothing.
            if (mirrorparamsJson == null || StringUtils.isBlank(mirrorparamsJson.toString())) {
                return;
            }

            // 构建弹窗参数
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(FORM_ID_MIRROR_FIELD_PARAM);
            showParameter.setCloseCallBack(new CloseCallBack(this, ACTION_ID_SHOW_MIRROR_FIELD_PARAM));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // 传递当前行的参数数据
            showParameter.setCustomParam("value", mirrorparamsJson.toString());
            // 已部署的实体配置只读，未部署的实体配置可编辑
            if (this.isSyncedRow(rowIndex)) {
                showParameter.setCustomParam("readonly", "true");
            } else {
                // 设置当前编辑的行索引，用于回填时定位行
                showParameter.setCustomParam("editRowIndex", String.valueOf(rowIndex));
            }
            // 传入目标单据number，用于"引入现有模型"列表排除已配置实体
            Object numberObj = this.getModel().getValue("number");
            // A missing number is passed as an empty string rather than left out.
            showParameter.setCustomParam("targetEntityNumber", numberObj != null ? numberObj.toString() : "");
            this.getView().showForm(showParameter);
        }
    }

    /** <p>操作完成后处理导入实体、删除实体 */
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // The source is cast to AbstractOperate to read its key; the two checks are independent
        // and each runs only after the operation has completed.
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        // 导入实体处理
        if (StringUtils.equals(OPERATE_KEY_IMPORT_ENTITY, operateKey)) {
            this.openImportEntityForm();
        }
        // 删除实体处理
        if (StringUtils.equals(OPERATE_KEY_DELETE_ENTITY, operateKey)) {
            this.deleteSelectedEntity();
        }
    }

    /** <p>回调方法 */
    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The label dialog and the import dialog share this action ID, so the editRowIndex in the
        // returned data is what separates editing from adding.
        if (StringUtils.equals(ACTION_ID_SHOW_MIRROR_FIELD_PARAM, closedCallBackEvent.getActionId())) {
            @SuppressWarnings("unchecked")
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (returnData != null) {
                // 从 returnData 中读取编辑行索引，-1 表示新增行
                String editRowIndexStr = (String) returnData.get("editRowIndex");
                int editRowIndex = -1;
                if (StringUtils.isNotBlank(editRowIndexStr)) {
                    try {
                        editRowIndex = Integer.parseInt(editRowIndexStr);
                    } catch (NumberFormatException e) {
                        // 非法值默认按新增处理
                    }
                }
                this.addEntityToCardEntry(returnData, editRowIndex);
            }
        }
    }

    /**
     * <p>处理回调：编辑已有行或新增模型行</p>
     */
    @SuppressWarnings("unchecked")
    private void addEntityToCardEntry(final Map<String, Object> returnData, final int editRowIndex) {
        if (returnData == null) {
            return;
        }

        // 获取 value（镜像参数 Map）
        Object rawValue = returnData.get("value");
        // The returned value must be a map; any other type is ignored and nothing is written.
        if (!(rawValue instanceof Map)) {
            return;
        }
        Map<String, Object> value = (Map<String, Object>) rawValue;

        // 获取 mirrorparams（完整的参数 JSON）
        String mirrorparams = JSON.toJSONString(value);

        // 获取 alias
        Object rawAlias = returnData.get("alias");
        String alias = (rawAlias != null) ? rawAlias.toString() : null;

        // 获取 SrcEntityNumber（value 中已有）
        Object rawNumber = value.get("SrcEntityNumber");
        String numberMir = (rawNumber != null) ? rawNumber.toString() : null;

        // In edit mode there is no duplicate check and issync is left as it was; the alias and
        // entity key are overwritten, with null when the dialog returned none.
        if (editRowIndex >= 0) {
            // 编辑模式：回填选中行
            this.getModel().setValue("mirrorparams_tag", mirrorparams, editRowIndex);
            this.getModel().setValue("alias", alias, editRowIndex);
            this.getModel().setValue("entitykey_mir", numberMir, editRowIndex);
        } else {
            // 新增模式：插入新行 先做重复验证
            Set<String> existingEntities = this.getMirroredEntityNumbers();
            // The duplicate check runs only for a non-blank entity number, against every non-blank
            // entity key already in the grid.
            if (StringUtils.isNotBlank(numberMir) && existingEntities.contains(numberMir)) {
                this.getView().showMessage("实体（" + numberMir + "）已引入，不可重复引入。");
                return;
            }

            // The new row is appended at the old row count, as in appendMirrorRow, but without the
            // issync flag.
            int entryCount = this.getModel().getEntryRowCount("entryentity");
            this.getModel().insertEntryRow("entryentity", entryCount);

            // 赋值
            this.getModel().setValue("mirrorparams_tag", mirrorparams, entryCount);
            this.getModel().setValue("alias", alias, entryCount);
            this.getModel().setValue("entitykey_mir", numberMir, entryCount);
        }
        // 更新分录
        this.getView().updateView("entryentity");
    }

    /**
     * <p>获取当前已引入（已配置）的镜像模型 number 集合</p>
     */
    private Set<String> getMirroredEntityNumbers() {
        // Insertion order is kept and blank keys are skipped; the caller only tests membership.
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

    /** <p>打开导入实体弹窗表单 */
    private void openImportEntityForm() {
        // This is the same dialog and callback action as the label click, but opened without a
        // value or editRowIndex, so its result is handled as a new row.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORM_ID_MIRROR_FIELD_PARAM);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, ACTION_ID_SHOW_MIRROR_FIELD_PARAM));

        // 传递当前实体 number，用于在弹窗中排除
        Object number = this.getModel().getValue("number");
        String targetEntityNumber = (number != null) ? number.toString() : "";
        showParameter.setCustomParam("targetEntityNumber", targetEntityNumber);

        // 传入已引入的镜像模型 number 列表，供列表过滤
        int rowCount = this.getModel().getEntryRowCount("entryentity");
        List<String> excludeList = new ArrayList<>();
        // Collects the same non-blank entity keys as getMirroredEntityNumbers, but into a list, so
        // a key repeated in the grid appears more than once.
        for (int i = 0; i < rowCount; i++) {
            Object val = this.getModel().getValue("entitykey_mir", i);
            if (val != null && StringUtils.isNotBlank(val.toString())) {
                excludeList.add(val.toString());
            }
        }
        // The exclusion list is sent as a JSON array string, and only when it is non-empty.
        if (!excludeList.isEmpty()) {
            showParameter.setCustomParam("excludeEntityNumbers", JSON.toJSONString(excludeList));
        }

        // 传入已配置的 MirrorType=entry 镜像模型数量
        int entryMirrorCount = this.countEntryMirrorControls();
        // The count is sent as a string, e.g. two rows whose parameters have MirrorType entry give
        // "2".
        showParameter.setCustomParam("existingEntryMirrorCount", String.valueOf(entryMirrorCount));

        this.getView().showForm(showParameter);
    }

    /**
     * <p>统计当前分录中已配置的镜像控件个数</p>
     * <p>仅统计 MirrorType 为 "entry" 的镜像控件</p>
     *
     * @return 已配置的 entry 镜像控件数量
     */
    private int countEntryMirrorControls() {
        int rowCount = this.getModel().getEntryRowCount("entryentity");
        int count = 0;
        for (int i = 0; i < rowCount; i++) {
            Object tag = this.getModel().getValue("mirrorparams_tag", i);
            if (tag == null || StringUtils.isBlank(tag.toString())) {
                continue;
            }
            try {
                // The comparison ignores case, so entry and ENTRY both count; rows whose tag is
                // blank or fails to parse are skipped.
                JSONObject json = JSON.parseObject(tag.toString());
                if ("entry".equalsIgnoreCase(json.getString("MirrorType"))) {
                    count++;
                }
            } catch (Exception e) {
                // 解析失败跳过
            }
        }
        return count;
    }

    /** <p>删除分录中当前选中行的实体配置（需为未部署状态，已部署不可删除） */
    private void deleteSelectedEntity() {
        // Only the first selected row is considered, even when several are selected.
        EntryGrid grid = this.getControl("entryentity");
        int[] selectRows = grid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            this.getView().showMessage("请先选择要删除的实体配置。");
            return;
        }
        int rowIndex = selectRows[0];

        // 已部署状态不可删除
        if (this.isSyncedRow(rowIndex)) {
            this.getView().showMessage("该实体配置来自已部署的元数据，不可删除。");
            return;
        }

        // 删除行
        this.getModel().deleteEntryRow("entryentity", rowIndex);
        this.getView().updateView("entryentity");
    }
}
