// Host stand-in: the main entity item of entity metadata, with its table.
package kd.bos.metadata.entity;

public class MainEntity extends BaseEntity {
    private String tableName;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
}
