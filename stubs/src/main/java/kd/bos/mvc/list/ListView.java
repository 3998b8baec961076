// Host stand-in: the page of a list. Its rows are the records of its bill form that the filters
// select: those it was opened with and those its plug-ins give in setFilter. Rows can be selected,
// and an operation sees the selection.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.FormRegistry.FormDef;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView {
    private final List<QFilter> filters = new ArrayList<>();
    private final ListSelectedRowCollection selection = new ListSelectedRowCollection();

    public ListView(FormDef def) {
        super(def);
    }

    public String getBillFormId() {
        return getFormShowParameter() instanceof ListShowParameter
                && ((ListShowParameter) getFormShowParameter()).getBillFormId() != null
                ? ((ListShowParameter) getFormShowParameter()).getBillFormId() : def.bill;
    }

    @Override
    public String getEntityId() {
        return getBillFormId();
    }

    @Override
    protected void loadData(EventObject e) {
        List<QFilter> given = new ArrayList<>();
        if (getFormShowParameter() instanceof ListShowParameter) {
            given.addAll(((ListShowParameter) getFormShowParameter()).getListFilterParameter().getQFilters());
        }
        SetFilterEvent event = new SetFilterEvent(this, given);
        plugins.stream().filter(AbstractListPlugin.class::isInstance)
                .forEach(plugin -> ((AbstractListPlugin) plugin).setFilter(event));
        filters.addAll(event.getQFilters());
        filters.addAll(event.getCustomQFilters());
    }

    /** The records the list shows. */
    public List<DynamicObject> getRows() {
        return DataStore.query(getBillFormId(), filters.toArray(new QFilter[0]));
    }

    /** A user's selection of rows, by index. */
    public void selectRows(int... indexes) {
        List<DynamicObject> rows = getRows();
        selection.clear();
        for (int index : indexes) {
            selection.add(new ListSelectedRow(rows.get(index).getPkValue()));
        }
    }

    @Override
    protected ListSelectedRowCollection selectedRows() {
        return selection;
    }
}
