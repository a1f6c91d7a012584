/*
 * Collects message text in two buffers, appended without separators, so callers supply their own
 * line breaks. Joining the buffers trims only the ends of the combined text.
 */
package kd.fi.cal.formplugin.calculate.in;

/**
 * The result text of a fee share run: the successes first, then the failures.
 */
public class FeeShareResultMsg {
    private final StringBuilder success = new StringBuilder();
    private final StringBuilder fault = new StringBuilder();

    public void addSuccess(String msg) {
        success.append(msg);
    }

    public void addFault(String msg) {
        fault.append(msg);
    }

    public String getResultMsg() {
        return (success.toString() + fault).trim();
    }
}
