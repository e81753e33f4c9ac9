/*
 * File-system helpers built on Apache Commons IO: copying into a directory, creating parent
 * directories, deleting recursively with a retry, replacing a file with a fresh output stream, and
 * choosing a name that does not collide. Deletion and directory creation swallow their exceptions,
 * while copying and stream creation let IOException reach the caller.
 */
package app.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public abstract class FileHelper {

    public static void copyToDirectory (File source, File dir)
            throws IOException {
        FileUtils.copyFileToDirectory (source, dir);
    }

    public static void ensureParentDir (String path)
    {
        File file;

        file = new File (path);
        if (file.getParent () != null)
        {
            try
            {
                // 创建文件所在的父目录
                file.getParentFile ().mkdirs ();
            }
            catch (Exception ex) { }
        }
    }

    /**
     * Deletes a plain file; if delete fails, it renames the file with a ".del" suffix and deletes
     * that. It returns true unless an exception escapes, even if the file is still there.
     * Directories and missing files are left alone.
     */
    private static boolean deleteFileSafely (File file) {
        try {
            if (file.exists () && !file.isDirectory ()) {
                boolean success;
                try {
                    success = file.delete ();
                } catch (Exception ex) {
                    success = false;
                }

                if (!success) {
                    File newPath = new File (file.getPath () + ".del");
                    file.renameTo (newPath);
                    newPath.delete ();
                }
            }
        } catch (Exception ex) {
            return false;
        }

        return true;
    }

    /**
     * A target that does not exist reports false on both passes, so false does not always mean
     * something is left behind.
     */
    public static boolean deleteRecursively (File file) {
        if (deleteTree (file))
            return true;

        // Second attempt if the first pass failed
        return deleteTree (file);
    }
    /**
     * Depth-first: children are removed first and their results ignored, so the outcome is whether
     * the final delete of this file succeeded. A null from listFiles makes the loop throw, which
     * is caught and returned as false.
     */
    private static boolean deleteTree (File file) {
        try {
            if (file.exists () == false)
                return false;

            if (file.isDirectory ()) {
                File[] temp = file.listFiles ();
                for (int i = 0; i < temp.length; i++) {
                    if (temp[i].isDirectory ()) {
                        deleteTree (temp[i]);
                    }
                    else
                        deleteFileSafely (temp[i]);
                }
            }
            return file.delete ();
        } catch (Exception e) {
        }

        return false;
    }

    public static OutputStream createOutputStream (File file) throws IOException
    {
        // Anything already at this path, file or directory, is removed first, so the returned
        // stream starts on an empty file.
        if (file.exists ())
            FileHelper.deleteRecursively (file);
        file.createNewFile ();

        FileOutputStream fs;
        fs = new FileOutputStream (file);

        return fs;
    }

    /**
     * Each candidate is the base name plus a counter: "a.txt" becomes "a-1.txt", then "a-2.txt". A
     * file without an extension gets "-1", then "-2".
     */
    public static File uniqueFile (File parent, String fileName)
    {
        String ext;
        String name;

        ext = FilenameUtils.getExtension (fileName);

        name = fileName;
        int count = 1;

        File uniqueFile;

        // Tries the original name first, then counters from 1 upward, and stops at the first name
        // that does not exist; there is no upper bound.
        while (true)
        {
            uniqueFile = new File (parent, name);
            if (!uniqueFile.exists ())
                break;

            StringBuilder sb;
            sb = new StringBuilder ();
            // Each candidate is rebuilt from the original fileName, not the previous candidate, so
            // suffixes never pile up into names like "a-1-2.txt".
            sb.append (FilenameUtils.getBaseName (fileName));
            sb.append ("-");
            sb.append (count);
            if (!MediaTypes.isEmpty (ext))
                sb.append (".").append (ext);
            name = sb.toString ();
            ++ count;
        }

        return uniqueFile;
    }
}
