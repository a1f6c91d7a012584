// Stand-in of the platform's log.
package kd.bos.logging;

public interface Log {
    void info(String message);

    /** A message with its arguments; the stand-in keeps only the message. */
    default void info(String message, Object... args) {
        info(message);
    }

    void debug(String message);

    void warn(String message);

    void warn(String message, Throwable t);

    void error(String message);

    void error(String message, Throwable t);

    void error(String message, Object... args);

    void error(Throwable t);
}
