// Host stand-in: the designer metadata of a form: its app, entity and control elements.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.AbstractMetadata;

public class FormMetadata extends AbstractMetadata {
    private String bizappNumber;
    private String entityId;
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

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
