/*
 * Drives a step-by-step wizard whose steps come from the page step configuration for the view's
 * EntityObjectShowParam. beforeBindData caches the step tab numbers as STEP_CONFIGS and builds one
 * tab page per step in guidecontent. tabSelected embeds the step's form in the selected tab page
 * and records its position as CURRENT_WIZARD_INDEX. The next, previous and finish buttons read
 * both cache entries to move between tabs. Moving forward first runs the child page's next
 * operation and stays put if it fails, and finishing asks whether to close the view.
 */
package kd.hdtc.hrec.formplugin.web.entityobject;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrec.business.common.ServiceFactory;
import kd.hdtc.hrec.business.domain.entityobject.IEntityObjectDomainService;
import kd.hdtc.hrec.business.domain.extcase.entity.IExtCaseEntityService;
import kd.hdtc.hrec.business.domain.menurelcfg.entity.IMenuRelCfgEntityService;
import kd.hdtc.hrec.common.constants.bizentity.EntityObjectConstants;
import kd.hdtc.hrec.common.enums.TabDirectionEnum;
import kd.hdtc.hrec.common.pojo.entityobject.EntityObjectShowParam;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * @Description 实体对象配置
 */
public class EntityObjectFormPlugin extends HRDataBaseEdit implements TabSelectListener, EntityObjectConstants {
    private static final Log LOG = LogFactory.getLog(EntityObjectFormPlugin.class);
    /**
     * The services are fetched once per plugin instance. The domain service supplies step
     * configurations, the case service matches an extension case per step, and the menu service is
     * queried for unpublished menu configurations.
     */
    private final IEntityObjectDomainService entityObjectDomainService = ServiceFactory.getService(IEntityObjectDomainService.class);
    private final IExtCaseEntityService extCaseEntityService = ServiceFactory.getService(IExtCaseEntityService.class);
    private final IMenuRelCfgEntityService menuRelCfgEntityService = ServiceFactory.getService(IMenuRelCfgEntityService.class);

    @Override
    public void initialize() {
        // Both next and finish are routed to next() in click. Selecting a tab is what actually
        // opens each step's form.
        this.addClickListeners("btnnext", "btnprev", "btnfinish");
        Tab tab = this.getView().getControl("guidecontent");
        tab.addTabSelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        EntityObjectShowParam formShowParam = EntityObjectUtils.getFormShowParam(this.getView());
        // 根据实体配置表上获取到步骤和子页面的配置信息
        DynamicObject pageStepConfig = this.entityObjectDomainService.getPageStepConfigs(formShowParam);
        List<DynamicObject> pageStepConfigEntryList = pageStepConfig.getDynamicObjectCollection("entryentity");
        // Tab numbers are joined with commas, e.g. steps a, b, c become "a,b,c". next, previous
        // and setBtnShow split this string back into the same order.
        String cacheVal = pageStepConfigEntryList.stream().map(configEntry -> configEntry.getString("tabnumber")).collect(Collectors.joining(","));
        this.getView().getPageCache().put("STEP_CONFIGS", cacheVal);
        // 设置子页面和步骤
        if (CollectionUtils.isNotEmpty(pageStepConfigEntryList)) {
            // With no entries, STEP_CONFIGS is cached as an empty string and no tab pages are
            // built.
            this.initTabAp(pageStepConfigEntryList);
        }
    }

    private void initTabAp(List<DynamicObject> pageStepConfigEntryList) {
        // A tab layout is built in memory and only its items are pushed to the guidecontent
        // control, so the tabs follow the step configuration.
        TabAp tabAp = EntityObjectUtils.customTabAp("guidecontent", (TabDirectionEnum)null, 1);
        int currentStep = 0;
        // If no entry is flagged isdefault, the first step is selected. If several are flagged,
        // the last one wins because the loop keeps overwriting, e.g. flags at indexes 1 and 2
        // select index 2.
        DynamicObject selectedStepDy = pageStepConfigEntryList.get(0);
        for (int index = 0; index < pageStepConfigEntryList.size(); ++index) {
            //设置步骤tab情况
            DynamicObject stepConfigDy = pageStepConfigEntryList.get(index);
            // Tab page keys are tabpageap_ plus the tab number; tabSelected and setWizardStep
            // rebuild the same key.
            String tabPageApKey = "tabpageap_" + stepConfigDy.getString("tabnumber");
            TabPageAp tabPageAp = EntityObjectUtils.customTabPageAp(tabPageApKey, new LocaleString(stepConfigDy.getString("tabname")), tabAp.getId());
            tabAp.getItems().add(tabPageAp);
            if (stepConfigDy.getBoolean("isdefault")) {
                // 标识出来为默认的tab
                currentStep = index;
                selectedStepDy = stepConfigDy;
            }
        }
        Map<String, Object> tabApControl = tabAp.createControl();
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(4);
        params.put("id", "guidecontent");
        params.put("items", tabApControl.get("items"));
        // The items are replaced before setWizardStep activates the default step, so the activated
        // key names one of the pages just sent.
        this.getView().updateControlMetadata("guidecontent", params);
        // 设置默认显示的步骤
        this.setWizardStep(currentStep, selectedStepDy.getString("tabnumber"));
    }

    @Override
    public void click(EventObject evt) {
        // btnfinish shares next(). On the last step, next() checks the child page and then asks
        // whether to exit instead of moving on.
        String key = ((Control)evt.getSource()).getKey();
        switch (key) {
            case "btnprev":
                previous();
                break;
            case "btnnext":
            case "btnfinish":
                next();
                break;
            default:
                break;
        }
    }

    private void setBtnShow(DynamicObject tabStepConfigEntry, EntityObjectShowParam formShowParam) {
        String stepsStr = this.getView().getPageCache().get("STEP_CONFIGS");
        String cachedIndex = this.getView().getPageCache().get("CURRENT_WIZARD_INDEX");
        // A missing or non-numeric cached index becomes -1 and is treated like the first step.
        int currStepIndex = NumberUtils.isCreatable(cachedIndex) ? Integer.parseInt(cachedIndex) : -1;
        List<String> steps = Arrays.asList(stepsStr.split(","));
        // For steps a,b,c: index 0 shows only next, index 1 shows previous and next, and index 2
        // shows previous and finish. With a single step, index 0 takes the first branch, so next
        // is shown and finish is hidden.
        if (currStepIndex <= 0) {
            this.getView().setVisible(Boolean.FALSE, "btnprev", "btnfinish");
            this.getView().setVisible(Boolean.TRUE, "btnnext");
        } else if (currStepIndex >= steps.size() - 1) {
            this.getView().setVisible(Boolean.FALSE, "btnnext");
            this.getView().setVisible(Boolean.TRUE, "btnprev", "btnfinish");
        } else {
            this.getView().setVisible(Boolean.FALSE, "btnfinish");
            this.getView().setVisible(Boolean.TRUE, "btnprev", "btnnext");
        }
        //预览按钮
        long pageStepEntryId = tabStepConfigEntry.getLong("id");
        // 这些步骤直接显示发布菜单按钮
        boolean showPubMenu = pageStepEntryId == 2432788928344894465L || pageStepEntryId == 2505262635063299073L;
        // 这些步骤仅在存在未发布的有效菜单配置时显示发布菜单按钮
        if (pageStepEntryId == 2432789496413039617L || pageStepEntryId == 2432794541212838913L) {
            // For these two step ids the button depends on data. The entity's runtime form
            // metadata is read by the show parameter's entity id, and the button shows only if a
            // menu configuration for that form matches the type, unpublished, status C and enabled
            // filter.
            FormMetadata formMetadata = (FormMetadata) MetadataDao.readRuntimeMeta(formShowParam.getEntityId(), MetaCategory.Form);
            QFilter qFilter =
                new QFilter("type", "=", "munu").and("ispublished", "=", Boolean.FALSE).and("form.id", "=", formMetadata.getId()).and("status", "=", "C").and("enable", "=", "1");
            DynamicObject[] dys = menuRelCfgEntityService.query("id,ispublished", qFilter.toArray());
            showPubMenu = dys.length > 0;
        }
        // Steps matching neither id check leave the publish menu button hidden.
        this.getView().setVisible(showPubMenu, "btnpubmenu");
    }

    private void next() {
        // 1-获取下一个页面的key
        String stepKey = "";
        String stepsStr = this.getView().getPageCache().get("STEP_CONFIGS");
        String cachedIndex = this.getView().getPageCache().get("CURRENT_WIZARD_INDEX");
        int currStepIndex = NumberUtils.isCreatable(cachedIndex) ? Integer.parseInt(cachedIndex) : -1;
        List<String> steps = Arrays.asList(stepsStr.split(","));
        // The loop stops before the last index, so the last step or an unknown index leaves the
        // key empty; e.g. index 1 of a,b,c gives c.
        for (int index = 0; index < steps.size() - 1; ++index) {
            if (currStepIndex == index) {
                stepKey = steps.get(index + 1);
                break;
            }
        }

        // 2-视图调用下一步之前，2.1-先调用当前步骤子页面的next方法，检查数据是否校验正确
        OperationResult operationResult = this.callChildPageNext();
        // A failed child check stops here without moving. Validation messages are joined with no
        // separator, and the result's own message is used only when they add up to nothing.
        if (!operationResult.isSuccess()) {
            StringBuilder stringBuilder = new StringBuilder();
            ValidateResultCollection validateResult = operationResult.getValidateResult();
            for (ValidateResult validateError : validateResult.getValidateErrors()) {
                for (OperateErrorInfo operateErrorInfo : validateError.getAllErrorInfo()) {
                    stringBuilder.append(operateErrorInfo.getMessage());
                }
            }
            String errMsgInfo = StringUtils.isEmpty(stringBuilder.toString()) ? operationResult.getMessage() : stringBuilder.toString();
            this.getView().showErrorNotification(errMsgInfo);
            return;
        }
        // 如果是最后一步的话，提示是否退出
        if (currStepIndex >= steps.size() - 1) {
            // On the last step the outcome is only the exit confirmation, which confirmCallBack
            // handles by its callback id.
            this.getView()
                .showConfirm(ResManager.loadKDString("向导已完成，是否退出本页?", "EntityObjectFormPlugin_0", "hdtc-hrec-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("exitGuideCallBack"));
            return;
        }
        // 3-打开下一步的页面
        this.setWizardStep(currStepIndex + 1, stepKey);

    }

    private void previous() {
        String stepKey = "";
        // 1-取上一步的key
        String stepsStr = this.getView().getPageCache().get("STEP_CONFIGS");
        String cachedIndex = this.getView().getPageCache().get("CURRENT_WIZARD_INDEX");
        int currStepIndex = NumberUtils.isCreatable(cachedIndex) ? Integer.parseInt(cachedIndex) : -1;
        List<String> steps = Arrays.asList(stepsStr.split(","));
        // The loop starts at 1, so index 0 never finds a previous key; e.g. index 2 of a,b,c gives
        // b.
        for (int index = 1; index < steps.size(); ++index) {
            if (currStepIndex == index) {
                stepKey = steps.get(index - 1);
                break;
            }
        }
        // Stepping back skips the child page check that next() runs. On the first step or with an
        // unknown index, only a tip is shown.
        if (currStepIndex <= 0 || StringUtils.isEmpty(stepKey)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前页面为第一页。", "EntityObjectFormPlugin_1", "hdtc-hrec-formplugin"));
            return;
        }
        // 2-打开上一步的页面
        this.setWizardStep(currStepIndex - 1, stepKey);

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Only a Yes answer to the exit prompt closes the view; No keeps the wizard on its last
        // step.
        if ("exitGuideCallBack".equals(e.getCallBackId()) && MessageBoxResult.Yes.equals(e.getResult())) {
            this.getView().close();
        }
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        EntityObjectShowParam formShowParam = EntityObjectUtils.getFormShowParam(this.getView());
        // 根据实体配置表上获取到步骤和子页面的配置信息
        DynamicObject pageStepConfig = this.entityObjectDomainService.getPageStepConfigs(formShowParam);
        List<DynamicObject> tabStepConfigEntryList = pageStepConfig.getDynamicObjectCollection("entryentity");
        for (int index = 0; index < tabStepConfigEntryList.size(); ++index) {
            //设置步骤tab情况
            DynamicObject tabStepConfigEntry = tabStepConfigEntryList.get(index);
            // A step opens only when its tab page key matches the selected tab and it has a form
            // number. A step without a form leaves its tab empty and the buttons unchanged.
            if (StringUtils.equals("tabpageap_" + tabStepConfigEntry.getString("tabnumber"), tabKey) && StringUtils.isNotEmpty(tabStepConfigEntry.getString("form.number"))) {
                // 将步骤信息放入到入参中
                formShowParam.setPageStepConfigEntryId(tabStepConfigEntry.getLong("id"));
                // 初始化扩展案例
                List<Long> extCaseIds =
                    tabStepConfigEntry.getDynamicObjectCollection("mulextcase").stream().map(mulCaseDy -> mulCaseDy.getLong("fbasedataid_id")).collect(Collectors.toList());
                // The matched case id goes into the show parameter passed to the step form. When
                // no case matches, the extension case id already in the show parameter is left as
                // it was.
                DynamicObject matchExtCase = this.extCaseEntityService.getMatchExtCase(formShowParam.getOriginalEntityNumber(), extCaseIds);
                if (matchExtCase != null) {
                    formShowParam.setExtCaseId(matchExtCase.getLong("id"));
                } else {
                    LOG.info("page step config matchExtCaseDy is null");
                }
                // The index is stored before setBtnShow, which reads it back from the cache.
                // Picking a tab by hand therefore also moves the wizard position.
                this.getView().getPageCache().put("CURRENT_WIZARD_INDEX", String.valueOf(index));
                String formKey = tabStepConfigEntry.getString("form.number");
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId(formKey);
                showParameter.getOpenStyle().setTargetKey(tabKey);
                showParameter.getOpenStyle().setShowType(ShowType.InContainer);
                showParameter.setCustomParam("EntityObjectShowParam", JSON.toJSONString(formShowParam));
                // 增加pageKey作为当前选中的标识
                showParameter.setCustomParam("pageKey", tabStepConfigEntry.getString("tabnumber"));
                this.getView().showForm(showParameter);
                // 设置按钮显隐
                this.setBtnShow(tabStepConfigEntry, formShowParam);
            }
        }
        this.getView().updateView("guidecontent");

    }

    /**
     * 用来点击下一步的时候，判断子页面的数据是否可用
     * 
     * @return
     */
    private OperationResult callChildPageNext() {
        // When currChildPageId is empty, a failed result with a retry message is returned, and
        // next() shows that message as an error.
        String childPageKey = this.getView().getPageCache().get("currChildPageId");
        if (StringUtils.isEmpty(childPageKey)) {
            LOG.info("cache curr child key is empty.callChildPageNext donothing.");
            OperationResult operationResult = new OperationResult();
            operationResult.setSuccess(false);
            operationResult.setMessage(ResManager.loadKDString("没有找到当前子页面,请退出页面后重试。", "EntityObjectFormPlugin_4", "hdtc-hrec-formplugin"));
            return operationResult;
        }

        IFormView childView = this.getView().getView(childPageKey);
        // The child's next operation runs with IS_NEST set to true, and its result goes back to
        // next() unchanged.
        OperateOption option = OperateOption.create();
        option.setVariableValue("IS_NEST", "true");
        return childView.invokeOperation("next", option);
    }

    private void setWizardStep(int step, String currStepKey) {
        Tab tab = this.getView().getControl("guidecontent");
        // The caller passes both the index and the key, so step and currStepKey must name the same
        // position in STEP_CONFIGS.
        tab.activeTab("tabpageap_" + currStepKey);
        this.getView().getPageCache().put("CURRENT_WIZARD_INDEX", String.valueOf(step));
    }

}
