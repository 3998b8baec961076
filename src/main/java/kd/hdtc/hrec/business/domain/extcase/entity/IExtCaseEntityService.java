package kd.hdtc.hrec.business.domain.extcase.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 扩展场景
 */
public interface IExtCaseEntityService {
    /** The extension case among the ids that applies to the entity, or null. */
    DynamicObject getMatchExtCase(String originalEntityNumber, List<Long> extCaseIds);
}
