// Stand-in of the platform's log factory: its logs write to standard error.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new Log() {
            public void info(String message) {
                System.err.println("INFO " + type.getName() + ": " + message);
            }

            public void error(String message, Object... args) {
                System.err.println("ERROR " + type.getName() + ": " + message + (args.length > 0 ? " " + args[0] : ""));
            }
        };
    }
}
