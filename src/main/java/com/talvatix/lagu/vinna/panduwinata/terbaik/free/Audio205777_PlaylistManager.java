/*
 * Runs playlist load, expand and save requests on a background worker, one intent at a time, and
 * reports each outcome through broadcasts and a status name kept in private shared preferences.
 * LOAD reads a file into the shared static playlist if it is recent enough. EXPAND rebuilds that
 * playlist with items from four string-array resources and can then save it. SAVE writes the
 * shared playlist to a private file. CANCEL is caught in onStartCommand on the main thread, where
 * it sets a flag and cancels the active file or expander that the worker checks afterwards, while
 * other components poll progress through the static status helpers without holding a service
 * instance.
 */
package com.talvatix.lagu.vinna.panduwinata.terbaik.free;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.talvatix.lagu.vinna.panduwinata.terbaik.free.Playlist.PlaylistExpander.ExpanderState;
import com.talvatix.lagu.vinna.panduwinata.terbaik.free.Playlist.PlaylistFile.FileState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService queues intents and hands them to onHandleIntent on a single worker thread, so
 * LOAD, EXPAND and SAVE never overlap within one instance.
 */
public class Audio205777_PlaylistManager extends IntentService {
    
    /**
     * Static, so it outlives each service instance; LOAD and EXPAND replace it, while SAVE and
     * EXPAND read it.
     */
    private static Playlist currentPlaylist;
    
    public Audio205777_PlaylistManager() {
        // The name is given to IntentService's worker thread.
        super("Audio205777_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * In-memory copy of the last status passed to setStatus, whose name broadcastError and the
     * NOT_LOADED broadcast send; volatile because onStartCommand and onDestroy run on the main
     * thread while onHandleIntent runs on the worker.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Set only by a CANCEL intent and never cleared, so once true, a later LOAD with a filename or
     * EXPAND with a current playlist in this instance ends as cancelled; a new instance starts
     * false.
     */
    private volatile boolean cancelled;
    
    /**
     * The reader or writer in use, kept in a field so CANCEL and onDestroy can mark it cancelled
     * from the main thread while the worker holds it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    
    /**
     * The expander in use, kept in a field so CANCEL and onDestroy can cancel it from the main
     * thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Returns the playlist only when the read succeeded and the file is young enough; otherwise it
     * returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with status left unchanged
     * when the read was cancelled or ended FAILED.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMs) {
        
        Playlist pl = null;
        
        this.playlistFile = new Playlist.PlaylistFile();
        
        if (this.playlistFile != null) {
            
            try {

                // Taken before the read so time spent reading does not count toward the file's
                // age.
                long currentTimeInMs = System.currentTimeMillis();

                this.playlistFile.read(this, filename);

                if (! this.playlistFile.isCancelled() && this.playlistFile.state != FileState.FAILED) {

                    // Check age
                    long fileAge = currentTimeInMs - this.playlistFile.timestamp;

                    // A max age of zero or less disables the check, and a timestamp later than now
                    // (negative age) counts as stale; with the default 86400000 ms, a file written
                    // 25 hours earlier has age 90000000 ms and is STALE.
                    if (maxAgeInMs <= 0 || (fileAge >= 0 && fileAge <= maxAgeInMs)) {

                        pl = new Playlist(playlistFile, this);

                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {

                        setStatus(PlaylistStatus.STALE);
                    }
                }

            }
            catch (FileNotFoundException x) {

                // FileNotFoundException is caught before its superclass IOException, which
                // separates a missing file from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return pl;
    }
    
    /**
     * Reads the status from the same preferences file setStatus commits to, so it works from any
     * component with a context; it is UNKNOWN when nothing is stored, and a stored name matching
     * no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctw) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = ctw.getSharedPreferences("com.talvatix.lagu.vinna.panduwinata.terbaik.free.Audio205777.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {

            if (prefs.contains("STATUS")) {

                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        
        return status;
    }
    
    /**
     * Lets other code replace the playlist that SAVE writes and EXPAND starts from.
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }
    
    /**
     * Writes pl to a private app file, replacing any file of that name, then reports SAVED with a
     * PLAYLIST_SAVED broadcast, or ERROR_SAVING with an error broadcast; a null playlist or a null
     * or empty name fails before any file is opened.
     */
    private void savePlaylist(Playlist pl, String filename) {
        
        if (pl == null || filename == null || "".equals(filename)) {
            
            setStatus(PlaylistStatus.ERROR_SAVING);
            
            broadcastError(filename, null);
        }
        else {
        
            setStatus(PlaylistStatus.SAVING);

            this.playlistFile = new Playlist.PlaylistFile(pl);

            try {

                if (this.playlistFile != null) {

                    // Marked RUNNING so onDestroy and CANCEL see the write as active; onDestroy
                    // still leaves it alone while status is SAVING.
                    this.playlistFile.state = FileState.RUNNING;

                    DataOutputStream out = null;

                    try {

                        out = new DataOutputStream(new BufferedOutputStream(
                                openFileOutput(filename, Context.MODE_PRIVATE)));

                        this.playlistFile.write(out);

                        this.playlistFile.state = FileState.FINISHED;
                    }
                    catch(IOException e) {

                        this.playlistFile.state = FileState.FAILED;

                        // Rethrown so the outer handler sets ERROR_SAVING and broadcasts the
                        // error, after the finally block below has closed the stream.
                        throw e;
                    }
                    finally {

                        if (out != null) {

                            // The nested finally makes close run even if flush throws; flush
                            // pushes the buffered bytes out first.
                            try {

                                out.flush();
                            }
                            finally {

                                out.close();
                            }
                        }
                    }

                    // Reached only when write, flush and close all succeeded, since any
                    // IOException from them jumps to the outer catch.
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction("com.talvatix.lagu.vinna.panduwinata.terbaik.free.Audio205777.PlaylistManager.broadcast.PLAYLIST_SAVED");

                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.PlaylistManager.extra.FILENAME", filename);

                    sendBroadcast(broadcastIntent);
                }
            }
            catch(IOException e) {

                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);

                broadcastError(filename, null);
            }
        }
    }
    
    /**
     * Updates the field and persists the name synchronously with commit, so a readStatus call
     * right after this returns the new value.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.talvatix.lagu.vinna.panduwinata.terbaik.free.Audio205777.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {

                editor.putString("STATUS", status.name());

                editor.commit();
            }
        }
    }
    
    /**
     * Sends the ERROR broadcast with the current status name, which tells receivers which step
     * failed, for example ERROR_LOADING or CANCELLED_EXPANDING; the filename and id extras are
     * added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.talvatix.lagu.vinna.panduwinata.terbaik.free.Audio205777.PlaylistManager.broadcast.ERROR");

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {

            broadcastIntent.putExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {

            broadcastIntent.putExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(broadcastIntent);
    }
    
    static boolean isExpanding(ContextWrapper ctw) {

        return readStatus(ctw) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * These helpers read the persisted status, so they report the last state set even after the
     * service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctw) {

        PlaylistStatus status = readStatus(ctw);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper ctw) {

        PlaylistStatus status = readStatus(ctw);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate () {
        
        super.onCreate();
    }
    
    @Override
    public void onDestroy () {

        // A save in progress is not cancelled when the service is destroyed; only a pending or
        // running read or write outside SAVING is marked CANCELLED.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.state == FileState.PENDING || playlistFile.state == FileState.RUNNING)) {

            playlistFile.state = FileState.CANCELLED;
        }

        if (expander != null && (expander.state == ExpanderState.PENDING || expander.state == ExpanderState.RUNNING)) {

            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        
        if (intent != null) {

            final String action = intent.getAction();

            if ("com.talvatix.lagu.vinna.panduwinata.terbaik.free.Audio205777.PlaylistManager.action.LOAD".equals(action)) {

                /*
                 * Action LOAD
                 */

                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.PlaylistManager.extra.FILENAME");

                // The default max age is 86400000 ms, one day; passing zero or less accepts a file
                // of any age.
                long maxAgeInMs = intent.getLongExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.PlaylistManager.extra.MAX_AGE_MILLISECS",86400000);

                if (filename == null || "".equals(filename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
                else {

                    Playlist pl = loadPlaylist(filename, maxAgeInMs);

                    // Checked after the read because a CANCEL can arrive on the main thread at any
                    // point during it; a cancelled load never replaces currentPlaylist.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }
                    else {

                        // On success the status stays FRESH from loadPlaylist; otherwise the
                        // NOT_LOADED broadcast carries NOT_FOUND, STALE, ERROR_LOADING or whatever
                        // status the read left.
                        if (pl != null) {

                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction("com.talvatix.lagu.vinna.panduwinata.terbaik.free.Audio205777.PlaylistManager.broadcast.PLAYLIST_LOADED");

                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = pl;

                            broadcastIntent.putExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.PlaylistManager.extra.FILENAME", filename);

                            sendBroadcast(broadcastIntent);
                        }
                        else {

                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction("com.talvatix.lagu.vinna.panduwinata.terbaik.free.Audio205777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            broadcastIntent.putExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.PlaylistManager.extra.STATUS", status.name());

                            broadcastIntent.putExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.PlaylistManager.extra.FILENAME", filename);

                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }
            else if ("com.talvatix.lagu.vinna.panduwinata.terbaik.free.Audio205777.PlaylistManager.action.EXPAND".equals(action)) {

                /*
                 * Action EXPAND
                 */

                setStatus(PlaylistStatus.EXPANDING);

                String playlistId = null;

                // Works on the playlist a previous LOAD, EXPAND or setCurrentPlaylist left; with
                // none, it fails at once with ERROR_EXPANDING and no playlist id.
                Playlist pl = currentPlaylist;

                if (pl == null) {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
                else {

                    playlistId = pl.id;

                    // All four ids default to 0 and go straight to getStringArray, so the caller
                    // must supply valid array resources; getStringArray throws
                    // Resources.NotFoundException for an id it cannot resolve.
                    int itemFilesResId = intent.getIntExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.PlaylistManager.extra.FILES_RES_ID", 0);

                    int itemTitlesResId = intent.getIntExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.PlaylistManager.extra.TITLES_RES_ID", 0);

                    int itemDescriptionsResId = intent.getIntExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

                    int itemTrackTypesResId = intent.getIntExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = intent.getStringExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.PlaylistManager.extra.FILENAME");

                    // A missing filename gives null, which passes the empty-string test, so a null
                    // name with the flag set still calls savePlaylist and ends in ERROR_SAVING.
                    boolean saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {

                        pl = null;
                    }
                    else {

                        Resources res = null;

                        if (pl != null && (res = getResources()) != null) {

                            // The expander takes the id, title and the metadata copied below, and
                            // the result of build then replaces pl.
                            expander = new Playlist.PlaylistExpander(pl.id, pl.title);

                            if (expander != null) {

                                String[] itemFiles = res.getStringArray(itemFilesResId);

                                String[] itemTitles = res.getStringArray(itemTitlesResId);

                                String[] itemDescriptions = res.getStringArray(itemDescriptionsResId);

                                String[] itemTrackTypes = res.getStringArray(itemTrackTypesResId);

                                expander.description = pl.description;

                                expander.author = pl.author;

                                expander.artwork = pl.artwork;

                                expander.createdAt = pl.createdAt;

                                pl = expander.addItems(itemFiles, itemTitles, itemDescriptions, itemTrackTypes).build();
                            }
                            else {

                                pl = null;
                            }
                        }
                        else {

                            pl = null;
                        }
                    }

                    // A request cancelled before or while expanding reports CANCELLED_EXPANDING once,
                    // and so does one whose expander onDestroy stopped.
                    if (cancelled || (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                    else if (pl != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction("com.talvatix.lagu.vinna.panduwinata.terbaik.free.Audio205777.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Only a finished, uncancelled expansion replaces the shared playlist, and
                        // this broadcast goes out before any save, so receivers learn of it even
                        // if the save fails.
                        currentPlaylist = pl;

                        broadcastIntent.putExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.PlaylistManager.extra.PLAYLIST_ID", pl.id);

                        sendBroadcast(broadcastIntent);

                        if (saveAfterExpanding) {

                            // Save status and broadcasts follow EXPANDED, so a listener may see
                            // EXPANDED and then SAVED or ERROR_SAVING.
                            savePlaylist(pl, filename);
                        }
                    }
                    else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (action != null) {

                if ("com.talvatix.lagu.vinna.panduwinata.terbaik.free.Audio205777.PlaylistManager.action.SAVE".equals(action)) {

                    /*
                     * Action SAVE
                     */

                    setStatus(PlaylistStatus.SAVING);

                    // Status is already SAVING before this call, so isSavingOrExpanding is true
                    // from the start and onDestroy will not cancel the file; a null
                    // currentPlaylist or missing name ends in ERROR_SAVING.
                    savePlaylist(currentPlaylist, intent.getStringExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.PlaylistManager.extra.FILENAME"));
                }
                else if ("com.talvatix.lagu.vinna.panduwinata.terbaik.free.Audio205777.PlaylistManager.action.CANCEL".equals(action)) {

                    // Cancelling is handled in onStartCommand
                }
            }
        }
    }
    
    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while a worker
     * job is still running instead of waiting its turn.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        
        if (intent != null) {

            final String action = intent.getAction();

            if ("com.talvatix.lagu.vinna.panduwinata.terbaik.free.Audio205777.PlaylistManager.action.CANCEL".equals(action)) {

                /*
                 * Action CANCEL
                 */

                cancelled = true;

                // Marks the active reader or writer and cancels the expander; the worker sees
                // these through its checks after the load and after the expansion.
                if (playlistFile != null) {

                    playlistFile.state = FileState.CANCELLED;
                }

                if (expander != null) {

                    expander.cancel();
                }

                // Asks the system to stop the service, which then calls onDestroy.
                stopSelf();
            }
        }
        
        // The super call queues every intent, CANCEL included, for onHandleIntent, which does
        // nothing with CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
    
}
