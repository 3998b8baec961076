/*
 * Drives the form-designer page for a page whose metadata id and open type arrive as custom show
 * parameters "id" and "openType". Before binding, the extend button is hidden unless the page's
 * form metadata carries one fixed isv value. After binding, the open type is copied into the
 * designertype field and the browser caption is set. Clicking the button runs openExtPage, which
 * gathers the original page and extension-app identifiers and opens a modal page. closedCallBack
 * then matches the action id and either shows that page's error message or passes its data to this
 * page's parent and closes.
 */
package kd.hdtc.hrec.formplugin.web.cusdesigner;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.AbstractFormDesignerPlugin;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.AfterAddControlEvent;
import kd.bos.form.control.events.AfterAddControlListener;
import kd.bos.form.control.events.KeyPressArgs;
import kd.bos.form.control.events.ShortCutKeyListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hdtc.hrdbs.business.application.service.metadata.IDynamicMetadataApplicationService;
import kd.hdtc.hrdbs.business.common.ServiceFactory;
import kd.hdtc.hrdbs.common.util.StringUtils;

public class HDTCCustomDesignerPlugin extends AbstractFormDesignerPlugin implements TabSelectListener, ShortCutKeyListener, AfterAddControlListener {
    /**
     * Written to only inside openExtPage, while the extension app is being looked up or created.
     */
    private static final Log log = LogFactory.getLog(HDTCCustomDesignerPlugin.class);

    /**
     * One key serves three steps: click registration, hiding in beforeBindData, and dispatch in
     * click.
     */
    public static final String BTN_EXTEND = "btnextend";
    /**
     * Action id that links the CloseCallBack built in openExtPage to the matching branch of
     * closedCallBack.
     */
    public static final String OPEN_EXT_PAGE_CLOSE = "openExtPageClose";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click is never raised for the extend button.
        this.addClickListeners(BTN_EXTEND);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        String entityId = (String) params.get("id");
        // The "id" custom parameter must name an existing bos_formmeta record, because pageInfo is
        // read at once.
        DynamicObject pageInfo = BusinessDataServiceHelper.loadSingleFromCache(entityId, "bos_formmeta");

        // Any isv other than the fixed value hides the button, so only matching pages can start
        // the extension flow.
        if (!StringUtils.equals(pageInfo.getString("isv"), "kingdee")) {
            this.getView().setVisible(Boolean.FALSE, BTN_EXTEND);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        FormShowParameter param = this.getView().getFormShowParameter();
        String designertype = param.getCustomParam("openType");
        this.getModel().setValue("designertype", designertype);
        // updateView pushes the value set just above to the client, so the field shows the open
        // type.
        this.getView().updateView("designertype");

        String browserTitle = ResManager.loadKDString("金蝶云星瀚", "HDTCCustomDesignerPlugin_0", "hdtc-hrec-formplugin");
        // The caption text comes from a localized resource and is applied through the setCaption
        // client command.
        this.getView().executeClientCommand("setCaption", browserTitle);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Button btn = (Button) evt.getSource();
        // Only the extend button leads to openExtPage; clicks on other controls just pass through
        // super.click.
        if (StringUtils.equals(btn.getKey(), BTN_EXTEND)) {
            this.openExtPage();
        }

    }

    /**
     * Fills the modal page's custom params in two groups: identifiers of the original page
     * (business unit, form id, name) and of the extension (app id, base data entity, model type,
     * page number).
     */
    private void openExtPage() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bos_devp_extappextpage");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, OPEN_EXT_PAGE_CLOSE));
        Map<String, Object> customParams = formShowParameter.getCustomParams();

        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        String entityId = (String) params.get("id");
        DynamicObject pageInfo = BusinessDataServiceHelper.loadSingleFromCache(entityId, "bos_formmeta");
        // Finds the business-unit link row for this form, filtered by form equal to the page id,
        // which supplies oriBizunitId.
        DynamicObject bizUnitRelForm = BusinessDataServiceHelper.loadSingleFromCache("bos_devportal_unitrelform", new QFilter("form", "=", entityId).toArray());

        // 原厂页面标识
        customParams.put("oriBizunitId", bizUnitRelForm.getString("bizunit"));
        customParams.put("oriFormId", entityId);
        customParams.put("oriBizPageName", pageInfo.get("name"));

        // 扩展页面标识
        DynamicObject bizApp = BusinessDataServiceHelper.loadSingleFromCache("bos_devportal_bizapp", new QFilter("masterid", "=", pageInfo.getString("bizappid")).toArray());
        // No extension app is registered under the page's bizappid, so one is created from the
        // original app before continuing.
        if (bizApp == null) {
            log.info("bizAppId = {}, 扩展应用不存在，开始创建", pageInfo.getString("bizappid"));

            // 原厂应用信息
            String origBizAppId = pageInfo.getString("bizappid");
            // The original app is loaded by primary key, whereas the extension app is searched by
            // masterid; both use the same bizappid.
            DynamicObject origApp = BusinessDataServiceHelper.loadSingleFromCache(origBizAppId, "bos_devportal_bizapp");
            if (origApp == null) {
                log.error("原厂应用不存在, bizAppId = {}", origBizAppId);
                return;
            }

            String appNumber = origApp.getString("number");
            IDynamicMetadataApplicationService metadataAppService = ServiceFactory.getService(IDynamicMetadataApplicationService.class);
            // The returned id is ignored, and the query by masterid below is what supplies bizApp.
            metadataAppService.getOrCreateExtIsvAppId(appNumber);

            bizApp = BusinessDataServiceHelper.loadSingleFromCache("bos_devportal_bizapp", new QFilter("masterid", "=", origBizAppId).toArray());
            // If creation still leaves no app, or the original app is absent, the method logs and
            // returns without opening any page.
            if (bizApp == null) {
                log.error("创建扩展应用后仍未查询到, appNumber = {}", appNumber);
                return;
            }

        }
        customParams.put("extBizAppId", bizApp.getString("id"));
        customParams.put("entityid", pageInfo.getString("basedatafield.id"));
        customParams.put("modelType", pageInfo.get("modeltype"));
        customParams.put("oriBizPageNumber", pageInfo.getString("number"));

        // The result comes back asynchronously through closedCallBack under OPEN_EXT_PAGE_CLOSE.
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        String actionId = e.getActionId();
        if (StringUtils.equals(actionId, OPEN_EXT_PAGE_CLOSE)) {
            Object returnData = e.getReturnData();
            if (returnData == null) {
                return;
            }

            // The modal page is expected to return a map with keys success, message and data.
            Map<String, Object> returnDataMap = (Map) returnData;
            Boolean success = (Boolean) returnDataMap.get("success");
            // A false success keeps the designer open and only shows the returned message.
            if (!success) {
                this.getView().showErrorNotification((String) returnDataMap.get("message"));
                return;
            }

            // 返回数据给父页面
            this.getView().returnDataToParent(returnDataMap.get("data"));

            // Data is handed to the parent first, then the designer closes, so the parent receives
            // it before this view goes away.
            this.getView().close();
        }
    }

    /**
     * This and the next two overrides are empty; they only satisfy the listener interfaces.
     */
    @Override
    public void afterAddControl(AfterAddControlEvent afterAddControlEvent) {

    }

    @Override
    public void keyDown(KeyPressArgs keyPressArgs) {

    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {

    }
}
