// Stand-in for the host platform's log: one line to standard error, {} filled in order.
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

    public void error(Throwable e) {
        write("ERROR", "{}", e);
    }

    private void write(String level, String format, Object... args) {
        StringBuilder line = new StringBuilder(level).append(' ').append(name).append(" - ");
        int from = 0;
        int argIndex = 0;
        int at;
        while ((at = format.indexOf("{}", from)) >= 0 && argIndex < args.length) {
            line.append(format, from, at).append(args[argIndex++]);
            from = at + 2;
        }
        System.err.println(line.append(format.substring(from)));
        if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
            ((Throwable) args[args.length - 1]).printStackTrace();
        }
    }
}
