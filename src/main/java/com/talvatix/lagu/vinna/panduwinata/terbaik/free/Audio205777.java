/*
 * Drives a music player screen: a RecyclerView of tracks, plus a control bar with a seek bar and
 * play, pause, skip, shuffle and repeat buttons, whose commands go as intents to a bound
 * AudioService that does the playback. Audio205777_PlaylistManager loads, saves or rebuilds the
 * playlist from resource arrays and answers with broadcasts. PlaylistManagerReceiver turns those
 * into a new playlist field, a refreshed adapter and a playlist handed to the service, while
 * AudioServiceReceiver mirrors the service's state, position, title and error broadcasts onto the
 * controls. A bound AudioCacheService holds per-track download state, which PlaybackSyncTask
 * reconciles in the background after each syncPlayerState call. Track context menus share a track,
 * show a track-info dialog filled by background metadata loaders, or set it as a phone sound
 * through a write-settings and storage-permission chain.
 */
package com.talvatix.lagu.vinna.panduwinata.terbaik.free;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio205777
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackMenuListener {
    /**
     * Ids for the two managed dialogs built in onCreateDialog and filled in onPrepareDialog: the
     * progress dialog (3) opens first and is replaced by the info dialog (2) once metadata or an
     * empty fallback arrives.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Menu group ids say which action a track context-menu item performs; the item id itself
     * carries the track's playlist position, which onContextItemSelected reads back.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_KEEP_TRACK = 11;
    private static final int MENU_GROUP_DOWNLOAD_TRACK = 12;
    private static final int MENU_GROUP_DOWNLOAD_CANCEL = 13;
    private static final int MENU_GROUP_GO_TO_TRACK = 14;
    private static final int MENU_GROUP_PLAY_TRACK = 15;
    private static final int MENU_GROUP_PAUSE_TRACK = 16;
    private static final int MENU_GROUP_STOP_TRACK = 17;
    private static final int MENU_GROUP_REWIND_TRACK = 18;
    private static final int MENU_GROUP_DELETE_TRACK = 19;
    /**
     * SharedPreferences file holding the shuffle and repeat modes, stored by enum name; the list
     * scroll position and playback state go to getPreferences instead, which is a separate
     * per-activity file.
     */
    private static final String PREF_FILE = "com.talvatix.lagu.vinna.panduwinata.terbaik.free.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Keys for the scroll position, playback state name and current index written by
     * saveListPosition; refreshTrackList reads STATE_LIST_INDEX back to scroll the list.
     */
    private static final String STATE_LIST_INDEX = "listIndex";
    private static final String STATE_PLAYER_STATE = "playerState";
    private static final String STATE_CURRENT_TRACK = "currentTrack";
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate, so the track-info
     * dialog text, its pending lookup, the status line and the refresh flags survive a
     * configuration change.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static boolean toolbarEnabled = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Position of this class in R.array.activity_000_classes, found in onCreate; it stays -1 when
     * the class isn't listed, and is passed to AppUtils.getTitle for the fallback share text.
     */
    int parentClassIndex = -1;
    /**
     * Latest background cache reconciliation started by syncPlayerState; each call replaces the
     * reference, and onStop cancels only the task held here.
     */
    private PlaybackSyncTask syncTask;
    /**
     * Set when the player binding connects; handlers check it for null because no command can be
     * sent before the connection arrives.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * Playlist shown in the list. onServiceConnected may replace it with the service's own object
     * when the two match, so index and mode changes made here can then be the service's too.
     */
    private Playlist playlist;
    private boolean resumePlayback;
    private AudioCacheStore cacheStore;
    private boolean retainingInstance;
    /**
     * Set when expandRefreshAction is called before the options menu exists; onCreateOptionsMenu
     * applies it once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; true when a saved playlist exists, which is
     * the case that can be re-expanded from resources.
     */
    private boolean needRefreshAction;
    /**
     * True when Playlist.hasSavedPlaylist reported a saved playlist; it enables saving in onStop
     * and reloading or re-expanding in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Both must hold real values for onActivityResult to resume the sound-setting chain; it
     * continues only when neither is -1.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    private PlayMode playerType = PlayMode.STREAM;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * One Toast reused by showToast, so rapid mode toggles update a single toast instead of
     * creating a new one each time.
     */
    private Toast toast = null;
    /**
     * Tints for the control icons; applyToolbarTheme recomputes both from the toolbar theme, and
     * the shuffle and repeat indicators switch between them to show whether a mode is on.
     */
    private int activeTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    /**
     * serviceBound turns true only in onServiceConnected; serviceStarted marks that bindService
     * was called, so onStart doesn't bind a second time while a connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Feature switches for the track context menu: onCreateTrackMenu adds an entry only when its
     * switch is on, and onContextItemSelected checks the switch again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true the toolbar shows the share item as an always-visible action with its icon; when
     * false the item is removed from the menu.
     */
    private boolean shareAsAction = true;
    /**
     * Content view of the track-info dialog, inflated once in onCreateDialog and reused by
     * onPrepareDialog and onSaveInstanceState to find its text fields and scroll view.
     */
    private View trackInfoView;
    /**
     * Refresh menu item held for expandRefreshAction and collapseRefreshAction; null while the
     * menu hasn't been built or was built without a refresh item.
     */
    private MenuItem refreshItem;
    /**
     * Each receiver is created and registered in onStart only when its field is null, then
     * unregistered and nulled in onStop, so a non-null field means a registered receiver.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * State of the track-info dialog: set by showTrackInfoDialog, rendered by onPrepareDialog and
     * saved in onSaveInstanceState so a recreated screen shows the same text and scroll offset.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being looked up; set before the progress dialog opens, cleared when a
     * result arrives or the lookup is cancelled, and saved across recreation while set.
     */
    AudioItem pendingTrack;
    /**
     * Running metadata loader, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    InfoLoader trackInfoTask;
    /**
     * Compared with a stream uri by isNewError: a stream whose uri equals it skips the network
     * lookup and gets empty metadata. It is saved and restored across recreation.
     */
    volatile String lastErrorHtml;
    /**
     * Last text put on the title line, kept even when the view can't be found; saved across
     * recreation and compared with the no_track text before the title is blanked on stop.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Visibility the blinker applies next to the current-time label; it flips after every run.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted work runs on the main thread; it moves dialog work out
     * of loader callbacks and out of onPrepareDialog.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Connection for AudioService. The binder hands back the service through serviceRef, and on
     * connect the screen syncs its controls and decides which playlist object both sides use.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            syncPlayerState();
            // A service that is already paused when the screen connects starts the blinking time
            // label, the same cue the Paused broadcast gives.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    if (!blinker.running) {
                        blinker.handler.postDelayed(blinker.runnable, blinker.delayMillis);
                        blinker.running = true;
                    }
                }
            }
            // When the service holds a non-empty playlist matching ours, the screen adopts the
            // service's object and points the adapter at it; when the service holds none or an
            // empty one, ours is handed over. A non-matching, non-empty service playlist is left
            // alone.
            if (playlist != null && audioService != null) {
                Playlist srvPlaylist = audioService.getPlaylist();
                if (srvPlaylist != null && srvPlaylist.size() != 0) {
                    if (playlist.matches(srvPlaylist)) {
                        playlist = srvPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(srvPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // resumePlayback is cleared after use so a later reconnect doesn't restart track
                // 0.
                if (resumePlayback) {
                    playTrackAt(0);
                    resumePlayback = false;
                }
            }
            // Icons follow the stored preferences rather than the service's modes, because
            // getShuffleMode and getRepeatMode read SharedPreferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService. On connect it makes this screen's file the service's cache
     * file: it loads it when the service has none, saves the old file first and queues ours as
     * pendingFileName when they differ, or clears any pending name when they already match.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            String fileName = "Audio205777_cache.dat";
            if (fileName.length() > 0) {
                if (cacheService.cacheFileName == null || cacheService.cacheFileName.length() == 0) {
                    cacheService.startLoad(fileName);
                } else if (!fileName.equals(cacheService.cacheFileName)) {
                    cacheService.pendingFileName = fileName;
                    cacheService.startSave(cacheService.cacheFileName);
                } else {
                    cacheService.pendingFileName = "";
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Clearing the bound flag makes the next onStart bind again.
            cacheServiceBound = false;
            cacheStore = null;
        }
    };
    /**
     * Each run flips the current-time label between visible and invisible. The Paused state posts
     * it; Playing, Preparing and Stopped remove it and force the label visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Moves the seek bar and time label to the service position, then re-posts itself one second
     * later while the service reports playing, so the chain ends by itself once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getCurrentPosition();
                    // The service reports -1 when it has no position; the label then shows 0:00.
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Class names without the package prefix, searched by onCreate to find parentClassIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources()
                .getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio205777_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(
                this,
                "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return toolbarEnabled;
    }

    /**
     * Overridden with an empty body, so any behaviour a superclass attaches to this hook doesn't
     * run for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
        // Do nothing.
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the event name from the lower-cased type: "Audio" becomes "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Called by PlaylistAdapter when a row is tapped; negative indices are ignored.
     */
    @Override
    public final void onTrackSelected(int index) {
        if (index >= 0) {
            playTrackAt(index);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's context menu. Every item carries the row position as its item id so
     * onContextItemSelected knows which track it concerns. The info entry needs a non-null track,
     * and the ringtone entry needs telephony as well as its switch.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.hasTrack(position)) {
            AudioItem track = playlist.itemAt(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * From API 23 changing system sounds needs the WRITE_SETTINGS grant, which
     * Settings.System.canWrite reports; earlier versions grant it at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Builds share text for a track. With a title, known album, artist and year follow in
     * parentheses, plus the uri when showsUri; without a title the uri alone is used, and a null
     * track or one lacking both gives an empty inner string. The result is wrapped in
     * R.string.listening_to.
     */
    private String describeTrack(AudioItem track) {
        String title = "";
        if (track != null) {
            title = track.title;
            if (title == null || title.length() <= 0) {
                title = track.uri;
                if (title == null || title.length() <= 0) {
                    title = "";
                } else {
                    title = track.uri;
                }
            } else {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Parts join with ", " in album, artist, year order, so a missing part leaves no
                // stray comma: title Song with album A and year 1999 gives "Song (A, 1999)", and
                // artist B with year 1999 alone gives "Song (B, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                // The uri is appended only on the titled branch; an untitled track already uses it
                // as its name.
                if (track.showsUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += track.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * requestCode 1, 2 and 3 select ringtone, notification and alarm; position is the track's place
     * in the playlist. Both are kept in fields so the permission callback can finish the job. They
     * are reset to -1 once the sound is set or the user declines.
     */
    private void setSoundWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        // Three outcomes: an existing grant sets the sound at once; when a rationale is due, a
        // confirm dialog's positive button issues the request; otherwise the request goes out
        // directly. Both request paths finish in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.
                    shouldShowRequestPermissionRationale(
                            this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field because the
                                        // dialog answers later; it still holds the chosen code
                                        // unless another choice replaced it meanwhile.
                                        ActivityCompat.requestPermissions(
                                                Audio205777.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // A code outside 1 to 3 sets nothing but still clears the pending state.
            switch (requestCode) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Callers pass one listener that switches on BUTTON_POSITIVE and treats any other button as
     * refusal, plus a cancel listener that clears the same pending state.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).b(message).a(listener);
        builder.a.k = builder.a.a.getText(android.R.string.cancel);
        builder.a.l = listener;
        builder.a(cancelListener).a().show();
    }

    /**
     * Request code 50 is the one requestWriteSettingsThenSet uses. The result code is ignored and
     * the grant is re-checked directly; with it, the chain continues into the storage-permission
     * step using the stored type and position, and without it the pending choice is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) { // returned from the write-settings screen
            if (canWriteSettings()) {
                if (pendingRequestCode != -1
                        && pendingPosition != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control bar buttons. Play, pause and stop go to the service as intents through
     * startService; prev and next do so only when the service plays this playlist, and otherwise
     * just move the local selection.
     */
    @Override
    public void onClick(
            View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.play:
                // Play hands the playlist to the service each time and starts at the playlist's
                // current index, or 0 without a playlist; this screen sends PLAYER_TYPE 0 wherever
                // it sets that extra.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent startIntent =
                            new Intent(
                                    audioService.getPlayAction(),
                                    null,
                                    Audio205777.this,
                                    audioService.getClass());
                    startIntent.putExtra(
                            "com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.TRACK_INDEX",
                            playlist != null ?
                                    playlist.currentIndex()
                                    : 0);
                    startIntent.putExtra(
                            "com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.PLAYER_TYPE",
                            0);
                    startService(startIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            Audio205777.this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            Audio205777.this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            Audio205777.this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Without service playback of this playlist, prev only moves the local
                    // selection and redraws the list so the highlighted row follows; nothing
                    // starts playing.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
                break;
            case R.id.next:
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            Audio205777.this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
                break;
            case R.id.indicator_shuffle:
                // Shuffle toggles between two modes: SEQUENTIAL turns it on, and any other value
                // switches back to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Repeat cycles one step per tap, OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // with a toast naming the new mode.
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    /**
     * The item id is the track position set by onCreateTrackMenu and the group id picks the
     * action. Known groups report handled even when a switch is off or a lookup fails, so super
     * only sees unknown groups or an id of -1.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        final int index = item.getItemId();
        if (index != -1) {
            Intent intent;
            String title;
            AudioItem track;
            switch (item.getGroupId()) {
                // Sound actions go straight to the storage-permission step when WRITE_SETTINGS is
                // already granted; otherwise they pass through the system settings screen first
                // and resume in onActivityResult.
                case MENU_GROUP_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, index);
                        } else {
                            requestWriteSettingsThenSet(1, index);
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, index);
                        } else {
                            requestWriteSettingsThenSet(2, index);
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, index);
                        } else {
                            requestWriteSettingsThenSet(3, index);
                        }
                    }
                    handled = true;
                    break;
                // Share sends the track description as plain text with ACTION_SEND; a missing
                // playlist or track shows a toast instead and starts nothing.
                case MENU_GROUP_SHARE:
                    if (shareAllowed) {
                        intent = null;
                        if (playlist != null) {
                            track = playlist.itemAt(index);
                            if (track != null) {
                                title = describeTrack(track);
                                if (title.length() == 0) {
                                    title =
                                            getString(
                                                    R.string.listening_to,
                                                    AppUtils.getTitle(this, parentClassIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                // Track info only records the track and opens the progress dialog; the lookup
                // itself starts in onPrepareDialog, which runs when that dialog is shown.
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        track = playlist.itemAt(index);
                        if (track != null) {
                            track.source.isStream();
                            pendingTrack = track;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_GO_TO_TRACK:
                    playTrackAt(index);
                    handled = true;
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_PLAY_TRACK:
                    playTrackAt(index);
                    handled = true;
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service plays this playlist and selectTrack
                // accepts the position; otherwise the item is still reported as handled.
                case MENU_GROUP_PAUSE_TRACK:
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.matches(audioService.getPlaylist())) {
                                if (playlist.selectTrack(index)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoStart(false);
                                    intent = new Intent(
                                            audioService.getPauseAction(),
                                            null,
                                            Audio205777.this,
                                            audioService.getClass());
                                    startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_STOP_TRACK:
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.matches(audioService.getPlaylist())) {
                                if (playlist.selectTrack(index)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoStart(false);
                                    intent = new Intent(
                                            audioService.getStopAction(),
                                            null,
                                            Audio205777.this,
                                            audioService.getClass());
                                    startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                // Rewind resets a track's position to 0. If the service plays this playlist and
                // the track can be selected, the service also seeks to 0; if not, only the cache's
                // stored progress for that uri is reset, and without a cache service nothing
                // changes and the list isn't redrawn.
                case MENU_GROUP_REWIND_TRACK:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean trackFound = false;
                            if (playlist.matches(audioService.getPlaylist())
                                    && playlist.selectTrack(index)) {
                                trackFound = true;
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.uriAt(index), 0);
                                }
                            } else if (cacheService != null) {
                                cacheService.setProgress(playlist.uriAt(index), 0);
                                trackFound = true;
                            }
                            if (trackFound) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                // Keep and download start the same download through the bound cache service, or
                // through an intent when it isn't bound yet; they differ only in the last
                // startDownload argument and the AUTOPLAY extra, true for keep and false for
                // download. Live streams and non-cacheable tracks are skipped.
                case MENU_GROUP_KEEP_TRACK:
                    if (playlist != null) {
                        track = playlist.itemAt(index);
                        if (track != null) {
                            if (track.isCacheable()) {
                                boolean isLiveStream = track.source.isStream();
                                if (!isLiveStream) {
                                    if (cacheService != null) {
                                        cacheService.startDownload(track.uri, false, true);
                                    } else {
                                        Intent startIntent =
                                                new Intent(
                                                        "com.talvatix.lagu.vinna.panduwinata.terbaik.free.AudioCache.action.DOWNLOAD",
                                                        null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);
                                        startIntent.putExtra(
                                                "com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.FROM_URI",
                                                track.uri);
                                        startIntent.putExtra(
                                                "com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.AUTOPLAY",
                                                true);
                                        startService(startIntent);
                                    }
                                    getAnalyticsEvent();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_DOWNLOAD_TRACK:
                    if (playlist != null) {
                        track = playlist.itemAt(index);
                        if (track != null) {
                            if (track.isCacheable()) {
                                boolean isLiveStream = track.source.isStream();
                                if (!isLiveStream) {
                                    if (cacheService != null) {
                                        cacheService.startDownload(track.uri, false, false);
                                    } else {
                                        Intent startIntent =
                                                new Intent(
                                                        "com.talvatix.lagu.vinna.panduwinata.terbaik.free.AudioCache.action.DOWNLOAD",
                                                        null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);
                                        startIntent.putExtra(
                                                "com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.FROM_URI",
                                                track.uri);
                                        startIntent.putExtra(
                                                "com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.AUTOPLAY",
                                                false);
                                        startService(startIntent);
                                    }
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                // Cancel reaches FileDownloader only for a uri whose cache status is DOWNLOADING,
                // and is sent through the cache service's context, so it needs the cache service
                // bound.
                case MENU_GROUP_DOWNLOAD_CANCEL:
                    if (playlist != null) {
                        if (cacheService != null) {
                            track = playlist.itemAt(index);
                            if (track != null) {
                                String uri = track.uri;
                                if (cacheService.store != null && uri != null && uri.length() > 0) {
                                    CacheItem.Status status = cacheService.store.getStatus(uri);
                                    if (status != CacheItem.Status.QUEUED && status == CacheItem.Status.DOWNLOADING) {
                                        Intent cancelIntent =
                                                new Intent(
                                                        "com.talvatix.lagu.vinna.panduwinata.terbaik.free.FileDownloader.action.CANCEL",
                                                        null,
                                                        cacheService.getApplicationContext(),
                                                        FileDownloader.class);
                                        cancelIntent.putExtra(
                                                "com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.FROM_URI",
                                                uri);
                                        cacheService.startService(cancelIntent);
                                    }
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                // Delete removes the cached file directly when the cache service is bound,
                // otherwise through a DELETE intent to it; either way it is keyed by the track
                // uri.
                case MENU_GROUP_DELETE_TRACK:
                    if (playlist != null) {
                        track = playlist.itemAt(index);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(track.uri);
                            } else {
                                Intent startIntent =
                                        new Intent(
                                                "com.talvatix.lagu.vinna.panduwinata.terbaik.free.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                startIntent.putExtra(
                                        "com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.FROM_URI",
                                        track.uri);
                                startService(startIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
            }
        }
        return handled
                || super.onContextItemSelected(item);
    }

    /**
     * Sets up the controls, finds this screen's index among the parent classes, restores dialog
     * and refresh state, then obtains a playlist: by asking the manager to load the saved one, by
     * building one now from resource arrays, or by waiting for a manager job already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio205777_activity_title);
        // The controls layout comes from a ViewStub; NO_ID leaves the inflated root with the id
        // from its own layout.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View stubInflated = controlsStub.inflate();
            if (stubInflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imgButton = (ImageButton) findViewById(R.id.prev);
        if (imgButton != null) {
            imgButton.setOnClickListener(this);
        }
        imgButton = (ImageButton) findViewById(R.id.next);
        if (imgButton != null) {
            imgButton.setOnClickListener(this);
        }
        imgButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imgButton != null) {
            imgButton.setOnClickListener(this);
        }
        imgButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imgButton != null) {
            imgButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Finds this class in the parent-class array by prefixing each entry with the package name
        // and a dot; the first entry whose full name equals getClass().getName() gives its index.
        // No match leaves -1.
        if (parentClassIndex == -1) {
            String[] parentClasses = getParentClassNamesArray();
            String currentClass = getClass().getName();
            String packagePrefix = getPackageName() + ".";
            int i = 0;
            for (String oneClass : parentClasses) {
                if (currentClass.equals(packagePrefix + oneClass)) {
                    parentClassIndex = i;
                    break;
                }
                ++i;
            }
        }
        // pendingInfo marks a restore where the info dialog was open or a lookup was under way;
        // then the playlist load is requested with a max age of 0 instead of a day.
        boolean pendingInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastErrorHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
            pendingTrack = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            pendingInfo = (showingTrackInfo || (pendingTrack != null));
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }
        resumePlayback = false;
        // When the manager is idle, a saved playlist is loaded in the background and arrives by
        // broadcast, or else a playlist is built at once from the four resource arrays. When it is
        // busy, its broadcast delivers the playlist, and an expansion in progress calls
        // expandRefreshAction.
        if (!Audio205777_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasSavedPlaylist(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = 0;
                if (!showingTrackInfo) {
                    if (!pendingInfo) {
                        maxAgeMillis = 24 * 60 * 60 * 1000; // 24 hours
                    }
                }
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                // Same key and resource arrays as expandPlaylist uses, so both ways of building
                // draw on one source.
                expander.playlistKey = "Audio205777/playlist_681801_652434_205777";
                expander.state = Playlist.PlaylistExpander.ExpanderState.FROM_RESOURCES;
                Resources rsrc = getResources();
                String[] trackFiles = rsrc.getStringArray(R.array.Audio205777_track_files);
                String[] trackTitles = rsrc.getStringArray(R.array.Audio205777_track_titles);
                String[] trackDescs = rsrc.getStringArray(R.array.Audio205777_track_descriptions);
                String[] trackTypes = rsrc.getStringArray(R.array.Audio205777_track_types);
                expander.setTracks(trackFiles, trackTitles, trackDescs, trackTypes);
                expander.sourceType = Playlist.SourceType.AUTOMATIC;
                expander.initialShuffle = getShuffleMode();
                expander.initialRepeat = getRepeatMode();
                expander.ownerClass = getClass().getName();
                playlist = expander.build();
                refreshTrackList();
            }
        } else {
            // Only a fresh start recomputes these flags; after recreation the values restored
            // above stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasSavedPlaylist(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio205777_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 tells applyToolbarTheme to take the tint from the toolbar theme attribute.
        applyToolbarTheme(-1);
    }

    /**
     * Builds each managed dialog once. The info dialog holds an inflated layout that
     * onPrepareDialog fills on every show, and its listeners clear showingTrackInfo so a closed
     * dialog isn't restored. Cancelling the progress dialog stops the running loader and removes
     * the dialog so the next request builds it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                builder.a.f = builder.a.a.getText(R.string.track_info_dialog_title);
                builder.a(trackInfoView);
                builder.a(new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.a(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.a();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel only acts while a loader is held; with none, nothing is cleared.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned as an always-shown action or removed outright, depending on
        // shareAsAction.
        if (shareAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item survives only when needRefreshAction; a request that arrived before the
        // menu existed is applied here through expandRefreshAction.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                expandRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels the metadata loader and drops the service reference; unbinding and receivers are
     * handled in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(
            MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        Intent intent;
        String title;
        Playlist.RepeatMode repeat;
        switch (id) {
            case R.id.refresh:
                // Refresh saves the list position first, then starts a fresh expansion from the
                // resource arrays.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            Audio205777.this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                title = "";
                // Share text prefers what the service reports as now playing, adding the uri when
                // the track shows it; without a loaded track it describes the playlist's current
                // item, and if both give nothing it falls back to the app title.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder counts as nothing playing, so it is never shared as
                    // a title.
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null
                            && track.showsUri()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += track.uri;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    title = describeTrack(playlist.currentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppUtils.getTitle(this, parentClassIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat choices apply only when a playlist exists; otherwise the item falls through
            // to super.
            case R.id.repeat_mode_off:
                repeat = Playlist.RepeatMode.OFF;
                if (playlist != null) {
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                repeat = Playlist.RepeatMode.ONE_TRACK;
                if (playlist != null) {
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                repeat = Playlist.RepeatMode.ALL_TRACKS;
                if (playlist != null) {
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            // Going to the current track only shows a toast here.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return handled
                || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position, playback state and current index are stored each time the screen leaves
        // the foreground.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog it copies the trackInfo fields
     * into the view; for the progress dialog it starts the lookup for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = null;
                        View heading = null;
                        String textTitle = "";
                        // An empty or missing title shows track_has_no_title instead of a blank
                        // line.
                        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                textTitle = trackInfoTitle;
                                textView.setText(textTitle);
                            } else {
                                textTitle = getString(R.string.track_has_no_title);
                                textView.setText(textTitle);
                            }
                        }
                        // Each remaining section shows its heading, separator and text only when
                        // its value is non-empty, and hides all three otherwise.
                        // showTrackInfoDialog sets artist, album and year to empty, so after a
                        // lookup those three sections stay hidden.
                        heading = trackInfoView.findViewById(R.id.artist_heading);
                        View separator = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (separator != null) {
                                separator.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (separator != null) {
                                separator.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        separator = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (separator != null) {
                                separator.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (separator != null) {
                                separator.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        separator = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (separator != null) {
                                separator.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (separator != null) {
                                separator.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        separator = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (separator != null) {
                                separator.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (separator != null) {
                                separator.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        separator = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (separator != null) {
                                separator.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                // The saved offset is applied in a posted runnable, after the new
                                // text is laid out; ScrollView clamps scrollTo to its content
                                // height, which is zero before layout.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null){
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (separator != null) {
                                separator.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Picks a loader by track kind: a stream whose uri passes isNewError gets a
                // ShoutcastInfoTask, other streams get empty metadata at once; a local asset gets
                // an AssetInfoTask on an asset descriptor; anything else gets a FileInfoTask on
                // its uri. Results reach showTrackInfoDialog through the callback, with
                // StreamMetadata.empty() on error.
                final AudioItem track = pendingTrack;
                if (track != null) {
                    if (track.source.isStream()) {
                        if (isNewError(track.uri)) {
                            pendingTrack = track;
                            InfoCallback callback = new InfoCallback() {
                                @Override
                                public final void onTrackInfoReady(StreamMetadata metadata) {
                                    showTrackInfoDialog(track, metadata);
                                }

                                @Override
                                public final void onTrackInfoError(Throwable t) {
                                    showTrackInfoDialog(track, StreamMetadata.empty());
                                }
                            };
                            ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{track.uri});
                        } else {
                            showTrackInfoDialog(track, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrack = track;
                        InfoCallback callback = new InfoCallback() {
                            @Override
                            public final void onTrackInfoReady(StreamMetadata metadata) {
                                showTrackInfoDialog(track, metadata);
                            }

                            @Override
                            public final void onTrackInfoError(Throwable t) {
                                showTrackInfoDialog(track, StreamMetadata.empty());
                            }
                        };
                        if (track.isLocal()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String path = track.uri;
                                // Before a rotation's playlist has loaded again there is no folder.
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset paths are relative to the assets root, so the playlist
                                // folder is prefixed when set: folder music and uri a.mp3 open
                                // music/a.mp3.
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfoDialog(track, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{track.uri});
                        }
                    }
                } else if (handler != null) {
                    // With no pending track the progress dialog has nothing to wait for, so its
                    // removal is posted to run after this preparation returns.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Each time the menu opens, checks the submenu items matching the stored shuffle and repeat
     * modes; an unexpected repeat value checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(
            Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleModeMenu = shuffleMode.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem menuItem = shuffleModeMenu.findItem(
                        (mode == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on));
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatModeMenu = repeatMode.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = repeatModeMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The result arrives with the same code 1, 2 or 3 used in setSoundWithPermission.
     * pendingPosition carries the track position. A denied or empty result sets nothing. Pending
     * state is cleared for every code, including codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only a screen backed by a saved playlist reacts: an EXPANDED status starts a new
        // expansion, a SAVED one a load limited to 86,400,000 ms; any other status changes
        // nothing.
        if (playlistExpandable) {
            AdHelper.onResume();
            PlaylistStatus plStatus = Audio205777_PlaylistManager.readStatus(this);
            if (plStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (plStatus == PlaylistStatus.SAVED) {
                long maxAgeMillis = 24 * 60 * 60 * 1000; // 24 hours
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingTrack is written only while a lookup is under way, so a restore otherwise reads
        // null and starts nothing.
        if (pendingTrack != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrack);
        }
        outState.putString(STATE_LAST_BAD7_HTML, lastErrorHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is refreshed from the live view and written only while the info dialog
        // shows; otherwise no offset is stored and onCreate restores 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
                }
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Binds the player service with a START intent unless a bind is already in force, binds the
     * cache service, registers the three receivers, then syncs the controls; onServiceConnected
     * syncs again once the service is reachable.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayMode(this);
        if (!serviceBound) {
            if (!serviceStarted) {
                serviceStarted = true;
                Intent intent =
                        new Intent(
                                "com.talvatix.lagu.vinna.panduwinata.terbaik.free.audio.action.START",
                                null,
                                Audio205777.this,
                                AudioService.class);
                intent.putExtra(
                        "com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.PLAYER_TYPE",
                        0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talvatix.lagu.vinna.panduwinata.terbaik.free.broadcast.STATE_CHANGED");
            filter.addAction("com.talvatix.lagu.vinna.panduwinata.terbaik.free.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.talvatix.lagu.vinna.panduwinata.terbaik.free.broadcast.POSITION_CHANGED");
            filter.addAction("com.talvatix.lagu.vinna.panduwinata.terbaik.free.broadcast.TRACK_CHANGED");
            filter.addAction("com.talvatix.lagu.vinna.panduwinata.terbaik.free.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talvatix.lagu.vinna.panduwinata.terbaik.free.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.talvatix.lagu.vinna.panduwinata.terbaik.free.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talvatix.lagu.vinna.panduwinata.terbaik.free.Audio205777.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.talvatix.lagu.vinna.panduwinata.terbaik.free.Audio205777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.talvatix.lagu.vinna.panduwinata.terbaik.free.Audio205777.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.talvatix.lagu.vinna.panduwinata.terbaik.free.Audio205777.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.talvatix.lagu.vinna.panduwinata.terbaik.free.Audio205777.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        syncPlayerState();
    }

    /**
     * Saves the playlist through the manager unless it is already saving or expanding, cancels the
     * sync task, unbinds both services, unregisters the receivers and forgets the cached title and
     * seek-bar views so they are looked up afresh on the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio205777_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistState();
            }
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // serviceStarted marks a bind that is in force, connected or not; it is reset together
        // with serviceBound so onStart binds again.
        if (serviceStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        collapseRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int themeId) {
        // A swatch of -1 means none; otherwise the control bar takes that color. themeId goes on
        // to applyToolbarTheme, where -1 again means derive from the theme attribute.
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(themeId);
    }

    /**
     * Single entry point for lookup results. Clears the lookup state at once, then posts the
     * dialog work to the main-thread handler, so dialog changes happen there whichever thread
     * delivered the result.
     */
    private void showTrackInfoDialog(final AudioItem track, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String NL = System.getProperty("line.separator");
                    // StreamMetadata.empty() is compared by identity: only that exact instance, or
                    // null, takes the plain-title branch.
                    if (metadata != null
                            && metadata != StreamMetadata.empty()) {
                        if (metadata.getStationName().length() > 0) {
                            // A station name follows after a blank line: title Song and station
                            // Station give "Song", two line separators, then "Station".
                            trackInfoTitle = track.title + NL + NL + metadata.getStationName();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        // The stream section has five lines: online or offline, current and unique
                        // listeners, peak, maximum and bitrate; any non-zero online value counts
                        // as online.
                        trackInfoShoutcast = (metadata.online != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline)) + NL +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + NL +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + NL +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + NL +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewError(track.uri);
                }
            });
        }
    }

    /**
     * True when the uri is non-null and differs from lastErrorHtml; a null uri, or one equal to
     * it, gives false.
     */
    private boolean isNewError(String uri) {
        if (uri != null) {
            if (!uri.equals(lastErrorHtml)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and a file exists at the
     * path the service gives for that uri.
     */
    private boolean isCachedFileAvailable(String uri) {
        return cacheService != null
                && uri != null
                && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    // Hands the given playlist to the service, keeping the currently playing track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist srvPlaylist = audioService.getPlaylist();
            if (srvPlaylist != null) {
                // When the service's playlist equals ours nothing is re-indexed; when it differs
                // and doesn't match the new one, the method returns early and the service keeps
                // its playlist.
                Playlist.prepareComparison();
                if (!srvPlaylist.equals(playlist)) {
                    if (!srvPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it points at the item the service is
                    // playing. Otherwise the now-playing item is searched in the new playlist,
                    // first by equals, then by uri ignoring case: if the service sits at 3 but
                    // plays x.mp3, found at 5 as X.MP3, the new playlist's index becomes 5.
                    int index = srvPlaylist.currentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(srvPlaylist.itemAt(index), audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        index = -1;
                        if (nowPlaying != null) {
                            if (newPlaylist.tracks != null) {
                                int size = newPlaylist.tracks.size();
                                for (int num = 0; num < size; num++) {
                                    if (nowPlaying.equals(newPlaylist.tracks.get(num))) {
                                        index = num;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = nowPlaying.uri;
                                if (newPlaylist.tracks != null && uri != null) {
                                    int size = newPlaylist.tracks.size();
                                    for (int num = 0; num < size; num++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.tracks.get(num).uri)) {
                                            index = num;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (newPlaylist.hasTrack(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Applies the mode to our playlist and the service's, stores it and shows the optional toast.
     * Shuffle on reshuffles ours, then copies our order to the service when the sizes agree or the
     * service has no tracks, so both share one order; otherwise the service reshuffles alone, as
     * when our order has 10 entries and the service 12 tracks.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist srvPlaylist = audioService.getPlaylist();
            if (srvPlaylist != null) {
                srvPlaylist.shuffleMode = mode;
                if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    boolean reuseLocalTrackOrder = false;
                    if (playlist != null) {
                        if (playlist.trackOrder != null) {
                            if (srvPlaylist.tracks == null
                                    || srvPlaylist.tracks.size() == 0
                                    || playlist.trackOrder.size() == srvPlaylist.tracks.size()) {

                                srvPlaylist.trackOrder = new ArrayList<>(playlist.trackOrder);
                                reuseLocalTrackOrder = true;
                            }
                        }
                    }
                    if (!reuseLocalTrackOrder) {
                        srvPlaylist.shuffle();
                    }
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences settings
                = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                // commit writes synchronously, here on the main thread, before the toast appears.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffle on keeps the current drawable with the active tint; off and any other value reset
     * the drawable with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            // Unlike shuffle, repeat reaches the service through its own setter rather than by
            // editing its playlist.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences settings
                = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable; OFF and ALL_TRACKS share the plain repeat drawable
     * and differ by tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(
                            ThemeUtils.resolveColor(
                                    Audio205777.this,
                                    R.attr.colorPrimary));
                    view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Preferences decide the mode, and a missing entry yields SEQUENTIAL. The stored name must be
     * a ShuffleMode constant, since valueOf throws on any other. The playlist and service
     * fallbacks apply only when no SharedPreferences object comes back.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings
                = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
        if (settings != null) {
            mode
                    = Playlist.ShuffleMode.valueOf(
                            settings.getString(
                            PREF_PLAYLIST_MODE,
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getShuffleMode, with OFF as the default when nothing is stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings
                = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
        if (settings != null) {
            mode
                    = Playlist.RepeatMode.valueOf(
                            settings.getString(
                            PREF_REPEAT_MODE,
                            Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Stores the pending choice, then asks for confirmation before opening the system
     * write-settings screen for this package with request code 50, from which onActivityResult
     * resumes. Declining or cancelling drops the choice.
     */
    private void requestWriteSettingsThenSet(final int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri narrows the settings screen to this app's own
                                // entry.
                                settingsIntent.setData(Uri.parse("package:com.talvatix.lagu.vinna.panduwinata.terbaik.free"));
                                startActivityForResult(settingsIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Stores the first fully visible row, using 0 when NO_POSITION (-1) says none is fully
     * visible, along with the playlist's playback state name and current index. Nothing is written
     * until layoutManager exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences settings
                    = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(STATE_LIST_INDEX, pos);
                    if (playlist != null) {
                        editor.putString(STATE_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(STATE_CURRENT_TRACK, playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void showToast(String message) {
        // Null or empty messages show nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * With -1 the active tint comes from the toolbar theme attribute, and keeps its previous value
     * when that attribute is missing; any other argument is used directly as the active tint
     * color. The inactive tint starts equal to it and is then taken from the theme with the active
     * tint passed along.
     */
    private void applyToolbarTheme(int theme) {
        if (theme == -1) {
            int toolbarTheme = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeTint = ThemeUtils.extractColor(ThemeUtils.loadTheme(this, toolbarTheme));
            }
        } else {
            activeTint = theme;
        }
        inactiveTint = activeTint;
        int toolbarTheme = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveTint = ThemeUtils.extractColor(ThemeUtils.loadTheme(this, toolbarTheme), activeTint);
        }
        // Transport buttons and time labels take the active tint; shuffle and repeat start with
        // the inactive one until their update methods apply the mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
    }

    /**
     * True when the service is known and reports a playlist that ours matches; this gates prev and
     * next, control-button state, seeking, and every AudioServiceReceiver broadcast.
     */
    private boolean isPlayingPlaylist() {
        if (audioService != null) {
            if (playlist != null) {
                Playlist pl = audioService.getPlaylist();
                if (playlist.matches(pl)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Refuses with a toast unless external storage is mounted, a playlist exists, the position
     * holds a track, the track isn't a live stream and, for ringtones, the device has telephony.
     * Otherwise SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setAsSound(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.hasTrack(position)) {
                    item = playlist.itemAt(position);
                }
                if (item != null) {
                    if (!item.source.isStream()) {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            Intent intent =
                                    new Intent(this, SetRingtoneService.class);
                            intent.putExtra(
                                    "com.talvatix.lagu.vinna.panduwinata.terbaik.free.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra(
                                    "com.talvatix.lagu.vinna.panduwinata.terbaik.free.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra(
                                    "com.talvatix.lagu.vinna.panduwinata.terbaik.free.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        }
                    } else {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony == null
                || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Accepts only the three RingtoneManager types used here; any other throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String result = "";
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * With no menu item yet, records the request in startProgressWhenReady for onCreateOptionsMenu
     * to apply; with one, acts on it at once and clears the flag.
     */
    private void expandRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.b(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred request, so a finished or failed expansion doesn't reach a menu
     * built later.
     */
    private void collapseRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.a(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The playlist travels through the manager's static current-playlist slot rather than the
     * intent, so it has to be set before startService; the intent carries only the file name.
     */
    private void savePlaylistState() {
        Intent intent =
                new Intent(
                        "com.talvatix.lagu.vinna.panduwinata.terbaik.free.Audio205777.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio205777_PlaylistManager.class);
        intent.putExtra(
                "com.talvatix.lagu.vinna.panduwinata.terbaik.free.PlaylistManager.extra.FILENAME",
                "Audio205777_playlist.json");
        Audio205777_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Results come back as manager broadcasts that PlaylistManagerReceiver handles; a NOT_LOADED
     * reply leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent =
                new Intent(
                        "com.talvatix.lagu.vinna.panduwinata.terbaik.free.Audio205777.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio205777_PlaylistManager.class);
        loadIntent.putExtra(
                "com.talvatix.lagu.vinna.panduwinata.terbaik.free.PlaylistManager.extra.FILENAME",
                "Audio205777_playlist.json");
        loadIntent.putExtra(
                "com.talvatix.lagu.vinna.panduwinata.terbaik.free.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then scrolls to the row
     * saved by saveListPosition.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(Audio205777.this, this, this, playlist));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int index = settings.getInt(STATE_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // Playback restarts at track 0 only if the service is stopped, or paused on another
            // playlist; resumePlayback is cleared only once the service is known.
            if (resumePlayback) {
                if (playlist != null) {
                    if (audioService != null) {
                        boolean isPlayingPlaylist =
                                playlist.matches(audioService.getPlaylist());
                        if (audioService.isStopped()
                                || (audioService.isPaused()
                                && !isPlayingPlaylist)) {
                            playTrackAt(0);
                        }
                        resumePlayback = false;
                    }
                }
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save it
     * afterwards. The expander-built playlist placed in the static slot first carries the key,
     * source type, modes and owner; the result returns through PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent(
                        "com.talvatix.lagu.vinna.panduwinata.terbaik.free.Audio205777.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Audio205777_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.playlistKey = "Audio205777/playlist_681801_652434_205777";
        expander.sourceType = Playlist.SourceType.AUTOMATIC;
        expander.initialShuffle = getShuffleMode();
        expander.initialRepeat = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio205777_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(
                "com.talvatix.lagu.vinna.panduwinata.terbaik.free.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio205777_track_files);
        intent.putExtra(
                "com.talvatix.lagu.vinna.panduwinata.terbaik.free.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio205777_track_titles);
        intent.putExtra(
                "com.talvatix.lagu.vinna.panduwinata.terbaik.free.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio205777_track_descriptions);
        intent.putExtra(
                "com.talvatix.lagu.vinna.panduwinata.terbaik.free.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio205777_track_types);
        intent.putExtra(
                "com.talvatix.lagu.vinna.panduwinata.terbaik.free.PlaylistManager.extra.FILENAME",
                "Audio205777_playlist.json");
        intent.putExtra(
                "com.talvatix.lagu.vinna.panduwinata.terbaik.free.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        expandRefreshAction();
    }

    /**
     * Stores the text in statusText even when the view can't be found, so it is kept across
     * recreation and can be set once the view exists.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Selects the index locally, then looks the item up through the adapter's playlist; without an
     * adapter or item nothing is sent. The playlist is handed to the service and a play intent
     * carries the index; when unbound, the same intent also binds.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.playlist != null ? adapter.playlist.itemAt(index) : null;
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent intent =
                        new Intent(
                                audioService.getPlayAction(),
                                null,
                                Audio205777.this,
                                audioService.getClass());
                intent.putExtra(
                        "com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.TRACK_INDEX",
                        index);
                startService(intent);
                // Nulling the view makes syncPlayerState read the new now-playing title, since it
                // sets the title only when this view is null.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    syncPlayerState();
                }
            }
        }
    }

    /**
     * The view is looked up on first use and cached; onStop clears only the title view and seek
     * bar, not this one.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Shows pause and hides play only when the caller says playing and the service plays this
     * playlist; any other case shows play.
     */
    private void updateControlButtons(boolean isPlaying) {
        boolean isViewable = (isPlaying && isPlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isViewable) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isViewable) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Refreshes the seek bar, times, title and buttons from the service. With a loaded track the
     * seek bar's maximum is the duration and the progress updater is scheduled while playing; a -1
     * position or duration shows 0:00. When the service doesn't play this playlist the seek bar is
     * disabled.
     */
    private void syncPlayerState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null
                    && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }
                    int currentPos = audioService.getCurrentPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every sync. A user drag seeks the service only while
                // it plays this playlist, but the label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing.
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                        // Do nothing.
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if(isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                boolean isPlaying = audioService.isPlaying();
                updateControlButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
            }
        }
        // Every sync starts a fresh task bound to this activity; it reads service and cache state
        // in the background and redraws the list if anything changed.
        syncTask = new PlaybackSyncTask();
        syncTask.activity = this;
        syncTask.execute();
    }

    /**
     * Receives playlist manager results. LOADED and EXPANDED install the manager's current
     * playlist with the stored modes, re-sync the service and refresh the list; NOT_LOADED falls
     * back to expanding; an expansion error ends the refresh state.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talvatix.lagu.vinna.panduwinata.terbaik.free.Audio205777.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no playlist or
                // one matching the old one, in which case the new playlist replaces it in the
                // service.
                boolean isPlayingPlaylist =
                        (audioService != null
                                && (audioService.getPlaylist() == null
                                        || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio205777_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Only a loaded playlist is saved again here; an expanded one was requested
                    // with SAVE_AFTER_EXPANDING.
                    savePlaylistState();
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    syncPlayerState();
                    // After a load, a paused service starts the blinking time label, as on
                    // connect.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            if (!blinker.running) {
                                blinker.handler.postDelayed(blinker.runnable, blinker.delayMillis);
                                blinker.running = true;
                            }
                        }
                    }
                }
            } else if ("com.talvatix.lagu.vinna.panduwinata.terbaik.free.Audio205777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that couldn't be loaded is rebuilt from resources instead.
                expandPlaylist();
            } else if ("com.talvatix.lagu.vinna.panduwinata.terbaik.free.Audio205777.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingPlaylist =
                        (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio205777_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                collapseRefreshAction();
            } else if ("com.talvatix.lagu.vinna.panduwinata.terbaik.free.Audio205777.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.talvatix.lagu.vinna.panduwinata.terbaik.free.Audio205777.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.talvatix.lagu.vinna.panduwinata.terbaik.free.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.talvatix.lagu.vinna.panduwinata.terbaik.free.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Mirrors service broadcasts onto the controls, but only while the service plays this
     * playlist; broadcasts arriving while it plays another are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.talvatix.lagu.vinna.panduwinata.terbaik.free.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.STATE");
                    intent.getIntExtra(
                            "com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.PLAYER_TYPE",
                            0);
                    // STATE must name an AudioService.PlaybackState constant; valueOf throws on
                    // any other name and on a null extra.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Playing re-syncs everything, which schedules the progress updater, and
                        // stops the blink with the time label left visible.
                        case Playing:
                            syncPlayerState();
                            updateControlButtons(true);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.handler.removeCallbacks(blinker.runnable);
                                    blinker.running = false;
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        // Paused swaps to the play button and starts the blinker unless it is
                        // already running.
                        case Paused:
                            updateControlButtons(false);
                            if (blinker != null) {
                                if (!blinker.running) {
                                    blinker.handler.postDelayed(blinker.runnable, blinker.delayMillis);
                                    blinker.running = true;
                                }
                            }
                            break;
                        // Preparing already shows the pause button and resets the position to 0:00
                        // while the new track loads.
                        case Preparing:
                            if (audioService != null) {
                                String title = audioService.getNowPlayingText();
                                setTrackTitle(title);
                            }
                            updateControlButtons(true);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.handler.removeCallbacks(blinker.runnable);
                                    blinker.running = false;
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        // Stopped looks the seek bar up again because onStop may have nulled it,
                        // resets the position, and blanks the title unless it already shows the
                        // no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updateControlButtons(false);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.handler.removeCallbacks(blinker.runnable);
                                    blinker.running = false;
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }
                    // Every state change redraws the list rows.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.talvatix.lagu.vinna.panduwinata.terbaik.free.broadcast.POSITION_CHANGED".equals(action)) {
                    // SEEK_POSITION moves the seek bar and label; a missing extra means 0.
                    if (seekBar != null) {
                        int newPos
                                = intent.getIntExtra(
                                        "com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.SEEK_POSITION",
                                        0);
                        seekBar.setProgress(newPos);
                        setCurrentTime(TimeFormatter.format(newPos));
                    }
                } else if ("com.talvatix.lagu.vinna.panduwinata.terbaik.free.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no_track placeholder. Text arriving while stopped
                    // blanks the title, unless the title already shows no_track.
                    String text = intent.getStringExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.NOW_PLAYING_TEXT");
                    if (text == null
                            || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null
                                    && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                    && statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);
                } else if ("com.talvatix.lagu.vinna.panduwinata.terbaik.free.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a null one leaves it unchanged.
                    String errorText
                            = intent.getStringExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.ERROR_MESSAGE");
                    if (errorText != null) {
                        setTrackTitle(errorText);
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the playlist and with playback in doInBackground, and tells
     * the adapter to redraw when any entry changed. It reads the activity's fields from a
     * background thread through the activity reference set by syncPlayerState.
     */
    final class PlaybackSyncTask extends AsyncTask {
        Audio205777 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dataChanged = false;
            // Work happens only when both a playlist and a bound cache service exist; otherwise
            // false is returned and nothing is redrawn.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean externalStorageAvailable = false;
                String state = Environment.getExternalStorageState();
                // Read-only media counts as available, because only the existence of a kept file
                // is checked.
                if (Environment.MEDIA_MOUNTED.equals(state)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    externalStorageAvailable = true;
                }
                boolean autoDownload = StorageUtils.isAutoDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isPlayingPlaylist =
                            activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem playing;
                    // playing is AudioItem.empty() when the service plays another playlist; since
                    // matches is only acted on together with isPlayingPlaylist, no row is marked
                    // as playing then.
                    if (isPlayingPlaylist) {
                        playing = activity.audioService.getCurrentItem();
                    } else {
                        playing = AudioItem.empty();
                    }
                    int nTracks = activity.playlist.size();
                    for (int num = 0;
                         num < nTracks
                                 && !isCancelled(); ++num) {
                        AudioItem item = activity.playlist.itemAt(num);
                        if (item != null) {
                            String uri = item.uri;
                            boolean matches = false;
                            if (playing != null
                                    && item.uri != null
                                    && playing.uri != null) {
                                // A row is the playing track when the AudioItem.fileNameOf results
                                // of both uris are equal ignoring case.
                                matches = AudioItem.fileNameOf(item.uri)
                                        .equalsIgnoreCase(AudioItem.fileNameOf(playing.uri));
                            }
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A kept entry loses its keep flag when its file can't be found or
                                // storage isn't available.
                                if (cacheItem.retained
                                        && !(externalStorageAvailable && activity.isCachedFileAvailable(uri))) {
                                    activity.cacheService.setFlag(uri, false);
                                    dataChanged = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Queued entries start downloading when auto-download is allowed
                                // and the item is cacheable and not a stream; otherwise a PLAYING
                                // or STREAMING entry that isn't the current service track falls
                                // back to STOPPED.
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.source.isStream()) {
                                        activity.cacheService.startDownload(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!isPlayingPlaylist || !matches)) {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    dataChanged = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while the service plays
                            // and PAUSED while it is paused; a stopped service sets nothing here.
                            if (isPlayingPlaylist && matches) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                    dataChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the keep-flag check runs.
                    int nTracks = activity.playlist.size();
                    for (int num = 0;
                         num < nTracks
                                 && !isCancelled(); ++num) {
                        AudioItem item = activity.playlist.itemAt(num);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)
                                    && activity.cacheService.getItem(uri).retained
                                    && !(externalStorageAvailable && activity.isCachedFileAvailable(uri))) {
                                activity.cacheService.setFlag(uri, false);
                                dataChanged = true;
                            }
                        }
                    }
                }
            }
            return dataChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean returned above; a cancelled task never redraws.
            Boolean dataChanged = (Boolean) result;
            if (!isCancelled()) {
                if (dataChanged
                        && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
