/*
 * Handles the ensure operation of a publish-menu dialog. It reads the entity, app and menu ids
 * from the parent view's EntityObjectShowParam and takes the extension case id from base
 * configuration under publish.menu.extcaseid. It builds an ExtCaseParamBo and has the extension
 * case service apply it. The outcome is reported only through notifications, and the operation is
 * cancelled on every path.
 */
package kd.hdtc.hrec.formplugin.web.entityobject;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.hdtc.hrec.business.common.ServiceFactory;
import kd.hdtc.hrec.business.domain.baseconfig.IBaseConfigDomainService;
import kd.hdtc.hrec.business.domain.extcase.IExtCaseManageDomainService;
import kd.hdtc.hrec.business.domain.extcase.bo.ExtCaseParamBo;
import kd.hdtc.hrec.common.pojo.entityobject.EntityObjectShowParam;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 发布菜单
 */
public class PubMenuFormPlugin extends HRDataBaseEdit {

    private static final Log LOG = LogFactory.getLog(PubMenuFormPlugin.class);

    private static final String OP_ENSURE = "ensure";

    /**
     * Both domain services are obtained once per plugin instance, when the plugin is constructed.
     */
    private final IBaseConfigDomainService baseConfigDomainService =
            ServiceFactory.getService(IBaseConfigDomainService.class);
    private final IExtCaseManageDomainService extCaseManageDomainService =
            ServiceFactory.getService(IExtCaseManageDomainService.class);

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Operations other than ensure pass through untouched.
        if (OP_ENSURE.equals(operateKey)) {
            doPublishMenu(args);
        }
    }

    private void doPublishMenu(BeforeDoOperationEventArgs args) {
        // The parameters come from the view that opened this dialog, not from this dialog's own
        // show parameter.
        IFormView parentView = this.getView().getParentViewNoPlugin();
        EntityObjectShowParam entityObjectParam = EntityObjectUtils.getFormShowParam(parentView);
        String entityId = entityObjectParam.getEntityId();
        // The runtime metadata is read before validation; it supplies the form id and key for the
        // case data.
        FormMetadata metadata = (FormMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Form);
        String appId = entityObjectParam.getAppId();
        String menuName = entityObjectParam.getEntityName();
        String extCaseId = baseConfigDomainService.getValueByKey("publish.menu.extcaseid");
        String menuId = entityObjectParam.getMenuId();
        // Any one of appId, menuId or extCaseId being empty stops publication with an error
        // notification and a cancelled operation. menuName is not checked.
        if (HRStringUtils.isEmpty(appId) || HRStringUtils.isEmpty(menuId) || HRStringUtils.isEmpty(extCaseId)) {
            // 缺少发布菜单参数
            this.getView().showErrorNotification(ResManager.loadKDString("发布菜单参数不完整，请检查。", "PubMenuFormPlugin_0", "hdtc-hrec-formplugin"));
            LOG.warn("publish menu param incomplete, appId={}, menuId={}, extCaseId={}", appId, menuId, extCaseId);
            args.setCancel(true);
            return;
        }
        try {
            // 参数拼装
            ExtCaseParamBo paramBo = buildExtCaseParamBo(appId, menuId, metadata, menuName, extCaseId);
            // A false result and a thrown exception are reported differently: the first asks the
            // user to check the task record, and the second is logged with the app id and form
            // key.
            boolean effect = extCaseManageDomainService.effect(paramBo);
            if (effect) {
                this.getView().showSuccessNotification(ResManager.loadKDString("菜单发布成功。", "PubMenuFormPlugin_1", "hdtc-hrec-formplugin"));
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("菜单发布失败，请查看任务记录。", "PubMenuFormPlugin_2", "hdtc-hrec-formplugin"));
            }
        } catch (Exception e) {
            LOG.error("publish menu failed, appId={}, formNumber={}", appId, metadata.getKey(), e);
            this.getView().showErrorNotification(ResManager.loadKDString("菜单发布异常，请联系管理员。", "PubMenuFormPlugin_3", "hdtc-hrec-formplugin"));
        }
        // Cancelling after the attempt means the ensure operation never continues past this
        // plugin, whether publication succeeded or not.
        args.setCancel(true);
    }

    /**
     * Builds the case data rule with two nested maps. menuPublishCfg holds menuid, appId and
     * formId (the metadata id). menuCfg holds menuid, form.number (the metadata key) and
     * ispublished set to true.
     */
    private ExtCaseParamBo buildExtCaseParamBo(String appId, String menuId, FormMetadata metadata, String menuName, String extCaseId) {
        ExtCaseParamBo paramBo = new ExtCaseParamBo();
        paramBo.setExtCaseId(extCaseId);
        paramBo.setTreeNodeId("");
        Map<String,Object> ruleParam = Maps.newHashMapWithExpectedSize(16);
        Map<String,Object> menuPublishCfg = Maps.newHashMapWithExpectedSize(16);
        menuPublishCfg.put("menuid", menuId);
        menuPublishCfg.put("appId", appId);
        menuPublishCfg.put("formId", metadata.getId());
        ruleParam.put("menuPublishCfg", menuPublishCfg);
        Map<String,Object> menuCfg = Maps.newHashMapWithExpectedSize(16);
        menuCfg.put("menuid", menuId);
        menuCfg.put("form.number", metadata.getKey());
        menuCfg.put("ispublished", Boolean.TRUE);
        ruleParam.put("menuCfg", menuCfg);
        paramBo.setCaseDataRule(ruleParam);
        return paramBo;
    }
}
