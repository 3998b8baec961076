/*
 * Backs the "hrec_showextfields" selection modal. beforeBindData reads the entity number from the
 * opener's parameters and fills entryentity with one row per selectable field: the field's isv is
 * not "kingdee", it is not an attachment, it is not already added, and it does not sit inside an
 * entry entity. Each row keeps a FieldInfoBO as JSON in fieldprops. On a successful
 * "donothing_confirm", the selected rows are parsed back and returned to the parent, whose
 * closedCallBack inserts them.
 */
package kd.hdtc.hrec.formplugin.web.extform.orgchgbill;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.commonfield.AttachmentField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hdtc.hrec.common.pojo.entityobject.FieldInfoBO;

/**
 * desc: 显示实体扩展字段供选择的表单插件
 *  1. org: 查看组织机构基础资料新增的字段
 */
public class ShowExtFieldsFormPlugin extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();
        // 获取实体编号
        String entityNumber = "";
        // Missing parameters or a blank entity number leave the list empty.
        if (customParams != null) {
            Object param = customParams.get(OrgAdjBillEntityConfigFormPlugin.PARAM_KEY_ENTITY_NUMBER);
            if (param != null) {
                entityNumber = param.toString();
            }
        }
        if (StringUtils.isBlank(entityNumber)) {
            return;
        }
        this.parseEntityFields(entityNumber);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        OperationResult operationResult = eventArgs.getOperationResult();
        if (operationResult != null && operationResult.isSuccess() && StringUtils.equals(eventArgs.getOperateKey(), "donothing_confirm")) {
            // With no row selected nothing is returned to the parent.
            int[] selectRows = ((EntryGrid) this.getControl("entryentity")).getSelectRows();
            if (selectRows == null || selectRows.length == 0) {
                return;
            }
            DynamicObjectCollection entryDynCol = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            List<FieldInfoBO> selectedFields = Lists.newArrayListWithExpectedSize(selectRows.length);
            for (int selectRow : selectRows) {
                // Selected row indices are positions in entryentity, and fieldprops turns back
                // into the FieldInfoBO that addToShowExtFieldsEntry serialized.
                selectedFields.add(JSON.parseObject(entryDynCol.get(selectRow).getString("fieldprops"), FieldInfoBO.class));
            }
            this.getView().returnDataToParent(selectedFields);
        }
    }

    /**
     * 解析实体字段
     *
     * @param entityNum 实体编号
     */
    private void parseEntityFields(String entityNum) {
        List<EntityItem<?>> allItems = MetadataUtils.getAllEntityItems(entityNum);
        // Items are keyed by element id rather than field key, because a field's parentId refers
        // to an element id.
        Map<String, ? extends EntityItem<?>> itemMap = allItems.stream().collect(Collectors.toMap(AbstractElement::getId, item -> item));
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The JSON array from the opener becomes the set of field numbers to exclude.
        Set<String> addedExtFields = JSON.parseObject((String) customParams.get(OrgAdjBillEntityConfigFormPlugin.PARAM_KEY_EXT_FIELDS), Set.class);
        for (EntityItem<?> item : allItems) {
            // 只处理字段
            if (!(item instanceof Field)) {
                continue;
            }
            Field field = (Field) item;
            String isv = field.getIsv();
            // 排除金蝶封装字段、附件字段 已经添加的字段
            if (StringUtils.equals("kingdee", isv) || field instanceof AttachmentField || addedExtFields.contains(field.getKey())) {
                continue;
            }
            // A field whose parent is an EntryEntity is skipped, so only fields outside entry
            // entities are offered; a parent id not found among the items keeps the field.
            String parentId = field.getParentId();
            if (StringUtils.isNotEmpty(parentId) && itemMap.containsKey(parentId)) {
                if (itemMap.get(parentId) instanceof EntryEntity) {
                    continue;
                }
            }
            this.addToShowExtFieldsEntry(field);
        }
    }

    /**
     * 添加扩展字段分录
     *
     * @param field Field
     */
    private void addToShowExtFieldsEntry(Field field) {
        // Appends a row and stores both the display columns and the serialized FieldInfoBO that
        // confirmation sends back to the parent.
        int rowIndex = this.getModel().createNewEntryRow("entryentity");
        this.getModel().setValue("fieldnumber", field.getKey(), rowIndex);
        this.getModel().setValue("fieldname", field.getName(), rowIndex);
        this.getModel().setValue("fieldtype", field.getClass().getSimpleName(), rowIndex);
        FieldInfoBO fieldInfoBO = new FieldInfoBO(field.getKey(), field.getName(), field.getClass().getSimpleName(), field.isMustInput(), field.getIsv(), "0");
        this.getModel().setValue("fieldprops", JSON.toJSONString(fieldInfoBO), rowIndex);
    }
}
