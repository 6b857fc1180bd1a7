/*
 * The start command (see the README): makes a few media files with ffmpeg in the app's folders,
 * starts the stand-in phone and VideoChooserActivity under Robolectric, and leaves a picture of
 * the main window in target/vcutter-main.png. Surefire runs it only when asked by name.
 */
package com.elberio.phone;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.elberio.cutter.VideoChooserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartPhone {
    @Test
    public void start() throws Exception {
        File folder = new File(Phone.storage(), "VCutter");
        Phone.makeVideo(new File(folder, "Holiday.mp4"), 4, true);
        Phone.makeVideo(new File(folder, "Birthday.mp4"), 2, false);
        Phone.make(new File(folder, "ExtAudio/Tone.mp3"), "-f", "lavfi", "-i", "sine=duration=3");
        Phone.make(new File(folder, "ExtImage/Card.jpg"), "-f", "lavfi", "-i", "testsrc=size=320x240", "-frames:v", "1");
        Phone.make(new File(folder, "Gif/Card.gif"), "-f", "lavfi", "-i", "testsrc=size=160x120:rate=5:duration=1");
        Phone.start();

        VideoChooserActivity activity = Robolectric.buildActivity(VideoChooserActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View window = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File png = new File("target/vcutter-main.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The main window: " + png);
    }
}
