// Host stand-in: a bill status field element: its statuses and the default one.
package kd.bos.metadata.entity.commonfield;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BillStatusField extends Field<DynamicProperty> {
    private List<BillStatusItem> statusItems = new ArrayList<>();
    private String defValue;

    public List<BillStatusItem> getStatusItems() {
        return statusItems;
    }

    public void setStatusItems(List<BillStatusItem> statusItems) {
        this.statusItems = statusItems;
    }

    public String getDefValue() {
        return defValue;
    }

    public void setDefValue(String defValue) {
        this.defValue = defValue;
    }

    /** One status: its key, its name and the operation that clears it. */
    public static class BillStatusItem {
        private String statusKey;
        private String statusName;
        private String clearOperationKey;

        public BillStatusItem() {
        }

        public BillStatusItem(String statusKey, String statusName, String clearOperationKey) {
            this.statusKey = statusKey;
            this.statusName = statusName;
            this.clearOperationKey = clearOperationKey;
        }

        public String getStatusKey() {
            return statusKey;
        }

        public String getStatusName() {
            return statusName;
        }

        public String getClearOperationKey() {
            return clearOperationKey;
        }
    }
}
