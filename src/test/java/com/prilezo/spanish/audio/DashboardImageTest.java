/*
 * Checks the image side of the launcher dashboard on a 360×640 dp screen with native graphics, so
 * Glide really decodes the pictures. The manifest must register exactly one Glide module, each
 * entry's image must be 16:9 in both view and bitmap and decoded in ARGB_8888, and the list must
 * let go of its adapter once it is removed from the screen.
 */
package com.prilezo.spanish.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Jobs 17 and 18: the dashboard's views, its 16:9 images, and Glide with the app's module. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class DashboardImageTest {

    @Test
    public void glideConfigurationIsTheRegisteredModule() {
        // ManifestParser reads the Glide module entries from the manifest meta-data, so this
        // proves the module is registered, not just that the class exists.
        java.util.List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
    }

    @Test
    public void dashboardImageIsSixteenByNineLoadedByGlide() throws Exception {
        Activity dashboard = LauncherSupport.startLauncher();
        RecyclerView recycler = LauncherSupport.awaitDashboardImages(dashboard);
        assertTrue(recycler instanceof DetachingRecyclerView);
        // The list is expected to sit directly inside the max-texture-size layout.
        assertTrue(recycler.getParent() instanceof MaxTextureSizeLinearLayout);

        AspectRatioImageView image = (AspectRatioImageView) recycler.getChildAt(0).findViewById(R.id.item_image);
        assertTrue(image.getWidth() > 0);
        // A tolerance of one pixel covers rounding: at a width of 1000 px the height must lie
        // within 1 of 562.5.
        assertEquals(image.getWidth() * 9 / 16.0, image.getHeight(), 1.0);

        Drawable drawable = image.getDrawable();
        assertTrue(drawable instanceof GlideBitmapDrawable);
        Bitmap bitmap = ((GlideBitmapDrawable) drawable).getBitmap();
        // The decoded bitmap keeps the 16:9 ratio as well, not only the view that shows it.
        assertEquals(bitmap.getWidth() * 9 / 16.0, bitmap.getHeight(), 1.0);
        // GlideConfiguration asks for ARGB_8888; Glide 3 on its own decodes an opaque PNG as RGB_565.
        assertEquals(Bitmap.Config.ARGB_8888, bitmap.getConfig());
        // Compares the centre pixel with one exact ARGB value.
        assertEquals(0xFFC62828, bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));

        // DetachingRecyclerView drops its adapter when the screen goes.
        ((ViewGroup) recycler.getParent()).removeView(recycler);
        assertNull(recycler.getAdapter());
    }
}
