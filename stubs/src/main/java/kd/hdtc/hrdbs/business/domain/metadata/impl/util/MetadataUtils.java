// Sibling-app replacement: extension metadata of a form for the current ISV.
package kd.hdtc.hrdbs.business.domain.metadata.impl.util;

import java.util.Comparator;

import kd.bos.isv.ISVService;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;

public class MetadataUtils {
    /** The number of the current ISV's most derived extension of the form, else the number itself. */
    public static String getExtMetaNumber(String number) {
        String extNumber = getExtMetaNumber(number, true);
        return extNumber == null ? number : extNumber;
    }

    /** The number of the current ISV's most derived extension of the form, else null. */
    public static String getExtMetaNumber(String number, boolean onlyExtension) {
        String id = MetadataDao.getIdByNumber(number, MetaCategory.Form);
        if (id == null) {
            return null;
        }
        String isv = ISVService.getISVInfo().getId();
        return MetadataDao.getFormIdsOfEntity(id).stream()
                .map(formId -> (FormMetadata) MetadataDao.readRuntimeMeta(formId, MetaCategory.Form))
                .filter(form -> form.getMasterId() != null && isv.equals(form.getIsv()))
                .max(Comparator.comparingInt(form -> form.getInheritPath().length()))
                .map(FormMetadata::getKey).orElse(null);
    }
}
