/*
 * Contract shared by the storage backends that FileSystemFactory builds. It covers listing, info,
 * create, rename, delete, copy, move, scanning and search. Results come back as OperationResult
 * values or through ProgressListener2 and FileCallback. setServer, setContext and setHandler
 * configure an instance, as the factory does right after constructing one. The cancel, paused and
 * hidden-file flags are set on the instance through cancel and the setters.
 */
package app.filesystem;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

import app.model2.FileEntry;
import app.model2.ServerConnection;

public interface FileSystem {
    void cancel();
    boolean canMove(FileEntry f, FileEntry f2);
    void deleteFiles(List<FileEntry> list);
    void moveFile(FileEntry f, FileEntry f2);
    void moveFiles(List<FileEntry> list, FileEntry f);
    void duplicateFile(FileEntry f, FileEntry f2);
    InputStream openInputStream2(FileEntry f) throws IOException;
    OperationResult createFile(FileEntry f, String str);
    OperationResult createFolder2(FileEntry f, String str);
    OperationResult renameFile(FileEntry f, String str);
    OperationResult deleteFile(FileEntry f);
    OperationResult copyFile(FileEntry f, FileEntry f2, ProgressListener2 progressListener);
    OperationResult moveFileWithListener(FileEntry f, FileEntry f2, ProgressListener2 progressListener);
    OperationResult listChildren(List<FileEntry> list, FileEntry f);
    OperationResult getRoot();
    OperationResult getInfo(FileEntry f);
    interface ByteFilter {
        boolean accept(byte[] bArr);
    }
    boolean scanFile(FileEntry f, long j, ByteFilter fileFilterCallback);
    OperationResult searchFiles(FileEntry fileEntry, String name, Set<String> matchedList, FileCallback fileCallback);
    OperationResult getInfoList(List<FileEntry> list);
    OperationResult getFileInfo(FileEntry f);
    void setHandler(FileOperation fileOperation);
    FileOperation getHandler();
    void invalidate(FileEntry fileEntry);
    void setServer(ServerConnection connect);
    void setContext(Context context);
    void setFileName2(FileEntry f, String str);
    void setDisplayName(FileEntry f, String str);
    void setPaused(boolean v);
    void setShowHidden(boolean v);
    boolean isCancelled();
    void setCancelled(boolean v);
    interface FileCallback {
        void onResults(List<FileEntry> list);
        FileEntry resolve(FileEntry fileEntry);
        boolean isCancelled();
    }
}
