// Stand-in of the platform's log.
package kd.bos.logging;

public interface Log {
    void info(String message);

    void error(String message, Object... args);

    default void info(String message, Object... args) {
        info(message);
    }

    default void warn(String message, Object... args) {
        System.err.println("WARN: " + message + (args.length > 0 ? " " + args[0] : ""));
    }
}
