/*
 * Holds one received file's metadata and transfer status, filled from a STORE command and updated
 * as bytes arrive. The task and the list share the same instance, matched by reference.
 */
package app.nearby.transfer;

public class TransferItem {
    public TransferItem() {
    }

    private String name;
    private boolean accepted;
    private long size;
    private long lastModified;
    private TransferState state;
    /**
     * Bytes received so far; together with size it gives the percentage shown, and it is updated
     * only in steps of about 2%.
     */
    private long transferred;

    public long getSize() {
        return size;
    }

    public long getLastModified() {
        return lastModified;
    }

    public String getName() {
        return name;
    }

    public TransferState getState() {
        return state;
    }

    public long getTransferred() {
        return transferred;
    }

    public void setAccepted(boolean accepted) {
        this.accepted = accepted;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setState(TransferState state) {
        this.state = state;
    }

    public void setTransferred(long transferred) {
        this.transferred = transferred;
    }

    /**
     * Life cycle order: Waiting when the header is accepted, Transferring once bytes start, then
     * Complete or Failure.
     */
    public enum TransferState {
        Waiting,
        Transferring,
        Complete,
        Failure
    }
}
