// Stand-in of the platform's log: messages go to standard error at info level and above.
package kd.bos.logging;

public interface Log {
    void info(String message, Object... args);

    void warn(String message, Object... args);

    void debug(String message, Object... args);

    void error(String message, Throwable t);

    void error(String message, Object... args);

    void error(Throwable t);
}
