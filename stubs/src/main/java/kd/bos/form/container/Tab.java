// Host stand-in: a tab control; activating a page selects it, which reaches the listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private final List<TabSelectListener> listeners = new ArrayList<>();

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    public void activeTab(String tabKey) {
        TabSelectEvent e = new TabSelectEvent(this, tabKey);
        new ArrayList<>(listeners).forEach(listener -> listener.tabSelected(e));
    }
}
