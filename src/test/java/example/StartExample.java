package example;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.alrinex.fileexplorer.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import testsupport.Robo;

/**
 * Starts the program under Robolectric, prints the rows of its Home screen and saves a picture
 * of the screen as target/home.png. Run it with
 * {@code mvn -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1000dp-hdpi")
public class StartExample {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robo.startHome();

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // beside test-classes: target/home.png
        File testClasses = new File(StartExample.class.getResource("StartExample.class").toURI()).getParentFile().getParentFile();
        File file = new File(testClasses.getParentFile(), "home.png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        for (String title : Robo.homeTitles(activity)) {
            System.out.println(title);
        }
        System.out.println("Screenshot: " + file);
    }
}
