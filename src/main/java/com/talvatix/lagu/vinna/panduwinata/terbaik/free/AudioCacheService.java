/*
 * Runs an Android service that keeps a per-URI cache store of downloaded audio and answers
 * commands to download, delete, save and load that store. onStartCommand sends each action to
 * startDownload, deleteCachedFile, startSave or startLoad, and these hand the work to the
 * FileDownloader, AudioCacheSaver and AudioCacheLoader services. The three inner receivers,
 * registered in onCreate, pick up those services' result broadcasts, update the shared store field
 * and send them on as AudioCache broadcasts. A finished load replaces the store, so the forwarding
 * status listener is set again each time. onDestroy unregisters the receivers, starts a save to
 * the last loaded file name and then clears the store.
 */
package com.talvatix.lagu.vinna.panduwinata.terbaik.free;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore
{
    /**
     * Name of the last cache file whose load finished; onDestroy saves to it, and while it is
     * empty that final save does nothing.
     */
    String cacheFileName = "";
    /**
     * File name of a load to run once the current save ends; each saver outcome starts it and
     * clears it, and startLoad clears it when it matches.
     */
    String pendingFileName = "";
    final private Handler handler;

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Tracks the save in progress; savingFileName is the only name whose saver results are acted
     * on, and it is reset to empty when one arrives.
     */
    private boolean saving;
    private String savingFileName;

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Tracks the load in progress the same way: only loader results for loadingFileName are
     * applied.
     */
    private boolean loading;
    private String loadingFileName;

    /**
     * External listener; it gets each status change after the service has broadcast it.
     */
    private CacheListener listener;
    /**
     * Backing store that every AudioCacheStore method here forwards to; it is set to null in
     * onDestroy, and from then on the forwarding methods return their defaults.
     */
    AudioCacheStore store;

    /**
     * The store created here is kept by onCreate unless it is null or the shared EMPTY instance.
     */
    public AudioCacheService()
    {
        super();
        handler = new Handler();
        store = new AudioCacheMap();
    }

    @Override
    public final CacheItem
    getItem(String uri)
    {
        // With no store, such as after onDestroy, a new empty item from CacheItem.create() is
        // returned instead of null.
        return store != null ? store.getItem(uri) : CacheItem.create();
    }

    @Override
    public final String
    getCacheDirectory()
    {
        return store != null ? store.getCacheDirectory() : "";
    }

    @Override
    public final void
    setListener(CacheListener listener)
    {
        this.listener = listener;
    }

    @Override
    public final void
    setProgress(String uri, int progress)
    {
        // Like the other setters below, a call made while the store is null is dropped without
        // notice.
        if( store != null )
            store.setProgress(uri,progress);
    }

    @Override
    public final void
    setStatusAndProgress(String uri, int progress, CacheItem.Status status)
    {
        if( store != null )
            store.setStatusAndProgress(uri, progress, status);
    }

    @Override
    public final void
    setStatus(String uri, CacheItem.Status status)
    {
        if( store != null )
            store.setStatus(uri, status);
    }

    @Override
    public final void
    setFilePath(String uri, String filename)
    {
        if( store != null )
            store.setFilePath(uri,filename);
    }

    @Override
    public final void
    setFlag(String uri, boolean flag)
    {
        if( store != null )
            store.setFlag(uri, flag);
    }

    /**
     * Returns true when a usable cached file was found and announced, or when a download was
     * handed to FileDownloader; returns false for a null store, a null or empty uri, or an
     * uncached uri while storage is unavailable.
     */
    public final boolean
    startDownload(String uri, boolean overwrite, boolean autoplay)
    {
        boolean downloading = false;
        if( store == null || uri == null || uri.length() <= 0 )
            return false;

        // With overwrite set, the cache check is skipped and a new download always starts if
        // storage allows.
        boolean isCached = !overwrite && store.isCached(uri);
        if( isCached )
        {
            String filename = store.getFilePath(uri);
            File file = new File(filename);
            // The store only records that the uri is cached, so the file is checked on disk too;
            // if it is gone, isCached becomes false and the code falls through to a new download.
            isCached = file.exists();

            if( isCached )
            {
                store.setStatus(uri, CacheItem.Status.READY);

                Intent intent = new Intent();
                intent.setAction("com.talvatix.lagu.vinna.panduwinata.terbaik.free.AudioCache.broadcast.ALREADY_IN_CACHE");

                // Every broadcast in this class carries CATEGORY_DEFAULT, so a receiver's filter
                // must list that category, as the filters in onCreate do.
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.FROM_URI", uri );
                intent.putExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.TO_PATH", filename );
                intent.putExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.AUTOPLAY", autoplay );
                sendBroadcast(intent);

                downloading = true;
            }
        }

        // If storage is unavailable here, the status is left as it was and the method returns
        // false.
        if( !isCached && StorageUtils.isAvailable() )
        {
            store.setStatus(uri,CacheItem.Status.QUEUED);

            // mkdirs makes any missing parent folders; its result is ignored, and a folder that
            // already exists is fine.
            File cacheDirectory = new File(store.getCacheDirectory());
            cacheDirectory.mkdirs();

            // The download goes to the temp path, which is stored as the item's file path, so
            // later DOWNLOADED and delete handling use that same path.
            String filename = store.getTempPath(uri);
            store.setFilePath(uri, filename);

            Intent intent = new Intent( AudioCacheService.this, FileDownloader.class);
            intent.putExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.FROM_URI",uri);
            intent.putExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.TO_PATH", store.getFilePath(uri) );
            intent.putExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.ACCEPT_HEADER","audio/*");
            intent.putExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.AUTOPLAY",autoplay);
            // OVERWRITE sent to the downloader is always false; the overwrite argument only
            // decides whether the cache check above is skipped.
            intent.putExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.OVERWRITE", false);

            ArrayList<String> mimeTypes = new ArrayList<String>();
            mimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
            startService(intent);

            downloading = true;
        }

        return downloading;
    }

    /**
     * Sends a generic ERROR with an empty FILE extra and no message; the loader and saver failures
     * use it, as do downloader errors that come without a message.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.talvatix.lagu.vinna.panduwinata.terbaik.free.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.FILE", "");
        this.sendBroadcast(intent);
    }

    /**
     * The status is sent as its enum name string, so receivers turn it back with
     * CacheItem.Status.valueOf.
     */
    final void broadcastStatusChange(String uri, CacheItem.Status status)
    {
        Intent intent = new Intent();
        intent.setAction("com.talvatix.lagu.vinna.panduwinata.terbaik.free.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.STATUS", status.name());
        intent.putExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.FILE", uri);
        this.sendBroadcast(intent);
    }

    @Override
    public final boolean
    contains(String uri)
    {
        // Read methods answer false, NONE or an empty string while the store is null.
        return store != null ? store.contains(uri) : false;
    }

    @Override
    public final boolean
    isCached(String uri)
    {
        return store != null ? store.isCached(uri) : false;
    }

    @Override
    public final CacheItem.Status
    getStatus(String uri)
    {
        return store != null ? store.getStatus(uri) : CacheItem.Status.NONE;
    }

    @Override
    public final String
    getFilePath(String uri)
    {
        return store != null ? store.getFilePath(uri) : "";
    }

    @Override
    public final String
    getName(String uri)
    {
        return store != null ? store.getName(uri) : "";
    }

    @Override
    public final String
    getTempPath(String uri)
    {
        return store != null ? store.getTempPath(uri) : "";
    }

    /**
     * Sends the whole store, cast to AudioCacheMap as a parcelable extra, to AudioCacheSaver, so
     * the store must be of that type. A repeat request for the file already being saved is
     * ignored; a request for a different name starts another save and takes over savingFileName,
     * so the earlier save's result is then ignored by the saver receiver.
     */
    final void
    startSave(String filename)
    {
        if(filename != null && filename.length() > 0
                && store != null && (!filename.equals(savingFileName)) )
        {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            intent.putExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.AUDIO_CACHE", (AudioCacheMap)store );
            intent.putExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.FILENAME", filename);

            saving = true;
            savingFileName = filename;
            startService(intent);
        }
    }

    /**
     * Only the file name goes to AudioCacheLoader; the loaded store comes back in its LOADED
     * broadcast, and a repeat of the name already loading is ignored.
     */
    final void
    startLoad(String filename)
    {
        if( filename != null && filename.length() > 0
                && store != null && (!filename.equals(loadingFileName)) )
        {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.FILENAME", filename );
            loading = true;
            loadingFileName = filename;
            startService(intent);

            // A pending load of this same file is now underway, so it is cleared to keep the saver
            // receiver from starting it a second time.
            if( filename.equals(pendingFileName) )
                pendingFileName = "";
        }
    }

    /**
     * Returns true whenever storage is available and the store says the uri is cached, even when
     * nothing is done. For example, an empty path returns true with no change, and a missing file
     * clears the flag right away and still returns true. A real delete runs in a FileDeleteTask
     * and reports through its callback.
     */
    public final boolean
    deleteCachedFile(final String uri)
    {
        if( store == null || uri == null || uri.length() <= 0 )
            return false;

        boolean busy = true;

        // An uncached uri or missing storage returns false with the store left unchanged.
        if( !StorageUtils.isAvailable() || !store.isCached(uri) )
            busy = false;
        else
        {
            String path = store.getFilePath(uri);
            if( path != null && path.length() > 0 )
            {
                final String file = path;

                File f = new File(file);
                if(f.exists())
                {
                    FileDeleteTask task = new FileDeleteTask(
                            new FileDeleteTask.DeleteCallback()
                            {
                                @Override
                                public void onResult(boolean success)
                                {
                                    // Runs when the delete task ends; the entry stays in the store
                                    // with its cached flag cleared and status READY, and DELETED
                                    // carries both uri and path.
                                    if (success)
                                    {
                                        store.setFlag(uri, false);
                                        store.setStatus(uri, CacheItem.Status.READY);
                                        broadcastFileDeleted(uri, file);
                                    } else {
                                        // On failure the store is unchanged and an ERROR broadcast
                                        // carries a message from the unable_to_delete_file string,
                                        // formatted with the path.
                                        broadcastFileNotDeleted(uri,
                                                getString(R.string.unable_to_delete_file, file));
                                    }
                                }
                            }
                    );

                    task.execute(file);
                }
                else
                {
                    // The file is already gone, so the store is updated as for a successful
                    // delete, but no DELETED broadcast is sent.
                    store.setFlag(uri, false);
                    store.setStatus(uri, CacheItem.Status.READY);
                }
            }
        }

        return busy;
    }

    final private void broadcastFileDeleted(String uri, String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.talvatix.lagu.vinna.panduwinata.terbaik.free.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.FROM_URI", uri );
        intent.putExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.TO_PATH", filename );
        this.sendBroadcast(intent);
    }

    /**
     * Same ERROR action as broadcastError, but with a message and the uri in FILE, so receivers
     * can tell the two apart by whether FILE is empty.
     */
    final private void broadcastFileNotDeleted(String uri, String error)
    {
        Intent intent = new Intent();
        intent.setAction("com.talvatix.lagu.vinna.panduwinata.terbaik.free.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.FILE", uri );
        this.sendBroadcast(intent);
    }

    /**
     * CANCELLED is sent for a loader or saver cancel and names the cache file, not a uri.
     */
    final void
    broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.talvatix.lagu.vinna.panduwinata.terbaik.free.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.FILENAME", filename);

        this.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Clients in the same process get this service instance through LocalBinder and call its
        // public methods directly.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks Android to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate()
    {
        // EMPTY is compared by reference, so only that exact shared instance is replaced.
        if( store == null || store == AudioCacheMap.EMPTY )
            store = new AudioCacheMap();

        // Each store status change becomes a STATUS_CHANGE broadcast and is then passed on to the
        // external listener; the loader receiver sets this again on each store it loads.
        store.setListener(new CacheListener()
        {
            @Override
            public void onStatusChanged(String uri, CacheItem.Status status)
            {
                broadcastStatusChange(uri,status);
                if(listener != null)
                    listener.onStatusChanged(uri, status);
            }
        });

        // Each receiver is created and registered once, guarded by null; onDestroy sets them back
        // to null after unregistering them.
        if(downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.talvatix.lagu.vinna.panduwinata.terbaik.free.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.talvatix.lagu.vinna.panduwinata.terbaik.free.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.talvatix.lagu.vinna.panduwinata.terbaik.free.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.talvatix.lagu.vinna.panduwinata.terbaik.free.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, filter);
        }

        if(saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.talvatix.lagu.vinna.panduwinata.terbaik.free.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.talvatix.lagu.vinna.panduwinata.terbaik.free.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.talvatix.lagu.vinna.panduwinata.terbaik.free.AudioCacheSaver.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);

                // The save state is reset when the saver receiver is registered, so the first
                // startSave is never refused as a repeat.
                saving = false;
                savingFileName = "";
            }
        }

        if(loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.talvatix.lagu.vinna.panduwinata.terbaik.free.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.talvatix.lagu.vinna.panduwinata.terbaik.free.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.talvatix.lagu.vinna.panduwinata.terbaik.free.AudioCacheLoader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }

    }

    /**
     * From Tiramisu on, receivers are registered as not exported, so broadcasts sent by other apps
     * are not delivered to them.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy()
    {
        // The receivers are unregistered first, so the save started below reports to nothing in
        // this instance.
        if( downloaderReceiver != null )
        {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if( saverReceiver != null )
        {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;

            // Clearing savingFileName here lets the final startSave go ahead even if a save of the
            // same file was running.
            saving = false;
            savingFileName = "";
        }

        if( loaderReceiver != null )
        {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loading = false;
            loadingFileName = "";
        }

        // startSave needs a non-null store, so this must run before the store is cleared; with no
        // finished load, cacheFileName is empty and nothing is saved.
        startSave(cacheFileName); // always save on exit
        if( store != null )
            store.setListener(null);

        // After this the forwarding methods return defaults instead of touching a store.
        store = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The start intent must carry an action, since the result of getAction is used without a
        // null check.
        final String action = intent.getAction();

        if( action.equals("com.talvatix.lagu.vinna.panduwinata.terbaik.free.AudioCache.action.START") )
        {
            // nothing to do, the service just keeps running
        }
        else if( action.equals("com.talvatix.lagu.vinna.panduwinata.terbaik.free.AudioCache.action.SAVE_CACHE") )
        {
            String filename = intent.getStringExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.FILENAME");
            // A missing or empty FILENAME falls back to the default cache file name; LOAD_CACHE
            // below uses the same default.
            if( filename == null || filename.length() == 0 )
                filename = "com.talvatix.lagu.vinna.panduwinata.terbaik.free_cache.dat";

            startSave(filename);
        }
        else if( action.equals("com.talvatix.lagu.vinna.panduwinata.terbaik.free.AudioCache.action.LOAD_CACHE") )
        {
            String filename = intent.getStringExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.FILENAME");
            if( filename == null || filename.length() == 0 )
                filename = "com.talvatix.lagu.vinna.panduwinata.terbaik.free_cache.dat";

            startLoad(filename);
        }
        else if( action.equals("com.talvatix.lagu.vinna.panduwinata.terbaik.free.AudioCache.action.SET_ITEM") )
        {
            // not handled
        }
        else if( action.equals("com.talvatix.lagu.vinna.panduwinata.terbaik.free.AudioCache.action.DOWNLOAD") )
        {
            // A missing FROM_URI reaches startDownload as null, which returns false, so nothing
            // happens.
            startDownload(
                    intent.getStringExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.FROM_URI"),
                    intent.getBooleanExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.AUTOPLAY", false)
            );

        }
        else if( action.equals("com.talvatix.lagu.vinna.panduwinata.terbaik.free.AudioCache.action.DELETE") )
        {
            // The boolean from deleteCachedFile is ignored here; results reach clients only
            // through broadcasts.
            deleteCachedFile(intent.getStringExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.FROM_URI"));
        }

        // START_NOT_STICKY keeps Android from recreating the service after it is killed unless
        // start requests are still pending.
        return START_NOT_STICKY;
    }


    //async receivers

    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        /**
         * Acts only on results for loadingFileName, so results from an older or replaced load are
         * ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
                String action = intent.getAction();

                if( "com.talvatix.lagu.vinna.panduwinata.terbaik.free.AudioCacheLoader.broadcast.LOADED".equals(action) )
                {
                    String filename = intent.getStringExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.FILENAME");
                    if( filename != null && filename.equals(loadingFileName) )
                    {
                        cacheFileName = filename;
                        // The loaded store replaces the current one and drops all its items; a
                        // LOADED broadcast must carry AUDIO_CACHE, as setListener is called on the
                        // result below.
                        store = (AudioCacheMap)intent.getParcelableExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.AUDIO_CACHE");
                        if( filename.equals(pendingFileName) )
                            pendingFileName = "";

                        // The new store does not have the forwarding listener, so it is set here,
                        // or status changes would stop reaching broadcasts and the external
                        // listener.
                        store.setListener(new CacheListener()
                        {
                            @Override
                            public void onStatusChanged(String uri, CacheItem.Status status) {
                                broadcastStatusChange(uri, status);
                                if (listener != null)
                                    listener.onStatusChanged(uri, status);
                            }
                        });

                        // The loader's LOADED is sent on again under the AudioCache action so
                        // clients need only one set of actions.
                        Intent intentBounce = new Intent();
                        intentBounce.setAction("com.talvatix.lagu.vinna.panduwinata.terbaik.free.AudioCache.broadcast.LOADED");
                        intentBounce.addCategory(Intent.CATEGORY_DEFAULT);
                        intentBounce.putExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.FILENAME", filename);
                        AudioCacheService.this.sendBroadcast(intentBounce);

                        loading = false;
                        loadingFileName = "";
                    }
                }
                else if( "com.talvatix.lagu.vinna.panduwinata.terbaik.free.AudioCacheLoader.broadcast.CANCELLED".equals(action) )
                {
                    // A cancelled load leaves the current store as it is and just clears the load
                    // state.
                    String filename = intent.getStringExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.FILENAME");
                    if( filename != null && filename.equals(loadingFileName) )
                    {
                        AudioCacheService.this.broadcastCancelled(filename);
                        loading = false;
                        loadingFileName = "";
                    }
                }
                else if( "com.talvatix.lagu.vinna.panduwinata.terbaik.free.AudioCacheLoader.broadcast.ERROR".equals(action) )
                {
                    String filename = intent.getStringExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.FILENAME");
                    if( filename != null && filename.equals(loadingFileName) )
                    {
                        AudioCacheService.this.broadcastError();
                        loading = false;
                        loadingFileName = "";
                    }
                }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        /**
         * Each saver outcome for savingFileName (saved, cancelled or error) clears the save state
         * and then starts any pending load, so that load begins only after the save has ended.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
                String action = intent.getAction();

                if( "com.talvatix.lagu.vinna.panduwinata.terbaik.free.AudioCacheSaver.broadcast.SAVED".equals(action) )
                {
                    String filename = intent.getStringExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.FILENAME");
                    if( filename != null && filename.equals(savingFileName) )
                    {
                        Intent intentBounce = new Intent();
                        intentBounce.setAction("com.talvatix.lagu.vinna.panduwinata.terbaik.free.AudioCache.broadcast.SAVED");
                        intentBounce.addCategory(Intent.CATEGORY_DEFAULT);
                        intentBounce.putExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.FILENAME", filename);
                        AudioCacheService.this.sendBroadcast(intentBounce);

                        saving = false;
                        savingFileName = "";

                        // startLoad already clears pendingFileName when the names match; clearing
                        // it here also covers a load that startLoad refused.
                        if( pendingFileName != null && pendingFileName.length() > 0 )
                        {
                            startLoad(pendingFileName);
                            pendingFileName = "";
                        }
                    }
                }
                else if( "com.talvatix.lagu.vinna.panduwinata.terbaik.free.AudioCacheSaver.broadcast.CANCELLED".equals(action) )
                {
                    String filename = intent.getStringExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.FILENAME");
                    if( filename != null && filename.equals(savingFileName) )
                    {
                        AudioCacheService.this.broadcastCancelled(filename);

                        saving = false;
                        savingFileName = "";

                        if( pendingFileName != null && pendingFileName.length() > 0 )
                        {
                            startLoad(pendingFileName);
                            pendingFileName = "";
                        }
                    }
                }
                else if( "com.talvatix.lagu.vinna.panduwinata.terbaik.free.AudioCacheSaver.broadcast.ERROR".equals(action) )
                {
                    String filename = intent.getStringExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.FILENAME");
                    if( filename != null && filename.equals(savingFileName) )
                    {
                        AudioCacheService.this.broadcastError();

                        saving = false;
                        savingFileName = "";

                        if( pendingFileName != null && pendingFileName.length() > 0 )
                        {
                            startLoad(pendingFileName);
                            pendingFileName = "";
                        }
                    }
                }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The store is used without a null check here; this receiver is unregistered in
            // onDestroy before the store is set to null.
            String action = intent.getAction();

            // DOWNLOADING is tested with its own if, apart from the else-if chain below; an intent
            // has one action, so at most one branch runs.
            if( "com.talvatix.lagu.vinna.panduwinata.terbaik.free.FileDownloader.broadcast.DOWNLOADING".equals(action) )
            {
                String uri = intent.getStringExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.FROM_URI");
                if( uri != null && uri.length() > 0 )
                {
                    // Results for uris the store does not know are ignored in every branch of this
                    // receiver.
                    if( store.contains(uri) )
                    {
                        String filename = intent.getStringExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.TO_PATH");

                        store.setStatus(uri, CacheItem.Status.DOWNLOADING);

                        Intent msg = new Intent();
                        msg.setAction("com.talvatix.lagu.vinna.panduwinata.terbaik.free.AudioCache.broadcast.DOWNLOADING");
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        msg.putExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.FROM_URI", uri);
                        msg.putExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.TO_PATH", filename);
                        sendBroadcast(msg);
                    }
                }
            }

            if( "com.talvatix.lagu.vinna.panduwinata.terbaik.free.FileDownloader.broadcast.DOWNLOADED".equals(action) )
            {
                String uri = intent.getStringExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.FROM_URI");
                if( uri != null && uri.length() > 0 )
                {
                    if( store.contains(uri) )
                    {
                        String filename = intent.getStringExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.TO_PATH");

                        // The cached flag is set before the status changes, so anything told about
                        // DOWNLOADED already sees the item as cached.
                        store.setFlag(uri, true);
                        store.setStatus(uri, CacheItem.Status.DOWNLOADED);

                        // The autoplay value given at startDownload comes back through the
                        // downloader and is sent on unchanged.
                        boolean autoplay = intent.getBooleanExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.AUTOPLAY",false);

                        Intent msg = new Intent();
                        msg.setAction("com.talvatix.lagu.vinna.panduwinata.terbaik.free.AudioCache.broadcast.DOWNLOADED");
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        msg.putExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.FROM_URI",uri);
                        msg.putExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.TO_PATH",filename);
                        msg.putExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.AUTOPLAY",autoplay);
                        sendBroadcast(msg);
                    }
                }
            }
            else if( "com.talvatix.lagu.vinna.panduwinata.terbaik.free.FileDownloader.broadcast.CANCELLED".equals(action) )
            {
                String uri = intent.getStringExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.FROM_URI");
                if( uri != null && uri.length() > 0 )
                {
                    if( store.contains(uri) )
                    {
                        // A cancelled download only changes the item's status; no AudioCache
                        // broadcast of its own is sent.
                        store.setStatus(uri, CacheItem.Status.CANCELLED);
                    }
                }
            }
            else if( "com.talvatix.lagu.vinna.panduwinata.terbaik.free.FileDownloader.broadcast.ERROR".equals(action) )
            {
                String uri = intent.getStringExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.FROM_URI");
                if( uri != null && uri.length() > 0 )
                {
                    if(store.contains(uri))
                    {
                        store.setStatus(uri, CacheItem.Status.ERROR);

                        String error = intent.getStringExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.ERROR_MESSAGE");
                        // A message from the downloader goes out as an ERROR with the uri; without
                        // one, the generic broadcastError with an empty FILE is sent.
                        if (error != null && error.length() > 0) {
                            Intent msg = new Intent();
                            msg.setAction("com.talvatix.lagu.vinna.panduwinata.terbaik.free.AudioCache.broadcast.ERROR");
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            msg.putExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.ERROR_MESSAGE", error);
                            msg.putExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.FILE", uri);
                            sendBroadcast(msg);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }
}
