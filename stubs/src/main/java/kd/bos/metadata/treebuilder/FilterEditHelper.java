// Host stand-in: the filter editor (form bos_filtereditor, which returns the filter as JSON) and
// the readable text of a filter: "field compare value" per row, joined with " and ".
package kd.bos.metadata.treebuilder;

import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class FilterEditHelper {
    public static String tranCondition(MainEntityType type, FilterCondition condition) {
        if (condition == null) {
            return "";
        }
        return condition.getFilterRow().stream().map(row -> {
            IDataEntityProperty property = type == null ? null : type.getProperties().get(row.getFieldName());
            String field = property == null ? row.getFieldName() : property.getDisplayName().getLocaleValue();
            return field + " " + row.getCompareType() + " " + row.getValue();
        }).collect(Collectors.joining(" and "));
    }

    public static void showFilterConditionEdit(IFormView view, String entityNumber, FilterFieldBuildOption option,
                                               FilterCondition condition, CloseCallBack callBack) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_filtereditor");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("entityNumber", entityNumber);
        parameter.setCustomParam("filter", condition == null ? null : SerializationUtils.toJsonString(condition));
        parameter.setCloseCallBack(callBack);
        view.showForm(parameter);
    }
}
