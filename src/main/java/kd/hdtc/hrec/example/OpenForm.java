/*
 * Runs one form from the command line. Arguments are read left to right into a show parameter, and
 * record files are saved as they are met. Then the form is opened and its view tree printed depth
 * first.
 */
package kd.hdtc.hrec.example;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The start: does the platform's part for one form. It puts the records of an optional JSON file
 * ({"entity": [{record}, ...]}; a nested object is a referenced record, an array of objects an
 * entry) in the data store, opens the form with the custom parameters given as key=value (numbers
 * stay Long, true/false Boolean; pk=... opens a bill on that record) and prints what the page shows.
 * <p>
 * Usage: OpenForm formId [key=value ...] [--records file.json]
 */
public final class OpenForm {
    private OpenForm() {
    }

    /**
     * args[0] is required and taken as the form id; all later arguments are options.
     */
    public static void main(String[] args) throws Exception {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(args[0]);
        for (int i = 1; i < args.length; i++) {
            // Takes the next argument as the file path and skips it; each top-level key names the
            // entity its records are saved to.
            if ("--records".equals(args[i])) {
                JSONObject.parseObject(Files.readString(Path.of(args[++i]))).forEach(OpenForm::saveRecords);
            } else {
                // Split at the first '=' only, e.g. a=b=c gives key a and value b=c.
                String[] pair = args[i].split("=", 2);
                // E.g. n=42 gives Long 42 and f=true gives Boolean true, while True and 4.5 stay
                // text; digits beyond the Long range throw NumberFormatException.
                Object value = pair[1].matches("-?\\d+") ? (Object) Long.valueOf(pair[1])
                        : pair[1].matches("true|false") ? (Object) Boolean.valueOf(pair[1]) : pair[1];
                if ("pk".equals(pair[0])) {
                    parameter.setPkId(value);
                } else {
                    parameter.setCustomParam(pair[0], value);
                }
            }
        }
        // Opened only after every argument is read, so records are saved first even when --records
        // comes last.
        print(FormView.open(parameter), "");
    }

    private static void saveRecords(String entity, Object records) {
        for (Object record : (JSONArray) records) {
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
            fill(object, (JSONObject) record);
            SaveServiceHelper.save(new DynamicObject[]{object});
        }
    }

    /**
     * A nested object fills a fresh holder with no type. An array counts as entry rows only when
     * its first item is an object; otherwise it is set as is, e.g. [] or [1,2].
     */
    private static void fill(DynamicObject object, JSONObject values) {
        values.forEach((key, value) -> {
            if (value instanceof JSONObject) {
                DynamicObject reference = new DynamicObject(null);
                fill(reference, (JSONObject) value);
                object.set(key, reference);
            } else if (value instanceof JSONArray && !((JSONArray) value).isEmpty() && ((JSONArray) value).get(0) instanceof JSONObject) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(key);
                ((JSONArray) value).forEach(row -> fill(rows.addNew(), (JSONObject) row));
            } else {
                // Integer values are widened to Long, like the number arguments.
                object.set(key, value instanceof Integer ? Long.valueOf((Integer) value) : value);
            }
        });
    }

    /**
     * Each child's lines follow its parent's, indented two spaces more per level.
     */
    private static void print(FormView view, String indent) {
        System.out.println(indent + "form " + view.getFormShowParameter().getFormId() + " (" + view.getEntityId() + ")");
        System.out.println(indent + "  values: " + view.getModel().getDataEntity());
        if (view instanceof ListView) {
            System.out.println(indent + "  rows: " + ((ListView) view).getRows());
        }
        printKeys(indent + "  hidden: ", view.getVisibleStates());
        printKeys(indent + "  disabled: ", view.getEnableStates());
        view.getMessages().forEach(message -> System.out.println(indent + "  " + message));
        view.getChildren().forEach(child -> print(child, indent + "  "));
    }

    /**
     * Lists only keys whose state is exactly false; true or missing states are left out.
     */
    private static void printKeys(String label, Map<String, Boolean> states) {
        System.out.println(label + JSON.toJSONString(states.entrySet().stream()
                .filter(state -> Boolean.FALSE.equals(state.getValue())).map(Map.Entry::getKey).toList()));
    }
}
