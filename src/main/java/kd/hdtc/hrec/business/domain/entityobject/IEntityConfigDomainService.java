package kd.hdtc.hrec.business.domain.entityobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrec.common.pojo.entityobject.ValidateResultBo;

/**
 * 实体配置
 */
public interface IEntityConfigDomainService {
    /**
     * Checks the field type of a row of the field tree; a failure goes into the result.
     */
    void validateFieldType(DynamicObject treeRow, ValidateResultBo result, int rowIndex);
}
