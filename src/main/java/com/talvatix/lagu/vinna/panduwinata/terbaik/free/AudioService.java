/*
 * Owns one MediaPlayer at a time and drives it through Stopped, Preparing, Playing and Paused.
 * Each state is copied into the attached Playlist and broadcast. Started intents and a bound
 * screen act on the same instance, and the Playlist chooses and advances tracks. startTrack()
 * builds a fresh player for the playlist's current track each time. The player's callbacks carry
 * the flow on: prepared starts playback, completion advances or stops, and an error stops with an
 * error broadcast.
 */
package com.talvatix.lagu.vinna.panduwinata.terbaik.free;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.IOException;

/**
 * Plays the current track of its playlist with a MediaPlayer. Commands arrive as started intents
 * (the get...Action() names), a bound screen reads the state directly, and every change is
 * broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Playing, Paused, Preparing, Stopped }

    private static final String PKG = "com.talvatix.lagu.vinna.panduwinata.terbaik.free";

    /**
     * Fallback track: used when a play request names an index the playlist lacks, and as the track
     * setPlaylist() auto-starts.
     */
    public int startIndex;
    private boolean autoStart;
    private Playlist playlist;
    /**
     * Used only while no playlist is attached. Once one is attached, getRepeatMode() reads the
     * playlist's own mode, and setPlaylist() does not copy this value into it.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;

    public String getPlayAction() {
        return PKG + ".audio.action.PLAY";
    }

    public String getPauseAction() {
        return PKG + ".audio.action.PAUSE";
    }

    public String getStopAction() {
        return PKG + ".audio.action.STOP";
    }

    public String getPreviousAction() {
        return PKG + ".audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return PKG + ".audio.action.NEXT";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action, so the service just returns.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            if (playlist != null) {
                // Without a TRACK_INDEX extra the playlist's current index is requested, which
                // resumes that track when it is paused.
                play(intent.getIntExtra(PKG + ".extra.TRACK_INDEX", playlist.currentIndex()));
            }
        } else if (getPauseAction().equals(action)) {
            // Pause is ignored while Preparing or Stopped.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // A new track starts only when previous() returns true; otherwise playback is left as
            // it is.
            if (playlist != null && playlist.previous()) {
                startTrack();
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                startTrack();
            }
        }
        // Not sticky: if the process is killed, the system does not recreate the service to resume
        // playback.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The new playlist takes the current state at once, before any later change.
            playlist.playbackState = state;
            // Auto start needs startIndex to be selectable; otherwise the playlist is attached
            // without playing.
            if (autoStart && playlist.selectTrack(startIndex)) {
                startTrack();
            }
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.source != null && currentItem.source.isStream();
    }

    public boolean isTrackLoaded() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    // The title of the track being played or prepared, so it can be shown while preparing.
    public String getNowPlayingText() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public int getDuration() {
        // Returns -1 unless a track is playing or paused, which includes -1 while Preparing.
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        // Seeks are ignored unless a track is playing or paused.
        if (isTrackLoaded()) {
            player.seekTo(position);
            Intent intent = new Intent(PKG + ".broadcast.POSITION_CHANGED");
            intent.putExtra(PKG + ".extra.SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    // Selects the track and plays it; the same track resumes when paused and goes on when playing.
    private void play(int index) {
        if (!playlist.hasTrack(index)) {
            // Example: index 7 in a playlist that has no track 7 falls back to startIndex.
            index = startIndex;
        }
        if (!playlist.selectTrack(index)) {
            return;
        }
        // Same uri as the loaded item: a paused track resumes where it was, and a playing or
        // preparing one is left alone rather than restarted. After stop() currentItem is null, so
        // a stopped track always reloads.
        if (AudioItem.isSameTrack(currentItem, playlist.currentItem())) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        startTrack();
    }

    // Loads the playlist's current track into a new player; it starts once prepared.
    private void startTrack() {
        AudioItem item = playlist.currentItem();
        // The old player is released before the new one is made, and callbacks that name the old
        // player no longer match player.
        releasePlayer();
        // TRACK_CHANGED goes out only for a different uri; replaying the same track skips it.
        boolean changed = !AudioItem.isSameTrack(currentItem, item);
        currentItem = item;
        if (changed) {
            broadcast(new Intent(PKG + ".broadcast.TRACK_CHANGED"));
        }
        player = new MediaPlayer();
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isLocal()) {
                // Example: folder music and uri a.mp3 open the asset music/a.mp3. With no folder,
                // the uri is the asset path.
                String path = playlist.folder == null || playlist.folder.length() == 0
                        ? item.uri : playlist.folder + "/" + item.uri;
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Returns at once. onPrepared() starts playback later, so the state stays Preparing
            // until then.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            // Any setup failure stops playback and broadcasts an error that names the track's
            // title.
            fail();
            return;
        }
        setState(PlaybackState.Preparing);
        Intent intent = new Intent(PKG + ".broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PKG + ".extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from any player other than the current one are ignored.
        if (mp == player) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    // A finished track moves on by the repeat mode; at the end of the playlist playback stops.
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp == player) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
                startTrack();
            } else {
                stop();
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion().
        return true;
    }

    private void fail() {
        // Read before stop(), which clears currentItem and would leave the message with an empty
        // title.
        String title = getNowPlayingText();
        stop();
        Intent intent = new Intent(PKG + ".broadcast.ERROR");
        intent.putExtra(PKG + ".extra.ERROR_MESSAGE", getString(R.string.unable_to_play, title));
        broadcast(intent);
    }

    private void stop() {
        releasePlayer();
        // setState() runs before currentItem is cleared, so the Stopped broadcast still carries
        // the item that stopped.
        setState(PlaybackState.Stopped);
        currentItem = null;
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist's copy is kept equal to state on every change.
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(PKG + ".broadcast.STATE_CHANGED");
        intent.putExtra(PKG + ".extra.STATE", newState.name());
        intent.putExtra(PKG + ".extra.PLAYER_TYPE", 0);
        // The item goes out as a Parcelable, or as null when no track is set.
        intent.putExtra(PKG + ".extra.CURRENT_ITEM", currentItem);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // A receiver's intent filter must list the default category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }
}
