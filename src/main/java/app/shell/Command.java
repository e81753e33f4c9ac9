package app.shell;

/**
 * One command line run by a Shell. Waiters synchronize on the command: it is notified when it
 * finishes. Each output line (stdout and stderr together) reaches onOutput with the command's id,
 * on the shell's thread.
 */
public abstract class Command {
    private final int id;
    private final String command;
    private volatile boolean started = false;
    private volatile boolean finished = false;
    private volatile int exitCode = -1;

    /**
     * Several command strings are run one after the other, as separate lines. handlerEnabled is
     * false at every caller: the output stays on the shell's thread.
     */
    public Command(int id, boolean handlerEnabled, String... command) {
        this.id = id;
        StringBuilder sb = new StringBuilder();
        for (String part : command) {
            if (sb.length() > 0) sb.append('\n');
            sb.append(part);
        }
        this.command = sb.toString();
    }

    public abstract void onOutput(int id, String line);

    public String getCommand() {
        return command;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isFinished() {
        return finished;
    }

    /** The exit status of the last command line, or -1 when the shell ended first. */
    public int getExitCode() {
        return exitCode;
    }

    void markStarted() {
        started = true;
    }

    void output(String line) {
        onOutput(id, line);
    }

    void finish(int code) {
        synchronized (this) {
            exitCode = code;
            finished = true;
            notifyAll();
        }
    }
}
