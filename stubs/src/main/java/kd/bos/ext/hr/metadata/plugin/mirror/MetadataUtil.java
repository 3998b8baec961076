// Host stand-in: the key of the mirror field of a source field, for an ISV.
package kd.bos.ext.hr.metadata.plugin.mirror;

public class MetadataUtil {
    public static String getItemExtKey(String srcFieldKey, String isvId) {
        String key = srcFieldKey.startsWith(isvId + "_") ? srcFieldKey : isvId + "_" + srcFieldKey;
        return key + "_mir";
    }
}
