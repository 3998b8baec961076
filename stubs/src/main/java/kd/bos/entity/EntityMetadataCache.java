// Host stand-in: runtime entity types, by number or by entity metadata id.
package kd.bos.entity;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.servicehelper.MetadataServiceHelper;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String number) {
        return MetadataServiceHelper.getDataEntityType(number);
    }

    public static MainEntityType getDataEntityTypeById(String id) {
        AbstractMetadata metadata = MetadataDao.readRuntimeMeta(id, MetaCategory.Entity);
        return metadata == null ? null : MetadataServiceHelper.getDataEntityType(metadata.getKey());
    }
}
