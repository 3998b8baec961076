// Sibling-app replacement: the current ISV.
package kd.hdtc.hrdbs.common.util;

import kd.bos.isv.ISVService;

public class IsvUtils {
    public static String getCurrentISV() {
        return ISVService.getISVInfo().getId();
    }
}
