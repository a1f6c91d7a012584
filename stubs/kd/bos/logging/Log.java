// Stand-in of the platform's log: it prints warnings and errors to the standard error stream.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message) {
    }

    public void info(String message, Throwable e) {
    }

    public void warn(String message) {
        System.err.println("WARN " + name + ": " + message);
    }

    public void warn(String message, Throwable e) {
        System.err.println("WARN " + name + ": " + message + " " + e);
    }

    public void error(String message, Throwable e) {
        System.err.println("ERROR " + name + ": " + message + " " + e);
    }
}
