/*
 * Launches the app through the package manager's launch intent as a launcher would, then lets the
 * host run its services. It prints the toolbar title, each laid-out row's title and description,
 * the now-playing title and the current and total times. It then draws the window's decor view
 * into a bitmap and saves it as a PNG.
 */
package com.tordenia.music.wahyudev;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): launches the launcher activity as Android does, with AndroidHost playing
 * Android's part for the services, prints what the screen shows and writes target/screen.png.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        final AndroidHost host = new AndroidHost();
        // Resolved from the manifest rather than built by hand, so the launcher entry itself is
        // exercised.
        final Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        final Audio510338 screen = host.launch(launch).get();
        host.runServices();

        System.out.println("Toolbar: " + ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        final RecyclerView list = screen.findViewById(R.id.recycler);
        // getChildCount counts only the rows laid out on screen, not every item in the adapter.
        for (int row = 0; row < list.getChildCount(); row++) {
            final View view = list.getChildAt(row);
            System.out.println("Track " + (row + 1) + ": " + text(view, R.id.title) + " - " + text(view, R.id.description));
        }
        System.out.println("Now playing: " + text(screen.getWindow().getDecorView(), R.id.track_title));
        System.out.println("Time: " + text(screen.getWindow().getDecorView(), R.id.time_current)
                + " / " + text(screen.getWindow().getDecorView(), R.id.time_total));

        final View root = screen.getWindow().getDecorView();
        // Sized to the decor view's laid-out size. The native graphics mode makes the draw produce
        // real pixels.
        final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A path relative to the working directory, so the target directory must already exist
        // there.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
