package kd.hdtc.hrec.business.common.resolver;

import java.util.ArrayList;
import java.util.List;

import kd.hdtc.hrec.business.common.model.RelatedFormMetadata;

/**
 * 内嵌表单元数据解析：the entity and the business objects related to it or embedded in it.
 */
public class EmbedFormMetadataResolver {
    private final String originalEntityNumber;

    public EmbedFormMetadataResolver(String originalEntityNumber) {
        this.originalEntityNumber = originalEntityNumber;
    }

    public List<RelatedFormMetadata> resolve() {
        return new ArrayList<>();
    }
}
