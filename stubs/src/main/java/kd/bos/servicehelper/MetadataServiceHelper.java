// Host stand-in: the runtime entity type of a number: derived from the saved entity metadata, else
// the type of a form of the form registry; null when neither has it.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.mvc.FormRegistry;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String number) {
        EntityMetadata metadata = (EntityMetadata) MetadataDao.readRuntimeMeta(
                MetadataDao.getIdByNumber(number, MetaCategory.Entity), MetaCategory.Entity);
        if (metadata != null) {
            return toEntityType(metadata);
        }
        FormRegistry.FormDef def = FormRegistry.get(number);
        return def == null ? null : def.entityType;
    }

    private static MainEntityType toEntityType(EntityMetadata metadata) {
        MainEntityType type = new MainEntityType(metadata.getKey());
        type.setDisplayName(metadata.getName() == null ? new LocaleString(metadata.getKey()) : metadata.getName());
        MainEntity root = metadata.getRootEntity();
        type.setAlias(root == null ? null : root.getTableName());
        return type;
    }
}
