package com.tordenia.music.wahyudev;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does Android's part for the app in Robolectric, which records started and bound services but
 * runs none: it creates the services, connects the ones the screen binds, and runs each started
 * service intent as Android would.
 */
final class AndroidHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final AudioCacheService cacheService;
    private final List<Intent.FilterComparison> bindIntents = new ArrayList<>();
    private final Map<Class<?>, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    private int startId;

    AndroidHost() {
        // A new process: no static state is left from an earlier one
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(Audio510338_PlaylistManager.class, "currentPlaylist", null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileDownloader.class, "cancelTimes").clear();
        // The device has external storage; background tasks run at once
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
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

    /**
     * Hands each started intent to its service at once, as Android does: an IntentService only
     * queues it for its own thread.
     */
    void dispatch() throws Exception {
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (bindIntents.contains(new Intent.FilterComparison(intent))) continue; // bound, not started
            final Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (type == AudioService.class) {
                audioService.onStartCommand(intent, 0, ++startId);
            } else if (type == AudioCacheService.class) {
                cacheService.onStartCommand(intent, 0, ++startId);
            } else {
                ServiceController<? extends Service> controller = running.get(type);
                if (controller == null) {
                    controller = Robolectric.buildService(type, intent).create();
                    running.put(type, controller);
                }
                controller.withIntent(intent).startCommand(0, ++startId);
            }
            idle();
        }
    }

    /**
     * Runs the services started so far, and those they start, until none is waiting: each
     * IntentService works through its queue and then stops.
     */
    void runServices() throws Exception {
        dispatch();
        while (!running.isEmpty()) {
            final List<ServiceController<? extends Service>> working = new ArrayList<>(running.values());
            running.clear();
            for (ServiceController<? extends Service> controller : working) {
                shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
                controller.destroy();
            }
            dispatch();
        }
    }

    /** Lets a started IntentService work through its queue; what it broadcasts waits for idle(). */
    void work(Class<? extends Service> type) {
        shadowOf((Looper) ReflectionHelpers.getField(running.get(type).get(), "mServiceLooper")).idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
