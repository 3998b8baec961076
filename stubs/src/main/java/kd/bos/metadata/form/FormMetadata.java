// Host stand-in: the designer metadata of a form: its app, entity, model type, the form it
// extends and its control elements.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.AbstractMetadata;

public class FormMetadata extends AbstractMetadata {
    private String bizappNumber;
    private String entityId;
    private String modelType;
    private String masterId;
    private final List<ControlAp<?>> items = new ArrayList<>();

    public String getBizappNumber() {
        return bizappNumber;
    }

    public void setBizappNumber(String bizappNumber) {
        this.bizappNumber = bizappNumber;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    /** For an extension, the id of the form it extends. */
    public String getMasterId() {
        return masterId;
    }

    public void setMasterId(String masterId) {
        this.masterId = masterId;
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
