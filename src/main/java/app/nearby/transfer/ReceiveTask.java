/*
 * Runs a one-client file receiver off the main thread. It listens on port 4713, accepts a single
 * connection, then serves text commands until the peer disconnects, the socket fails or the task
 * is cancelled. Each STORE command is parsed into a TransferItem and acknowledged. It is followed
 * by exactly the announced number of raw bytes, written to a temporary file that is renamed on
 * success, and then a STORE_COMPLETED exchange. Progress is published as string tags that
 * onProgressUpdate turns into listener calls on the main thread, all pointing at the shared
 * currentItem. stopServer may be called from another thread to close both sockets.
 */
package app.nearby.transfer;

import app.files.AppPreferences;
import app.util.MediaTypes;

import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.commons.io.FilenameUtils;

public class ReceiveTask extends AsyncTask<Void, String, Boolean> {
    private ServerSocket serverSocket;
    private Socket clientSocket;
    private File saveDir;
    /**
     * The item now being received; it is written on the background thread and read by
     * onProgressUpdate, which sees its state when the update runs, not when it was published.
     */
    private TransferItem currentItem;
    private ReceiveListener listener;

    /**
     * Chooses the save folder once per task: the saved preference if set, otherwise the public
     * Downloads folder, created if missing.
     */
    public ReceiveTask() {
        String saveLocation = AppPreferences.getString2("NEARBY_RECEIVE_LOCATION");
        if (saveLocation != null) {
            saveDir = new File(saveLocation);
        } else {
            saveDir =  Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        }

        if (!saveDir.exists()) {
            saveDir.mkdirs();
        }
    }

    private boolean fileExists(String file) {
        return new File(saveDir + "/" + file).exists();
    }

    private String uniqueFileName(String name) {
        String baseName = FilenameUtils.getBaseName(name);
        String extension = FilenameUtils.getExtension(name);
        String path = FilenameUtils.getFullPath(name);
        String uniqueFile = null;

        // Tries base_1.ext, base_2.ext and so on inside the same subfolder, e.g. "docs/report.pdf"
        // becomes "docs/report_1.pdf", or "docs/report_2.pdf" if that is taken; after 10000 taken
        // names the original name is returned.
        for (int i = 1; i <= 10000; i++) {
            StringBuilder builder = new StringBuilder();
            if (path != null && !path.isEmpty()) {
                builder.append(path);
            }
            builder.append(baseName);
            builder.append("_");
            builder.append(i);
            builder.append(".");
            builder.append(extension);

            File f = new File(saveDir + "/" + builder.toString());
            if (!f.exists()) {
                uniqueFile = builder.toString();
                break;
            }
        }

        if (uniqueFile == null) {
            return name;
        }

        return uniqueFile;
    }

    /**
     * Command format: STORE file_size last_modified path
     *
     * @return the parsed item, or null if the command is malformed
     */
    private TransferItem parseStoreCommand(String cmd) {
        // Example: "STORE 2048 0 my file.txt" gives size 2048, lastModified 0 (which receiveFile
        // leaves unapplied) and name "my file.txt"; a non-numeric size or date yields null.
        String[] parts = cmd.split(" ");
        if (parts.length >= 4) {
            TransferItem transferItem = new TransferItem();
            transferItem.setAccepted(false);
            try {
                transferItem.setSize(Long.valueOf(parts[1]));
                transferItem.setLastModified(Long.valueOf(parts[2]));
            } catch (NumberFormatException ex) {
                return null;
            }

            // The file name may contain white space, so must join the parts
            StringBuilder builder = new StringBuilder();
            for (int i = 3; i < parts.length; i++) {
                builder.append(parts[i]);
                builder.append(" ");
            }

            transferItem.setName(builder.toString().trim());
            // Names that climb out of the save directory are refused
            if (FilenameUtils.normalize(transferItem.getName()) == null) {
                return null;
            }
            return transferItem;
        } else {
            return null;
        }
    }

    private String readCommand() {
        String cmd = null;
        int read = 0;
        try {
            // Takes whatever one read returns, up to 64 KiB, as one whole command, so the peer
            // must send each command separately and wait for the reply; the bytes are decoded with
            // the platform default charset.
            DataInputStream dis = new DataInputStream(clientSocket.getInputStream());
            byte[] buf = new byte[64 * 1024];
            read = dis.read(buf);
            cmd = new String(buf, 0, read);
            MediaTypes.logDebug("Recevie command: " + cmd);
        } catch (IOException exception) {
            MediaTypes.logException(exception);
        }
        return cmd;
    }

    private void receiveFile(TransferItem item) {
        currentItem.setState(TransferItem.TransferState.Transferring);

        MediaTypes.logDebug("Receiving file: " + item.getName());
        String saveName = item.getName();

        // If the file exists, find a unique file name to store instead.
        if (fileExists(item.getName())) {
            saveName = uniqueFileName(item.getName());
        }

        // Data goes to name.copying first so a partly received file never appears under its real
        // name; a leftover temp file from an earlier run is deleted.
        String tmpFName = saveName + ".copying"; // the temporary file

        File tmpFile = new File(saveDir + "/" + tmpFName);
        if (tmpFile.isFile() && tmpFile.exists()) {
            tmpFile.delete();
        }
        // make sure the parent directories exist.
        File parentDir = tmpFile.getParentFile();
        // Needed because the sent name may include subfolders, e.g. "docs/a.txt".
        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }

        float progress = 0.0f;
        MediaTypes.logDebug("Receiving file: " + item.getName());
        try {
            if (tmpFile.createNewFile()) {
                InputStream is = clientSocket.getInputStream();
                FileOutputStream fos = new FileOutputStream(tmpFile);
                try {
                    byte[] buf = new byte[32 * 1024];
                    long totalRead = 0;

                    while (totalRead < item.getSize()) {
                        // Never asks for more than the bytes still owed, so the command that
                        // follows the file data is left on the stream for readCommand.
                        int read = is.read(buf, 0, (int) Math.min(buf.length, item.getSize() - totalRead));
                        if (isCancelled()) {
                            break;
                        }

                        fos.write(buf, 0, read);
                        totalRead += read;

                        // announce the progress
                        float newProgress = (float) totalRead / (float) item.getSize();
                        // Publishes only after at least 2% more of the file has arrived, giving at
                        // most about 50 progress updates per file whatever its size.
                        if ((newProgress - progress) >= 0.02) {
                            progress = newProgress;
                            currentItem.setTransferred(totalRead);
                            publishProgress("RECEIVE_FILE_PROGRESS");
                        }
                    }
                } finally {
                    fos.close();
                }
            }

            // A cancelled transfer keeps nothing: the temp file is removed and no Complete state
            // is published.
            if (isCancelled()) {
                tmpFile.delete();
            } else {
                File realFile = new File(saveDir + "/" + saveName);
                tmpFile.renameTo(realFile);
                if (item.getLastModified() > 0) {
                    realFile.setLastModified(item.getLastModified());
                }
            }

            if (!isCancelled()) {
                currentItem.setState(TransferItem.TransferState.Complete);
                publishProgress("RECEIVE_FILE_PROGRESS");
            }
        } catch (Exception ex) {
            if (!isCancelled()) {
                currentItem.setState(TransferItem.TransferState.Failure);
                publishProgress("RECEIVE_FILE_PROGRESS");
            }

            if (tmpFile.isFile() && tmpFile.exists()) {
                tmpFile.delete();
            }

            MediaTypes.logException(ex);
        }
    }

    private void sendResponse(String cmd) {
        MediaTypes.logDebug("Send responese: " + cmd);
        try {
            DataOutputStream dos = new DataOutputStream(clientSocket.getOutputStream());
            // Sends the reply as bare bytes with no terminator, using the platform default
            // charset.
            dos.write(cmd.getBytes());
        } catch (IOException ex) {
            MediaTypes.logException(ex);
        }
    }

    private void acceptClient() {
        MediaTypes.logDebug("starting receive server");
        try {
            // Blocks until one client connects; on failure clientSocket stays null and
            // doInBackground returns false.
            serverSocket = new ServerSocket(4713);
            clientSocket = serverSocket.accept();
        } catch (IOException ex) {
            MediaTypes.logException(ex);
        }
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        acceptClient();

        try {
            if (clientSocket == null) {
                return false;
            }

            // Published before any command is read, so the listener's ready callback always
            // precedes the file callbacks.
            publishProgress("START_RECEIVE");

            while (!clientSocket.isClosed()) {
                if (isCancelled()) {
                    return false;
                }

                String cmd = readCommand();
                if (cmd == null) {
                    break;
                }

                // Protocol per file: a STORE header, the reply RESPONSE_STORE OK, the raw file
                // bytes, then STORE_COMPLETED answered by RESPONSE_STORE_COMPLETED. A malformed
                // header gets RESPONSE_STORE ERROR and no data is read; other unknown commands are
                // ignored.
                if (cmd.startsWith("STORE")) {
                    TransferItem item = parseStoreCommand(cmd);
                    if (item != null) {
                        sendResponse("RESPONSE_STORE OK");
                        // Waiting is published through RECEIVE_FILE so the row appears before
                        // receiveFile switches the item to Transferring.
                        item.setState(TransferItem.TransferState.Waiting);
                        currentItem = item;
                        publishProgress("RECEIVE_FILE");

                        receiveFile(item);

                        String act = readCommand();
                        if (!TextUtils.isEmpty(act) && act.equals("STORE_COMPLETED")) {
                            sendResponse("RESPONSE_STORE_COMPLETED");
                        }
                    } else {
                        sendResponse("RESPONSE_STORE ERROR");
                    }
                } else if (cmd.equals("DISCONNECT")) {
                    sendResponse("RESPONSE_DISCONNECT");
                    break;
                }

            }
        } catch (Exception ex) {
            MediaTypes.logException(ex);
        } finally {
            stopServer();
        }

        // Returns true whenever a client was accepted and the loop ended without cancellation.
        return true;
    }

    @Override
    protected void onCancelled(Boolean result) {
    }

    @Override
    protected void onPostExecute(Boolean result) {
    }

    @Override
    protected void onProgressUpdate(String... values) {
        // Runs on the main thread; each tag maps to one listener call, so a listener must be set
        // before the task executes.
        String progress = values[0];
        if ("START_RECEIVE".equals(progress)) {
            listener.onServerReady();
        } else if ("RECEIVE_FILE".equals(progress)) {
            listener.onFileStarted(currentItem);
        } else if ("RECEIVE_FILE_PROGRESS".equals(progress)) {
            listener.onFileProgress(currentItem);
        }
    }

    public void setListener(ReceiveListener listener) {
        this.listener = listener;
    }

    public interface ReceiveListener {
        void onServerReady();
        void onFileStarted(TransferItem item);
        void onFileProgress(TransferItem item);
    }

    /**
     * Closing here also unblocks a pending accept or read on the background thread, which then
     * ends the task; a close error is ignored.
     */
    public void stopServer() {
        MediaTypes.logDebug("stopping receive server");
        try {
            if (clientSocket != null) {
                clientSocket.close();
                clientSocket = null;
            }

            if (serverSocket != null) {
                serverSocket.close();
                serverSocket = null;
            }
        } catch (IOException exception) {

        }
    }
}
