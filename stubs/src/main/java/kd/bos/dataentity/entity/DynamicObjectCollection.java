// Host stand-in: the rows of an entry, each knowing its collection so that its seq follows its place.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final DynamicObjectType itemType;

    public DynamicObjectCollection() {
        this(new DynamicObjectType(""), null);
    }

    public DynamicObjectCollection(DynamicObjectType itemType, Object parent) {
        // The parent is ignored in this stub; the platform's collection keeps it as its parent.
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicObjectType() {
        return itemType;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        row.collection = this;
        return super.add(row);
    }

    @Override
    public void add(int index, DynamicObject row) {
        row.collection = this;
        super.add(index, row);
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        rows.forEach(row -> row.collection = this);
        return super.addAll(rows);
    }
}
