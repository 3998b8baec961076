// Host stand-in: what a property tree of an entity type holds.
package kd.bos.metadata.treebuilder;

public class PropTreeBuildOption {
    private boolean includePKField;
    private boolean includeChildEntity;
    private String currentEntity;

    public boolean isIncludePKField() {
        return includePKField;
    }

    public void setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
    }

    public boolean isIncludeChildEntity() {
        return includeChildEntity;
    }

    public void setIncludeChildEntity(boolean includeChildEntity) {
        this.includeChildEntity = includeChildEntity;
    }

    public void setCurrentEntity(String currentEntity) {
        this.currentEntity = currentEntity;
    }

    public void setOnlyPhysicsField(boolean onlyPhysicsField) {
        // every property of the stand-in's types is a physical one
    }

    public void setTestIncludeFiledNumber(boolean testIncludeFiledNumber) {
        // node texts of the stand-in do not carry numbers
    }

    public void setIncludeBDRefProp(boolean includeBDRefProp) {
        // the stand-in's trees do not expand base-data references
    }
}
