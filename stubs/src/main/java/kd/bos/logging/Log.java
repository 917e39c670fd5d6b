/*
 * Stand-in for the host platform's log: writes to standard error.
 */
package kd.bos.logging;

/**
 * Prints the level, class name and message as one line, then any stack trace.
 */
public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    private void write(String level, Object message, Throwable error) {
        System.err.println(level + " " + name + " - " + message);
        if (error != null) {
            error.printStackTrace(System.err);
        }
    }

    public void info(String message) {
        write("INFO", message, null);
    }

    public void warn(String message) {
        write("WARN", message, null);
    }

    public void error(String message) {
        write("ERROR", message, null);
    }

    public void error(Throwable error) {
        write("ERROR", error.getMessage(), error);
    }

    public void error(String message, Throwable error) {
        write("ERROR", message, error);
    }
}
