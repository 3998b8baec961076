// Host stand-in: reads the form registry (forms.json on the class path), the platform's form
// metadata in its plainest form: per form id its kind (form, bill or list), its plug-ins in order,
// its fields and entries, and the controls that need a type of their own.
//   "fields": {"key": "text|bool|int|long|decimal|date|combo|mulcombo|basedata:<entity>|mulbasedata:<entity>"}
//   or {"key": {"type": "combo", "name": "display name", "items": {"value": "caption"}, "default": value}}
//   "entries": {"entrykey": {<fields>}}; "controls": {"key": "TreeView"}, a container naming its
//   items ("Container:a,b"); "table" is the entity's table (the alias of its type); a list names its "bill",
//   and a bill's "listPlugins" serve a list opened on it. "operations": {"opkey": "deleteentry:<entry>"}
//   names an operation that does the platform's own work once its plug-ins let it (other keys do nothing).
//   "actions": {"controlkey": "showform:<form id>"} is a control's own click action: it opens that form
//   modally as a child of the page.
package kd.bos.mvc;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;

public class FormRegistry {
    private static Map<String, FormDef> forms;

    public static class FormDef {
        public String formId;
        public String kind;
        public String bill;
        public List<String> plugins = new ArrayList<>();
        public List<String> listPlugins = new ArrayList<>();
        public MainEntityType entityType;
        public Map<String, String> controls = new HashMap<>();
        public Map<String, String> operations = new HashMap<>();
        public Map<String, String> actions = new HashMap<>();
    }

    public static synchronized FormDef get(String formId) {
        if (forms == null) {
            forms = load();
        }
        return formId == null ? null : forms.get(formId);
    }

    private static Map<String, FormDef> load() {
        try (InputStream in = FormRegistry.class.getResourceAsStream("/forms.json")) {
            JSONObject all = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            Map<String, FormDef> defs = new HashMap<>();
            all.forEach((formId, value) -> defs.put(formId, parse(formId, (JSONObject) value)));
            return defs;
        } catch (IOException e) {
            throw new IllegalStateException("form registry not readable", e);
        }
    }

    private static FormDef parse(String formId, JSONObject json) {
        FormDef def = new FormDef();
        def.formId = formId;
        def.kind = json.getString("kind");
        def.bill = json.getString("bill");
        if (json.containsKey("plugins")) {
            def.plugins = json.getJSONArray("plugins").toJavaList(String.class);
        }
        if (json.containsKey("listPlugins")) {
            def.listPlugins = json.getJSONArray("listPlugins").toJavaList(String.class);
        }
        def.entityType = new MainEntityType(formId);
        def.entityType.setAlias(json.getString("table"));
        addFields(def.entityType, json.getJSONObject("fields"));
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            entries.forEach((key, fields) -> {
                DynamicProperty entry = new DynamicProperty(key, "entry");
                entry.setItemType(new DynamicObjectType(key));
                addFields(entry.getItemType(), (JSONObject) fields);
                def.entityType.addProperty(entry);
            });
        }
        JSONObject controls = json.getJSONObject("controls");
        if (controls != null) {
            controls.forEach((key, type) -> def.controls.put(key.toLowerCase(), (String) type));
        }
        JSONObject operations = json.getJSONObject("operations");
        if (operations != null) {
            operations.forEach((key, type) -> def.operations.put(key, (String) type));
        }
        JSONObject actions = json.getJSONObject("actions");
        if (actions != null) {
            actions.forEach((key, action) -> def.actions.put(key.toLowerCase(), (String) action));
        }
        return def;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        if (fields == null) {
            return;
        }
        fields.forEach((key, spec) -> {
            JSONObject detail = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
            String[] kindAndRef = (spec instanceof String ? (String) spec : detail.getString("type")).split(":", 2);
            String kind = kindAndRef[0];
            DynamicProperty property = kind.endsWith("combo") ? new ComboProp(key, kind) : new DynamicProperty(key, kind);
            property.setRefEntity(kindAndRef.length > 1 ? kindAndRef[1] : detail.getString("ref"));
            property.setDefaultValue(detail.get("default"));
            if (detail.containsKey("name")) {
                property.setDisplayName(new LocaleString(detail.getString("name")));
            }
            JSONObject items = detail.getJSONObject("items");
            if (items != null) {
                items.forEach((value, caption) -> ((ComboProp) property).getComboItems()
                        .add(new ValueMapItem(null, value, new LocaleString((String) caption))));
            }
            type.addProperty(property);
        });
    }
}
