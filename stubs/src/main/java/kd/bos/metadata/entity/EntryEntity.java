// Host stand-in: an entry element of entity metadata.
package kd.bos.metadata.entity;

public class EntryEntity extends BaseEntity {
    private String tableName;
    private boolean entryMustInput;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public boolean isEntryMustInput() {
        return entryMustInput;
    }

    public void setEntryMustInput(boolean entryMustInput) {
        this.entryMustInput = entryMustInput;
    }
}
