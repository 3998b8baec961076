// Host stand-in: a page. FormView.open opens a form id of the form registry as the platform does:
// it creates the form's plug-ins and sends initialize, registerListener, afterCreateNewData (a bill
// opened with a pk loads its record instead), beforeBindData and afterBindData; lists ask setFilter
// first. showForm opens a child the same way; returnDataToParent and close reach the parent's
// closedCallBack; an operation the registry types as deleteentry deletes the selected rows once its
// plug-ins let it, and a control's click action in the registry opens its form. The page records
// what it shows (visible, enabled, messages, children) for the example and the tests, which act as
// the user: click, operate, answer a confirm.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormRegistry;
import kd.bos.mvc.FormRegistry.FormDef;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;

public class FormView implements IFormView {
    private static final Map<String, FormView> PAGES = new ConcurrentHashMap<>();
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.form.container."};
    private static int pageCount;

    protected FormDef def;
    private FormShowParameter parameter;
    private FormView parent;
    private final String pageId = "page" + (++pageCount);
    private final AbstractFormDataModel model;
    private final IPageCache pageCache = new PageCache();
    protected final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<FormView> children = new ArrayList<>();
    private final Map<String, Object> controlMetadata = new HashMap<>();
    private ConfirmCallBackListener pendingConfirm;
    private Object returnData;
    private boolean closed;

    protected FormView(FormDef def) {
        this.def = def;
        this.model = new AbstractFormDataModel(def.entityType) {
        };
    }

    /** Opens a form of the form registry, as the platform does when a user opens it. */
    public static FormView open(FormShowParameter parameter) {
        return open(parameter, null);
    }

    private static FormView open(FormShowParameter parameter, FormView parent) {
        FormDef def = FormRegistry.get(parameter.getFormId());
        List<String> pluginClasses = def == null ? null : def.plugins;
        FormView view;
        if (parameter instanceof ListShowParameter && (def == null || !"list".equals(def.kind))) {
            def = FormRegistry.get(((ListShowParameter) parameter).getBillFormId());
            pluginClasses = def == null ? null : def.listPlugins;
        }
        if (def == null) {
            throw new IllegalArgumentException("form not in the form registry: " + parameter.getFormId());
        }
        if (parameter instanceof ListShowParameter || "list".equals(def.kind)) {
            view = new ListView(def);
        } else {
            view = "bill".equals(def.kind) ? new BillView(def) : new FormView(def);
        }
        view.parameter = parameter;
        view.parent = parent;
        PAGES.put(view.pageId, view);
        for (String pluginClass : pluginClasses) {
            try {
                IFormPlugin plugin = (IFormPlugin) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
                plugin.setView(view);
                view.plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in not created: " + pluginClass, e);
            }
        }
        if (parent != null) {
            parent.children.add(view);
        }
        view.start();
        return view;
    }

    protected void start() {
        EventObject e = new EventObject(this);
        plugins.forEach(IFormPlugin::initialize);
        plugins.forEach(plugin -> plugin.registerListener(e));
        loadData(e);
        plugins.forEach(plugin -> plugin.beforeBindData(e));
        plugins.forEach(plugin -> plugin.afterBindData(e));
        model.setChangeListener(this::firePropertyChanged);
    }

    protected void loadData(EventObject e) {
        Object pk = parameter instanceof BaseShowParameter ? ((BaseShowParameter) parameter).getPkId() : null;
        DynamicObject record = pk == null ? null : DataStore.get(def.formId, pk);
        if (record != null) {
            model.setDataEntity(record);
        } else {
            plugins.forEach(plugin -> plugin.afterCreateNewData(e));
        }
    }

    private void firePropertyChanged(PropertyChangedArgs args) {
        plugins.forEach(plugin -> plugin.propertyChanged(args));
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return def.formId;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key.toLowerCase());
        if (control == null) {
            control = createControl(key.toLowerCase());
            controls.put(key.toLowerCase(), control);
        }
        return (T) control;
    }

    private Control createControl(String key) {
        String[] spec = def.controls.getOrDefault(key, "").split(":", 2);
        String typeName = spec[0].isEmpty() ? null : spec[0];
        if (typeName == null) {
            IDataEntityProperty property = def.entityType.getProperties().get(key);
            if (property == null && def.entityType.findEntryOf(key) != null) {
                property = def.entityType.findEntryOf(key).getItemType().getProperties().get(key);
            }
            typeName = property instanceof DynamicProperty ? controlType(((DynamicProperty) property).getKind()) : "Control";
        }
        for (String pkg : CONTROL_PACKAGES) {
            try {
                Control control = (Control) Class.forName(pkg + typeName).getDeclaredConstructor().newInstance();
                control.setKey(key);
                control.setView(this);
                if (spec.length > 1) {
                    for (String item : spec[1].split(",")) {
                        ((Container) control).getItems().add(getControl(item));
                    }
                }
                return control;
            } catch (ClassNotFoundException ignored) {
                // next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("control type unknown: " + typeName);
    }

    private static String controlType(String kind) {
        switch (kind) {
            case "entry":
                return "EntryGrid";
            case "combo":
            case "mulcombo":
                return "ComboEdit";
            case "basedata":
            case "mulbasedata":
                return "BasedataEdit";
            case "text":
                return "TextEdit";
            default:
                return "FieldEdit";
        }
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getParentViewNoPlugin() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return pageId == null ? null : PAGES.get(pageId);
    }

    /**
     * Only records each key, lower-cased, with its value for isVisible to read back; the
     * platform's view sends the change to the page on the client.
     */
    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key.toLowerCase(), value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key.toLowerCase(), value);
        }
    }

    @Override
    public void setEnable(Boolean value, int rowIndex, String... keys) {
        for (String key : keys) {
            enabled.put(key.toLowerCase() + "#" + rowIndex, value);
        }
    }

    @Override
    public void setFormTitle(LocaleString title) {
        parameter.setCaption(title == null ? null : title.getLocaleValue());
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        open(parameter, this);
    }

    /**
     * Only appends the text with a "message: " prefix to the list that getMessages returns, while
     * the platform shows the message to the user.
     */
    @Override
    public void showMessage(String message) {
        messages.add("message: " + message);
    }

    /**
     * Recorded with an "error: " prefix instead of being shown to the user as a notification.
     */
    @Override
    public void showErrorNotification(String message) {
        messages.add("error: " + message);
    }

    @Override
    public void showTipNotification(String message) {
        messages.add("tip: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        messages.add("success: " + message);
    }

    /**
     * No box is shown: the callback waits in pendingConfirm until answerConfirm gives the reply,
     * and a second call replaces one not yet answered. The platform shows a confirm box and calls
     * back when the user answers it.
     */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack) {
        messages.add("confirm: " + message);
        pendingConfirm = callBack;
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
                            ConfirmCallBackListener callBack) {
        showConfirm(message, options, callBack);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        plugins.forEach(plugin -> plugin.beforeClosed(e));
        if (e.isCancel()) {
            return;
        }
        closed = true;
        PAGES.remove(pageId);
        if (parent != null && parameter.getCloseCallBack() != null && parameter.getCloseCallBack().getPlugin() != null) {
            parameter.getCloseCallBack().getPlugin().closedCallBack(
                    new ClosedCallBackEvent(parent, parameter.getCloseCallBack().getActionId(), returnData));
        }
    }

    @Override
    public void updateView(String key) {
        // the stand-in has no client to refresh
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.put(key.toLowerCase(), metadata);
    }

    /**
     * Records only the command's name and drops its arguments, where the platform sends the
     * command to the client to run.
     */
    @Override
    public void executeClientCommand(String command, Object... args) {
        messages.add("command: " + command);
    }

    @Override
    public void sendFormAction(IFormView view) {
        // the stand-in has no client to send to
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate operate = new FormOperate(operateKey, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selectedRows());
        plugins.forEach(plugin -> plugin.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        String[] type = def.operations.getOrDefault(operateKey, "").split(":", 2);
        if ("deleteentry".equals(type[0])) {
            EntryGrid grid = getControl(type[1]);
            model.deleteEntryRows(type[1], grid.getSelectRows());
            grid.selectRows();
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, result);
        plugins.forEach(plugin -> plugin.afterDoOperation(after));
        return result;
    }

    protected ListSelectedRowCollection selectedRows() {
        return new ListSelectedRowCollection();
    }

    // What follows is the stand-in's own: the user's actions and what the page shows.

    /** A user's click on a control. */
    public void click(String key) {
        getControl(key).click();
        String[] action = def.actions.getOrDefault(key.toLowerCase(), "").split(":", 2);
        if ("showform".equals(action[0])) {
            FormShowParameter child = new FormShowParameter();
            child.setFormId(action[1]);
            child.getOpenStyle().setShowType(ShowType.Modal);
            showForm(child);
        }
    }

    /** A user's answer to the confirm box shown last. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = pendingConfirm;
        pendingConfirm = null;
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
        if (listener.getPlugin() != null) {
            listener.getPlugin().confirmCallBack(e);
        } else {
            plugins.forEach(plugin -> plugin.confirmCallBack(e));
        }
    }

    public boolean isVisible(String key) {
        return !Boolean.FALSE.equals(visible.get(key.toLowerCase()));
    }

    public boolean isEnabled(String key) {
        return !Boolean.FALSE.equals(enabled.get(key.toLowerCase()));
    }

    public boolean isEnabled(String key, int rowIndex) {
        Boolean cell = enabled.get(key.toLowerCase() + "#" + rowIndex);
        return cell != null ? cell : isEnabled(key);
    }

    public Map<String, Boolean> getVisibleStates() {
        return visible;
    }

    public Map<String, Boolean> getEnableStates() {
        return enabled;
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<FormView> getChildren() {
        return children;
    }

    public FormView getLastChild() {
        return children.isEmpty() ? null : children.get(children.size() - 1);
    }

    public Object getControlMetadata(String key) {
        return controlMetadata.get(key.toLowerCase());
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }
}
