/*
 * Fills the entryentity grid with the business entities related to the entity named in the view's
 * EntityObjectShowParam, and opens a configuration form for one of them. beforeBindData loads the
 * rows. With exactly one row the grid is hidden and that row's form is embedded in infopanel at
 * once; otherwise the grid stays visible and clicking a row's hyperlink opens the same form
 * modally. openEntityConfigForm adds the row's extension and original entity, the config type and
 * the matched extension case to the show parameter, then passes it on serialized. Closing that
 * form fires a callback that rebuilds the grid rows.
 */
package kd.hdtc.hrec.formplugin.web.entityobject;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.hdtc.hrdbs.business.domain.metadata.impl.util.MetadataUtils;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrec.business.common.ServiceFactory;
import kd.hdtc.hrec.business.common.model.RelatedFormMetadata;
import kd.hdtc.hrec.business.common.resolver.EmbedFormMetadataResolver;
import kd.hdtc.hrec.business.domain.entityobject.IEntityObjectDomainService;
import kd.hdtc.hrec.business.domain.extcase.entity.IExtCaseEntityService;
import kd.hdtc.hrec.common.constants.ExtConfigListConstants;
import kd.hdtc.hrec.common.constants.bizentity.EntityconfigListConstants;
import kd.hdtc.hrec.common.pojo.entityobject.EntityObjectShowParam;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class EntityConfigListPlugin extends HRDataBaseEdit implements HyperLinkClickListener, EntityconfigListConstants {
    private static final Log LOG = LogFactory.getLog(EntityConfigListPlugin.class);
    /**
     * Both services are looked up once per plugin instance. The case service picks the extension
     * case, and the domain service supplies the config type and the page step configuration.
     */
    private final IExtCaseEntityService extCaseEntityService = ServiceFactory.getService(IExtCaseEntityService.class);
    private final IEntityObjectDomainService entityObjectDomainService = ServiceFactory.getService(IEntityObjectDomainService.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering this plugin on the entryentity grid is what routes row hyperlink clicks to
        // hyperLinkClick.
        final EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        EntityObjectUtils.cachePageId(this.getView());
        loadRelatedEntityEntries();
        // Rows are read after loadRelatedEntityEntries has rebuilt them, so the count is the
        // number of filtered related entities. With zero rows the grid stays visible and infopanel
        // is hidden.
        DynamicObjectCollection entryDys = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        this.getView().setVisible(entryDys.size() != 1, "entryentity");
        this.getView().setVisible(entryDys.size() == 1, "infopanel");
        // 只有在分录为一页的情况下，直接打开实体配置页面
        if (entryDys.size() == 1) {
            // The single row is embedded in infopanel. With two or more rows nothing opens until a
            // row is clicked.
            this.openEntityConfigForm(entryDys.get(0), ShowType.InContainer);

        }
    }

    /**
     * 加载分录数据
     * 
     */
    private void loadRelatedEntityEntries() {
        // The related entities are resolved from the original entity number carried in the view's
        // show parameter, not from the current model data.
        EntityObjectShowParam entityObjectShowParam = EntityObjectUtils.getFormShowParam(this.getView());
        EmbedFormMetadataResolver formMetadataResolver = new EmbedFormMetadataResolver(entityObjectShowParam.getOriginalEntityNumber());
        // 获取该实体关联的所有实体
        List<RelatedFormMetadata> relatedFormMetadataList = formMetadataResolver.resolve();
        // 1-过滤出来业务实体且表单元数据或实体元数据不为空
        List<RelatedFormMetadata> relatedFormMetadatas = relatedFormMetadataList.stream()
            .filter(relatedFormMetaData -> relatedFormMetaData.isBusinessObject() && (relatedFormMetaData.getFormMetadata() != null || relatedFormMetaData.getEntityMetadata() != null)).collect(Collectors.toList());

        // 加载该本地实体的关联实体
        this.getModel().deleteEntryData("entryentity");
        // Existing rows are always cleared first, so an empty filter result leaves the grid empty.
        // Otherwise one row is created per kept entity and filled by index i, in list order.
        if (CollectionUtils.isNotEmpty(relatedFormMetadatas)) {
            this.getModel().batchCreateNewEntryRow("entryentity", relatedFormMetadatas.size());
            for (int i = 0; i < relatedFormMetadatas.size(); i++) {
                RelatedFormMetadata relatedMetadata = relatedFormMetadatas.get(i);
                String entityNumber = relatedMetadata.getKey();
                this.getModel().setValue("entityname", relatedMetadata.getName(), i);
                this.getModel().setValue("entitynumber", entityNumber, i);
                // The filter above keeps only entries whose form or entity metadata is non-null,
                // so the entity metadata branch is reached only when form metadata is absent.
                String isv = relatedMetadata.getFormMetadata() != null ? relatedMetadata.getFormMetadata().getIsv() : relatedMetadata.getEntityMetadata().getIsv();
                // issyspreset is true only when isv equals the fixed string, ignoring case; a null
                // isv gives false.
                this.getModel().setValue("issyspreset", "kingdee".equalsIgnoreCase(isv), i);
                // The status is INIT_STATUS when getExtMetaNumber returns the entity number
                // unchanged. It is EXT_STATUS when it returns a different value, or null, since
                // equals(null) is false.
                Integer status =
                    entityNumber.equals(MetadataUtils.getExtMetaNumber(entityNumber)) ? ExtConfigListConstants.INIT_STATUS : ExtConfigListConstants.EXT_STATUS;
                this.getModel().setValue("status", status, i);
            }
        }
    }

    /**
     * 打开实体配置的页面
     * 
     * @param dynamicObject
     */
    private void openEntityConfigForm(DynamicObject dynamicObject, ShowType showType) {
        String oriEntityNumber = dynamicObject.getString("entitynumber");
        String entityName = dynamicObject.getString("entityname");
        String extMetaNumber = MetadataUtils.getExtMetaNumber(oriEntityNumber);
        EntityObjectShowParam showParam = EntityObjectUtils.getFormShowParam(this.getView());
        // When an extension metadata number exists, the entity number, id and name point at it.
        // The original entity fields below are always set to the row's own entity.
        if (StringUtils.isNotEmpty(extMetaNumber)) {
            showParam.setEntityNumber(extMetaNumber);
            showParam.setEntityId(MetadataDao.getIdByNumber(extMetaNumber, MetaCategory.Form));
            showParam.setEntityName(entityName);
        }
        // 增加第一个原始实体信息
        showParam.setOriginalEntityId(MetadataDao.getIdByNumber(oriEntityNumber, MetaCategory.Form));
        showParam.setOriginalEntityNumber(oriEntityNumber);

        // The config type is decided from the original entity number, not from the extension.
        String entityConfigType = entityObjectDomainService.getEntityConfigType(oriEntityNumber);
        showParam.setConfigType(entityConfigType);
        // 根据属性找到下一步的匹配的步骤，然后打开对应的表单
        DynamicObject stepConfig = entityObjectDomainService.getPageConfig(showParam.getPageStepConfigEntryId());
        // The step is chosen by the page step config entry id already in the show parameter. If no
        // step config or no matching extension case is found, only a log line is written and no
        // form opens.
        if (stepConfig != null) {
            String extJsonStr = stepConfig.getString("extjson");
            // extjson must hold an extCaseIds array and a formId string. The ids are read as Long
            // one by one and passed to getMatchExtCase together with the original entity number.
            JSONObject extJson = SerializationUtils.fromJsonString(extJsonStr, JSONObject.class);
            JSONArray extCaseIds = extJson.getJSONArray("extCaseIds");
            List<Long> caseIds = extCaseIds.stream().map(caseId -> ((Number)caseId).longValue()).collect(Collectors.toList());
            DynamicObject matchExtCase = this.extCaseEntityService.getMatchExtCase(showParam.getOriginalEntityNumber(), caseIds);
            if (matchExtCase != null) {
                showParam.setExtCaseId(matchExtCase.getLong("id"));
                // 打开下一步的页面
                Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(4);
                FormShowParameter fsp = new FormShowParameter();
                fsp.getOpenStyle().setShowType(showType);
                // Embedded opening targets the infopanel container. Any other show type instead
                // sets SHOW_BUTTONS so the opened form shows its bottom buttons.
                if (showType == ShowType.InContainer) {
                    fsp.getOpenStyle().setTargetKey("infopanel");
                } else {
                    // 显示底部按钮
                    customParams.put("SHOW_BUTTONS", Boolean.TRUE);
                }
                // The enriched show parameter is passed as a JSON string in the custom param
                // EntityObjectShowParam.
                customParams.put("EntityObjectShowParam", SerializationUtils.toJsonString(showParam));
                fsp.setCustomParams(customParams);
                fsp.setFormId(extJson.getString("formId"));
                // This callback id is the one closedCallBack checks before reloading the rows.
                fsp.setCloseCallBack(new CloseCallBack(this, "info_close_callbackid"));
                this.getView().showForm(fsp);
            } else {
                LOG.info("extJson match ext case is null,stepConfig:{}", stepConfig.getLong("id"));
            }
        } else {
            LOG.info("step config is null");
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // The event's row index is used directly on the model's entry collection, so grid rows and
        // model rows must be in the same order.
        int rowIndex = evt.getRowIndex();
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        DynamicObject rowEntry = entryEntity.get(rowIndex);
        this.openEntityConfigForm(rowEntry, ShowType.Modal);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the configuration form's close triggers a reload. The reload recomputes each row's
        // status from getExtMetaNumber, so an extension created in that form shows up.
        if (StringUtils.equals(closedCallBackEvent.getActionId(), "info_close_callbackid")) {
            // 这里需要重新刷新数据
            this.getModel().deleteEntryData("entryentity");
            this.loadRelatedEntityEntries();
        }
    }
}
