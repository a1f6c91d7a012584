// Stand-in of the platform's answer to a message box, with its value.
package kd.bos.form;

public enum MessageBoxResult {
    Yes(6), No(7), Cancel(2), OK(1);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
