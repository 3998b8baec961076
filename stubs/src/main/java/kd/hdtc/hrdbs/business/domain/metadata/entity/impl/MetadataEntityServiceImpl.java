// Sibling-app replacement: metadata records of the sibling app, over the platform's metadata store.
package kd.hdtc.hrdbs.business.domain.metadata.entity.impl;

import java.util.Optional;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.hdtc.hrdbs.business.domain.metadata.entity.IMetadataEntityService;
import kd.hdtc.hrdbs.business.domain.metadata.impl.bo.MetadataBo;
import kd.hdtc.hrdbs.business.domain.metadata.impl.util.MetadataUtils;

public class MetadataEntityServiceImpl implements IMetadataEntityService {
    /** The form is named by its id or its number. */
    @Override
    public Optional<MetadataBo> getIsvMetadataBo(String formId) {
        String id = MetadataDao.getIdByNumber(formId, MetaCategory.Form);
        AbstractMetadata form = MetadataDao.readRuntimeMeta(id == null ? formId : id, MetaCategory.Form);
        String extNumber = form == null ? null : MetadataUtils.getExtMetaNumber(form.getKey(), true);
        return Optional.ofNullable(extNumber).map(number -> new MetadataBo(MetadataDao.getIdByNumber(number, MetaCategory.Form)));
    }
}
