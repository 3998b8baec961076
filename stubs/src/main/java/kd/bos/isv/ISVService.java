// Host stand-in: the current ISV comes from the setting hrec.isv (default "hdtc", not "kingdee").
package kd.bos.isv;

public class ISVService {
    public static ISVInfo getISVInfo() {
        return new ISVInfo(System.getProperty("hrec.isv", "hdtc"));
    }
}
