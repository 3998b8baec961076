// Host stand-in: the grid of a tree entry, whose rows can be expanded or collapsed.
package kd.bos.form.control;

import java.util.Set;
import java.util.TreeSet;

public class TreeEntryGrid extends EntryGrid {
    private final Set<Integer> expanded = new TreeSet<>();
    private boolean collapse = true;

    public void expand(int row) {
        expanded.add(row);
    }

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }

    public Set<Integer> getExpandedRows() {
        return expanded;
    }

    public boolean isCollapse() {
        return collapse;
    }
}
