/*
 * Runs the app's opening under Robolectric: starts the host on a music folder, launches the main
 * activity, lets pending work run, then saves a picture of its window and lists the texts visible
 * on it.
 */
package renvania.musicplayer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: what the host does when the user opens the app. Run on its own, out of the test run:
 * mvn -q test -Dtest=Start -Dmusic=<folder of WAV files>
 * It writes the screen to target/start.png and prints the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class Start {
    @Test
    public void start() throws Exception {
        // The folder comes from the music system property and falls back to a folder named music
        // in the working directory.
        Host.start(new File(System.getProperty("music", "music")), true);
        MainActivity main = Host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        Thread.sleep(300);
        Host.idle();
        View screen = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which the w400dp-h720dp qualifier sets;
        // NATIVE graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
        // Only what lies on the screen: the pager keeps its other pages beside it.
        for (String text : Host.texts(screen, true)) {
            System.out.println(text);
        }
    }
}
