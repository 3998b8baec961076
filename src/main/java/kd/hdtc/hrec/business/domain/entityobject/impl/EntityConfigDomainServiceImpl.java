package kd.hdtc.hrec.business.domain.entityobject.impl;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hdtc.hrec.business.common.metadatafield.FieldTypeEnum;
import kd.hdtc.hrec.business.common.metadatafield.parse.MetaDataFieldParserFactory;
import kd.hdtc.hrec.business.domain.entityobject.IEntityConfigDomainService;
import kd.hdtc.hrec.common.pojo.entityobject.ValidateResultBo;

/**
 * 实体配置：checks of the rows of the entity configuration's field tree.
 */
public class EntityConfigDomainServiceImpl implements IEntityConfigDomainService {
    /** Types only the bill head holds: the bill status and attachment panels. */
    private static final Set<String> HEAD_ONLY_TYPES = Set.of(FieldTypeEnum.BILLSTATUSFIELD.getType(),
            FieldTypeEnum.ATTACHMENTPANEL.getType());

    /**
     * A row's field type must be one the tree supports, and an entry field may not take a type
     * only the bill head holds; the message names the row (1-based) and the type.
     */
    @Override
    public void validateFieldType(DynamicObject treeRow, ValidateResultBo result, int rowIndex) {
        String fieldType = treeRow.getString("fieldtype");
        if (!MetaDataFieldParserFactory.META_FIELD_MAP.containsValue(fieldType)) {
            fail(result, ResManager.loadKDString("第%1$s行的字段类型“%2$s”不受支持。", "EntityConfigDomainServiceImpl_0",
                    "hdtc-hrec-business", rowIndex + 1, fieldType));
        } else if ("entityfield".equals(treeRow.getString("datatype")) && HEAD_ONLY_TYPES.contains(fieldType)) {
            fail(result, ResManager.loadKDString("第%1$s行是分录字段，字段类型“%2$s”只能用于单据头。", "EntityConfigDomainServiceImpl_1",
                    "hdtc-hrec-business", rowIndex + 1, fieldType));
        }
    }

    private static void fail(ValidateResultBo result, String message) {
        result.setSuccess(false);
        result.setErrorMessage(message);
    }
}
