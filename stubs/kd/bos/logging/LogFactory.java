// Stand-in of the platform's log factory: a log that prints its lines with the class name.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            public void info(String message) {
            }

            public void debug(String message) {
            }

            public void warn(String message) {
                System.err.println("WARN " + name + ": " + message);
            }

            public void warn(String message, Throwable t) {
                warn(message + ": " + t);
            }

            public void error(String message) {
                System.err.println("ERROR " + name + ": " + message);
            }

            public void error(String message, Throwable t) {
                error(message + ": " + t);
            }

            public void error(Throwable t) {
                error(String.valueOf(t));
            }
        };
    }
}
