// Sibling-app replacement: metadata records of the sibling app.
package kd.hdtc.hrdbs.business.domain.metadata.entity;

import java.util.Optional;

import kd.hdtc.hrdbs.business.domain.metadata.impl.bo.MetadataBo;

public interface IMetadataEntityService {
    /** The current ISV's extension of the form, if there is one. */
    Optional<MetadataBo> getIsvMetadataBo(String formId);
}
