// Stand-in of the platform's log factory: a log that prints to standard error.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            public void info(String message, Object... args) {
            }

            public void warn(String message, Object... args) {
                System.err.println("WARN " + name + ": " + message);
            }

            public void debug(String message, Object... args) {
            }

            public void error(String message, Throwable t) {
                System.err.println("ERROR " + name + ": " + message + " " + t);
            }

            public void error(String message, Object... args) {
                System.err.println("ERROR " + name + ": " + message);
            }

            public void error(Throwable t) {
                System.err.println("ERROR " + name + ": " + t);
            }
        };
    }
}
