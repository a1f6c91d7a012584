// Stand-in of the platform's log factory: its logs write to standard error.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new Log() {
            public void info(String message) {
                System.err.println("INFO " + type.getName() + ": " + message);
            }

            public void info(String message, Object... args) {
                info(message + (args.length > 0 ? " " + java.util.Arrays.toString(args) : ""));
            }

            public void debug(String message) {
            }

            public void warn(String message) {
                System.err.println("WARN " + type.getName() + ": " + message);
            }

            public void warn(String message, Throwable t) {
                warn(message + " " + t);
            }

            public void error(String message) {
                System.err.println("ERROR " + type.getName() + ": " + message);
            }

            public void error(String message, Throwable t) {
                error(message + " " + t);
            }

            public void error(String message, Object... args) {
                error(message + (args.length > 0 ? " " + args[0] : ""));
            }

            public void error(Throwable t) {
                error(String.valueOf(t));
            }
        };
    }
}
