/*
 * When a new record is created, fills the entry "entryentity" with one row per bill returned by
 * the bill-template service, copying seven properties into columns of the same names.
 */
package kd.hdtc.hrec.formplugin.web.entityobject;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrdbs.formplugin.web.HDTCDataBaseEdit;
import kd.hdtc.hrec.business.common.ServiceFactory;
import kd.hdtc.hrec.business.domain.entityobject.IBillTemplateRelService;

import org.apache.commons.collections.CollectionUtils;

/**
 * @description 单据定义
 */
public class EntityBillFormPlugin extends HDTCDataBaseEdit {
    /**
     * Each key names both the property read from a bill and the entry column it is written to.
     */
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String FIELD_BILL_NUMBER = "billnumber";
    private static final String FIELD_BILL_NAME = "billname";
    private static final String FIELD_BIZCLOUD = "bizcloud";
    private static final String FIELD_BILL_CLASS_TYPE = "billclasstype";
    private static final String FIELD_IS_PRESET_BILL = "ispresetbill";
    private static final String FIELD_EXT_STATUS = "extstatus";
    private static final String FIELD_ISV = "isv";

    /**
     * The service is obtained once per plugin instance and used only by fillEntryData.
     */
    private final IBillTemplateRelService billTemplateRelService =
            ServiceFactory.getService(IBillTemplateRelService.class);
    private static final Log LOG = LogFactory.getLog(EntityBillFormPlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        fillEntryData();
    }

    private void fillEntryData() {
        DynamicObjectCollection bills = null;
        try {
            // A failed query is logged, shown to the user with the exception text, and leaves the
            // entry as it was created.
            bills = billTemplateRelService.queryBillEntityCol();
        } catch (Exception e) {
            LOG.error("查询单据视图数据失败", e);
            getView().showErrorNotification("查询单据视图数据失败：" + e.getMessage());
            return;
        }
        // An empty or null result returns before any rows are deleted, so existing entry rows
        // stay.
        if (CollectionUtils.isEmpty(bills)) {
            return;
        }
        getModel().deleteEntryData(ENTRY_ENTITY);
        // The entry is cleared first and exactly bills.size() rows are created, so bill index i
        // fills entry row i.
        getModel().batchCreateNewEntryRow(ENTRY_ENTITY, bills.size());
        for (int index = 0; index < bills.size(); index++) {
            DynamicObject bill = bills.get(index);
            getModel().setValue(FIELD_BILL_NUMBER, bill.getString(FIELD_BILL_NUMBER), index);
            getModel().setValue(FIELD_BILL_NAME, bill.getString(FIELD_BILL_NAME), index);
            // bizcloud and extstatus are copied as raw objects through get rather than as strings.
            getModel().setValue(FIELD_BIZCLOUD, bill.get(FIELD_BIZCLOUD), index);
            getModel().setValue(FIELD_BILL_CLASS_TYPE, bill.getString(FIELD_BILL_CLASS_TYPE), index);
            getModel().setValue(FIELD_IS_PRESET_BILL, bill.getBoolean(FIELD_IS_PRESET_BILL), index);
            getModel().setValue(FIELD_EXT_STATUS, bill.get(FIELD_EXT_STATUS), index);
            getModel().setValue(FIELD_ISV, bill.getString(FIELD_ISV), index);
        }
    }
}
