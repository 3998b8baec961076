// Host stand-in: a search box; text a user enters reaches its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private final List<SearchEnterListener> listeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        listeners.add(listener);
    }

    /** A user enters text. */
    public void enter(String text) {
        SearchEnterEvent e = new SearchEnterEvent(this, text);
        new ArrayList<>(listeners).forEach(listener -> listener.search(e));
    }
}
