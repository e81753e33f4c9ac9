package app.shell;

/**
 * A command that keeps its output; subclasses that override onOutput see the lines instead.
 */
public class ShellCommand extends Command {
    private final StringBuilder output = new StringBuilder();

    public ShellCommand(int id, boolean handlerEnabled, String... command) {
        super(id, handlerEnabled, command);
    }

    @Override
    public void onOutput(int id, String line) {
        synchronized (output) {
            output.append(line).append('\n');
        }
    }

    /** The lines received so far, each ended by "\n". */
    public String getOutput() {
        synchronized (output) {
            return output.toString();
        }
    }
}
