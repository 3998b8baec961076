/*
 * Reads rows of the entity type configuration by filter, either every matching row or a single
 * row.
 */
package kd.hdtc.hrec.business.domain.entityobject.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 实体类型配置
 */
public interface IEntityTypeConfigEntityService {
    DynamicObject[] loadDynamicObjectArray(QFilter[] filters);

    DynamicObject loadOne(QFilter[] filters);
}
