// Host stand-in: the model of a page. setValue converts what it is given by the field's kind (a
// basedata field takes a record or its pk) and, once the page is open and outside
// beginInit/endInit, tells the page's plug-ins through propertyChanged. A key "entry.field", or a
// field an entry declares, is a cell of that entry. New data and new rows take their fields' defaults.
package kd.bos.entity.datamodel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public abstract class AbstractFormDataModel implements IDataModel {
    private final DynamicObjectType type;
    private DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Set<String> changes = new LinkedHashSet<>();
    private Consumer<PropertyChangedArgs> changeListener;
    private int initDepth;

    protected AbstractFormDataModel(DynamicObjectType type) {
        this.type = type;
        this.dataEntity = withDefaults(new DynamicObject(type));
    }

    /** Called by the page once it is open: from then on, changes reach the plug-ins. */
    public void setChangeListener(Consumer<PropertyChangedArgs> changeListener) {
        this.changeListener = changeListener;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        // includeEntry is ignored and the same record comes back, as this stub holds every entry
        // row; on the platform the flag says whether entry data is included.
        return dataEntity;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        String[] cell = locate(key);
        DynamicObjectType owner = cell[0] == null ? type : itemType(cell[0]);
        IDataEntityProperty property = owner.getProperties().get(cell[1]);
        return property != null ? property : new DynamicProperty(cell[1], "text");
    }

    @Override
    public Object getValue(String key) {
        String[] cell = locate(key);
        return cell[0] == null ? dataEntity.get(cell[1]) : getValue(key, getEntryCurrentRowIndex(cell[0]));
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        String[] cell = locate(key);
        if (cell[0] == null) {
            return dataEntity.get(cell[1]);
        }
        DynamicObjectCollection rows = getEntryEntity(cell[0]);
        return rowIndex < 0 || rowIndex >= rows.size() ? null : rows.get(rowIndex).get(cell[1]);
    }

    @Override
    public void setValue(String key, Object value) {
        String[] cell = locate(key);
        setValue(key, value, cell[0] == null ? -1 : getEntryCurrentRowIndex(cell[0]));
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        String[] cell = locate(key);
        DynamicObject target = cell[0] == null ? dataEntity : getEntryEntity(cell[0]).get(rowIndex);
        IDataEntityProperty property = getProperty(key);
        Object newValue = convert(property, value);
        Object oldValue = target.get(cell[1]);
        target.set(cell[1], newValue);
        if (changeListener != null && initDepth == 0 && !same(oldValue, newValue)) {
            changes.add(cell[1]);
            changeListener.accept(new PropertyChangedArgs(property,
                    new ChangeData[]{new ChangeData(target, cell[0] == null ? -1 : rowIndex, oldValue, newValue)}));
        }
    }

    @Override
    public void setValue(String key, Object value, int rowIndex, int parentRowIndex) {
        // parentRowIndex is ignored, so a sub-entry cell is found by rowIndex alone; the platform
        // uses it to pick the parent row whose sub-entry holds the cell.
        setValue(key, value, rowIndex);
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth--;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rowIndex < 0 || rowIndex >= rows.size() ? null : rows.get(rowIndex);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex, int parentRowIndex) {
        // parentRowIndex is ignored here too, unlike the platform, where it picks the parent row
        // of a sub-entry.
        return getEntryRowEntity(entryKey, rowIndex);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        // The row is added without telling the plug-ins, whereas the platform's model raises
        // row-add events to them.
        withDefaults(rows.addNew());
        setEntryCurrentRowIndex(entryKey, rows.size() - 1);
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            indexes[i] = createNewEntryRow(entryKey);
        }
        return indexes;
    }

    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        int[] indexes = new int[values.getRows().size()];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = createNewEntryRow(entryKey);
            DynamicObject row = getEntryEntity(entryKey).get(indexes[i]);
            Object[] cells = values.getRows().get(i);
            for (int f = 0; f < values.getFields().size() && f < cells.length; f++) {
                row.set(values.getFields().get(f), cells[f]);
            }
        }
        return indexes;
    }

    /** Inserts a new row right after the row at rowIndex (past the end: appends); gives its index. */
    @Override
    public int insertEntryRow(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int index = Math.max(0, Math.min(rowIndex + 1, rows.size()));
        rows.add(index, withDefaults(new DynamicObject(rows.getDynamicObjectType())));
        setEntryCurrentRowIndex(entryKey, index);
        return index;
    }

    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        // The row is removed without telling the plug-ins, whereas the platform's model raises
        // row-delete events to them.
        getEntryEntity(entryKey).remove(rowIndex);
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            rows.remove(sorted[i]);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey.toLowerCase());
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        // the entry collections are live: nothing to copy
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = getEntryRowCount(entryKey);
        Integer current = currentRows.get(entryKey.toLowerCase());
        return current != null && current < size ? current : size > 0 ? 0 : -1;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey.toLowerCase(), rowIndex);
    }

    @Override
    public boolean getDataChanged() {
        return !changes.isEmpty();
    }

    @Override
    public void setDataChanged(boolean changed) {
        // Passing true does nothing here, so getDataChanged stays false until a heard setValue
        // changes a value; on the platform true marks the data changed.
        if (!changed) {
            changes.clear();
        }
    }

    @Override
    public String getChangeDesc() {
        return String.join(",", changes);
    }

    /** {entry or null, field}: an "entry.field" key, or the entry that declares the field. */
    private String[] locate(String key) {
        int dot = key.indexOf('.');
        if (dot > 0 && itemType(key.substring(0, dot)) != null) {
            return new String[]{key.substring(0, dot), key.substring(dot + 1)};
        }
        DynamicProperty entry = type.findEntryOf(key);
        return new String[]{entry == null ? null : entry.getName(), key};
    }

    private DynamicObjectType itemType(String entryKey) {
        IDataEntityProperty property = type.getProperties().get(entryKey);
        return property instanceof DynamicProperty ? ((DynamicProperty) property).getItemType() : null;
    }

    /** A new record or row starts with the default values its fields declare. */
    private static DynamicObject withDefaults(DynamicObject row) {
        row.getDynamicObjectType().getProperties().forEach(property -> {
            if (property instanceof DynamicProperty && ((DynamicProperty) property).getDefaultValue() != null) {
                row.set(property.getName(), ((DynamicProperty) property).getDefaultValue());
            }
        });
        return row;
    }

    private static Object convert(IDataEntityProperty property, Object value) {
        String ref = property instanceof DynamicProperty ? ((DynamicProperty) property).getRefEntity() : null;
        if (ref != null && value != null && !(value instanceof DynamicObject) && "basedata".equals(((DynamicProperty) property).getKind())) {
            return BusinessDataServiceHelper.loadSingle(value, ref);
        }
        return value;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        return Objects.equals(a, b);
    }
}
