/*
 * One {"id": ...} item of idList; the key keeps the type parsing gave it.
 */
package kd.hdtc.hrec.business.domain.taskoperate.bo;

/**
 * 预置数据：一条记录的主键
 */
public class PresetDataBo {
    private Object id;

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }
}
