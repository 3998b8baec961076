/*
 * Queries form metadata records and returns only the selected fields of the rows that match the
 * filters.
 */
package kd.hdtc.hrec.business.domain.entityobject.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 表单元数据记录
 */
public interface IFormMetaEntityService {
    DynamicObject[] query(String selectFields, QFilter[] filters);
}
