// Stand-in of the platform's log.
package kd.bos.logging;

public interface Log {
    void info(String message);

    void info(String message, Object... args);

    void debug(String message);

    void warn(String message);

    void warn(String message, Throwable t);

    /** The message with the values of its {} marks. */
    default void warn(String message, Object... args) {
        warn(message + " " + java.util.Arrays.toString(args));
    }

    void error(String message);

    void error(String message, Throwable t);

    void error(String message, Object... args);

    void error(Throwable t);
}
