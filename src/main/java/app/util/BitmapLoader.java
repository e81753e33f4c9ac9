/*
 * Decodes an image file into a Bitmap, shrunk by a power-of-two sample size to fit a requested
 * box, and rotated either by a given angle or by the file's EXIF orientation. It can also write
 * the current bitmap to a PNG file. decode stores its result in the bitmap field that saveToPng
 * reads. So saveToPng only has something to write after a successful decode, or when the Bitmap
 * constructor supplied one. Failures are logged through MediaTypes and show up as a null bitmap or
 * a false return.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapLoader {

    private String path;
    private int reqWidth, reqHeight;
    /**
     * Clockwise degrees used by decode. Only values above zero bypass EXIF, and rotateBitmap acts
     * only on 90, 180 and 270.
     */
    private int rotation;
    private Bitmap bitmap;

    public BitmapLoader (String path, int reqWidth, int reqHeight, int rotatedDegrees)
    {
        this.path = path;
        this.reqWidth = reqWidth;
        this.reqHeight = reqHeight;
        this.rotation = rotatedDegrees;
    }

    public BitmapLoader (Bitmap boitmap)
    {
        // This constructor sets no path or requested size. The given bitmap is what saveToPng
        // writes until a decode call replaces it.
        rotation = -1;
        bitmap = boitmap;
    }

    /**
     * Halves both dimensions until each fits the request, doubling the factor each time. For
     * example, 4000x3000 into 1000x1000 goes to 2000x1500 (factor 2), then 1000x750 (factor 4), so
     * the result is 4.
     */
    private int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        // Raw height and width of image
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        while (width > reqWidth  ||  height > reqHeight)
        {
            width /= 2;
            height /= 2;
            inSampleSize *= 2;
        }

        return inSampleSize;
    }

    /**
     * Reads the orientation tag from the file at path and rotates for tag values 3, 6 and 8 by
     * 180, 90 and 270 degrees. Any other value, or any exception such as an unreadable file,
     * returns the input bitmap unchanged.
     */
    private Bitmap rotateByExif (Bitmap bitmap)
    {
        try {
            ExifInterface ei;
            int orientation;

            ei = new ExifInterface(path);
            orientation = ei.getAttributeInt (ExifInterface.TAG_ORIENTATION,
                                            ExifInterface.ORIENTATION_NORMAL);

            Matrix matrix = new Matrix ();
            if(orientation == 3) {
                matrix.postRotate(180);
                // createBitmap with the matrix returns a new rotated bitmap; the true flag asks
                // for filtered resampling.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            else if(orientation == 6) {
                matrix.postRotate(90);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            else if(orientation == 8)
            {
                matrix.postRotate(270);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        }
        catch (Exception ex)
        {
            MediaTypes.logException (ex);
        }

        return bitmap;
    }

    /**
     * Same rotation as rotateByExif, but driven by the degrees argument; any other angle returns
     * the bitmap untouched.
     */
    private Bitmap rotateBitmap (Bitmap bitmap, int degrees)
    {
        try {
            Matrix matrix = new Matrix ();
            if(degrees == 180) {
                matrix.postRotate(180);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            else if(degrees == 90) {
                matrix.postRotate(90);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            else if(degrees == 270)
            {
                matrix.postRotate(270);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        }
        catch (Exception ex)
        {
            MediaTypes.logException (ex);
        }

        return bitmap;
    }

    public Bitmap decode ()
    {
        // Cleared first so that a failed decode leaves null, which saveToPng then refuses to
        // write.
        bitmap = null;
        try
        {
            BitmapFactory.Options options = new BitmapFactory.Options ();
            // First pass fills only outWidth and outHeight without allocating pixels, giving
            // calculateSampleSize the raw size.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile (path, options);

            // Calculate inSampleSize
            options.inSampleSize = calculateSampleSize (options, reqWidth, reqHeight);

            // Decode actual bitmap
            options.inJustDecodeBounds = false;
            Bitmap bmp = BitmapFactory.decodeFile (path, options);

            // A positive rotation from the constructor overrides EXIF; zero, or the -1 set by the
            // Bitmap constructor, falls back to the file's orientation tag.
            if (rotation > 0)
                bitmap = rotateBitmap (bmp, rotation);
            else
                bitmap = rotateByExif (bmp);
        }
        catch (Exception ex)
        {
            MediaTypes.logException (ex);
        }
        catch (Error error)
        {
            // Error, such as OutOfMemoryError on a very large image, is caught as well. decode
            // then returns null instead of propagating it.
            MediaTypes.logError (error);
        }

        return bitmap;
    }

    /**
     * Returns false when no bitmap has been decoded or wrapped. The quality value is passed to
     * compress, but PNG is lossless, so Android ignores it.
     */
    public boolean saveToPng (String path)
    {
        if (bitmap == null)
            return false;

        boolean success;
        success = false;

        FileOutputStream fs;
        fs = null;

        try {
            File imageFile;
            imageFile = new File (path);

            // 如果文件存放在嵌套的目录树中, 则首先创建这种目录结构
            if (imageFile.getParent () != null)
            {
                try
                {
                    // 创建图片文件存放的目录
                    imageFile.getParentFile ().mkdirs ();
                }
                catch (Exception ex) { }
            }

            // If the directories could not be created, opening the stream throws; that is logged
            // below and the method returns false.
            fs = new FileOutputStream (imageFile);

            success = bitmap.compress(Bitmap.CompressFormat.PNG, 80, fs);
        }
        catch (Exception ex)
        {
            MediaTypes.logException(ex);
        }
        finally
        {
            // The stream is flushed and closed whatever compress returned. A failure while closing
            // is only logged and does not change success.
            if (fs != null)
            {
                try
                {
                    fs.flush ();
                    fs.close ();
                }
                catch (IOException ex)
                {
                    Log.e (getClass ().getSimpleName (), ex.getMessage (), ex);
                }
            }
        }

        return success;
    }
}
