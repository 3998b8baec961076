/*
 * Static helpers shared by the entity-object form plugins. They read the JSON show parameter a
 * parent page passes under the custom key EntityObjectShowParam, record a child page's id in the
 * parent's page cache, and build tab and tab-page layout elements. They also open the business
 * model designer inside a container of the current view, and map a metadata model type to a short
 * page-type code. getFormShowParam is the entry point the other helpers and plugins rely on, and
 * cachePageId writes to the parent cache only when that parameter is present.
 */
package kd.hdtc.hrec.formplugin.web.entityobject;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.hdtc.hrdbs.common.enums.EntityModelTypeEum;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hdtc.hrec.common.enums.BosDesignerOpenTypeEnum;
import kd.hdtc.hrec.common.enums.TabDirectionEnum;
import kd.hdtc.hrec.common.pojo.entityobject.EntityObjectShowParam;
import kd.hdtc.hrec.common.pojo.entityobject.OpenBosExtDesignerParam;
import kd.hr.hbp.common.util.HRStringUtils;

public class EntityObjectUtils {
    private static final Log LOG = LogFactory.getLog(EntityObjectUtils.class);
    public static final String CUSTOM_BOS_DESIGNER = "hbp_customdesigner";

    /**
     * 获取跳转参数
     *
     * @param formView 调转的页面
     * @return 跳转参数
     */
    public static EntityObjectShowParam getFormShowParam(IFormView formView) {
        // The custom parameter is read as a JSON string. When it is absent, fastjson parses null
        // and the method returns null, which callers such as cachePageId and
        // FieldReflectFormPlugin treat as having no parameter.
        String entityObjectshowParamStr = formView.getFormShowParameter().getCustomParam("EntityObjectShowParam");
        if (LOG.isDebugEnabled()) {
            LOG.debug("getFormShowParam from view:{}", entityObjectshowParamStr);
        }
        return JSON.parseObject(entityObjectshowParamStr, EntityObjectShowParam.class);
    }

    /**
     * 将子页面Id缓存到父页面
     *
     * @param view 子页面
     */
    public static void cachePageId(IFormView view) {
        EntityObjectShowParam formShowParam = getFormShowParam(view);
        if (formShowParam != null) {
            // Two entries are written in the parent's cache. currChildPageId always holds the most
            // recently cached child, while HREC_ENTITY_OBJECT_ plus the child's pageKey keeps one
            // id per step, so a later child overwrites only its own step's entry.
            view.getParentViewNoPlugin().getPageCache().put("currChildPageId", view.getPageId());
            String stepKey = view.getFormShowParameter().getCustomParam("pageKey");
            view.getParentViewNoPlugin().getPageCache().put("HREC_ENTITY_OBJECT_" + stepKey, view.getPageId());
        }
    }

    /**
     * Builds a clickable, slidable tab container whose id and key are both apKey. When
     * tabDirection is null, the direction is left at the TabAp default.
     */
    protected static TabAp customTabAp(String apKey, TabDirectionEnum tabDirection, int tabStyle) {
        TabAp tabAp = new TabAp();
        tabAp.setId(apKey);
        tabAp.setKey(apKey);
        tabAp.setClickable(true);
        tabAp.setCanSlide(true);
        tabAp.setTabStyle(tabStyle);
        if (tabDirection != null) {
            tabAp.setTabDirection(tabDirection.value);
        }
        return tabAp;
    }

    /**
     * Builds a tab page whose id and key are both apKey. parentId should be the id of the TabAp
     * that holds it, for example one built by customTabAp.
     */
    protected static TabPageAp customTabPageAp(String apKey, LocaleString name, String parentId) {
        TabPageAp tabPageAp = new TabPageAp();
        tabPageAp.setKey(apKey);
        tabPageAp.setName(name);
        tabPageAp.setId(apKey);
        tabPageAp.setParentId(parentId);
        return tabPageAp;
    }

    protected static void showLayOutPage(IFormView view, EntityObjectShowParam entityObjectshowParam) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("");
        view.showForm(fsp);
    }

    /**
     * 打开业务模型设计器
     */
    public static void openBosDesigner(OpenBosExtDesignerParam openBosExtDesignerParam, IFormView view) {
        // Opens hbp_customdesigner inside the container named by containerTargetKey, passing the
        // entity's id, number, bizappid, model type and the current domain model version. A close
        // callback is registered only when isNeedCallBack is true; the given form plugin then
        // receives the designer's close event under the given action id.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(CUSTOM_BOS_DESIGNER);
        if (openBosExtDesignerParam.isNeedCallBack()) {
            formShowParameter.setCloseCallBack(
                new CloseCallBack(openBosExtDesignerParam.getFormPlugin(), openBosExtDesignerParam.getCallBackActionId()));
        }
        OpenStyle openStyle = formShowParameter.getOpenStyle();
        openStyle.setShowType(ShowType.InContainer);
        openStyle.setTargetKey(openBosExtDesignerParam.getContainerTargetKey());
        String entityId = openBosExtDesignerParam.getEntityId();
        // The entity's metadata row is read from bos_formmeta through the cache. The lines below
        // dereference it, so entityId must name existing form metadata.
        DynamicObject pageInfo = BusinessDataServiceHelper.loadSingleFromCache(entityId, "bos_formmeta");
        formShowParameter.setClientParam("modeltype", pageInfo.get("modeltype"));
        formShowParameter.setClientParam("modelver", DomainModelType.getVersion());
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        customParams.put("id", entityId);
        String entityNumber = pageInfo.getString("number");
        customParams.put("number", entityNumber);
        BizAppServiceHelp.getAppIdByFormNum(entityNumber);
        customParams.put("bizappid", pageInfo.getString("bizappid"));
        // Query list models always open with the PC_FORM open type and tab key, whatever enum the
        // caller passed. Every other model type uses the enum from the parameter.
        if ("QueryListModel".equals(pageInfo.get("modeltype"))) {
            customParams.put("openType", BosDesignerOpenTypeEnum.PC_FORM.openType);
            customParams.put("tabKey", BosDesignerOpenTypeEnum.PC_FORM.tabKey);
        } else {
            customParams.put("openType", openBosExtDesignerParam.getOpenTypeEnum().openType);
            customParams.put("tabKey", openBosExtDesignerParam.getOpenTypeEnum().tabKey);
        }
        // The current view's title is set to the entity's name before the designer is shown in its
        // container.
        view.setFormTitle(new LocaleString(pageInfo.getString("name")));
        view.showForm(formShowParameter);
    }

    /**
     * Returns an empty string when no metadata is found for the number; otherwise it returns the
     * code for the entity's model type.
     */
    public static String getLyPageType(String entityNumber) {
        DynamicObject metaDataDy = MetadataUtils.queryMetaEntityInfo(entityNumber);
        if (metaDataDy == null) {
            return "";
        }
        return getLyPageTypeByModelType(metaDataDy.getString("modeltype"));
    }

    /**
     * Maps model type names to fixed codes: DynamicFormModel gives 10, MobileFormModel 40 and
     * BaseFormModel 30. Any other non-empty name, such as QueryListModel, falls through to 20, and
     * null or empty gives an empty string.
     */
    public static String getLyPageTypeByModelType(String modelType) {
        if (StringUtils.isEmpty(modelType)) {
            return "";
        }
        if (HRStringUtils.equals(modelType, EntityModelTypeEum.DynamicFormModel.name())) {
            return "10";
        } else if (HRStringUtils.equals(modelType, EntityModelTypeEum.MobileFormModel.name())) {
            return "40";
        } else if (HRStringUtils.equals(modelType, EntityModelTypeEum.BaseFormModel.name())) {
            return "30";
        } else {
            return "20";
        }
    }

}
