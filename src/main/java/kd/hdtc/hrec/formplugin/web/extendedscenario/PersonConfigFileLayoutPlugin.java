/*
 * Validates and applies an extension case that adds a sub-table to the person files picked in the
 * multi-select field "mulcombofield", then opens a layout designer for each picked file. When the
 * "effect" operation starts, beforeDoOperation rejects an empty selection, may add one dependent
 * file, and calls the extension-case domain service with data taken from a sibling page in the
 * parent view. Once the operation succeeds, afterDoOperation rebuilds the "tabap" tab control with
 * one page per selected file and loads the "hrec_layoutconfig" form into each page. The page-step
 * configuration and the parent page cache link this form to the entity being extended.
 */
package kd.hdtc.hrec.formplugin.web.extendedscenario;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.hdtc.hrdbs.business.domain.metadata.impl.util.MetadataUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrec.business.common.ServiceFactory;
import kd.hdtc.hrec.business.domain.entityobject.entity.IPageStepConfigEntityService;
import kd.hdtc.hrec.business.domain.extcase.IExtCaseManageDomainService;
import kd.hdtc.hrec.business.domain.extcase.bo.ExtCaseParamBo;
import kd.hdtc.hrec.common.constants.bizentity.EntityObjectConstants;
import kd.hdtc.hrec.common.pojo.entityobject.EntityObjectShowParam;
import kd.hdtc.hrec.formplugin.web.entityobject.EntityObjectUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 附表配置扩展档案
 **/
public class PersonConfigFileLayoutPlugin extends HRDataBaseEdit implements EntityObjectConstants {
    private static final Log LOG = LogFactory.getLog(PersonConfigFileLayoutPlugin.class);
    /**
     * Both domain services are looked up once per plugin instance and are used only by effect().
     */
    private final IPageStepConfigEntityService pageStepConfigEntityService = ServiceFactory.getService(IPageStepConfigEntityService.class);
    private final IExtCaseManageDomainService extCaseManageDomainService = ServiceFactory.getService(IExtCaseManageDomainService.class);

    private static final String BTN_AP = "buttonap";
    private static final String TAB_CONTAINER = "tabap";
    private static final String OP_EFFECT = "effect";

    @Override
    public void initialize() {
        super.initialize();
        EntityObjectUtils.cachePageId(this.getView());
        addClickListeners(BTN_AP);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();

        // Every operation other than "effect" passes through with no checks.
        if (!OP_EFFECT.equals(key)) {
            return;
        }
        // The multi-select value is one comma-separated string, so an empty string means no file
        // is selected and the operation is cancelled with a tip.
        String comboValue = (String) this.getModel().getValue("mulcombofield");
        if (StringUtils.isEmpty(comboValue)) {
            this.getView().showTipNotification(ResManager.loadKDString(
                "请填写附表需要添加至哪些档案", "PersonConfigFileLayoutPlugin_0", "hdtc-hrec-formplugin"));
            args.setCancel(true);
            return;
        }

        // 选中 hspm_ermanfilemob 但未选 hspm_myermanfilereform 时，自动追加后者
        this.autoAppendReformValue(comboValue);

        // The extension case is applied here, before the operation itself runs. It reads
        // "mulcombofield" again, so any value added by autoAppendReformValue is included in the
        // rule.
        this.effect();
    }

    /**
     * 按页面步骤配置执行扩展方案生效
     */
    private void effect() {
        EntityObjectShowParam formShowParam = EntityObjectUtils.getFormShowParam(this.getView());
        // 查询页面步骤配置
        DynamicObject dynamicObject = pageStepConfigEntityService.queryPageStepConfig(formShowParam);
        DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
        // With no step entries, the method only logs and returns: the service is not called and
        // the operation is not cancelled.
        if (entryEntity.size() <= 0) {
            LOG.info("page step config is empty");
            return;
        }
        // Only the first step entry matters. Its tab number builds the "HREC_ENTITY_OBJECT_" cache
        // key in the parent view, which gives the page id of the sibling page whose data entity
        // becomes the business entity.
        String tabNumber = entryEntity.get(0).getString("tabnumber");
        String pageId = this.getView().getParentView().getPageCache().get("HREC_ENTITY_OBJECT_" + tabNumber);
        DynamicObject pageDataEntity = this.getView().getView(pageId).getModel().getDataEntity(true);
        Map<String, Object> newParams = formShowParam.getNewParams();
        extCaseManageDomainService.effect(this.getExtCaseParamBo(pageDataEntity, newParams, formShowParam));
    }

    /**
     * 获取表扩展档案参数执行信息
     *
     * @param pageDataEntity 主实体对象
     * @param newParams 参数Map
     * @param formShowParam 配置信息
     * @return 表扩展档案参数执行信息
     */
    private ExtCaseParamBo getExtCaseParamBo(DynamicObject pageDataEntity, Map<String, Object> newParams, EntityObjectShowParam formShowParam) {
        ExtCaseParamBo extCaseParamBo = new ExtCaseParamBo();
        // 设置规则，comboValue
        extCaseParamBo.setCaseDataRule(this.getCaseRule(newParams,formShowParam));
        // The numeric case id is sent as a string, and the tree node id is always empty for this
        // scenario.
        extCaseParamBo.setExtCaseId(String.valueOf(formShowParam.getExtCaseId()));
        extCaseParamBo.setTreeNodeId("");
        extCaseParamBo.setBizEntityDy(pageDataEntity);
        return extCaseParamBo;
    }

    /**
     * 获取规则，comboValue
     * @param newParams 参数Map
     * @param formShowParam 配置信息
     * @return 规则，comboValue
     */
    private Map<String, Object> getCaseRule(Map<String, Object> newParams, EntityObjectShowParam formShowParam) {
        // When the show parameter carries new params, the two rule entries are written into that
        // same map, not into a copy; otherwise a small new map is used.
        Map<String, Object> caseRuleMap = (newParams != null) ? newParams : Maps.newHashMapWithExpectedSize(4);
        caseRuleMap.put("comboValue", this.getModel().getValue("mulcombofield"));
        caseRuleMap.put("modelEntityNumber", formShowParam.getOriginalEntityNumber());
        return caseRuleMap;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        if (!OP_EFFECT.equals(args.getOperateKey())) {
            return;
        }
        OperationResult operationResult = args.getOperationResult();
        // A missing result counts as success, so the tabs open unless the result reports failure.
        if (operationResult != null && !operationResult.isSuccess()) {
            return;
        }
        openDesignerTabs();
    }

    /**
     * 为选中的每个档案创建页签并打开布局配置页面
     */
    private void openDesignerTabs() {
        String comboValue = (String) this.getModel().getValue("mulcombofield");
        if (StringUtils.isEmpty(comboValue)) {
            return;
        }
        ComboProp comboProp = (ComboProp) this.getModel().getProperty("mulcombofield");
        List<ValueMapItem> valueMapItems = comboProp.getComboItems();
        // Empty pieces from the split, for example after a trailing comma, are skipped in the loop
        // below.
        String[] selectedValues = comboValue.split(",");
        TabAp tabAp = new TabAp();
        tabAp.setId(TAB_CONTAINER);
        tabAp.setKey(TAB_CONTAINER);
        tabAp.setClickable(true);
        tabAp.setCanSlide(true);
        EntityObjectShowParam baseShowParam = EntityObjectUtils.getFormShowParam(this.getView());
        baseShowParam.setSourceType("entitylist");
        for (String selectedValue : selectedValues) {
            if(StringUtils.isEmpty(selectedValue)){
                continue;
            }
            // The tab caption is the localized name of the matching combo item. If no item matches
            // or the item has no name, the raw value is used.
            String caption = selectedValue;
            if (valueMapItems != null) {
                for (ValueMapItem item : valueMapItems) {
                    if (selectedValue.equals(item.getValue())) {
                        caption = (item.getName() != null) ? item.getName().getLocaleValue() : selectedValue;
                        break;
                    }
                }
            }

            // The page key and id equal the selected value, which showLayoutPage uses as the
            // target container key, so each designer form lands in its own tab.
            TabPageAp tabPageAp = new TabPageAp();
            tabPageAp.setKey(selectedValue);
            tabPageAp.setId(selectedValue);
            tabPageAp.setParentId(TAB_CONTAINER);
            tabPageAp.setName(new LocaleString(caption));

            tabAp.getItems().add(tabPageAp);
            // 处理实体编码与布局配置
            String entityNumber = resolveEntityNumber(selectedValue);
            // For example, a selection of "hspm_ermanfilemob," gives one tab keyed
            // "hspm_ermanfilemob" and opens the designer for its extension metadata number if one
            // exists.
            this.showLayoutPage(entityNumber, selectedValue, baseShowParam);
        }

        // Only the generated "items" are sent to the client, replacing the pages of the existing
        // "tabap" control before it is refreshed.
        Map<String, Object> tabApControl = tabAp.createControl();
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(4);
        params.put("id", TAB_CONTAINER);
        params.put("items", tabApControl.get("items"));
        this.getView().updateControlMetadata(TAB_CONTAINER, params);
        this.getView().updateView(TAB_CONTAINER);
    }

    /**
     * 自动补充『复职档案』字段
     */
    private void autoAppendReformValue(String comboValue) {
        if (StringUtils.isEmpty(comboValue)) {
            return;
        }
        String[] values = comboValue.split(",");
        boolean hasMob = false;
        boolean hasReform = false;
        for (String v : values) {
            // Values are trimmed here, so " hspm_ermanfilemob" still counts as selected.
            if ("hspm_ermanfilemob".equals(v.trim())) {
                hasMob = true;
            }
            if ("hspm_myermanfilereform".equals(v.trim())) {
                hasReform = true;
            }
        }
        // For example, "hspm_ermanfilemob," becomes "hspm_ermanfilemob,hspm_myermanfilereform,".
        // If the reform value is already present, or the mob value is missing, the model is left
        // unchanged.
        if (hasMob && !hasReform) {
            String newValue = comboValue + "hspm_myermanfilereform" + ",";
            this.getModel().setValue("mulcombofield", newValue);
        }
    }

    /**
     * 处理档案编码，优先查询扩展元数据的实体编码
     *
     * @param selectedValue 档案编码
     * @return 扩展元数据实体编码或档案编码
     */
    private String resolveEntityNumber(String selectedValue) {
        // The extension metadata number is preferred; an empty result falls back to the selected
        // file number itself.
        String extMetaNumber = MetadataUtils.getExtMetaNumber(selectedValue, true);
        return StringUtils.isNotEmpty(extMetaNumber) ? extMetaNumber : selectedValue;
    }

    /**
     * 打开扩展档案布局设计器标签
     *
     * @param entityNumber 元数据
     * @param targetKey    打开标签key
     */
    private void showLayoutPage(String entityNumber, String targetKey, EntityObjectShowParam baseShowParam) {
        // One show parameter is shared across the whole loop and overwritten on each call.
        baseShowParam.setEntityNumber(entityNumber);
        baseShowParam.setEntityId(MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form));
        // 打开布局界面
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hrec_layoutconfig");
        // 指定每个TAB标签的容器key
        showParameter.getOpenStyle().setTargetKey(targetKey);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // Serializing at this point captures the entity number and id of the current tab, so later
        // overwrites do not affect forms already opened.
        showParameter.setCustomParam("EntityObjectShowParam", JSON.toJSONString(baseShowParam));
        this.getView().showForm(showParameter);
    }

}
