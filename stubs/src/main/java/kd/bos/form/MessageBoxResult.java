// Host stand-in: the answer to a confirm box.
package kd.bos.form;

public enum MessageBoxResult {
    Yes(1), No(2);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
