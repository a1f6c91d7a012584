// Stand-in of the platform's log.
package kd.bos.logging;

public interface Log {
    void info(String message);

    /** The message with its arguments (values for its {} marks, or an exception). */
    default void info(String message, Object... args) {
        info(message + (args.length > 0 ? " " + args[0] : ""));
    }

    default void warn(String message, Object... args) {
        info(message, args);
    }

    void error(String message, Object... args);
}
