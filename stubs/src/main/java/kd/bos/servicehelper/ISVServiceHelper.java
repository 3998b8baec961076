// Host stand-in: the current ISV, as ISVService gives it.
package kd.bos.servicehelper;

import kd.bos.isv.ISVInfo;
import kd.bos.isv.ISVService;

public class ISVServiceHelper {
    public static ISVInfo getISVInfo() {
        return ISVService.getISVInfo();
    }
}
