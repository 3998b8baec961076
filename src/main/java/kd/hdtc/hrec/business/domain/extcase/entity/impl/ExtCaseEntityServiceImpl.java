/*
 * Picks one extension case from a list of candidate ids for an entity. A case tied to that entity
 * is preferred over a generic one, and cases are read from hrec_extcase.
 */
package kd.hdtc.hrec.business.domain.extcase.entity.impl;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrec.business.domain.extcase.entity.IExtCaseEntityService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ExtCaseEntityServiceImpl implements IExtCaseEntityService {
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("hrec_extcase");

    /**
     * Among the cases, in their order, the first made for the entity, else the first made for any
     * entity (no entity number); null when none.
     */
    @Override
    public DynamicObject getMatchExtCase(String originalEntityNumber, List<Long> extCaseIds) {
        if (extCaseIds == null || extCaseIds.isEmpty()) {
            return null;
        }
        DynamicObject[] cases = helper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", extCaseIds)});
        // Rows are put back in the order of the id list, because that order alone decides between
        // candidates. Ids with no row drop out.
        List<DynamicObject> ordered = extCaseIds.stream().map(id -> Arrays.stream(cases)
                .filter(extCase -> id.equals(extCase.getLong("id"))).findFirst().orElse(null)).filter(Objects::nonNull).toList();
        // A null entity number also matches cases whose entitynumber is null. Example: for ids [5,
        // 3], where case 5 has no entity number and case 3 is for the entity, the result is case
        // 3; with no case for the entity, it is case 5.
        return ordered.stream().filter(extCase -> StringUtils.equals(extCase.getString("entitynumber"), originalEntityNumber))
                .findFirst().orElse(ordered.stream().filter(extCase -> StringUtils.isEmpty(extCase.getString("entitynumber")))
                        .findFirst().orElse(null));
    }
}
