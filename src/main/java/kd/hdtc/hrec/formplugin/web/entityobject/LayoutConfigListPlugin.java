/*
 * Lists the layout forms of the entity named in the view's EntityObjectShowParam and opens a
 * layout configuration page for one of them. beforeBindData first calls loadData, which fills
 * entryentity with one row per original form, showing that form's most derived extension when one
 * exists. If exactly one row results, the grid is hidden and that form's page is embedded in
 * infopanel. Otherwise the grid is shown, and clicking a row's hyperlink opens the same page as a
 * modal dialog. Both paths go through openLayoutConfigForm, which passes the chosen form's number
 * and id on to hrec_layoutconfig.
 */
package kd.hdtc.hrec.formplugin.web.entityobject;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.newdevportal.page.BizObjectLayoutPageUtils;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrdbs.common.util.IsvUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrec.common.constants.bizentity.LayoutConfigListConstants;
import kd.hdtc.hrec.common.pojo.entityobject.EntityObjectShowParam;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 页面布局配置列表表单插件
 */
public class LayoutConfigListPlugin extends HRDataBaseEdit implements HyperLinkClickListener, LayoutConfigListConstants {

    private static final Log LOG = LogFactory.getLog(LayoutConfigListPlugin.class);

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // Registering here lets hyperLinkClick receive clicks on the grid's hyperlink cells.
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        EntityObjectUtils.cachePageId(this.getView());
        //加载数据
        loadData();

        // 加载完数据后，如果单据的布局页面有且只有一个，直接展示页面信息
        DynamicObjectCollection entryDys = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // With zero rows the empty grid stays visible and infopanel is hidden. With two or more
        // rows the same holds, so only a single row switches to the embedded panel.
        this.getView().setVisible(entryDys.size() != 1, "entryentity");
        this.getView().setVisible(entryDys.size() == 1, "infopanel");
        if (entryDys.size() == 1) {
            DynamicObject entryDy = entryDys.get(0);
            DynamicObject formMetaDy = entryDy.getDynamicObject("formmeta");
            // Uses the formmeta column, so the embedded page shows the extension when one was
            // chosen, not the original.
            openLayoutConfigForm(formMetaDy, ShowType.InContainer);
        }
    }

    /**
     * Builds the show parameter for hrec_layoutconfig. The caller's showType decides whether the
     * page is embedded or shown as a dialog.
     */
    private void openLayoutConfigForm(DynamicObject formMetaDy, ShowType showType) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(showType);
        if (showType == ShowType.InContainer) {
            // Only InContainer needs a target key; the page is rendered inside the infopanel
            // control.
            fsp.getOpenStyle().setTargetKey("infopanel");
        }
        fsp.setFormId("hrec_layoutconfig");
        // Starts from this view's show parameter, then overrides the source type, entity number
        // and entity id with the selected form's values. The opened page therefore works on that
        // layout form rather than on the entity this list was opened for.
        EntityObjectShowParam formShowParam = EntityObjectUtils.getFormShowParam(this.getView());
        formShowParam.setSourceType("layoutlist");
        formShowParam.setEntityNumber(formMetaDy.getString("number"));
        formShowParam.setEntityId(formMetaDy.getString("id"));
        // The parameter travels as a JSON string under the key EntityObjectShowParam.
        fsp.setCustomParam("EntityObjectShowParam", JSON.toJSONString(formShowParam));
        this.getView().showForm(fsp);
    }

    /**
     * 加载单据的布局页面
     */
    private void loadData() {
        // The entity id of the current show parameter is the source of all extension form ids.
        EntityObjectShowParam formShowParam = EntityObjectUtils.getFormShowParam(this.getView());

        // 获取单据所有扩展表单id
        List<String> layoutFormIds = BizObjectLayoutPageUtils.getExtFormIds(formShowParam.getEntityId());
        // With no extension ids, the method returns before the entry is cleared, so any rows
        // already in entryentity stay as they are.
        if (layoutFormIds == null || layoutFormIds.isEmpty()) {
            return;
        }

        // 获取所有表单元数据
        String currentIsv = IsvUtils.getCurrentISV();
        HRBaseServiceHelper formMetaHelper = new HRBaseServiceHelper("bos_formmeta");
        // Only form metadata whose isv is kingdee or the current ISV is loaded; forms from any
        // other ISV never reach the list.
        DynamicObject[] formMetaDys = formMetaHelper.loadDynamicObjectArray(new QFilter[]{
            new QFilter("id", "in", layoutFormIds),
            new QFilter("isv", "in", new String[]{"kingdee", currentIsv})
        });

        // 需要展示的表单元数据过滤掉预置的扩展表单
        List<DynamicObject> formMetaDyList = Arrays.stream(formMetaDys)
            .filter(formMetaDy -> StringUtils.isEmpty(formMetaDy.getString("masterid")) || !StringUtils.equals("kingdee", formMetaDy.getString("isv")))
            .collect(Collectors.toList());
        // The filter above keeps every original form (empty masterid) and only those extensions
        // whose isv is not kingdee. For example, a kingdee extension is dropped and a current-ISV
        // extension is kept. idMap holds every kept row by id, oriMap holds the originals by id,
        // and extListMap groups the extensions by their masterid.
        Map<String, DynamicObject> idMap = Maps.newHashMapWithExpectedSize(formMetaDyList.size());
        Map<String, DynamicObject> oriMap = Maps.newHashMapWithExpectedSize(formMetaDyList.size());
        Map<String, List<DynamicObject>> extListMap = Maps.newHashMapWithExpectedSize(formMetaDyList.size());
        for (DynamicObject dy : formMetaDyList) {
            String id = dy.getString("id");
            String masterId = dy.getString("masterid");
            idMap.put(id, dy);
            if (StringUtils.isNotBlank(masterId)) {
                extListMap.computeIfAbsent(masterId, key -> Lists.newArrayListWithCapacity(16)).add(dy);
            } else {
                oriMap.put(id, dy);
            }
        }

        // 找到扩展表单元数据的最终版本
        Map<String, DynamicObject> extMap = Maps.newHashMapWithExpectedSize(oriMap.size());
        // For each masterid, reads the runtime metadata of every extension and keeps the one whose
        // inherit path is greatest in natural String order. For example, "a,b,c" beats "a,b"
        // because it starts with the shorter path.
        extListMap.forEach((masterId, dyList) -> dyList.stream()
            .map(formMetaDy -> (FormMetadata) MetadataDao.readRuntimeMeta(formMetaDy.getString("id"), MetaCategory.Form))
            .max(Comparator.comparing(AbstractMetadata::getInheritPath))
            .ifPresent(formMetadata -> {
                // The winner is mapped back to its loaded row through idMap. If its id is not
                // among the loaded rows, that master gets no extension.
                DynamicObject dynamicObject = idMap.get(formMetadata.getId());
                if (dynamicObject != null) {
                    extMap.put(masterId, dynamicObject);
                }
            })
        );

        // 重设分录数据
        getModel().deleteEntryData("entryentity");
        // Old rows are removed first, then exactly one new row is created per original form. The
        // index loop below fills those rows by position.
        getModel().batchCreateNewEntryRow("entryentity", oriMap.size());
        List<Map<String, Object>> rows = Lists.newArrayListWithExpectedSize(oriMap.size());
        for (Map.Entry<String, DynamicObject> entry : oriMap.entrySet()) {
            String oriId = entry.getKey();
            DynamicObject oriDy = entry.getValue();
            // extMap is keyed by masterid, so an original shows an extension only when that
            // extension's masterid equals the original's id. Extensions whose master is not in
            // oriMap never appear.
            DynamicObject extDy = extMap.get(oriId);
            boolean extended = extDy != null;
            DynamicObject displayDy = extended ? extDy : oriDy;

            Map<String, Object> row = Maps.newHashMap();
            row.put("formmeta", displayDy);
            row.put("oriformmeta", oriDy);
            // Page type is derived from the model type of the displayed form, which may be the
            // extension.
            row.put("pagetype", EntityObjectUtils.getLyPageTypeByModelType(displayDy.getString("modeltype")));
            // Marks the row as preset only when the displayed form's isv is kingdee.
            row.put("ispreset", StringUtils.equals(displayDy.getString("isv"), "kingdee"));
            // Status is "20" when an extension is displayed and "10" when the original is shown.
            row.put("status", extended ? "20" : "10");
            rows.add(row);
        }

        // 按照表单编号排序
        rows = rows.stream()
            .sorted(Comparator.comparing(row -> ((DynamicObject) row.get("formmeta")).getString("number")))
            .collect(Collectors.toList());
        // The rows are collected from a HashMap, so their order is not fixed; sorting by form
        // number first makes list index equal to entry row index.
        for (int index = 0; index < rows.size(); index++) {
            Map<String, Object> row = rows.get(index);
            DynamicObject formMeta = (DynamicObject) row.get("formmeta");
            this.getModel().setValue("formmeta", formMeta, index);
            this.getModel().setValue("oriformmeta", row.get("oriformmeta"), index);
            this.getModel().setValue("pagetype", row.get("pagetype"), index);
            this.getModel().setValue("ispreset", row.get("ispreset"), index);
            this.getModel().setValue("status", row.get("status"), index);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        DynamicObjectCollection entryDys = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // The event's row index is used directly as the position in entryentity. The modal opens
        // the displayed form, which may be an extension.
        DynamicObject entryDy = entryDys.get(evt.getRowIndex());
        DynamicObject formMetaDy = entryDy.getDynamicObject("formmeta");
        openLayoutConfigForm(formMetaDy, ShowType.Modal);
    }

}
