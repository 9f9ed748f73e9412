/*
 * Uses Robolectric with native graphics, so drawing the decor view produces real pixels. The loop
 * alternates host.startRecordedServices with draining the main looper, sleeping 10 ms between
 * passes so background threads can post their results back. Whenever either call did work the
 * count starts over, and the loop ends only after a long run of quiet passes, about half a second.
 * The grid and window are read only after that.
 */
package com.velvevia.lagunoah.fulloffline;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as a device would, not a test: mvn test -Dtest=AppStart. Launches the player
 * screen, runs what it starts until all is quiet, prints the grid's titles and writes
 * target/fulloffline.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
    @Test
    public void start() throws Exception
    {
        Host host = new Host();
        Audioplayer_1586652903_7a141e8210 activity = Robolectric.buildActivity(Audioplayer_1586652903_7a141e8210.class).setup().get();
        for (int quiet = 0; quiet < 50; quiet++)
        {
            if (host.startRecordedServices() || !shadowOf(Looper.getMainLooper()).isIdle())
            {
                quiet = 0;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        // The grid is taken to be the first child of the content view; any other layout fails
        // these casts.
        RecyclerView grid = (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Grid of " + ((ColumnGridLayoutManager) grid.getLayoutManager()).getSpanCount() + " columns:");
        // getChildCount counts attached child views, so only the titles laid out on screen are
        // printed, not every adapter item.
        for (int i = 0; i < grid.getChildCount(); i++)
        {
            // Each grid child is assumed to be a TextView.
            System.out.println("  " + ((TextView) grid.getChildAt(i)).getText());
        }

        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The target directory must already exist under the working directory; FileOutputStream
        // does not create it.
        try (FileOutputStream out = new FileOutputStream("target/fulloffline.png"))
        {
            // The quality value has no effect on lossless PNG.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/fulloffline.png");
    }
}
