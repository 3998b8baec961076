/*
 * Builds an in-memory list of bill rows, which is never saved, by matching every non-extension
 * form against the template rows of the type configuration numbered bill. queryBillEntityCol finds
 * the forms that match each template row. toBill then fills one row per form and loads the form's
 * app to read its cloud. Each form is added once, keyed by its primary key.
 */
package kd.hdtc.hrec.business.domain.entityobject.impl;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hdtc.hrdbs.business.domain.metadata.impl.util.MetadataUtils;
import kd.hdtc.hrec.business.common.ServiceFactory;
import kd.hdtc.hrec.business.domain.entityobject.IBillTemplateRelService;
import kd.hdtc.hrec.business.domain.entityobject.entity.IEntityTypeConfigEntityService;
import kd.hdtc.hrec.common.constants.ExtConfigListConstants;

/**
 * 单据模板关系：the bills are the forms (no extensions) that inherit a template of the type
 * configuration "bill"; their class is the template row's classification (mapping rule
 * billclassifyradio), their cloud that of their app.
 */
public class BillTemplateRelServiceImpl implements IBillTemplateRelService {
    @Override
    public DynamicObjectCollection queryBillEntityCol() {
        DynamicObjectCollection bills = new DynamicObjectCollection(new DynamicObjectType("billentity"), null);
        DynamicObject config = ServiceFactory.getService(IEntityTypeConfigEntityService.class)
                .loadOne(new QFilter[]{new QFilter("number", "=", "bill")});
        // With no bill configuration there are no templates to match, so the result is an empty
        // collection rather than null.
        if (config == null) {
            return bills;
        }
        DynamicObject[] forms = BusinessDataServiceHelper.load("bos_formmeta", "id", new QFilter[]{new QFilter("masterid", "is null", null)});
        // The map is keyed by the form's primary key, so a form that inherits two bill templates
        // becomes one row. That row takes its class from the first template row the form matched.
        Map<Object, DynamicObject> found = new LinkedHashMap<>();
        for (DynamicObject tplRow : config.getDynamicObjectCollection("entryentity")) {
            String rule = tplRow.getString("mappingrule");
            // The mapping rule is JSON. A blank rule leaves the class null instead of being
            // parsed.
            String billClass = StringUtils.isBlank(rule) ? null : JSON.parseObject(rule).getString("billclassifyradio");
            // Example: a form whose inheritpath is "100,200" matches a template row whose tpl.id
            // is "200". A form with no inheritpath splits into one empty entry and matches
            // nothing. Matches are added in order of form number.
            Arrays.stream(forms).filter(form -> Arrays.asList(StringUtils.defaultString(form.getString("inheritpath")).split(","))
                            .contains(tplRow.getString("tpl.id")))
                    .sorted(Comparator.comparing(form -> form.getString("number")))
                    .forEach(form -> found.computeIfAbsent(form.getPkValue(), id -> toBill(bills.addNew(), form, billClass)));
        }
        return bills;
    }

    private static DynamicObject toBill(DynamicObject bill, DynamicObject form, String billClass) {
        String number = form.getString("number");
        DynamicObject app = form.getString("bizappid") == null ? null
                : BusinessDataServiceHelper.loadSingle(form.getString("bizappid"), "bos_devportal_bizapp");
        bill.set("billnumber", number);
        bill.set("billname", form.getString("name"));
        bill.set("bizcloud", app == null ? null : app.get("bizcloud"));
        bill.set("billclasstype", billClass);
        bill.set("ispresetbill", "kingdee".equals(form.getString("isv")));
        // When getExtMetaNumber returns the bill's own number, the status is INIT_STATUS; for any
        // other number it is EXT_STATUS.
        bill.set("extstatus", number.equals(MetadataUtils.getExtMetaNumber(number))
                ? ExtConfigListConstants.INIT_STATUS : ExtConfigListConstants.EXT_STATUS);
        bill.set("isv", form.getString("isv"));
        return bill;
    }
}
