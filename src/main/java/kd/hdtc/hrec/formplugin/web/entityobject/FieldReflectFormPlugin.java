/*
 * Shows the hpfs_filemapmanager records for the current entity inside the flexpanelap container
 * when the page's data is created. The entity number comes from the EntityObjectShowParam the
 * parent passed, read through EntityObjectUtils. The number of enabled records for that number
 * decides the view: exactly one opens that record's form for editing, while none or several open a
 * list filtered by entity number. Both views are stretched to the full container height.
 */
package kd.hdtc.hrec.formplugin.web.entityobject;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hdtc.hrec.common.pojo.entityobject.EntityObjectShowParam;

/**
 * 字段映射页签：在 flexpanelap 容器中加载人事业务单据文件映射管理的单据或列表。
 */
public class FieldReflectFormPlugin extends AbstractFormPlugin {

    private static final String FORM_ID_FILE_MAP_MANAGER = "hpfs_filemapmanager";
    private static final String CONTAINER = "flexpanelap";
    private static final String FIELD_PERSONNEL_BUSINESS_BILL = "personnelbusinessbill";
    private static final String PLUGIN_FILE_MAP_FORM = "kd.hdtc.hrec.formplugin.web.entityobject.FileMapManagerFormPlugin";
    private static final String PLUGIN_FILE_MAP_LIST = "kd.hdtc.hrec.formplugin.web.entityobject.FileMapManagerListPlugin";

    private static boolean isClassAvailable(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        EntityObjectUtils.cachePageId(this.getView());
        showFileMapManagerForm();
    }

    private void showFileMapManagerForm() {
        // 1. 获取实体编码
        String entityNumber = resolveEntityNumber();

        // 查询启用状态的记录
        DynamicObject[] records = null;
        if (entityNumber != null && !entityNumber.isEmpty()) {
            QFilter filter = new QFilter("personnelbusinessbill.number", "=", entityNumber)
                    .and(new QFilter("enable", "=", "1"));
            // Only ids are loaded, because the record count alone chooses the view.
            records = BusinessDataServiceHelper.load(FORM_ID_FILE_MAP_MANAGER, "id", filter.toArray());
        }

        // 2. 根据实体编码查询数量，>=2  列表    ==1   表单
        int count = records != null ? records.length : 0;

        // For example, two enabled records give a count of 2 and take the list branch.
        if (count == 1) {
            // 有1条记录 -> 表单页签，编辑
            Object pkId = records[0].getPkValue();
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.setFormId(FORM_ID_FILE_MAP_MANAGER);
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey(CONTAINER);
            if (pkId != null) {
                showParameter.setPkId(pkId);
            }
            StyleCss fullHeightCss = new StyleCss();
            fullHeightCss.setHeight("100%");
            showParameter.getOpenStyle().setInlineStyleCss(fullHeightCss);
            showParameter.setStatus(OperationStatus.EDIT);
            getView().showForm(showParameter);
        } else {
            // 0条记录 或 >=2条记录 -> 列表页签，预过滤已有数据
            ListShowParameter listParam = new ListShowParameter();
            listParam.setBillFormId(FORM_ID_FILE_MAP_MANAGER);
            listParam.getOpenStyle().setShowType(ShowType.InContainer);
            listParam.getOpenStyle().setTargetKey(CONTAINER);
            StyleCss fullHeightCss = new StyleCss();
            fullHeightCss.setHeight("100%");
            listParam.getOpenStyle().setInlineStyleCss(fullHeightCss);
            // The list filter leaves out the enable condition, so disabled records for the entity
            // appear in the list as well.
            if (entityNumber != null && !entityNumber.isEmpty()) {
                listParam.getListFilterParameter().getQFilters()
                        .add(new QFilter("personnelbusinessbill.number", "=", entityNumber));
            }
            getView().showForm(listParam);
        }
    }

    /**
     * Returns null when the parent passed no show parameter.
     */
    private String resolveEntityNumber() {
        EntityObjectShowParam showParam = EntityObjectUtils.getFormShowParam(getView());
        return showParam != null ? showParam.getEntityNumber() : null;
    }
}
