/*
 * Reads menu relation configuration rows through one helper bound to hrec_menurelcfg and groups
 * them by menu id.
 */
package kd.hdtc.hrec.business.domain.menurelcfg.entity.impl;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrec.business.domain.menurelcfg.entity.IMenuRelCfgEntityService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 菜单关系配置（hrec_menurelcfg）：a form related to a menu (menuid, form, type, ispublished, status, enable).
 */
public class MenuRelCfgEntityServiceImpl implements IMenuRelCfgEntityService {
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("hrec_menurelcfg");

    @Override
    public Map<String, List<DynamicObject>> batchLoadMenuRelCfgs(List<String> menuIds) {
        // Loads only id, menuid, form and type; a menu with no rows has no key in the map, e.g.
        // ids [m1, m2] with rows only for m1 give {m1: [...]}.
        return Arrays.stream(query("id,menuid,form,type", new QFilter("menuid", "in", menuIds).toArray()))
                .collect(Collectors.groupingBy(cfg -> cfg.getString("menuid")));
    }

    @Override
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return helper.query(selectFields, filters);
    }
}
