package com.talvatix.lagu.vinna.panduwinata.terbaik.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The host's part that the system plays on a device: binds the app's services, delivers the
 * intents that the app starts services with, runs posted work and feeds MediaPlayer.
 */
final class AppHost {
    /**
     * The duration every fake MediaPlayer source reports: 3000 ms, shown as "0:03".
     */
    static final int TRACK_MS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance of each service serves every start and bind, so state held in it outlives a
     * screen that is destroyed and relaunched.
     */
    final AudioService audio = Robolectric.buildService(AudioService.class).create().get();
    final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
    ActivityController<Audio205777> controller;

    AppHost() {
        // A preparation delay of 0 lets prepare complete without the clock moving.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        // AsyncTasks run on the calling thread, so their work is finished when execute returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Registers both intent forms the app binds AudioService with, and the cache service's
        // form.
        bind(new Intent("com.talvatix.lagu.vinna.panduwinata.terbaik.free.audio.action.START", null, app, AudioService.class), audio);
        bind(new Intent(audio.getPlayAction(), null, app, AudioService.class), audio);
        bind(new Intent(app, AudioCacheService.class), cache);
    }

    /** Binding with an intent of that form connects to that service, as the system does. */
    private void bind(Intent intent, Service service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service.onBind(intent));
    }

    Audio205777 launch() {
        controller = Robolectric.buildActivity(Audio205777.class).setup();
        settle();
        return controller.get();
    }

    /** Runs posted work and delivers started services until nothing is left. */
    void settle() {
        // idle runs only work that is already due. Delayed posts wait for play().
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Delivering one start can start other services, so this loop runs until none are queued.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            deliver(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    void deliver(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioService.class.getName())) {
            // Every command is delivered with flags 0 and start id 1.
            audio.onStartCommand(intent, 0, 1);
        } else if (name.equals(AudioCacheService.class.getName()) && intent.getAction() != null) {
            // The host lists bound intents among the started ones too; a bind runs no command.
            cache.onStartCommand(intent, 0, 1);
        } else if (name.equals(Audio205777_PlaylistManager.class.getName())) {
            // These are built fresh for each intent and handle it on the test thread, so their
            // work is done when deliver returns.
            Robolectric.buildService(Audio205777_PlaylistManager.class).create().get().onHandleIntent(intent);
        } else if (name.equals(AudioCacheSaver.class.getName())) {
            Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(intent);
        } else if (name.equals(AudioCacheLoader.class.getName())) {
            Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(intent);
        } else if (name.equals(FileDownloader.class.getName())) {
            Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(intent);
        } else if (name.equals(SetRingtoneService.class.getName())) {
            Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(intent);
        }
    }

    /** Moves the clock on, so the player reaches the given point of its track. */
    void play(long millis) {
        // Moving the clock advances the fake player's position and releases delayed posts. settle
        // then delivers any services started along the way.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        settle();
    }
}
