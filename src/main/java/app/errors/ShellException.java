package app.errors;

/**
 * Thrown when no root shell can be had: `su` is missing, exits, or answers as another user than
 * root. ShellFileProvider turns it into its RootDeniedException, which shows the root dialog.
 */
public class ShellException extends Exception {
    public ShellException(String message) {
        super(message);
    }

    public ShellException(String message, Throwable cause) {
        super(message, cause);
    }
}
