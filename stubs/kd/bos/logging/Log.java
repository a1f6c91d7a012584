// Stand-in of the platform's log: lines go to standard error.
package kd.bos.logging;

public interface Log {
    void info(String message);

    void debug(String message);

    void warn(String message);

    void warn(String message, Throwable t);

    void error(String message);

    void error(String message, Throwable t);

    void error(Throwable t);
}
