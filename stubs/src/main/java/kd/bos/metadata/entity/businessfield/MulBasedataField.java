// Host stand-in: a multiple base-data field element, kept in a table of its own.
package kd.bos.metadata.entity.businessfield;

public class MulBasedataField extends BasedataField {
    private String tableName;

    public String getTableName() {
        return tableName;
    }
}
