// Host stand-in: hears searches.
package kd.bos.form.control.events;

public interface SearchEnterListener {
    void search(SearchEnterEvent e);
}
