// Host stand-in: the settings of a mirror control: the source form and entity it mirrors, the
// joins, the filter, write-back and the mirrored fields (JSON).
package kd.bos.ext.hr.metadata.form.control.mirror;

public class MirrorFieldParam {
    private String srcFormId;
    private String srcFormNumber;
    private String srcEntityNumber;
    private String mirrorType;
    private String mirContainerId;
    private String leftJoinField;
    private String rightJoinField;
    private String mirrorFields;
    private String mirPkFieldId;
    private String writebackType;
    private String operationKeys;
    private String filter;
    private boolean loadMirDataEnabled;
    private boolean writebackEnabled;

    public String getSrcFormId() {
        return srcFormId;
    }

    public String getSrcFormNumber() {
        return srcFormNumber;
    }

    public void setSrcFormNumber(String srcFormNumber) {
        this.srcFormNumber = srcFormNumber;
    }

    public String getSrcEntityNumber() {
        return srcEntityNumber;
    }

    public void setSrcEntityNumber(String srcEntityNumber) {
        this.srcEntityNumber = srcEntityNumber;
    }

    public String getMirrorType() {
        return mirrorType;
    }

    public void setMirrorType(String mirrorType) {
        this.mirrorType = mirrorType;
    }

    public String getMirContainerId() {
        return mirContainerId;
    }

    public String getLeftJoinField() {
        return leftJoinField;
    }

    public String getRightJoinField() {
        return rightJoinField;
    }

    public String getMirrorFields() {
        return mirrorFields;
    }

    public void setMirrorFields(String mirrorFields) {
        this.mirrorFields = mirrorFields;
    }

    public String getMirPkFieldId() {
        return mirPkFieldId;
    }

    public String getWritebackType() {
        return writebackType;
    }

    public void setWritebackType(String writebackType) {
        this.writebackType = writebackType;
    }

    public String getOperationKeys() {
        return operationKeys;
    }

    public String getFilter() {
        return filter;
    }

    public boolean isLoadMirDataEnabled() {
        return loadMirDataEnabled;
    }

    public void setLoadMirDataEnabled(boolean loadMirDataEnabled) {
        this.loadMirDataEnabled = loadMirDataEnabled;
    }

    public boolean isWritebackEnabled() {
        return writebackEnabled;
    }

    public void setWritebackEnabled(boolean writebackEnabled) {
        this.writebackEnabled = writebackEnabled;
    }
}
