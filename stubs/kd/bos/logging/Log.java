// Stand-in of the platform's log.
package kd.bos.logging;

public interface Log {
    void info(String message);

<<<<<<< HEAD
    /** The message with its arguments (values for its {} marks, or an exception). */
    default void info(String message, Object... args) {
        info(message + (args.length > 0 ? " " + args[0] : ""));
    }

    default void warn(String message, Object... args) {
        info(message, args);
    }
=======
    void debug(String message);

    void warn(String message);

    void warn(String message, Throwable t);

    void error(String message);

    void error(String message, Throwable t);
>>>>>>> main

    void error(String message, Object... args);

    void error(Throwable t);
}
