/*
 * Starts the app as a run script under Robolectric with native graphics. It starts the launcher,
 * waits for the dashboard images, and renders the dashboard. It then clicks each dashboard entry,
 * starts the activity the click asked for, and renders that screen. write idles the main looper,
 * draws the decor view into an ARGB_8888 bitmap of its laid-out size, and saves it as a PNG.
 */
package com.prilezo.spanish.audio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app (`mvn -B test -Dtest=StartRunner`): the launcher activity from the manifest,
 * then each dashboard entry in turn by clicking it. Each screen is written as a PNG to
 * target/screens (or BUILD_DIR/screens with -Dbuild.dir=BUILD_DIR).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartRunner {

    /**
     * Output folder under the build.dir system property, which defaults to target.
     */
    private final File screens = new File(System.getProperty("build.dir", "target"), "screens");

    @Test
    public void start() throws Exception {
        screens.mkdirs();
        Activity dashboard = LauncherSupport.startLauncher();
        RecyclerView recycler = LauncherSupport.awaitDashboardImages(dashboard);
        write(dashboard, "dashboard");
        // Entries are clicked by adapter position. findViewHolderForAdapterPosition returns null
        // for an entry that is not laid out, and that would throw here.
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            recycler.findViewHolderForAdapterPosition(i).itemView.performClick();
            // The click only records the intent on the dashboard's shadow; start then launches it
            // as a new activity with its playlist requests run.
            Intent started = shadowOf(dashboard).getNextStartedActivity();
            System.out.println("StartRunner: entry " + i + " started " + started.getComponent().getClassName());
            Activity screen = LauncherSupport.start(started);
            write(screen, screen.getClass().getSimpleName());
            View web = screen.findViewById(R.id.webView1);
            if (web instanceof WebView) {
                // Robolectric's WebView draws nothing: the runner says which page it shows.
                System.out.println("StartRunner: " + screen.getClass().getSimpleName() + " shows " + ((WebView) web).getUrl());
            }
        }
    }

    private void write(Activity activity, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // Sized from the laid-out decor view, so a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(screens, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("StartRunner: wrote " + file);
    }
}
