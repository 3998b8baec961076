/*
 * Holds the metadata numbers and preset records a step wrote and rebuilds them from the stored
 * JSON, so readers get empty lists rather than null.
 */
package kd.hdtc.hrec.business.domain.taskoperate.bo;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

/**
 * The result of a task detail or business entity record, kept as JSON in its result field:
 * {"metadata": [{"metadataNumber": ...}], "presetData": [{"number": ..., "idList": [{"id": ...}]}]}.
 */
public class DataResultBo {
    private List<MetadataDataResultBo> metadata = new ArrayList<>();
    private List<PresetDataResultBo> presetData = new ArrayList<>();

    public List<MetadataDataResultBo> getMetadata() {
        return metadata;
    }

    /**
     * A null list is replaced by an empty one, as in setPresetData, so both getters never return
     * null.
     */
    public void setMetadata(List<MetadataDataResultBo> metadata) {
        this.metadata = metadata == null ? new ArrayList<>() : metadata;
    }

    public List<PresetDataResultBo> getPresetData() {
        return presetData;
    }

    public void setPresetData(List<PresetDataResultBo> presetData) {
        this.presetData = presetData == null ? new ArrayList<>() : presetData;
    }

    /**
     * Each call parses the text again, so reading both lists parses it twice.
     */
    public static List<PresetDataResultBo> analysisJsonToData(String resultJson) {
        return parse(resultJson).getPresetData();
    }

    public static List<MetadataDataResultBo> analysisJsonToMeta(String resultJson) {
        return parse(resultJson).getMetadata();
    }

    private static DataResultBo parse(String resultJson) {
        // Null or empty text, or JSON that parses to null, yields a fresh empty result.
        DataResultBo result = resultJson == null || resultJson.isEmpty() ? null : JSON.parseObject(resultJson, DataResultBo.class);
        return result == null ? new DataResultBo() : result;
    }
}
