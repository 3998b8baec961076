// Sibling-app replacement: metadata lookups of the sibling app, over the platform's metadata store.
package kd.hdtc.hrdbs.common.util.platform;

import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;

public class MetadataUtils {
    public static FormMetadata getFormMetadataByNumber(String number) {
        return (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(number, MetaCategory.Form), MetaCategory.Form);
    }
}
