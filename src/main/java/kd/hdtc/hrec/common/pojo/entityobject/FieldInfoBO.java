/*
 * Describes one entity field: key, localized name, type, required flag, ISV and status. It is
 * filled either by setters after the empty constructor or all at once.
 */
package kd.hdtc.hrec.common.pojo.entityobject;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 字段信息：a field of an entity as it is chosen for import.
 */
public class FieldInfoBO {
    private String fieldNumber;
    /**
     * Localized, unlike the other texts, which are plain strings.
     */
    private LocaleString fieldName;
    private String fieldType;
    /**
     * Primitive, so it is never null and reads false until set.
     */
    private boolean mustInput;
    private String fieldIsv;
    /**
     * Status is plain text; no values are checked here.
     */
    private String fieldStatus;

    /**
     * Leaves mustInput false and every other property null.
     */
    public FieldInfoBO() {
    }

    /**
     * Takes the six values in field order and keeps the name object as given, not a copy.
     */
    public FieldInfoBO(String fieldNumber, LocaleString fieldName, String fieldType, boolean mustInput, String fieldIsv,
                       String fieldStatus) {
        this.fieldNumber = fieldNumber;
        this.fieldName = fieldName;
        this.fieldType = fieldType;
        this.mustInput = mustInput;
        this.fieldIsv = fieldIsv;
        this.fieldStatus = fieldStatus;
    }

    public String getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(String fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    public LocaleString getFieldName() {
        return fieldName;
    }

    public void setFieldName(LocaleString fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public String getFieldIsv() {
        return fieldIsv;
    }

    public void setFieldIsv(String fieldIsv) {
        this.fieldIsv = fieldIsv;
    }

    public String getFieldStatus() {
        return fieldStatus;
    }

    public void setFieldStatus(String fieldStatus) {
        this.fieldStatus = fieldStatus;
    }
}
