// Host stand-in: an assistant-data field element: the assistant group it takes its items from.
package kd.bos.metadata.entity.businessfield;

import kd.bos.dataentity.entity.LocaleString;

public class AssistantField extends BasedataField {
    private String asstTypeId;
    private LocaleString asstTypeName;

    public String getAsstTypeId() {
        return asstTypeId;
    }

    public void setAsstTypeId(String asstTypeId) {
        this.asstTypeId = asstTypeId;
    }

    public LocaleString getAsstTypeName() {
        return asstTypeName;
    }

    public void setAsstTypeName(LocaleString asstTypeName) {
        this.asstTypeName = asstTypeName;
    }
}
