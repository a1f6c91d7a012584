// Stand-in of the platform's log.
package kd.bos.logging;

public interface Log {
    void info(String message);

    /** The message with its arguments (values for its {} marks, or an exception). */
    default void info(String message, Object... args) {
        info(message + (args.length > 0 ? " " + java.util.Arrays.toString(args) : ""));
    }

    default void warn(String message, Object... args) {
        warn(message + (args.length > 0 ? " " + java.util.Arrays.toString(args) : ""));
    }

    void info(String message, Object... args);

    void debug(String message);

    void warn(String message);

    void warn(String message, Throwable t);

    void error(String message);

    void error(String message, Throwable t);

    void error(String message, Object... args);

    void error(Throwable t);
}
