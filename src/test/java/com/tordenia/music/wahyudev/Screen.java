package com.tordenia.music.wahyudev;

import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Uses the screen as its user does: taps, long presses and menu entries, then lets Android run. */
final class Screen {
    final AndroidHost host;
    final ActivityController<Audio510338> controller;
    final Audio510338 activity;

    Screen(AndroidHost host, Intent launch) throws Exception {
        this.host = host;
        controller = host.launch(launch);
        activity = controller.get();
        host.runServices();
    }

    Screen() throws Exception {
        this(new AndroidHost(), new Intent(Intent.ACTION_MAIN));
    }

    void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        host.runServices();
    }

    View row(int position) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The entries of a track's context menu (long press). */
    ListView trackMenu(int position) {
        row(position).performLongClick();
        AndroidHost.idle();
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    /** Chooses an entry of a track's context menu, and lets Android run what it starts. */
    void choose(int position, String entry) throws Exception {
        select(position, entry);
        host.runServices();
    }

    /** Chooses an entry of a track's context menu. */
    void select(int position, String entry) {
        final ListView menu = trackMenu(position);
        final List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++) {
            entries.add(menu.getItemAtPosition(i).toString());
        }
        if (!entries.contains(entry)) fail(entry + " is not in " + entries);
        menu.performItemClick(null, entries.indexOf(entry), 0);
    }
}
