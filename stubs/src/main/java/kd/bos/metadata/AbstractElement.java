// Host stand-in: an element of designer metadata: id, key, name, ISV and whether it is inherited.
package kd.bos.metadata;

import kd.bos.dataentity.entity.LocaleString;

public class AbstractElement {
    private String id;
    private String key;
    private LocaleString name;
    private String isv;
    private Boolean inherit = Boolean.FALSE;
    private String parentId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public Boolean isInherit() {
        return inherit;
    }

    public void setInherit(Boolean inherit) {
        this.inherit = inherit;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }
}
