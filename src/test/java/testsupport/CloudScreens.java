package testsupport;

import android.os.Environment;

import com.alrinex.fileexplorer.ui.MainActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;

import javax.imageio.ImageIO;

/** Steps the cloud connection tests share: the drive they start with and an upload from the device. */
public final class CloudScreens {
    private CloudScreens() {
    }

    /** Fills the stand-in's drive folder: Notes.txt ("hello"), Photo.png (40 x 30) and Docs/inner.txt. */
    public static File files(File root) throws IOException {
        Robo.write(new File(root, "Notes.txt"), "hello");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(root, "Photo.png"));
        Robo.write(new File(root, "Docs/inner.txt"), "in");
        return root;
    }

    /**
     * Makes the device folder Up with small.txt ("small") and big.bin (size random bytes, more than
     * one upload chunk), copies it to the place picked in the location picker and waits for the
     * transfer; returns big.bin's bytes.
     */
    public static byte[] uploadFolder(MainActivity activity, int size, String... pick) throws IOException {
        File up = new File(Environment.getExternalStorageDirectory(), "Up");
        byte[] big = new byte[size];
        new Random(1).nextBytes(big);
        Robo.write(new File(up, "small.txt"), "small");
        Files.write(new File(up, "big.bin").toPath(), big);
        Folder.copyFromDevice(activity, "Up", pick);
        return big;
    }
}
