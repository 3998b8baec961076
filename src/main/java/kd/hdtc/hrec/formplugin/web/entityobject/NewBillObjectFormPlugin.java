/*
 * Drives the new-bill page of entity object configuration. beforeBindData copies the business
 * cloud from the show parameter into bizcloud, then builds the classification rows: three rows
 * when the cloud number is "HR", otherwise a single basebill row with the classification panel
 * hidden. Clicking a row copies its classify value into billclassifyradio and shows the matching
 * localized description. Changing billclassify moves the current and selected row through
 * resolveTargetRow. Changing timeline or attachtype sets mulline.
 */
package kd.hdtc.hrec.formplugin.web.entityobject;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.hdtc.hrec.common.pojo.entityobject.EntityObjectShowParam;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

import org.apache.commons.lang3.StringUtils;

/**
 * 实体对象配置-新建单据页面插件
 */
public class NewBillObjectFormPlugin extends HRDataBaseEdit implements RowClickEventListener {

    /**
     * Compared against bizcloud.number to decide how many classification rows are built.
     */
    private static final String CORE_HR_CLOUD = "HR";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The listener is only added when the grid exists, but beforeBindData and afterBindData
        // cast and use the control without this check.
        EntryGrid entryGrid = this.getView().getControl("billclassifyentry");
        if (entryGrid != null) {
            entryGrid.addRowClickListener(this);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Order matters: initHrCloud must set bizcloud before initBillClassifyEntry reads
        // bizcloud.number.
        initHrCloud();
        initBillClassifyEntry();
        EntryGrid entryGrid = this.getView().getControl("billclassifyentry");
        // Row 0 is basebill in both branches of initBillClassifyEntry, so the first row is always
        // the one selected.
        entryGrid.selectRows(0);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        EntryGrid entryGrid = this.getView().getControl("billclassifyentry");
        // Selects row 0 again after binding, as beforeBindData already did.
        entryGrid.selectRows(0);
    }

    private void initHrCloud() {
        //初始化云
        EntityObjectShowParam showParam = EntityObjectUtils.getFormShowParam(this.getView());
        if (showParam != null) {
            String bizCloudId = showParam.getBizCloudId();
            //重设组件和模型值
            this.getModel().setValue("bizcloud", bizCloudId);
            this.getView().updateView("bizcloud");
        }
    }

    private void initBillClassifyEntry() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // Reads the number through the bizcloud reference, so an empty reference gives a non-HR
        // layout.
        String bizCloudNumber = dataEntity.getString("bizcloud.number");
        //若为HR云，则展示三项，HR云之外只有一项基础单据，需要设置entry行对应的classify值
        if (StringUtils.equals(bizCloudNumber, CORE_HR_CLOUD)) {
            // Row positions are fixed: 0 basebill, 1 commonpersonmatbill, 2 transferservicesbill.
            // resolveTargetRow returns these same indices.
            this.getModel().batchCreateNewEntryRow("billclassifyentry", 3);
            this.getModel().setValue("classify", "basebill", 0);
            this.getModel().setValue("classify", "commonpersonmatbill", 1);
            this.getModel().setValue("classify", "transferservicesbill", 2);
            //显示单据分类
            this.getView().setVisible(true,"billclassifyap");
        } else {
            this.getModel().batchCreateNewEntryRow("billclassifyentry", 1);
            this.getModel().setValue("classify", "basebill", 0);
            //隐藏单据分类
            this.getView().setVisible(false,"billclassifyap");
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();
        DynamicObjectCollection entryRows = this.getModel().getDataEntity(true).getDynamicObjectCollection("billclassifyentry");
        // Rows outside the entry, such as -1, are ignored.
        if (row >= 0 && row < entryRows.size()) {
            String classifyValue = entryRows.get(row).getString("classify");
            String desc = getClassifyDesc(classifyValue);
            // The description field is hidden for a blank classify, in which case getClassifyDesc
            // also returns an empty string.
            boolean visible = StringUtils.isNotBlank(classifyValue);
            this.getView().setVisible(visible,"classifydesc");
            this.getModel().setValue("billclassifyradio", classifyValue);
            this.getModel().setValue("classifydesc", desc);
        }
    }

    /**
     * Maps the three known classify codes to localized texts. Any other value, including null,
     * yields an empty string.
     */
    private String getClassifyDesc(String classifyValue) {
        if (StringUtils.equals(classifyValue, "basebill")) {
            return ResManager.loadKDString("主要用于非人事事务单据流程审批通过后，反写人员、薪酬等附表，不涉及人员核心表的反写。", "NewBillObjectFormPlugin_1", "hdtc-hrec-formplugin");
        } else if (StringUtils.equals(classifyValue, "commonpersonmatbill")) {
            return ResManager.loadKDString("主要用于人事事务单据提交生效后发起人事事务变动，反写人员核心表（如组织分配、雇佣信息、任职经历、职业信息等）及普通表。", "NewBillObjectFormPlugin_2", "hdtc-hrec-formplugin");
        } else if (StringUtils.equals(classifyValue, "transferservicesbill")) {
            return ResManager.loadKDString("单据默认处理了对原任职经历、组织分配处理、服务年限顺延、试用期信息顺延、汇报关系切换，确保员工调动时，任职历史、工龄、试用期、汇报关系等关键信息都能平滑过渡，新旧记录衔接自然。", "NewBillObjectFormPlugin_3", "hdtc-hrec-formplugin");
        } else {
            return "";
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        if (null == property) {
            return;
        }
        String propertyName = property.getName();
        if (StringUtils.equals(propertyName, "billclassify")) {
            // billclassify changes move the grid selection; timeline and attachtype both run the
            // same mulline rule.
            handleBillClassifyChanged(e);
        } else if (StringUtils.equals(propertyName, "timeline") || StringUtils.equals(propertyName, "attachtype")) {
            handleMullineLinkage();
        }
    }

    private void handleBillClassifyChanged(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        // Without change data there is no new value, so the selection is left alone.
        if (changeSet == null || changeSet.length == 0) {
            return;
        }
        // Only the first change entry is considered.
        Object newValue = changeSet[0].getNewValue();
        int targetRow = resolveTargetRow(newValue);
        EntryGrid entryGrid = this.getView().getControl("billclassifyentry");
        // The model's current row is set even when the grid control is absent; only the visual
        // selection depends on it.
        this.getModel().setEntryCurrentRowIndex("billclassifyentry", targetRow);
        if (entryGrid != null) {
            entryGrid.selectRows(targetRow);
        }
    }

    private void handleMullineLinkage() {
        // A checked timeline forces mulline to "1" and attachtype is not consulted. Otherwise
        // attachtype "assign" sets "0", and any other value leaves mulline unchanged.
        boolean timelineChecked = this.getModel().getDataEntity(true).getBoolean("timeline");
        if (timelineChecked) {
            this.getModel().setValue("mulline", "1");
            return;
        }
        String attachType = this.getModel().getDataEntity(true).getString("attachtype");
        if (StringUtils.equals(attachType, "assign")) {
            this.getModel().setValue("mulline", "0");
        }
    }

    /**
     * Maps the billclassify value to a classification row. A gives 2, B or C gives 1, and
     * everything else gives 0, with A taking priority. For example, "B,D" returns 1, "A,B" returns
     * 2, "D" returns 0, and null or blank returns 0.
     */
    private int resolveTargetRow(Object newValue) {
        if (newValue == null) {
            return 0;
        }
        String valueStr = newValue.toString();
        if (StringUtils.isBlank(valueStr)) {
            return 0;
        }

        List<String> values;
        if (newValue instanceof List) {
            // A List value is used as is; otherwise the string form is split on commas with no
            // trimming.
            values = (List<String>) newValue;
        } else {
            values = Arrays.asList(valueStr.split(","));
        }

        boolean hasA = values.contains("A");
        boolean hasB = values.contains("B");
        boolean hasC = values.contains("C");
        boolean hasD = values.contains("D");

        if (hasA) {
            return 2;
        }
        if (hasB || hasC) {
            return 1;
        }
        if (!hasA && !hasB && !hasC && hasD) {
            return 0;
        }
        return 0;
    }
}
