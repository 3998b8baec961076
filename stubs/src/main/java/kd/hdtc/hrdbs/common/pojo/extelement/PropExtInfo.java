// Sibling-app replacement: how one property of a field may be changed: its control type (unlock,
// lock, defaults) and lock type (unlock, lock, speciallock).
package kd.hdtc.hrdbs.common.pojo.extelement;

public class PropExtInfo {
    private String controlType;
    private String lockType;

    public PropExtInfo(String controlType, String lockType) {
        this.controlType = controlType;
        this.lockType = lockType;
    }

    public String getControlType() {
        return controlType;
    }

    public String getLockType() {
        return lockType;
    }
}
