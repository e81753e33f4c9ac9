/*
 * Sends a list of files and folders to one network peer over TCP on a background thread and
 * reports progress to the UI thread. sendFiles connects, expands the entries into plain files,
 * then for each file sends a STORE command, streams the raw bytes with sendFile and closes it with
 * STORE_COMPLETED, ending with DISCONNECT. The transfer field holds the item being sent;
 * handleProgress reads it when a published action reaches the UI thread and passes it to the
 * listener.
 */
package app.nearby.transfer;

import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import app.model2.FileEntry;
import app.util.MediaTypes;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class FileSendTask extends AsyncTask {

    private InetAddress address;
    /**
     * Raw list whose elements are cast to FileEntry; the first entry's parent directory is the
     * base for every relative path sent to the peer.
     */
    private List files;
    private Socket socket;
    /**
     * handleProgress calls it without a null check, so setListener must run before the task
     * starts.
     */
    private TransferListener listener;
    /**
     * Replaced for each accepted file; sendFile changes its state and handleProgress hands it to
     * the listener.
     */
    private TransferItem transfer;


    public interface TransferListener {
        void onStart();
        void onFileStarted(TransferItem transfer);
        void onFileProgress(TransferItem transfer);
    }

    public FileSendTask(InetAddress address, List files) {
        this.address = address;
        this.files = files;
    }

    /**
     * Opens a new socket to port 4713 with a 5-second connect timeout. On failure it logs and
     * returns false, and socket still holds the unconnected instance, so closeSocket still works.
     */
    private boolean connect() {
        try {
            MediaTypes.logDebug("Connecting " + address.getHostAddress());
            socket = new Socket();
            InetSocketAddress socketAddress = new InetSocketAddress(address, 4713);
            socket.connect(socketAddress, 5000);
            MediaTypes.logDebug("Connected " + address.getHostAddress());
            return true;
        } catch (IOException e) {
            MediaTypes.logException(e);
        }
        return false;
    }

    /**
     * Missing paths are dropped, and directories are walked recursively with every file kept,
     * since a null extension filter matches all. Entry order is kept, and a file named twice, or
     * also inside a listed folder, is added twice.
     */
    private Collection collectFiles() {
        Collection files = new ArrayList();
        for (Iterator itr=this.files.iterator();itr.hasNext();) {
            FileEntry entry = (FileEntry)itr.next();
            File file = new File(entry.getNormalizedPath());
            if (file.exists()) {
                if (file.isDirectory()) {
                    Collection subFiles = FileUtils.listFiles(file, null, true);
                    for (Iterator subItr = subFiles.iterator();subItr.hasNext();) {
                        File subFile = (File)subItr.next();
                        if (subFile.isFile()) {
                            files.add(subFile);
                        }
                    }
                }
                else if (file.isFile()) {
                    files.add(file);
                }
            }
        }
        return files;
    }

    /**
     * Strips the base prefix: base "/sdcard/Docs/" and "/sdcard/Docs/a/b.txt" give "a/b.txt". A
     * path outside the base returns null, and sendFiles skips that file.
     */
    private String relativePath(String baseDir, String dstFile){
        if (dstFile.startsWith(baseDir)) {
            return dstFile.substring(baseDir.length());
        }
        else {
            return null;
        }
    }

    /**
     * Writes the command in the platform default charset. The reply is whatever bytes the next
     * single read returns, up to 64 KiB. End of stream or an IOException yields null, which
     * callers treat as a failed step.
     */
    private String sendCommand(String command) {
        MediaTypes.logDebug("Send command: " + command);
        String response = null;
        try {
            DataOutputStream outputStream = new DataOutputStream(socket.getOutputStream());
            outputStream.write(command.getBytes());
            DataInputStream inputStream = new DataInputStream(socket.getInputStream());
            byte[] buf = new byte[65536];
            int count = inputStream.read(buf);
            if (count != -1) {
                response = new String(buf, 0, count);
            }
        } catch (IOException e) {
            MediaTypes.logException(e);
        }
        if (response != null) {
            MediaTypes.logDebug("Receive: " + response);
        }
        return response;
    }

    /**
     * The peer receives only raw bytes here, so the size sent in STORE is what marks the end of
     * the file.
     */
    private void sendFile(File file) {
        transfer.setState(TransferItem.TransferState.Transferring);

        MediaTypes.logDebug("Sending file: " + file.getName());
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            OutputStream out = socket.getOutputStream();

            byte[] buf = new byte[32768];
            long totalCount = 0;
            float uiProgress = 0.0f;
            int count;
            while ((count =in.read(buf)) != -1) {
                out.write(buf, 0, count);
                // Checked after each write, so a cancel stops within one 32 KiB chunk; the state
                // stays Transferring and no Complete is published.
                if (isCancelled()) {
                    break;
                }

                totalCount += count;
                // Report progress only in steps of at least 2%
                if ((float)totalCount / file.length() - uiProgress >= 0.02) {
                    uiProgress = (float) totalCount / file.length();

                    transfer.setTransferred(totalCount);
                    publishProgress(new String[]{"SEND_FILE_PROGRESS_ACTION"});
                }
            }
            out.flush();

            if (isCancelled()) {
                return;
            }

            // Transferred is updated only on report steps, so its last value may trail the size;
            // Complete marks the end anyway.
            transfer.setState(TransferItem.TransferState.Complete);
            publishProgress(new String[]{"SEND_FILE_PROGRESS_ACTION"});

        } catch (IOException e) {
            // After a cancel, a write error from the closed socket is only logged, not reported as
            // Failure.
            if (!isCancelled()) {
                transfer.setState(TransferItem.TransferState.Failure);
                publishProgress(new String[]{"SEND_FILE_PROGRESS_ACTION"});
            }
            MediaTypes.logException(e);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Closing from another thread makes a blocked read or write on this socket throw, which ends
     * the background work.
     */
    public void closeSocket() {
        if (socket != null) {
            try {
                if (!socket.isClosed()) {
                    socket.close();
                }
            } catch (IOException e){
                //ignore
            }
        }
    }

    /**
     * Returns false when the connection fails or the task was cancelled, and true after
     * DISCONNECT. START_SEND_ACTION is published only after a successful connect.
     */
    protected Boolean sendFiles(Void... params) {
        if (!connect()) {
            return false;
        }

        publishProgress(new String[]{"START_SEND_ACTION"});

        String baseDir = null;
        if (this.files.size() > 0) {
            FileEntry entry = (FileEntry)this.files.get(0);
            File file = new File(entry.getNormalizedPath());
            String parentDir = file.getParent();
            // Makes the base end with a slash so relative paths don't start with one:
            // "/sdcard/Docs" becomes "/sdcard/Docs/".
            if (!parentDir.endsWith("/")) {
                parentDir += "/";
            }
            baseDir = parentDir;
        }
        if (baseDir != null) {
            Collection files = collectFiles();
            for (Iterator itr = files.iterator(); itr.hasNext(); ) {
                if (isCancelled()) {
                    break;
                }

                final File file = (File)itr.next();
                // Empty files are skipped, and the peer is never told about them.
                if (!file.isFile() || file.length() == 0) {
                    continue;
                }

                String relativePath = relativePath(baseDir, file.getPath());
                if (relativePath != null && file.exists()) {

                    // Header is "STORE <size> <lastModified ms> <relativePath>". Only the exact
                    // reply "RESPONSE_STORE OK" lets the file be sent; otherwise it is skipped
                    // without a transfer item.
                    String command = "STORE " + file.length() + " " + file.lastModified() + " " + relativePath;
                    String response = sendCommand(command);
                    if (response != null && response.equals("RESPONSE_STORE OK")) {
                        transfer = new TransferItem();
                        transfer.setAccepted(false);
                        transfer.setName(file.getName());
                        transfer.setSize(file.length());
                        transfer.setState(TransferItem.TransferState.Waiting);
                        publishProgress(new String[]{"SEND_FILE_ACTION"});

                        sendFile(file);

                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {

                        }

                        response = sendCommand("STORE_COMPLETED");
                        if (response != null && response.equals("RESPONSE_STORE_COMPLETED")) {
                            MediaTypes.logDebug("Send file success!");
                        }
                        else {
                            MediaTypes.logDebug("Send file failure!");
                        }
                    }
                }
            }
        }

        if (isCancelled()) {
            return false;
        }

        // Not reached on cancel, so a cancelled run sends no DISCONNECT and leaves closing the
        // socket to closeSocket.
        sendCommand("DISCONNECT");
        closeSocket();
        return true;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected Object doInBackground(Object[] params) {
        return sendFiles((Void[])params);
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        handleProgress((String[])values);
    }

    /**
     * Runs on the UI thread, reads the transfer field at that moment and ignores every action once
     * the task is cancelled.
     */
    protected void handleProgress(String ... action) {
        if (isCancelled()) {
            return;
        }

        String actionValue = action[0];
        if ("START_SEND_ACTION".equals(actionValue)) {
            listener.onStart();
        }
        else if ("SEND_FILE_ACTION".equals(actionValue)) {
            listener.onFileStarted(transfer);
        }
        else if ("SEND_FILE_PROGRESS_ACTION".equals(actionValue)) {
            listener.onFileProgress(transfer);
        }
    }

    public void setListener(TransferListener listener) {
        this.listener = listener;
    }
}
