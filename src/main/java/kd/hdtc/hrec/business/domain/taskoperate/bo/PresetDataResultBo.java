/*
 * One presetData item: an entity number with the keys written to it.
 */
package kd.hdtc.hrec.business.domain.taskoperate.bo;

import java.util.List;

/**
 * 预置数据结果：实体编码和写入的记录
 */
public class PresetDataResultBo {
    private String number;
    /**
     * No default here, unlike the lists of DataResultBo, so idList is null until set.
     */
    private List<PresetDataBo> idList;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public List<PresetDataBo> getIdList() {
        return idList;
    }

    public void setIdList(List<PresetDataBo> idList) {
        this.idList = idList;
    }
}
