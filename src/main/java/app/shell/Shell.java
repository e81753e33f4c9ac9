package app.shell;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import app.errors.ShellException;
import app.root.RootAccess;
import app.util.MediaTypes;

/**
 * A root shell: one `su` process whose stdin takes the queued commands one at a time. Each command
 * runs with stdin from /dev/null and stderr joined to stdout, followed by an end marker that
 * carries its exit status. open() hands out one shared shell and starts a new one once it closed.
 */
public class Shell {
    /** System property: the command line that starts the root shell (default "su"). */
    public static final String SU_COMMAND_PROPERTY = "app.su_command";
    /** How long open() waits for `su` to answer, e.g. while the device asks the user. */
    private static final long OPEN_TIMEOUT_MS = 20000;

    private static Shell rootShell = null;

    /** A command is being written or run. */
    public volatile boolean executing = false;
    /** The output of the running command is being read. */
    public volatile boolean reading = false;

    private final Process process;
    private final Writer writer;
    private final BufferedReader reader;
    private final String marker = "--shell-end-" + UUID.randomUUID();
    private final LinkedList<Command> queue = new LinkedList<Command>();
    private volatile boolean closed = false;

    /**
     * The shared root shell. Throws ShellException when `su` cannot be run or does not give root,
     * TimeoutException when it does not answer in time.
     */
    public static synchronized Shell open() throws ShellException, IOException, TimeoutException {
        if (rootShell == null || rootShell.isClosed()) {
            rootShell = null;
            rootShell = new Shell(System.getProperty(SU_COMMAND_PROPERTY, "su"));
        }
        return rootShell;
    }

    private Shell(String suCommand) throws ShellException, IOException, TimeoutException {
        ProcessBuilder builder = new ProcessBuilder(suCommand.trim().split("\\s+"));
        builder.redirectErrorStream(true);
        try {
            process = builder.start();
        } catch (IOException ex) {
            throw new ShellException("Cannot run " + suCommand, ex);
        }
        writer = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        Thread worker = new Thread(new Runnable() {
            public void run() {
                work();
            }
        }, "root-shell");
        worker.setDaemon(true);
        worker.start();

        // Commands look in the toolbox folders first, like RootAccess.getToolbox().hasCommand.
        String binDirs = System.getProperty(RootAccess.BIN_DIRS_PROPERTY);
        String setup = "id";
        if (binDirs != null && !binDirs.trim().isEmpty()) {
            setup = "export PATH=" + binDirs.trim() + ":$PATH\nid";
        }
        ShellCommand identity = new ShellCommand(0, false, setup);
        add(identity);
        synchronized (identity) {
            long end = System.currentTimeMillis() + OPEN_TIMEOUT_MS;
            while (!identity.isFinished() && System.currentTimeMillis() < end) {
                try {
                    identity.wait(Math.max(1, end - System.currentTimeMillis()));
                } catch (InterruptedException ex) {
                    break;
                }
            }
        }
        if (!identity.isFinished()) {
            close();
            throw new TimeoutException("No answer from " + suCommand);
        }
        if (!identity.getOutput().contains("uid=0")) {
            close();
            throw new ShellException("Root access denied");
        }
    }

    /** Queues the command; it runs after those queued before it. */
    public Command add(Command command) throws IOException {
        synchronized (queue) {
            if (closed) {
                throw new IOException("Shell is closed");
            }
            queue.addLast(command);
            queue.notifyAll();
        }
        return command;
    }

    public boolean isClosed() {
        return closed;
    }

    /** Ends the `su` process; queued and running commands finish with exit status -1. */
    public void close() {
        synchronized (queue) {
            closed = true;
            for (Command command : queue) {
                command.finish(-1);
            }
            queue.clear();
            queue.notifyAll();
        }
        try {
            writer.close();
        } catch (IOException ex) {
        }
        process.destroy();
    }

    private void work() {
        while (true) {
            Command command;
            synchronized (queue) {
                while (queue.isEmpty() && !closed) {
                    try {
                        queue.wait();
                    } catch (InterruptedException ex) {
                        close();
                    }
                }
                if (closed) {
                    return;
                }
                command = queue.removeFirst();
            }
            executing = true;
            command.markStarted();
            int exitCode = -1;
            try {
                if (RootAccess.debugMode) {
                    MediaTypes.logDebug("Shell command: " + command.getCommand());
                }
                writer.write("{ " + command.getCommand() + "\n} </dev/null 2>&1\necho " + marker + " $?\n");
                writer.flush();
                reading = true;
                String line;
                while ((line = reader.readLine()) != null) {
                    int index = line.indexOf(marker);
                    if (index < 0) {
                        if (RootAccess.debugMode) {
                            MediaTypes.logDebug("Shell output: " + line);
                        }
                        command.output(line);
                        continue;
                    }
                    // A last line without a newline comes right before the marker.
                    if (index > 0) {
                        command.output(line.substring(0, index));
                    }
                    try {
                        exitCode = Integer.parseInt(line.substring(index + marker.length()).trim());
                    } catch (NumberFormatException ex) {
                    }
                    break;
                }
                if (line == null) {
                    close();
                }
            } catch (Exception ex) {
                // close() ends a running command this way too
                if (!closed) MediaTypes.logException(ex);
                close();
            } finally {
                reading = false;
                executing = false;
                command.finish(exitCode);
            }
        }
    }
}
