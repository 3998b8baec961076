// Host stand-in: one message of a failed check.
package kd.bos.entity.operate.result;

public class OperateErrorInfo {
    private String message;

    public String getMessage() {
        return message;
    }
}
