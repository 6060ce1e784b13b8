// Stand-in for the kd.bos host platform: a logger writing to standard error; "{}" takes the next argument.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String format, Object... args) {
        write("INFO", format, args);
    }

    public void error(String format, Object... args) {
        write("ERROR", format, args);
    }

    public void error(Throwable error) {
        write("ERROR", String.valueOf(error));
    }

    private void write(String level, String format, Object... args) {
        StringBuilder text = new StringBuilder(String.valueOf(format));
        for (Object arg : args) {
            int at = text.indexOf("{}");
            if (at >= 0) {
                text.replace(at, at + 2, String.valueOf(arg));
            } else {
                text.append(' ').append(arg);
            }
        }
        System.err.println(level + " " + name + " - " + text);
    }
}
