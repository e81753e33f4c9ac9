package app.root;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.concurrent.TimeoutException;

import app.errors.ShellException;
import app.perm.PermissionInfo;
import app.shell.Command;
import app.shell.Shell;
import app.shell.ShellCommand;

/**
 * Root helpers on top of the shared root Shell: remounting and the toolbox of system commands.
 */
public abstract class RootAccess {
    /** When set, the shell logs each command and output line. */
    public static boolean debugMode = false;

    /**
     * System property: the folders, ":"-separated, that hold the device's own commands (ls,
     * toolbox, busybox). Unset: Android's system and su folders. When set, the root shell also
     * puts them first on its PATH.
     */
    public static final String BIN_DIRS_PROPERTY = "app.root.bin_dirs";
    private static final String DEFAULT_BIN_DIRS =
            "/system/bin:/system/xbin:/sbin:/system/sbin:/vendor/bin:/su/bin:/su/xbin:/data/local/bin:/data/local/xbin";

    private static Toolbox toolbox = null;

    public static synchronized Toolbox getToolbox() {
        if (toolbox == null) {
            toolbox = new Toolbox();
        }
        return toolbox;
    }

    /**
     * Remounts the file system that holds path read-write ("RW") or read-only ("RO"). Nothing is
     * run when it is mounted that way already. Returns whether it ends up in the wanted mode.
     */
    public static boolean remount(String path, String mountType) throws ShellException, IOException, TimeoutException {
        String mode = "RO".equalsIgnoreCase(mountType) ? "ro" : "rw";
        String mountPoint = null;
        String options = null;
        BufferedReader reader = new BufferedReader(new FileReader("/proc/mounts"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split(" ");
                if (fields.length < 4) continue;
                String point = fields[1].replace("\\040", " ");
                boolean contains = path.equals(point) || point.equals("/")
                        || path.startsWith(point.endsWith("/") ? point : point + "/");
                // the longest mount point wins; a later line for the same point mounts over it
                if (contains && (mountPoint == null || point.length() >= mountPoint.length())) {
                    mountPoint = point;
                    options = fields[3];
                }
            }
        } finally {
            reader.close();
        }
        if (mountPoint == null) {
            return false;
        }
        for (String option : options.split(",")) {
            if (option.equals(mode)) {
                return true;
            }
        }
        ShellCommand cmd = new ShellCommand(0, false, "mount -o remount," + mode + " " + quote(mountPoint));
        return run(cmd) == 0;
    }

    /** Runs the command in the root shell and waits for it; returns its exit status. */
    static int run(Command cmd) throws ShellException, IOException, TimeoutException {
        Shell shell = Shell.open();
        shell.add(cmd);
        synchronized (cmd) {
            while (!cmd.isFinished()) {
                try {
                    cmd.wait();
                } catch (InterruptedException ex) {
                    throw new IOException(ex);
                }
            }
        }
        return cmd.getExitCode();
    }

    static String quote(String path) {
        return "'" + path.replace("'", "'\\''") + "'";
    }

    /**
     * The device's own commands: where they are, which multi-call binary holds which command,
     * permissions from `ls -l` lines, and copying as root.
     */
    public static class Toolbox {
        String[] binDirs() {
            String dirs = System.getProperty(BIN_DIRS_PROPERTY);
            if (dirs == null || dirs.trim().isEmpty()) {
                dirs = DEFAULT_BIN_DIRS;
            }
            return dirs.trim().split(":");
        }

        /** Whether one of the toolbox folders holds the command. */
        public boolean hasCommand(String command) {
            for (String dir : binDirs()) {
                if (!dir.isEmpty() && new File(dir, command).exists()) {
                    return true;
                }
            }
            return false;
        }

        /** Whether the multi-call binary box (e.g. "busybox") lists command among its tools. */
        public boolean isCommandInToolbox(String command, String box) {
            try {
                ShellCommand cmd = new ShellCommand(0, false, box);
                run(cmd);
                for (String word : cmd.getOutput().split("[\\s,]+")) {
                    if (word.equals(command)) {
                        return true;
                    }
                }
            } catch (Exception ex) {
                app.util.MediaTypes.logException(ex);
            }
            return false;
        }

        /**
         * The permissions in the mode field (the first column) of an `ls -l` line, or null when
         * the line has none.
         */
        public PermissionInfo parseLsLine(String line) {
            if (line == null) {
                return null;
            }
            String mode = line.trim().split("\\s+")[0];
            if (mode.length() < 10) {
                return null;
            }
            return new PermissionInfo(mode.substring(1, 4), mode.substring(4, 7), mode.substring(7, 10));
        }

        /**
         * Copies src to dst as root with `cp`; the paths are given shell-escaped. remountRw first
         * remounts dst's file system read-write; preserveAttrs keeps mode, owner and times. Throws
         * IOException when cp fails.
         */
        public void copyPath(String src, String dst, boolean remountRw, boolean preserveAttrs) throws ShellException, IOException, TimeoutException {
            if (remountRw) {
                remount(dst.replace("\\", ""), "RW");
            }
            ShellCommand cmd = new ShellCommand(0, false, "cp " + (preserveAttrs ? "-p " : "") + src + " " + dst);
            if (run(cmd) != 0) {
                throw new IOException("cp failed: " + cmd.getOutput().trim());
            }
        }
    }
}
