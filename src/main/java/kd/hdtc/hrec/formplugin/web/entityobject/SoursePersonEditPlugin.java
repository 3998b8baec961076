/*
 * Form plugin for an edit dialog with two entries. The user picks properties into "entryentity"
 * rows, and "previewentryentity" rows mirror them. Clicking the propsname field of a selected row
 * stores that row index in the page cache and opens hrec_entitypropsinfo modally. The close
 * callback writes the picked records back and then rebuilds the preview entry from scratch.
 * Changing fieldusage or deleting rows keeps the preview in step by matching on property name.
 * btnok returns the preview entry to the parent, and closing with unsaved changes asks for
 * confirmation first.
 */
package kd.hdtc.hrec.formplugin.web.entityobject;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.formplugin.web.AbstractHDTCFormPlugin;
import kd.hdtc.hrec.common.constants.HRECAppConstants;
import kd.hdtc.hrec.common.constants.ImportPersonPropConstants;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * <p>
 * 源构建应用编辑
 */
public class SoursePersonEditPlugin extends AbstractHDTCFormPlugin implements BeforeF7SelectListener,
    HRECAppConstants, ImportPersonPropConstants {
    // 关闭前未保存确认的回调标识
    private static final String CANCEL = "cancel";
    /**
     * Usage code written into every newly picked row; handleEntityField maps "1" to afterprop
     * only, with beforeprop cleared.
     */
    private static final String STR_DEFAULT_USAGE = "1";
    /**
     * Expected-size hint for the result map built in returnData, which holds a single key.
     */
    private static final int RESULT_MAP_EXPECTED_SIZE = 4;
    /**
     * These keys are read from the picker's returned records, and the same strings name this
     * form's entry fields, so closedCallBack also reads entry rows with them.
     */
    private static final String PROPS_NAME = "propsname";
    private static final String PROPS_NUMBER = "propsnumber";
    private static final String ISV = "isv";
    private static final String MUST_INPUT = "mustInput";
    private static final String FIELD_EXT_ATTR_NAME = "fieldextattrname";
    private static final String FIELD_CONFIG = "fieldconfig";
    private static final String PREVIEW_PROPS_NAME = "previewpropsname";
    private static final String PREVIEW_PROPS_NUMBER = "previewpropsnumber";
    private static final String PREVIEW_FIELD_TYPE = "previewfieldtype";
    private static final String PREVIEW_LOGIC_ENTITY = "previewlogicentity";
    private static final String PREVIEW_ISV = "previewisv";
    private static final String PREVIEW_MUST_INPUT = "previewmustinput";
    private static final String PREVIEW_FIELD_EXT_ATTR_NAME = "previewfieldextattrname";
    private static final String PREVIEW_FIELD_CONFIG = "previewfieldconfig";
    private static final String ACTION_RETURN_DATA = "returndata";
    /**
     * Page cache key that carries the target row index from click to closedCallBack, where the
     * picked records are written back.
     */
    private static final String SELECT_ROW_INDEX = "selectRowIndex";
    private static final String FORM_ENTITY_PROPS_INFO = "hrec_entitypropsinfo";
    private static final Log LOG = LogFactory.getLog(SoursePersonEditPlugin.class);

    @Override
    public void initialize() {
        // Registers btnok so its clicks reach click() and end in returnData.
        this.addClickListeners("btnok");
    }

    @Override
    public void registerListener(final EventObject eventObject) {
        super.registerListener(eventObject);
        // Lets a click on the propsname field reach click(), which opens the property picker for
        // the selected row.
        final TextEdit edit = this.getControl("propsname");
        edit.addClickListener(this);
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs args) {
        final String propertyKey = args.getProperty().getName();
        // Only the first change is used, so the row index is that of the first changed row.
        final int index = args.getChangeSet()[0].getRowIndex();
        if ("fieldusage".equals(propertyKey)) {
            final DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", index);
            // A row with no chosen property has no preview row to update.
            if (entryRowEntity.getString("propsname") == null) {
                return;
            }
            final DynamicObjectCollection previewEntryEntityCol = this.getModel().getEntryEntity("previewentryentity");
            // Finds the first preview row with the same property name. The preview index i, not
            // the entry index, is passed on, because the two entries are ordered independently.
            // For example, entry row 3 named "name" matching preview row 1 updates
            // beforeprop/afterprop on row 1.
            for (int i = 0; i < previewEntryEntityCol.size(); i++) {
                final String previewPropsName = (String)previewEntryEntityCol.get(i).get("previewpropsname");
                if (previewPropsName == null || !previewPropsName.equals(entryRowEntity.getString("propsname"))) {
                    continue;
                }
                this.handleEntityField(entryRowEntity.getString("propsname"), entryRowEntity.getString("fieldusage"),
                    i);
                return;
            }
            // With no matching preview row, nothing changes.
            return;
        }
    }

    /**
     * 操作执行前事件
     * 
     * @param args 传参
     */
    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final AbstractOperate op = (AbstractOperate)args.getSource();
        final String operateKey = op.getOperateKey();
        // Runs before the entry rows are deleted so their property names can still be read, and
        // preview rows carrying those names are removed together with them.
        if (StringUtils.equals(operateKey, "deleteentry")) {
            final EntryGrid entryGrid = this.getView().getControl("entryentity");
            final int[] selectRows = entryGrid.getSelectRows();
            final List<String> propsList = new ArrayList<>(selectRows.length);
            final List<Integer> deleteRowList = new ArrayList<>(selectRows.length);
            for (int i = 0; i < selectRows.length; i++) {
                final DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", selectRows[i]);
                // Indices without a row entity are skipped rather than adding a name.
                if (entryRowEntity != null) {
                    propsList.add(entryRowEntity.getString("propsname"));
                }
            }
            final DynamicObjectCollection previewEntryEntity = this.getModel().getEntryEntity("previewentryentity");
            for (int i = 0; i < previewEntryEntity.size(); i++) {
                final String previewpropsname = previewEntryEntity.get(i).getString("previewpropsname");
                // Every preview row with a deleted name is removed, duplicates included. A deleted
                // row with a null name also matches preview rows whose name is null.
                if (propsList.contains(previewpropsname)) {
                    deleteRowList.add(i);
                }
            }
            // Indices are collected in ascending order; an empty array is passed when nothing
            // matches.
            this.getModel().deleteEntryRows("previewentryentity",
                deleteRowList.stream().mapToInt(Integer::intValue).toArray());
        }
    }

    /**
     * 窗口关闭事件回调
     * 
     * @param closedCallBackEvent 关闭回调事件
     */
    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        final String actionId = closedCallBackEvent.getActionId();
        if (ACTION_RETURN_DATA.equals(actionId)) {
            // Null when the picker closed without returning data, in which case nothing is
            // written.
            final DynamicObjectCollection returnData = (DynamicObjectCollection)closedCallBackEvent.getReturnData();
            if (returnData != null) {
                final DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
                final String selectRowIndex = this.getView().getPageCache().get(SELECT_ROW_INDEX);
                // Without a cached index there is no target row, so the returned data is ignored.
                if (StringUtils.isNotBlank(selectRowIndex)) {
                    final int index = Integer.parseInt(selectRowIndex);
                    for (int i = 0; i < returnData.size(); i++) {
                        final DynamicObject data = returnData.get(i);
                        // 第一条数据回写到选中行，其余的新增行再回写
                        if (i == 0) {
                            // The first record overwrites the selected row through setValue, and
                            // fieldusage is reset to the default "1" whatever the row had before.
                            this.getModel().setValue("propsname", data.getString(PROPS_NAME), index);
                            this.getModel().setValue("propsnumber", data.getString(PROPS_NUMBER), index);
                            this.getModel().setValue("fieldtype", data.getString("fieldtype"), index);
                            this.getModel().setValue("logicentity", data.get("logicentity"), index);
                            this.getModel().setValue("fieldusage", STR_DEFAULT_USAGE, index);
                            this.getModel().setValue("isv", data.get(ISV), index);
                            this.getModel().setValue("mustInput", data.get(MUST_INPUT), index);
                            this.getModel().setValue("fieldextattrname", data.get(FIELD_EXT_ATTR_NAME), index);
                            this.getModel().setValue("fieldconfig", data.get(FIELD_CONFIG), index);
                        } else {
                            // Extra records are appended at the end of the entry directly on the
                            // collection. For example, picking 3 records with row 2 selected
                            // overwrites row 2 and appends two rows. Because these bypass
                            // setValue, updateEntryCache and updateView below are needed for them
                            // to show.
                            final DynamicObject dynamicRow = entryentity.addNew();
                            dynamicRow.set("propsname", data.getString(PROPS_NAME));
                            dynamicRow.set("propsnumber", data.getString(PROPS_NUMBER));
                            dynamicRow.set("fieldtype", data.getString("fieldtype"));
                            dynamicRow.set("logicentity", data.get("logicentity"));
                            dynamicRow.set("fieldusage", STR_DEFAULT_USAGE);
                            dynamicRow.set("isv", data.get(ISV));
                            dynamicRow.set("mustInput", data.get(MUST_INPUT));
                            dynamicRow.set("fieldextattrname", data.get(FIELD_EXT_ATTR_NAME));
                            dynamicRow.set("fieldconfig", data.get(FIELD_CONFIG));
                        }
                    }
                    this.getModel().updateEntryCache(entryentity);
                    this.getView().updateView("entryentity");
                    final DynamicObjectCollection entryCol = this.getModel().getEntryEntity("entryentity");
                    // The preview is cleared and rebuilt from every entry row that has a name, so
                    // preview rows end up in entry order with beforeprop/afterprop recomputed from
                    // each row's fieldusage.
                    this.getModel().deleteEntryData("previewentryentity");
                    entryCol.stream().filter(e -> e.get("propsname") != null).forEach(e -> {
                        final int row = this.getModel().createNewEntryRow("previewentryentity");
                        this.getModel().setValue("previewpropsname", e.getString(PROPS_NAME), row);
                        this.getModel().setValue("previewpropsnumber", e.getString(PROPS_NUMBER), row);
                        this.handleEntityField(e.getString(PROPS_NAME), e.getString("fieldusage"), row);
                        this.getModel().setValue("previewfieldtype", e.getString("fieldtype"), row);
                        this.getModel().setValue("previewlogicentity", e.getString("logicentity"), row);
                        this.getModel().setValue("previewisv", e.getString(ISV), row);
                        this.getModel().setValue("previewmustinput", e.getString(MUST_INPUT), row);
                        this.getModel().setValue("previewfieldextattrname", e.getString(FIELD_EXT_ATTR_NAME), row);
                        this.getModel().setValue("previewfieldconfig", e.getString(FIELD_CONFIG), row);
                    });
                }
            }
        }
    }

    /**
     * Maps a usage code to which preview fields get the property name: "2" sets both, "1" only
     * afterprop and "0" only beforeprop, clearing the other so a switch from "2" to "1" leaves no
     * stale beforeprop. Other codes leave the row untouched. fieldUsage must be non-null, since a
     * switch on a null String throws NullPointerException.
     */
    private void handleEntityField(final String prop, final String fieldUsage, final int row) {
        switch (fieldUsage) {
            case "2":
                this.getModel().setValue("beforeprop", prop, row);
                this.getModel().setValue("afterprop", prop, row);
                break;
            case "1":
                this.getModel().setValue("afterprop", prop, row);
                this.getModel().setValue("beforeprop", null, row);
                break;
            case "0":
                this.getModel().setValue("beforeprop", prop, row);
                this.getModel().setValue("afterprop", null, row);
                break;
            default:
                break;

        }
    }

    @Override
    public void click(final EventObject evt) {
        final Control source = (Control)evt.getSource();
        final String key = source.getKey();
        // Opens the picker only for a click on the propsname field.
        if (StringUtils.equals(PROPS_NAME, key)) {
            final EntryGrid entryGrid = this.getView().getControl("entryentity");
            final int[] selectRows = entryGrid.getSelectRows();
            // With no selected entry row there is no row to write the picked data into, so the
            // picker is not opened.
            if (selectRows == null || selectRows.length == 0) {
                return;
            }
            final FormShowParameter showParameter = new FormShowParameter();
            // isOpenAll is always passed, and mirroredEntityNumbers is forwarded from this form's
            // own parameters only when present.
            showParameter.getCustomParams().put("isOpenAll", true);
            final Object mirroredEntityNumbers =
                this.getView().getFormShowParameter().getCustomParams().get("mirroredEntityNumbers");
            if (mirroredEntityNumbers != null) {
                showParameter.setCustomParam("mirroredEntityNumbers", mirroredEntityNumbers);
            }
            // Only the first selected row becomes the target, even when several are selected.
            final int selectRowIndex = selectRows[0];
            this.getView().getPageCache().put(SELECT_ROW_INDEX, String.valueOf(selectRowIndex));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setFormId(FORM_ENTITY_PROPS_INFO);
            // The callback id routes the picker's close to the ACTION_RETURN_DATA branch of
            // closedCallBack.
            showParameter.setCloseCallBack(new CloseCallBack(this, ACTION_RETURN_DATA));
            this.getView().showForm(showParameter);
        }
        // Checked separately from the propsname branch, so btnok returns the data whatever
        // happened above.
        if ("btnok".equals(key)) {
            this.returnData();
        }
    }

    /**
     * F7选单展示前事件
     * 
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

    }

    private void returnData() {
        // Only the preview entry is returned, under the key "previewentryentity".
        final Map<String, DynamicObjectCollection> resultMap = Maps.newHashMapWithExpectedSize(RESULT_MAP_EXPECTED_SIZE);
        final DynamicObjectCollection previewEntryEntity = this.getModel().getEntryEntity("previewentryentity");
        resultMap.put("previewentryentity", previewEntryEntity);
        // The changed flag is cleared before close so beforeClosed lets the dialog shut without
        // prompting.
        this.getModel().setDataChanged(false);
        this.getView().returnDataToParent(resultMap);
        this.getView().close();
    }

    @Override
    public void beforeClosed(final BeforeClosedEvent event) {
        // Unchanged data closes without asking.
        if (!this.getModel().getDataChanged()) {
            return;
        }
        final String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？若不保存，将丢失这些更改。",
            "SoursePersonEditPlugin_0", "hdtc-hrec-formplugin");
        final String changeDesc = this.getModel().getChangeDesc();
        this.getModel().getDataEntity().getDataEntityState().getBizChangedProperties();
        // The confirm uses callback id CANCEL so confirmCallBack can tell this answer apart.
        // changeDesc lists what was changed.
        this.getView().showConfirm(msg, changeDesc, MessageBoxOptions.OKCancel, ConfirmTypes.Save,
            new ConfirmCallBackListener(CANCEL, this));
        // The close is cancelled so the dialog stays open until the user answers; confirmCallBack
        // closes it again if needed.
        event.setCancel(true);
    }

    /**
     * 确认框关闭回调
     * 
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        final String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only the positive answer to this form's own confirm clears the flag and closes, so the
        // re-entered beforeClosed passes through. Any other answer leaves the form open with its
        // changes.
        if (HRStringUtils.equals(callBackId, CANCEL)
            && messageBoxClosedEvent.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
            this.getModel().setDataChanged(false);
            this.getView().close();
        }
    }

}
