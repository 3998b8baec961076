// Sibling-app replacement: a business error of the sibling app.
package kd.hdtc.hrdbs.common.exception;

public class HRDBSBizException extends RuntimeException {
    public HRDBSBizException(String message) {
        super(message);
    }
}
