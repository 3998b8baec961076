// Host stand-in: the ids of the layout forms of a business object: the forms of its entity and
// the extensions of those forms.
package kd.bos.newdevportal.page;

import java.util.List;

import kd.bos.metadata.dao.MetadataDao;

public class BizObjectLayoutPageUtils {
    public static List<String> getExtFormIds(String entityId) {
        return MetadataDao.getFormIdsOfEntity(entityId);
    }
}
