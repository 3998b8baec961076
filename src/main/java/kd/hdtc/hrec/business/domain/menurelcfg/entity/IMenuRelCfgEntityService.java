package kd.hdtc.hrec.business.domain.menurelcfg.entity;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 菜单关系配置
 */
public interface IMenuRelCfgEntityService {
    /** The relation configurations of the menus, by menu id. */
    Map<String, List<DynamicObject>> batchLoadMenuRelCfgs(List<String> menuIds);

    DynamicObject[] query(String selectFields, QFilter[] filters);
}
