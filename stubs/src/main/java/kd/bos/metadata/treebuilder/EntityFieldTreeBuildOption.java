// Host stand-in: what a field tree of entity items holds.
package kd.bos.metadata.treebuilder;

public class EntityFieldTreeBuildOption {
    private boolean onlyBillHead;
    private boolean includePKField;
    private boolean outTextWithKey;
    private boolean includeBDRefProp;
    private boolean includeChildEntity;

    public boolean isOnlyBillHead() {
        return onlyBillHead;
    }

    public void setOnlyBillHead(boolean onlyBillHead) {
        this.onlyBillHead = onlyBillHead;
    }

    public boolean isIncludePKField() {
        return includePKField;
    }

    public void setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
    }

    public boolean isOutTextWithKey() {
        return outTextWithKey;
    }

    public void setOutTextWithKey(boolean outTextWithKey) {
        this.outTextWithKey = outTextWithKey;
    }

    public void setIncludeBDRefProp(boolean includeBDRefProp) {
        this.includeBDRefProp = includeBDRefProp;
    }

    public void setIncludeChildEntity(boolean includeChildEntity) {
        this.includeChildEntity = includeChildEntity;
    }
}
