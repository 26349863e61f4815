/*
 * Launches the screen as the launcher does and lets the services it starts run to the end. It then
 * checks that the list holds three tracks and that the track title reads "No track".
 */
package com.tordenia.music.wahyudev;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio510338Test {
    @Test
    public void showsTheShippedTracks() throws Exception {
        AndroidHost host = new AndroidHost();
        Audio510338 activity = host.launch(new Intent(Intent.ACTION_MAIN)).get();
        host.runServices();
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }
}
