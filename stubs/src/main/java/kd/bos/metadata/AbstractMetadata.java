// Host stand-in: saved designer metadata of a form or an entity.
package kd.bos.metadata;

import kd.bos.dataentity.entity.LocaleString;

public abstract class AbstractMetadata {
    private String id;
    private String key;
    private LocaleString name;
    private String isv;
    private String inheritPath = "";
    private String bizappId;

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

    /** The ids this metadata inherits from, comma-separated. */
    public String getInheritPath() {
        return inheritPath;
    }

    public void setInheritPath(String inheritPath) {
        this.inheritPath = inheritPath;
    }

    public String getBizappId() {
        return bizappId;
    }

    public void setBizappId(String bizappId) {
        this.bizappId = bizappId;
    }
}
