package kd.hdtc.hrec.business.common.metadatafield.parse;

import java.util.List;

import kd.bos.metadata.entity.EntityItem;

/**
 * 字段扩展属性解析：the settings of a field type, between its metadata, the JSON config the field
 * tree keeps and the dialog that edits them.
 *
 * @param <T> what the dialog takes as its value: a map, or a list for combo items
 */
public interface IMetaDataFieldParser<T> {
    /** The form id of the dialog that edits the settings. */
    String getMetaDataNumber();

    /** The dialog's value from a config. */
    T parseItems(String config);

    /** The text shown for a config. */
    String parseAlias(String config);

    /** The config of a field, read from its metadata; the other items resolve references. */
    String fieldConfigContent(EntityItem<?> item, List<EntityItem<?>> allItems);
}
