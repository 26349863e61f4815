/*
 * Drives a track's context menu through Screen to check that a track can be set as the ringtone,
 * notification or alarm sound, under Robolectric. Each test first sets the write-settings app op
 * and the storage permission through the two helpers. It then chooses a menu entry, and Screen
 * lets the host run the started services. The outcome is read back from RingtoneManager, the
 * content resolver, local broadcasts, dialogs or the latest toast.
 */
package com.tordenia.music.wahyudev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Built afresh before every test, so no screen or service state carries from one test to the
     * next.
     */
    private Screen screen;

    @Before
    public void launch() throws Exception {
        screen = new Screen();
    }

    /**
     * Sets the shadow AppOpsManager mode for WRITE_SETTINGS, keyed by this process's uid and the
     * app's package name, to allowed or to errored for a refusal.
     */
    private void allowWritingSettings(boolean allowed) {
        final AppOpsManager appOps = (AppOpsManager) screen.host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Grants WRITE_EXTERNAL_STORAGE on the shadow application, so permission checks made after
     * this report it as granted.
     */
    private void grantStorage() {
        shadowOf(screen.host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void eachKindOfSoundEndsAsTheDefaultForItsType() throws Exception {
        allowWritingSettings(true);
        grantStorage();
        // The three arrays are parallel by index: entry 0 pairs with TYPE_RINGTONE and
        // IS_RINGTONE, entry 1 with the notification pair, and entry 2 with the alarm pair.
        final String[] entries = {"Set as ringtone", "Set as notification sound", "Set as alarm sound"};
        final int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        final String[] kinds = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        // Read from the source tree by a relative path, so the test must run with the project root
        // as the working directory.
        final byte[] track = Files.readAllBytes(Paths.get("src/main/assets/chime.wav"));
        for (int i = 0; i < types.length; i++) {
            // Row 0 is the bundled chime. choose runs the services, so the sound is fully set
            // before it is checked.
            screen.choose(0, entries[i]);
            final Uri sound = RingtoneManager.getActualDefaultRingtoneUri(screen.host.app, types[i]);
            try (InputStream in = screen.host.app.getContentResolver().openInputStream(sound)) {
                // The stored sound must equal the asset byte for byte, which shows the whole file
                // was copied.
                assertArrayEquals(track, readAll(in));
            }
            // Queries only the flag column for this type. A value of 1 shows the media store row
            // is marked as that kind of sound.
            try (Cursor entry = screen.host.app.getContentResolver().query(sound, new String[]{kinds[i]}, null, null, null)) {
                assertTrue(entry.moveToFirst());
                assertEquals(1, entry.getInt(0));
            }
        }
    }

    /**
     * Reads the stream in 4096-byte chunks until read returns -1, and returns everything it read.
     */
    private static byte[] readAll(InputStream in) throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    @Test
    public void aTrackThatCantBeFetchedLeavesNoEntryInTheMediaStore() throws Exception {
        allowWritingSettings(true);
        grantStorage();
        // Collects the action of every error broadcast the receiver hears.
        final List<String> heard = new ArrayList<>();
        final IntentFilter filter = new IntentFilter("com.example.musicapp.SetRingtoneService.ERROR");
        // An intent matches only if the filter holds every category the intent carries, so the
        // default category lets a broadcast that carries it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(screen.host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, filter);
        // The server lives only around the choice, and its trackType is cleared so that fetching
        // row 1, Evening, fails.
        try (LocalServer server = new LocalServer()) {
            server.trackType = null;
            screen.choose(1, "Set as notification sound");
        }
        // Exactly one error broadcast is expected for the failed fetch.
        assertEquals(1, heard.size());
        // No media store row named evening.wav may remain after the failure.
        try (Cursor rows = screen.host.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[]{"evening.wav"}, null)) {
            assertEquals(0, rows.getCount());
        }
        // The notification default must still be unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen.host.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void theSettingsAndStoragePermissionsAreAskedForFirst() throws Exception {
        // Starts with the settings op denied and the storage rationale due, so both requests
        // appear in turn.
        allowWritingSettings(false);
        shadowOf(screen.host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        screen.choose(0, "Set as alarm sound");
        // The first dialog explains the write-settings request, and its positive button opens the
        // system settings screen for this app.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AndroidHost.idle();
        final ShadowActivity.IntentForResult settings = shadowOf(screen.activity).getNextStartedActivityForResult();
        assertEquals(50, settings.requestCode);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The data is a package: URI naming this app, so the settings screen opens on its entry.
        assertEquals("package:com.tordenia.music.wahyudev", settings.intent.getDataString());

        allowWritingSettings(true);
        // The user is taken to have allowed the op in settings, and the result arrives with code
        // 0, RESULT_CANCELED. The test still expects the flow to go on.
        shadowOf(screen.activity).receiveResult(settings.intent, 0, null);
        AndroidHost.idle();
        // The storage permission's rationale, then the request
        ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AndroidHost.idle();
        // After the storage rationale is confirmed, the screen asks for the permission with
        // request code 3.
        final ShadowActivity.PermissionsRequest request = shadowOf(screen.activity).getLastRequestedPermission();
        assertEquals(3, request.requestCode);

        grantStorage();
        screen.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Runs the service that the granted permission starts, so the alarm default is set before
        // the check.
        screen.host.runServices();
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen.host.app, RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void soundsThatCantBeSetAreRefusedWithTheirReasons() throws Exception {
        allowWritingSettings(true);
        grantStorage();
        // Row 2 is a live stream, which is refused with a toast before any permission or service
        // step.
        screen.choose(2, "Set as notification sound");
        assertEquals("A live stream can't be set as the notification sound.", ShadowToast.getTextOfLatestToast());

        // Telephony gone while the storage permission was asked for
        shadowOf(screen.host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage denied, choosing the ringtone makes the screen ask for the permission.
        screen.choose(0, "Set as ringtone");
        final TelephonyManager telephony = (TelephonyManager) screen.host.app.getSystemService(Context.TELEPHONY_SERVICE);
        // Telephony is removed after the request and before the result arrives, so the refusal
        // comes only when the grant is delivered.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        screen.activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("This device has no telephony, so it has no ringtone.", ShadowToast.getTextOfLatestToast());

        grantStorage();
        // With storage granted but removed, the alarm choice is refused at once. Running the
        // services afterwards leaves the alarm default null.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        screen.choose(0, "Set as alarm sound");
        assertEquals("The alarm sound can't be set: there is no external storage.", ShadowToast.getTextOfLatestToast());
        screen.host.runServices();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen.host.app, RingtoneManager.TYPE_ALARM));
    }
}
