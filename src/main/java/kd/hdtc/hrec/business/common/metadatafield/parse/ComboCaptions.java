package kd.hdtc.hrec.business.common.metadatafield.parse;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * The caption of a value among the items of a combo field of a dialog, as the dialog shows it.
 */
final class ComboCaptions {
    private ComboCaptions() {
    }

    static String of(String formId, String comboKey, String value) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(formId);
        IDataEntityProperty combo = type == null ? null : type.getProperties().get(comboKey);
        if (combo instanceof ComboProp) {
            for (ValueMapItem item : ((ComboProp) combo).getComboItems()) {
                if (item.getValue().equals(value)) {
                    return item.getName().getLocaleValue();
                }
            }
        }
        return null;
    }
}
