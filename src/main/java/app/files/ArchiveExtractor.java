package app.files;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.apache.commons.compress.PasswordRequiredException;
import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import com.github.junrar.Archive;
import com.github.junrar.Junrar;
import com.github.junrar.exception.RarException;
import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;
import app.util.FileHelper;
import app.util.MediaTypes;

/**
 * Unpacks zip, tar-family, 7z, gzip/bzip2 and rar files into a new folder under the destination,
 * and can also write a zip. Each method reports only true or false; when it returns false,
 * lastError holds the reason only on the paths that set it.
 */
public class ArchiveExtractor
{
    public interface ExtractListener
    {
        void onEntry(String filename);
    }

    /**
     * Set by prepareOutputDir to the folder actually used, which may carry a " 1", " 2"… suffix.
     */
    public String extractedPath;
    /**
     * Charset for entry names. When it is null or empty, zip extraction detects the charset
     * itself; tar and createZip apply it only when it is non-null.
     */
    public String encoding;
    /**
     * Rar and 7z treat an empty value, as MediaTypes.isEmpty judges it, as no password; zip checks
     * only for null.
     */
    public String password;

    public enum ExtractError
    {
        CommonFailed,
        NeedPassword
    }
    /**
     * Not cleared when an extraction starts. Tar, gzip and unsupported-type failures leave it
     * unchanged.
     */
    public ExtractError lastError;

    /**
     * A no-op default, so the extract methods can call onEntry without a null check.
     */
    private ExtractListener listener = new ExtractListener()
    {
        @Override
        public void onEntry(String filename)
        {

        }
    };

    private ArchiveExtractor()
    {

    }

    public ArchiveExtractor(ExtractListener _listener)
    {
        this();
        // A null listener is stored as given and fails at the first onEntry call.
        this.listener = _listener;
    }

    /**
     * An encrypted archive with no password sets NeedPassword and returns before any output folder
     * is created.
     */
    private boolean extractRar(String rarFile, String destPath) throws RarException, IOException
    {
        boolean passwordProtected;
        try (Archive archive = new Archive(new File(rarFile)))
        {
            passwordProtected = archive.isPasswordProtected();
        }
        if (passwordProtected)
        {
            if (MediaTypes.isEmpty(password))
            {
                lastError = ExtractError.NeedPassword;
                return false;
            }
            Junrar.extract(rarFile, prepareOutputDir(rarFile, destPath), password);
        }
        else
        {
            Junrar.extract(rarFile, prepareOutputDir(rarFile, destPath));
        }
        return true;
    }

    /**
     * Any failure deletes the whole output folder, files already extracted included.
     * PasswordRequiredException maps to NeedPassword and everything else to CommonFailed.
     */
    private boolean extractSevenZip(String sevenZFile, String destPath) throws IOException
    {
        boolean isSuccess = false;
        // The folder is created before the archive is opened, so a failure while opening also goes
        // through the delete in the catch.
        String baseName = prepareOutputDir(sevenZFile, destPath);

        SevenZFile rootFile = null;
        OutputStream output = null;
        try
        {
            if (MediaTypes.isEmpty(password))
            {
                rootFile = new SevenZFile(new File(sevenZFile));
            }
            else
            {
                rootFile = new SevenZFile(new File(sevenZFile), password.toCharArray());
            }

            if (cancelled)
                return false;

            SevenZArchiveEntry entry = null;
            while ((entry = rootFile.getNextEntry()) != null && !cancelled) {
                String archiveName = entry.getName();
                listener.onEntry(archiveName);
                MediaTypes.logDebug("Extracting file: " + archiveName);
                // An entry that resolves outside baseName, such as "../x", makes pathInsideBase
                // throw. The catch then removes the output folder.
                final String outFile = pathInsideBase(baseName, FilenameUtils.concat(baseName,archiveName));

                // Creates the parent folder of nested entries: "a/b/c.txt" and the directory entry
                // "a/b/" both give "a/b". A directory entry with no slash, such as "docs", keeps
                // its whole name.
                if( archiveName.contains("/") || entry.isDirectory() )
                {
                    String newFileName = archiveName;
                    int lastIndexOfSlash = newFileName.lastIndexOf("/");
                    if(lastIndexOfSlash >= 0)
                        newFileName = newFileName.substring(0, lastIndexOfSlash);
                    String newFolderPath = pathInsideBase(baseName, FilenameUtils.concat(baseName,newFileName));
                    File createFolder = new File(newFolderPath);
                    MediaTypes.logDebug("Create Dir: " + newFolderPath);
                    createFolder.mkdirs();
                }

                if (!entry.isDirectory())
                {
                    // 256 KiB, used both as the copy buffer and as the BufferedOutputStream size.
                    int size = 256*1024;
                    byte[] buffer = new byte[size];
                    FileOutputStream fos = new FileOutputStream(outFile);
                    output = new BufferedOutputStream(fos, size);
                    int current = 0;
                    while( true )
                    {
                        current = rootFile.read(buffer, 0, size);
                        if( current != -1 )
                            output.write(buffer, 0, current);
                        else
                            break;
                    }
                    output.close();
                    // Nulled so the finally block does not close it a second time.
                    output = null;
                }
            }

            isSuccess = true;
        }
        catch (Exception ex)
        {
            if(ex instanceof PasswordRequiredException)
            {
                lastError = ExtractError.NeedPassword;
            }
            else
            {
                lastError = ExtractError.CommonFailed;
            }
            FileHelper.deleteRecursively(new File(baseName));
        }
        finally
        {
            try 
            {
                if (output != null) {
                    output.close();
                    output = null;
                }
            }
            catch (Exception ex1)
            {

            }
            // An IOException from close leaves the method, even though the catch above has already
            // handled the extraction error.
            if (rootFile != null)
                rootFile.close();
            rootFile = null;
        }

        return isSuccess;
    }

    /**
     * Handles tar, jar and arj, plus the .tar that extractGzipFamily produces. The format is
     * detected from the content first and, if that fails, from the extension. A failure here
     * neither sets lastError nor deletes files already written.
     */
    private boolean extractTarFamily(String tarFile, String destPath) throws IOException, ArchiveException
    {
        ArchiveInputStream tarIn = null;
        InputStream inputStream = null;
        BufferedInputStream buffInput = null;
        buffInput = new BufferedInputStream(new FileInputStream(tarFile));
        ArchiveStreamFactory factory = new ArchiveStreamFactory();
        // Left unset otherwise, so the factory's default entry encoding applies.
        if(encoding != null)
            factory.setEntryEncoding(encoding);

        try
        {
            // Content detection needs mark/reset, which the BufferedInputStream supplies.
            tarIn = factory.createArchiveInputStream(buffInput);
            inputStream = tarIn;
        }
        catch (Exception ex)
        {
            // a plain gz file holds no archive stream
            String ext = FilenameUtils.getExtension(tarFile);
            if(ext.equalsIgnoreCase("gz"))
            {
                inputStream = null;
            }
            else
            {
                // Retries with the extension as the format name, for example "tar" or "jar". An
                // ArchiveException thrown here reaches the caller.
                tarIn = factory.createArchiveInputStream(ext, buffInput);
                inputStream = tarIn;
            }
        }

        // Only a ".gz" name that failed detection arrives here with no stream. No output folder
        // has been made yet.
        if (inputStream == null)
        {
            MediaTypes.logDebug("Cannot get archive input stream");
            return false;
        }

        ArchiveEntry entry = null;
        OutputStream output = null;

        String baseName = prepareOutputDir(tarFile, destPath);

        try {
            while ((entry = tarIn.getNextEntry()) != null && !cancelled) {
                String archiveName = entry.getName();
                listener.onEntry(archiveName);
                MediaTypes.logDebug("Extracting file: " + archiveName);
                // An IOException from pathInsideBase leaves this method after the finally block
                // closes the streams. Earlier entries stay on disk.
                final String outFile = pathInsideBase(baseName, FilenameUtils.concat(baseName,archiveName));

                if( archiveName.contains("/") || entry.isDirectory() )
                {
                    String newFileName = archiveName;
                    int lastIndexOfSlash = newFileName.lastIndexOf("/");
                    if(lastIndexOfSlash >= 0)
                        newFileName = newFileName.substring(0, lastIndexOfSlash);
                    String newFolderPath = pathInsideBase(baseName, FilenameUtils.concat(baseName,newFileName));
                    File createFolder = new File(newFolderPath);
                    MediaTypes.logDebug("Create Dir: " + newFolderPath);
                    createFolder.mkdirs();
                }

                if (!entry.isDirectory())
                {
                    int size = 256*1024;
                    byte[] buffer = new byte[size];
                    FileOutputStream fos = new FileOutputStream(outFile);
                    output = new BufferedOutputStream(fos, size);
                    int current = 0;
                    while( true )
                    {
                        try
                        {
                            // A read error closes both streams and returns false. The finally
                            // block then finds them null and skips them.
                            current = tarIn.read(buffer, 0, size);
                            if( current != -1 )
                                output.write(buffer, 0, current);
                            else
                                break;
                        }
                        catch (Exception ex)
                        {
                            MediaTypes.logException(ex);
                            try
                            {
                                if(output != null)
                                {
                                    output.close();
                                    output = null;
                                }

                            }
                            catch (Exception ex1)
                            {

                            }
                            if(inputStream != null)
                            {
                                inputStream.close();
                                inputStream = null;
                            }
                            return false;
                        }
                    }

                    output.close();
                    output = null;
                }
            }
        } finally {
            try {
                if (output != null) {
                    output.close();
                    output = null;
                }
            }
            catch (Exception ex1)
            {

            }
            if(inputStream != null)
            {
                inputStream.close();
                inputStream = null;
            }
        }

        return true;
    }

    /**
     * Decompresses a single .gz, .bz2 or .tbz2 file straight into inOutputFolder, not into a new
     * subfolder. If the result's name ends in ".tar", it is unpacked as well, and it is deleted
     * once that succeeds.
     */
    private boolean extractGzipFamily(String inCompressFile, String inOutputFolder) throws IOException
    {
        FileInputStream fileIn = new FileInputStream(inCompressFile);
        BufferedInputStream bufferFileIn = new BufferedInputStream(fileIn);

        InputStream inputCompressor = null;
        FileOutputStream fout = null;

        String fileExt = FilenameUtils.getExtension(inCompressFile);
        listener.onEntry(FilenameUtils.getName(inCompressFile));
        // Example: "/x/data.tar.gz" gives "data.tar", while "/x/set.tbz2" gives "set" and then
        // "set.tar".
        String compressedFile = inCompressFile.substring(0, inCompressFile.length()-fileExt.length()-1);
        if(fileExt.equalsIgnoreCase("tbz2"))
            compressedFile = compressedFile+".tar";
        compressedFile = FilenameUtils.getName(compressedFile);
        compressedFile = FilenameUtils.concat(inOutputFolder,compressedFile);

        File createFile = new File(compressedFile);
        fout = new FileOutputStream(createFile);

        // extract sends only these three extensions here, so inputCompressor is always assigned.
        if(fileExt.equalsIgnoreCase("gz"))
        {
            inputCompressor = new GzipCompressorInputStream(bufferFileIn);
        }
        else if(fileExt.equalsIgnoreCase("bz2"))
        {
            inputCompressor = new BZip2CompressorInputStream(bufferFileIn);
        }
        else if(fileExt.equalsIgnoreCase("tbz2"))
        {
            inputCompressor = new BZip2CompressorInputStream(bufferFileIn);
        }

        if (cancelled)
            return false;

        final byte[] buffer = new byte[256*1024];
        int n = 0;
        while (-1 != (n = inputCompressor.read(buffer))) {
            if(cancelled)
                break;

            fout.write(buffer, 0, n);
        }
        fout.close();
        inputCompressor.close();

        if(FilenameUtils.getExtension(compressedFile).equalsIgnoreCase("tar"))
        {
            boolean tarResult = false;
            try
            {
                // The tar goes into a new folder under inOutputFolder, and extractedPath now
                // points there.
                tarResult = extractTarFamily(compressedFile,inOutputFolder);
            }
            catch (Exception ex)
            {
                return false;
            }

            if(tarResult)
            {
                File file = new File(compressedFile);
                // The intermediate .tar is kept when unpacking it fails.
                FileUtils.deleteQuietly(file);
                return true;
            }
            else
            {
                return false;
            }
        }
        else
            return true;
    }

    /**
     * Entry-name charset order: encoding if set, otherwise detection over all raw names joined
     * together, otherwise the platform default. Detection errors are only logged.
     */
    private boolean extractZip(String zipFile, String inOutputFolder)
    {
        String baseName = prepareOutputDir(zipFile, inOutputFolder);

        boolean isSuccess = false;
        ZipFile zip = null;
        List fileHeaderList = null;

        Charset detectCharset = Charset.defaultCharset();
        try
        {
            if(!MediaTypes.isEmpty(encoding))
                detectCharset = Charset.forName(encoding);
            else
            {
                // guess the charset of the entry names from their raw bytes
                ByteArrayOutputStream rawOutputStream = new ByteArrayOutputStream();
                // This instance only reads headers for detection; extraction opens its own
                // instance below.
                zip = new ZipFile(zipFile);
                fileHeaderList = zip.getFileHeaders();
                boolean needDetect = !fileHeaderList.isEmpty();
                if(needDetect)
                {
                    // zip4j keeps only decoded names, so the raw name bytes are read with
                    // commons-compress from the same archive.
                    org.apache.commons.compress.archivers.zip.ZipFile rawZip =
                            new org.apache.commons.compress.archivers.zip.ZipFile(new File(zipFile));
                    Iterator itFileHeader = Collections.list(rawZip.getEntries()).iterator();
                    while(itFileHeader.hasNext())
                    {
                        ZipArchiveEntry fileHeader = (ZipArchiveEntry)itFileHeader.next();
                        rawOutputStream.write(fileHeader.getRawName());
                    }
                    rawZip.close();

                    CharsetDetector detectFileName = new CharsetDetector();
                    detectFileName.setText(rawOutputStream.toByteArray());
                    CharsetMatch detectedResult = detectFileName.detect();
                    if(detectedResult != null)
                    {
                        String nameCharset = detectedResult.getName();

                        // An unknown charset name throws before the assignment, so the default
                        // charset is kept.
                        detectCharset = Charset.forName(nameCharset);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            MediaTypes.logException(ex);
        }

        try
        {
            zip = new ZipFile(zipFile);
            zip.setCharset(detectCharset);
            // Only a null password stops here. An empty string goes on, and a wrong password is
            // later mapped to NeedPassword.
            if(zip.isEncrypted() && password == null)
            {
                lastError = ExtractError.NeedPassword;
                FileHelper.deleteRecursively(new File(baseName));
                return false;
            }

            if(zip.isEncrypted() && password != null)
            {
                // A new instance, so the charset has to be set on it again.
                zip = new ZipFile(zipFile,password.toCharArray());
                zip.setCharset(detectCharset);
            }

            // Runs on the calling thread, so extractAll has finished before isSuccess is set.
            zip.setRunInThread(false);

            zip.extractAll(baseName);
            isSuccess = true;
        }
        catch (ZipException zipEx)
        {
            if(zipEx.getType() == ZipException.Type.WRONG_PASSWORD)
            {
                lastError = ExtractError.NeedPassword;
            }
            else
            {
                lastError = ExtractError.CommonFailed;
            }
            FileHelper.deleteRecursively(new File(baseName));
        }

        return isSuccess;
    }

    /**
     * outputFolder is joined without a separator, so it must end with one: "/d/" and "a.zip" give
     * "/d/a", then "/d/a 1" if that exists. If every name up to " 9998" exists, " 9999" is
     * returned without being created.
     */
    private String prepareOutputDir(String inputFile, String outputFolder)
    {
        String baseName = outputFolder + FilenameUtils.getBaseName(inputFile);
        File baseDir = new File(baseName);

        for(int i = 1; i < 10000; i++)
        {
            if (!baseDir.exists())
            {
                baseDir.mkdirs();
                break;
            }
            else
            {
                baseName = outputFolder + FilenameUtils.getBaseName(inputFile) + " " + i;
                baseDir = new File(baseName);
            }
        }
        // Recorded even when extraction fails afterwards and the folder is removed.
        extractedPath = baseName;
        return baseName;
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
     * test. The appended separator stops "/out/a" from matching "/out/ab". A null path is rejected
     * too. The path is returned as given, not in canonical form.
     */
    private static String pathInsideBase(String baseName, String path) throws IOException
    {
        if (path != null)
        {
            String basePath = new File(baseName).getCanonicalPath();
            String targetPath = new File(path).getCanonicalPath();
            if (targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator))
                return path;
        }
        throw new IOException("Archive entry outside of output folder: " + path);
    }

    /**
     * Example: baseName "/s/docs/" and file "/s/docs/a/b.txt" give "a/b.txt". If baseName is
     * absent from the path, only the file name is used. Directories get a trailing "/".
     */
    private String relativeEntryPath(File entry, String baseName)
    {
        String result = entry.getAbsolutePath();
        if (result.contains(baseName))
            result = result.substring(baseName.length());
        else
            result = entry.getName();

        if (entry.isDirectory()){
            result += "/";
        }
        return result;
    }

    /**
     * fileList holds path strings. Missing paths are skipped, and directories expand recursively
     * to their files, so empty directories add no entries. An IOException is logged and returns
     * false, and may leave a partly written zip.
     */
    public boolean createZip(List fileList, String inputBaseFolder, String zipFileName)
    {
        Collection files = new ArrayList();

        //first gather up all the files in any directories we have listed
        Iterator fileListIterator = fileList.iterator();
        while(fileListIterator.hasNext()) {
            File entry = new File((String)fileListIterator.next());
            if(entry.exists()) {
                if (entry.isDirectory()) {
                    files.addAll(FileUtils.listFiles(entry, null, true));
                } else {
                    files.add(entry);
                }
            }
        }

        ZipArchiveOutputStream zos= null;
        try
        {
            zos = new ZipArchiveOutputStream(new FileOutputStream(zipFileName));
            if(encoding != null)
                zos.setEncoding(encoding);
            Iterator archiveIterator = files.iterator();
            while (archiveIterator.hasNext()) {
                File entry = (File) archiveIterator.next();
                if (entry.exists() && !entry.isDirectory()) {
                    String entryName = relativeEntryPath(entry, inputBaseFolder);
                    ZipArchiveEntry zae = new ZipArchiveEntry(entryName);
                    zos.putArchiveEntry(zae);
                    FileInputStream fis = new FileInputStream(entry);
                    IOUtils.copy(fis, zos, 256*1024);
                    fis.close();
                    zos.closeArchiveEntry();
                }
            }
            zos.close();
            return true;
        }
        catch(IOException e)
        {
            MediaTypes.logException(e);
            return false;
        }
    }

    /**
     * Chooses the extractor by the last extension only, ignoring case, so "x.tar.gz" goes the gzip
     * route. Exceptions are logged and reported as false. Unsupported types do not set lastError.
     */
    public boolean extract(String sourceFile, String destPath)
    {
        boolean isOk = false;
        try
        {
            String fileExt = FilenameUtils.getExtension(sourceFile);
            if (fileExt.equalsIgnoreCase("zip"))
            {
                isOk = extractZip(sourceFile, destPath);
            }
            else if (fileExt.equalsIgnoreCase("jar") || fileExt.equalsIgnoreCase("tar") || fileExt.equalsIgnoreCase("arj"))
            {
                isOk = extractTarFamily(sourceFile, destPath);
            }
            else if (fileExt.equalsIgnoreCase("7z"))
            {
                isOk = extractSevenZip(sourceFile, destPath);
            }
            else if (fileExt.equalsIgnoreCase("gz") || fileExt.equalsIgnoreCase("tbz2") || fileExt.equalsIgnoreCase("bz2"))
            {
                isOk = extractGzipFamily(sourceFile, destPath);
            }
            else if (fileExt.equalsIgnoreCase("rar"))
            {
                isOk = extractRar(sourceFile, destPath);
            }
            else
            {
                isOk = false;
                MediaTypes.logDebug("Not support file type: " + fileExt);
            }
        }
        catch (Exception ex)
        {
            MediaTypes.logException(ex);
        }

        return isOk;
    }

    private boolean cancelled = false;
}
