/*
 * One item of the result's metadata list; its single property maps to the metadataNumber key.
 */
package kd.hdtc.hrec.business.domain.taskoperate.bo;

/**
 * 元数据结果：写入的元数据编码
 */
public class MetadataDataResultBo {
    private String metadataNumber;

    public String getMetadataNumber() {
        return metadataNumber;
    }

    public void setMetadataNumber(String metadataNumber) {
        this.metadataNumber = metadataNumber;
    }
}
