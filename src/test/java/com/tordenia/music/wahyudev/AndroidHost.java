package com.tordenia.music.wahyudev;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does Android's part for the app in Robolectric, which records started and bound services but
 * runs none: it creates the services, connects the ones the screen binds, and runs each started
 * service intent as Android would.
 */
final class AndroidHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
    final AudioCacheService cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
    private final List<Intent.FilterComparison> bindIntents = new ArrayList<>();
    private int startId;

    AndroidHost() {
        // A new process: no static state is left from an earlier one
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(Audio510338_PlaylistManager.class, "currentPlaylist", null);
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileDownloader.class, "cancelTimes").clear();
        bindable(new Intent("com.example.musicapp.audio.action.START", null, app, AudioService.class), audioService);
        bindable(new Intent(app, AudioCacheService.class), cacheService);
    }

    private void bindable(Intent intent, Service service) {
        bindIntents.add(new Intent.FilterComparison(intent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /** Launches the screen as the launcher does. */
    ActivityController<Audio510338> launch(Intent intent) {
        final ActivityController<Audio510338> controller = Robolectric.buildActivity(Audio510338.class, intent).setup();
        idle();
        return controller;
    }

    /** Runs the services started so far, and those they start, until none is waiting. */
    void runServices() throws Exception {
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (bindIntents.contains(new Intent.FilterComparison(intent))) continue; // bound, not started
            final Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioService.class) {
                audioService.onStartCommand(intent, 0, ++startId);
            } else if (type == AudioCacheService.class) {
                cacheService.onStartCommand(intent, 0, ++startId);
            } else {
                final ServiceController<? extends Service> controller =
                        Robolectric.buildService(type.asSubclass(Service.class), intent).create().startCommand(0, ++startId);
                // An IntentService handles the intent on its own thread, and then stops
                shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
                controller.destroy();
            }
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
