/*
 * Static helpers shared across the app: string and path utilities, file-type checks by extension
 * that feed the MIME lookup, local IPv4 discovery, simple alert dialogs, logging under one tag,
 * size formatting and file-name validation. Every type check goes through hasExtension.
 * getMimeType falls back to those checks only when Android's MimeTypeMap has no entry. Other
 * classes in the package report their exceptions through logException and logError.
 */
package app.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public abstract class MediaTypes {

    public static boolean isEmpty (String str) { return str == null || str.isEmpty (); }

    public static boolean isNotEmpty (String str) { return str != null && !str.isEmpty (); }

    /**
     * Scans back from the end past '.' characters and cuts just after the last other character, so
     * "a.b.." becomes "a.b". A string made only of dots leaves index at -1 and comes back
     * unchanged, as does "". A null argument throws.
     */
    public static String trimTrailingDots (String str)
    {
        int lastPos;
        lastPos = str.length () - 1;

        int index;
        for (index = lastPos; index >= 0; -- index)
        {
            if (str.charAt (index) != '.')
                break;
        }

        if (index >= 0  &&  index < str.length ())
            str = str.substring (0, index + 1);

        return str;
    }

    /**
     * Joins with exactly one slash at the seam: ("a/", "/b") and ("a", "b") both give "a/b". Only
     * one leading slash of right is dropped, so ("a/", "//b") gives "a//b". Null arguments throw.
     */
    public static String joinPath (String left, String right)
    {
        boolean endsWithSlash;
        boolean startsWithSlash;

        endsWithSlash = left.endsWith ("/");
        startsWithSlash = right.startsWith ("/");

        if (endsWithSlash && startsWithSlash)
            return left + right.substring (1);
        else if (endsWithSlash && !startsWithSlash)
            return left + right;
        else if (!endsWithSlash && startsWithSlash)
            return left + right;
        else
            return left + "/" + right;
    }

    /**
     * A single trailing slash is stripped first, except from "/" itself. Without that, "/x/y/"
     * would give "/x/y" instead of "/x".
     */
    public static String getParentPath (String path)
    {
        if (path.endsWith ("/")  &&  path.length () > 1)
            path = path.substring (0, path.length () - 1);

        path = FilenameUtils.getFullPathNoEndSeparator (path);

        return path;
    }

    /**
     * Case-insensitive match against the text after the last dot; an entry that itself contains a
     * dot is matched against the end of the path. A null path gives false, but
     * extensions must not be null.
     */
    public static boolean hasExtension (String path, String [] extensions)
    {
        if (path == null)
            return false;

        String ext;
        ext = FilenameUtils.getExtension (path);

        for (String str : extensions)
        {
            if (ext.equalsIgnoreCase (str))
                return true;
            // Lets two-part entries such as "key.zip" match "deck.key.zip", whose extension alone
            // is only "zip". When the path is shorter than the entry, the start offset goes
            // negative and regionMatches returns false.
            if (str.indexOf ('.') >= 0
                    &&  path.regionMatches (true, path.length () - str.length () - 1, "." + str, 0, str.length () + 1))
                return true;
        }

        return false;
    }

    /**
     * Strips one trailing slash so that a directory path like "/a/b/" yields "b" instead of an
     * empty name.
     */
    public static String getFileName (String path)
    {
        String fileName;

        if (path.endsWith ("/")  &&  path.length () > 1)
            path = path.substring (0, path.length () - 1);

        fileName = FilenameUtils.getName (path);

        return fileName;
    }

    /**
     * Returns the first entry of getLocalIpAddressList, or the loopback literal when that list is
     * empty.
     */
    public static String getLocalIpAddress ()
    {
        List <String> ipAddressList;

        ipAddressList = getLocalIpAddressList ();
        if (ipAddressList.size () > 0  &&  ipAddressList.get (0) != null)
            return ipAddressList.get (0);

        return "127.0.0.1";
    }

    /**
     * The interface scan keeps only non-loopback IPv4 addresses, in the order the interfaces and
     * their addresses are enumerated. IPv6 addresses are skipped.
     */
    public static List <String> getLocalIpAddressList ()
    {
        ArrayList <String> ipAddressList;

        ipAddressList = new ArrayList <> (10);

        // A fixed address set by FileUtils2.LOCAL_ADDRESS_PROPERTY replaces the interface scan.
        String fixed = System.getProperty (app.files.FileUtils2.LOCAL_ADDRESS_PROPERTY, "");
        if (!isEmpty (fixed))
        {
            ipAddressList.add (fixed);
            return ipAddressList;
        }

        try{
            Enumeration <NetworkInterface> enumNetworkInterfaces;
            NetworkInterface networkInterface;

            enumNetworkInterfaces = NetworkInterface.getNetworkInterfaces ();
            while (enumNetworkInterfaces.hasMoreElements ())
            {
                networkInterface = enumNetworkInterfaces.nextElement ();

                Enumeration <InetAddress> enumInetAddress;
                enumInetAddress = networkInterface.getInetAddresses ();
                while (enumInetAddress.hasMoreElements ()) {
                    InetAddress inetAddress = enumInetAddress.nextElement ();

                    if (inetAddress instanceof Inet4Address)
                    {
                        if (!inetAddress.isLoopbackAddress()){
                            ipAddressList.add (inetAddress.getHostAddress ());
                        }
                    }
                }

            }
        }
        catch (SocketException ex)
        {
            // A SocketException is logged, and whatever was gathered so far is returned, possibly
            // an empty list.
            Log.e ("getLocalIPAddressList", ex.getMessage (), ex);
        }

        return ipAddressList;
    }

    public static String getMimeType (String path)
    {
        String type;
        type = null;

        String ext;
        ext = FilenameUtils.getExtension (path);

        if (ext != null)
        {
            ext = ext.toLowerCase ();
            android.webkit.MimeTypeMap mime = android.webkit.MimeTypeMap
                                                .getSingleton();
            type = mime.getMimeTypeFromExtension (ext);

            if (type == null)
            {
                if (isVideo (path))
                    type = "video/*";
                else if (isAudio (path))
                    type = "audio/*";
                else if (isText (path))
                    type = "text/*";
                else if (isEpub (path))
                    type = "application/epub+zip";
                else if (isApk (path))
                    type = "application/vnd.android.package-archive";
            }
        }

        // TextUtils.isEmpty treats both null and an empty string from MimeTypeMap as no answer.
        if (TextUtils.isEmpty (type))
            type = "application/*";

        return type;
    }

    public static boolean isApk (String path)
    {
        return hasExtension (path, new String [] {"apk"});
    }

    public static boolean isAudio (String path)
    {
        String [] extArray = new String [] { "aif", "aiff", "au", "mp3", "m4a", "wav", "flac" };
        return hasExtension (path, extArray);
    }

    public static boolean isArchive (String path)
    {
        return hasExtension (path, new String [] {"zip", "rar", "jar", "tar", "gz", "bz2", "7z", "tbz2"});
    }

    public static boolean isEpub (String path)
    {
        return hasExtension (path, new String [] { "epub" });
    }

    public static boolean isWord (String path)
    {
        return hasExtension (path, new String [] { "doc", "docx" });
    }

    public static boolean isRtf (String path)
    {
        return hasExtension (path, new String [] { "rtf" });
    }

    public static boolean isKeynote (String path)
    {
        return hasExtension (path, new String [] { "key", "keynote", "key.zip", "keynote.zip" });
    }

    public static boolean isPages (String path)
    {
        return hasExtension (path, new String [] { "pages", "pages.zip" });
    }

    public static boolean isNumbers (String path)
    {
        return hasExtension (path, new String [] { "numbers", "numbers.zip" });
    }

    public static boolean isPdf (String path)
    {
        return hasExtension (path, new String [] { "pdf" });
    }

    public static boolean isPresentation (String path)
    {
        return hasExtension (path, new String [] { "ppt", "pptx", "pps", "ppsx" });
    }

    public static boolean isSpreadsheet (String path)
    {
        return hasExtension (path, new String [] { "xls", "xlsx", "csv" });
    }

    public static boolean isGif (String path)
    {
        return hasExtension (path, new String [] {"gif"});
    }

    public static boolean isText (String path)
    {
        boolean text;

        text = hasExtension (path, new String [] { "txt", "log", "ini", "conf", "xml",
                "c", "cc", "cpp", "cxx", "m", "mm", "h", "hpp", "php", "py", "js", "java", "rb", "pl", "sh",
                "cfg", "conf", "css", "diff",
                "lua", "md", "list", "wiki", "sql",
                "srt", "ass"});
        // Subtitle formats also count as text, which adds "ssa" to the list above.
        if (!text)
            text = isSubtitle (path);

        return text;
    }

    public static boolean isHtml (String path)
    {
        return hasExtension (path, new String [] { "html", "htm" });
    }

    public static boolean isImage (String path)
    {
        return hasExtension (path,
                new String [] { "png", "bmp", "gif",
                 "jpg", "jpeg", "ico",
                 "cr2", "nef", "nrw", "arw", "dng", "raf",
                 "webp", "heic" });
    }

    public static boolean isJpeg (String path)
    {
        return hasExtension (path, new String [] { "jpg", "jpeg" });
    }

    public static boolean isSubtitle (String path)
    {
        return hasExtension (path, new String [] { "srt", "ass", "ssa" });
    }

    public static boolean isVideo (String path)
    {
        return hasExtension (path,
                new String [] { "avi", "mkv", "mpg", "mpeg",
                    "mp4", "mov", "m4v",
                    "wmv", "vob", "rm", "rmvb", "divx", "xvid",
                    "flv", "3gp", "ts", "mts", "m2ts", "mod", "mp2",
                    "nfb", "ogv", "swf", "asf", "dv", "webm", "wtv" });
    }

    /**
     * Shows a dialog whose only button is a negative button carrying the cancel label. Its
     * listener is empty, so clicking it just dismisses the dialog, which Android does by default
     * for dialog buttons.
     */
    public static void showAlert (Context context, int titleId, int messageId)
    {
        AlertDialog alertDialog;
        alertDialog = new AlertDialog.Builder (context)
                .setTitle (titleId)
                .setMessage (messageId)
                .setNegativeButton (ResourceIds.cancelLabelRes,
                        new DialogInterface.OnClickListener () {
                            @Override
                            public void onClick (DialogInterface dialog, int which) {
                            }
                        })
                .create ();
        alertDialog.show ();
    }

    /**
     * Same dialog as showAlert, but the title and message are literal strings instead of resource
     * ids.
     */
    public static void showAlertText (Context context, String titleId, String messageId)
    {
        AlertDialog alertDialog;
        alertDialog = new AlertDialog.Builder (context)
                .setTitle (titleId)
                .setMessage (messageId)
                .setNegativeButton (ResourceIds.cancelLabelRes,
                        new DialogInterface.OnClickListener () {
                            @Override
                            public void onClick (DialogInterface dialog, int which) {
                            }
                        })
                .create ();
        alertDialog.show ();
    }

    /**
     * Logs at error priority under the "[Filebox]" tag, the same tag every logging method in this
     * class that produces output uses.
     */
    public static void logMessage (String message)
    {
          Log.e ("[Filebox]", message);
    }

    // Debug output is disabled.
    public static void logDebug (String message)
    {
    }

    /**
     * Uses the throwable's own message as the log text and attaches its stack trace.
     */
    public static void logException (Throwable error)
    {
        Log.e ("[Filebox]", error.getMessage (), error);
    }

    // 这个方法将信息输出到logcat, 即使非调试模式
    public static void logError (String message, Throwable error)
    {
        Log.e ("[Filebox]", message, error);
    }

    /**
     * Overload for callers that catch Error, such as BitmapLoader.decode.
     */
    public static void logError (Error error)
    {
        Log.e ("[Filebox]", error.getMessage (), error);
    }

    /**
     * Negative sizes give "". Sizes below 1024 print raw bytes; each unit starts at its boundary,
     * so 1024 gives "1.00 KB", 1500 "1.46 KB" and exactly 1048576 "1.00 MB". String.format uses the
     * default locale, so the decimal separator can be a comma.
     */
    public static String formatSize (long fileSize)
    {
        String size;
        long bytes;
        double kilobytes;

        size = "";

        if (fileSize < 0)
            return size;

        bytes = fileSize;
        kilobytes = (bytes / 1024.0);

        // Zero prints "0 B" and 1 to 1023 print the raw count; for example, 512 gives "512 B".
        if (fileSize < 1024)
        {
            if (kilobytes == 0)
                size = "0 B";
            else if (kilobytes == 1024)
                size = "1 KB";
            else
                size = String.format ("%d B", bytes);
        }
        else if (kilobytes >= 1024 * 1024)
        {
            double gb;

            gb = kilobytes / (1024 * 1024);
            size = String.format ("%.2f GB", gb);
        }
        else if (kilobytes >= 1024)
        {
            double mb;

            mb = kilobytes / 1024;
            size = String.format ("%.2f MB", mb);
        }
        else
            size = String.format ("%.2f KB", kilobytes);

        return size;
    }

    /**
     * Accepts 1 to 255 Java chars. It rejects the characters \ / : * ? " < > |, and any whitespace
     * other than a plain space. The last character must not be whitespace. For example, "my
     * file.txt" passes, while "a.txt " and "a/b" fail.
     */
    public static boolean isValidFileName (String fileName)
    {
        if (isEmpty (fileName))
            return false;

        if (fileName.length () > 255)
            return false;

        if (!fileName.matches ("(\\x20|[^\\s\\\\/:\\*\\?\\\"<>\\|])*[^\\s\\\\/:\\*\\?\\\"<>\\|]$"))
            return false;

        return true;
    }
}
