/*
 * Checks the sub-table first, then handles each chosen file in turn: look up the file, find or
 * build its extension, add the tab page once, save, and record. Files are saved one at a time, so
 * a missing file stops the loop. Files handled before it stay saved and listed in the result.
 */
package kd.hdtc.hrec.business.domain.extcase.impl;

import java.util.Arrays;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.isv.ISVService;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.TabPageAp;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hdtc.hrec.business.domain.extcase.bo.ExtCaseParamBo;
import kd.hdtc.hrec.business.domain.taskoperate.bo.DataResultBo;
import kd.hdtc.hrec.business.domain.taskoperate.bo.MetadataDataResultBo;

/**
 * 附表扩展档案：adds the sub-table to the chosen person files (rule comboValue, modelEntityNumber).
 * Each file gets, in the current ISV's extension of it (made when there is none), a tab page
 * keyed by the sub-table's number; the extensions written go into the result.
 */
class PersonFileCaseHandler {
    void apply(ExtCaseParamBo param, DataResultBo result) {
        Map<String, Object> rule = param.getCaseDataRule();
        String subTable = (String) rule.get("modelEntityNumber");
        FormMetadata subTableForm = MetadataUtils.getFormMetadataByNumber(subTable);
        if (subTableForm == null) {
            throw new KDBizException(ResManager.loadKDString("附表不存在：", "PersonFileCaseHandler_0", "hdtc-hrec-business") + subTable);
        }
        String isv = ISVService.getISVInfo().getId();
        // Example: comboValue "pa, pb,," gives pa and " pb", and the space is trimmed at lookup. A
        // missing comboValue becomes the text "null", which is then looked up as a file number.
        for (String fileNumber : Arrays.stream(String.valueOf(rule.get("comboValue")).split(",")).filter(StringUtils::isNotBlank).toList()) {
            FormMetadata file = MetadataUtils.getFormMetadataByNumber(fileNumber.trim());
            if (file == null) {
                throw new KDBizException(ResManager.loadKDString("档案不存在：", "PersonFileCaseHandler_1", "hdtc-hrec-business") + fileNumber);
            }
            // Finds the existing extension through getExtMetaNumber with true; when no form has
            // that number, a new extension is built.
            FormMetadata ext = MetadataUtils.getFormMetadataByNumber(
                    kd.hdtc.hrdbs.business.domain.metadata.impl.util.MetadataUtils.getExtMetaNumber(file.getKey(), true));
            if (ext == null) {
                // Example: ISV id abc and file key pa give abc_pa_ext. The extension takes the
                // file's name and app and inherits from the file.
                ext = NewEntityCaseHandler.derive(new FormMetadata(), file, isv + "_" + file.getKey() + "_ext", file.getName(),
                        file.getBizappId());
                // The master id marks this form as an extension of the file, and the shared entity
                // id keeps the file's data model.
                ext.setMasterId(file.getId());
                ext.setEntityId(file.getEntityId());
                ext.setModelType(file.getModelType());
                ext.setBizappNumber(file.getBizappNumber());
            }
            // Running the case again adds no second tab page, though the extension is still saved
            // and listed again.
            if (ext.getItems().stream().noneMatch(item -> subTable.equals(item.getKey()))) {
                TabPageAp page = new TabPageAp();
                page.setKey(subTable);
                page.setName(subTableForm.getName() == null ? new LocaleString(subTable) : subTableForm.getName());
                page.setIsv(isv);
                ext.getItems().add(page);
            }
            MetadataDao.save(ext);
            MetadataDataResultBo written = new MetadataDataResultBo();
            written.setMetadataNumber(ext.getKey());
            result.getMetadata().add(written);
        }
    }
}
