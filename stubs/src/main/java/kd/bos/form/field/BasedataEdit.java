// Host stand-in: the control of a base-data field. A user opening its picker asks the listeners
// first, and the picker lists the records of the referenced entity that the filters select.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    /** A user opens the picker: the records it lists, or null when a listener cancels it. */
    public List<DynamicObject> showF7() {
        DynamicProperty property = (DynamicProperty) getProperty();
        ListShowParameter list = new ListShowParameter();
        list.setBillFormId(property.getRefEntity());
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, property, list);
        listeners.forEach(listener -> listener.beforeF7Select(e));
        if (e.isCancel()) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>(e.getCustomQFilters());
        filters.addAll(list.getListFilterParameter().getQFilters());
        return DataStore.query(property.getRefEntity(), filters.toArray(new QFilter[0]));
    }
}
