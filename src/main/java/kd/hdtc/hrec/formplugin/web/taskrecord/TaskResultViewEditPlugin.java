/*
 * Loads either a task detail or a business entity record by id and fills two entry grids from its
 * JSON result. The metaentity grid gets the number, name and app of each metadata item. The
 * dataentity grid gets each preset data entity with its alias and a comma-joined id list. The
 * record type comes from the bizentitynumber parameter that the opening page sends along with id,
 * and the filling happens when new data is created.
 */
package kd.hdtc.hrec.formplugin.web.taskrecord;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hdtc.hrdbs.formplugin.web.HDTCDataBaseEdit;
import kd.hdtc.hrec.business.common.ServiceFactory;
import kd.hdtc.hrec.business.domain.taskoperate.IBizEntityRecordDomainService;
import kd.hdtc.hrec.business.domain.taskoperate.bo.DataResultBo;
import kd.hdtc.hrec.business.domain.taskoperate.bo.MetadataDataResultBo;
import kd.hdtc.hrec.business.domain.taskoperate.bo.PresetDataBo;
import kd.hdtc.hrec.business.domain.taskoperate.bo.PresetDataResultBo;
import kd.hdtc.hrec.business.domain.taskoperate.entity.ITaskDetailEntityService;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @description 结果查看视图
 */
public final class TaskResultViewEditPlugin extends HDTCDataBaseEdit {

    private final IBizEntityRecordDomainService bizEntityRecordDomainService = ServiceFactory.getService(IBizEntityRecordDomainService.class);
    private final ITaskDetailEntityService taskDetailEntityService = ServiceFactory.getService(ITaskDetailEntityService.class);
    private Map<String, FormMetadata> formData = new HashMap<>(16);

    @Override
    public void afterCreateNewData(EventObject e) {
        setEntry();
    }

    private void setEntry() {
        // The id parameter must hold a Long, or this cast throws a ClassCastException.
        Long id = (Long) getView().getFormShowParameter().getCustomParam("id");
        String entityNumber = (String) getView().getFormShowParameter().getCustomParam("bizentitynumber");
        DynamicObject bizEntityRecord = null;
        getView().setVisible(false, "baseflex");
        // hrec_taskdetail is sent by the task detail list. Any other value, such as the entity id
        // of a business entity record page, loads a business entity record and hides the operation
        // panel.
        if (HRStringUtils.equals(entityNumber, "hrec_taskdetail")) {
            bizEntityRecord = taskDetailEntityService.queryTaskDetail(id);
        } else {
            bizEntityRecord = bizEntityRecordDomainService.getBizEntityRecordById(id);
            // 隐藏操作面板
            getView().setVisible(false, "operatepanel");
        }
        // A missing record or an empty result returns here, before the grids are cleared or
        // filled.
        if (HRObjectUtils.isEmpty(bizEntityRecord) || HRStringUtils.isEmpty(bizEntityRecord.getString("result"))) {
            return;
        }
        // 业务实体记录时显示业务实体
        if (HRStringUtils.equals(entityNumber, "hrec_bizentityrecord")) {
            this.getModel().setValue("bizentitynumber", bizEntityRecord.getString("bizentitynumber"));
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // 删除结果内容
        model.deleteEntryData("metaentity");
        model.deleteEntryData("dataentity");
        //初始开始
        model.beginInit();
        // Values given to addRow must follow this field order: number, name, app.
        TableValueSetter vs = new TableValueSetter();
        vs.addField("metanumber");
        vs.addField("metaname");
        vs.addField("metabizappid");

        TableValueSetter dataVs = new TableValueSetter();
        dataVs.addField("datanumber");
        dataVs.addField("datatable");
        dataVs.addField("dataid");

        // 结果json
        String resultJson = bizEntityRecord.getString("result");
        List<PresetDataResultBo> dataList = DataResultBo.analysisJsonToData(resultJson);
        List<MetadataDataResultBo> metaList = DataResultBo.analysisJsonToMeta(resultJson);
        //元数据
        metaList.forEach(it -> {
            FormMetadata formMetadata = getFormDataByNumber(it.getMetadataNumber());
            // When no form metadata is found, the number fills all three columns, so number X
            // gives the row (X, X, X).
            if (formMetadata != null) {
                vs.addRow(it.getMetadataNumber(), formMetadata.getName().getLocaleValue(),formMetadata.getBizappNumber());
            } else {
                // 查不到元数据时以编码代替
                vs.addRow(it.getMetadataNumber(), it.getMetadataNumber(), it.getMetadataNumber());
            }
        });
        // 预置数据
        dataList.forEach(it -> {
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(it.getNumber());
            // Preset data entities whose type has no alias are skipped and get no dataentity row.
            if (HRStringUtils.isNotEmpty(entityType.getAlias())) {
                String idList = "";
                List<PresetDataBo> presetDataBoIds = it.getIdList();
                if (CollectionUtils.isNotEmpty(presetDataBoIds)) {
                    // Ids are joined with commas, so ids 101 and 102 give "101,102". An empty or
                    // null list leaves an empty string.
                    idList = presetDataBoIds.stream().map(presetDataBo -> String.valueOf(presetDataBo.getId())).collect(Collectors.joining(","));
                }
                dataVs.addRow(it.getNumber(), entityType.getAlias(), idList);
            }
        });
        model.batchCreateNewEntryRow("metaentity", vs);
        model.batchCreateNewEntryRow("dataentity", dataVs);
        // 结束初始化
        model.endInit();
    }

    private FormMetadata getFormDataByNumber(String number) {
        FormMetadata formMetadata = formData.get(number);
        // The map is checked first. If the number is absent there, the metadata is loaded by
        // number, and any exception during loading returns null, which makes the caller fall back
        // to the number.
        if (formMetadata == null) {
            try {
                formMetadata = MetadataUtils.getFormMetadataByNumber(number);
            } catch (Exception e) {
                return null;
            }
        }
        return formMetadata;
    }
}
