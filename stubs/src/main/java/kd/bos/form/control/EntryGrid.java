// Host stand-in: the grid of an entry. A user's row click selects the row, makes it the model's
// current row and reaches the row-click listeners; a hyperlink click reaches its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int... rows) {
        selectRows = rows.clone();
        if (rows.length > 0) {
            getView().getModel().setEntryCurrentRowIndex(getKey(), rows[0]);
        }
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    /** A user's click on a row. */
    public void rowClick(int row) {
        selectRows(row);
        RowClickEvent e = new RowClickEvent(this, row);
        new ArrayList<>(rowClickListeners).forEach(listener -> listener.entryRowClick(e));
    }

    /** A user's click on the hyperlink of a cell. */
    public void hyperLinkClick(String fieldName, int row) {
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, fieldName, row);
        new ArrayList<>(hyperLinkListeners).forEach(listener -> listener.hyperLinkClick(e));
    }
}
