/*
 * A new result is a success with a null message; the two are set independently.
 */
package kd.hdtc.hrec.common.pojo.entityobject;

/**
 * 校验结果：successful unless a check sets an error.
 */
public class ValidateResultBo {
    /**
     * True by default, so an unmarked result stays successful.
     */
    private boolean success = true;
    private String errorMessage;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
