/*
 * Plays music in an Android service that clients in the same process bind to through LocalBinder,
 * and that notification buttons, home-screen widgets and headset events reach as start intents
 * with boolean extras. It loads the device's songs, genres and playlists from MediaStore into
 * lists. It plays library ids or arbitrary URIs through one MediaPlayer and attaches equalizer,
 * bass boost and virtualizer effects to that player's audio session. playSong, playStream and
 * pause rebuild the foreground notification and schedule both widget refreshes. State lives in
 * three SharedPreferences files that onCreate reads and that the setters, pause and onDestroy
 * write back.
 */
package renvania.musicplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v7.app.NotificationCompat;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import renvania.elite.music.R;

/**
 * Registers itself as the player's prepared, completion and error listener and as the audio focus
 * listener, so all playback events arrive in the methods below. Most methods wrap their work in
 * try blocks that swallow exceptions. A failing step therefore leaves the fields as they were at
 * the point of failure, and the caller sees no error.
 */
public class MainService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Set on the main thread when the sleep timer fires. Playback is not stopped then:
     * onCompletion checks this flag after the current track ends and pauses instead of moving on.
     * A timer that fires mid-song therefore lets that song finish.
     */
    boolean sleepFinished = false;
    /**
     * Delay in milliseconds last passed to startSleepTimer, reported through getSleepDuration;
     * onCompletion sets it back to 0 once the sleep pause has happened.
     */
    long sleepDuration = 0;

    /**
     * True while the player's source came from playStream rather than a library id. It switches
     * getDuration, the current title, artist and album getters and the notification text to the
     * stream fields. It also makes pause and onDestroy save a resume position of 0. playSong's
     * reset branch clears it.
     */
    boolean playingStream = false;

    /**
     * Metadata of the current stream, filled by playStream from MediaStore, from the file's tags
     * or from its path; read only while playingStream is true.
     */
    String album = "";
    String artist = "";
    String title = "";
    /**
     * Album id read from MediaStore for a content stream, used to open that stream's album art.
     */
    long albumId = 0;
    /**
     * Decoded art of the current stream; null makes the notification and widgets fall back to
     * their default drawables.
     */
    android.graphics.Bitmap albumArt = null;
    /**
     * Scratch result of getCurrentTitle. It is reset to an empty string before each search, so an
     * id missing from songs yields an empty title rather than the previous song's.
     */
    String cachedTitle = "";
    /**
     * Copy of title that getCurrentTitle returns while a stream plays.
     */
    String streamTitle = "";
    /**
     * Scratch results of getCurrentAlbum and getCurrentArtist, reset before each search the same
     * way as cachedTitle.
     */
    String cachedAlbum = "";
    String cachedArtist = "";


    public short getBassBoostStrength() {
        return bassBoostStrength;
    }

    public boolean isVirtualizerEnabled() {
        return virtualizerEnabled;
    }

    public short getVirtualizerStrength() {
        return virtualizerStrength;
    }

    public String getSourceName() {
        return sourceName;
    }

    public Uri getStreamUri() {
        if (playingStream) {
            return streamUri;
        } else {
            return Uri.parse("one://one");
        }
    }

    public long getAlbumId() {
        return albumId;
    }

    public boolean isPlayingStream() {
        return playingStream;
    }

    public String getSortSongs() {
        return sortSongs;
    }

    public String getSortAlbums() {
        return sortAlbums;
    }

    public String getSortArtists() {
        return sortArtists;
    }

    public String getSortFavourites() {
        return sortFavourites;
    }

    public String getSortGenres() {
        return sortGenres;
    }

    public String getSortPlaylistSongs() {
        return sortPlaylistSongs;
    }

    public String getSortFolders() {
        return sortFolders;
    }

    public String getSortFolderSongs() {
        return sortFolderSongs;
    }

    public long getSleepDuration() {
        return sleepDuration;
    }

    public int getHeadset1Press() {
        return headset1Press;
    }

    public int getHeadset2Press() {
        return headset2Press;
    }

    public int getHeadset3Press() {
        return headset3Press;
    }

    public boolean isHeadsetControls() {
        return headsetControls;
    }

    public int getEqToUse() {
        return eqToUse;
    }

    public int getMinSongSeconds() {
        return minSongSeconds;
    }

    public int getIgnoredFolderCount() {
        return ignoredFolderCount;
    }

    public ArrayList<String> getIgnoredFolders() {
        return ignoredFolders;
    }

    public boolean isPauseOnHeadphones() {
        return pauseOnHeadphones;
    }

    public boolean isResumeOnHeadphones() {
        return resumeOnHeadphones;
    }

    /**
     * Main settings file. settingsEditor is one editor kept for the service's lifetime. Each
     * setter below commits it at once, while pause and onDestroy write back a larger set of keys
     * in one commit.
     */
    SharedPreferences settings;

    /**
     * Favourites are stored as longs under the keys "0" to "favcount - 1" in their own file, with
     * the count kept in the main settings under "favcount". favouriteIds mirrors those keys in the
     * same order, and favouriteCount has to stay equal to its size.
     */
    SharedPreferences favouritesPrefs;
    SharedPreferences.Editor favouritesEditor;
    int favouriteCount;
    ArrayList<Long> favouriteIds;

    /**
     * Ignored folders use the same scheme as favourites: paths under keys "0" upward, the count
     * under "ignorefolderscount" in the main settings, and ignoredFolders as the in-memory copy in
     * key order.
     */
    SharedPreferences ignoredFoldersPrefs;
    SharedPreferences.Editor ignoredFoldersEditor;
    ArrayList<String> ignoredFolders;
    int ignoredFolderCount = 0;

    /**
     * The single player for library songs and streams. It is created in onCreate and set to null
     * if that fails. onDestroy releases and nulls it, after which isPlaying reports false.
     */
    MediaPlayer player;

    AudioManager audioManager;

    /**
     * Component of the headsetbuttondetect receiver. It is registered with AudioManager for media
     * button events in onCreate and again on every playSong.
     */
    ComponentName mediaButtonReceiver;

    /**
     * headsetRunnable hands the number of presses gathered so far to handleHeadsetPresses and then
     * zeroes the count.
     */
    Handler headsetHandler;
    Runnable headsetRunnable;

    /**
     * Library songs, sorted by title and filtered by ignored folders and minimum length. loadSongs
     * replaces the list object, so a reference taken earlier from getSongs keeps the old contents.
     * Lookups by id scan it linearly.
     */
    ArrayList<Song> songs;

    ArrayList<Playlist> playlists;
    ArrayList<Genre> genres;

    /**
     * Audio effects bound to the player's session with priority 1. Each is null when its
     * constructor threw, and every setter checks for that before using it.
     */
    android.media.audiofx.Equalizer equalizer;
    android.media.audiofx.BassBoost bassBoost;
    android.media.audiofx.Virtualizer virtualizer;

    /**
     * Base content URI to which an album id is appended to open that album's art.
     */
    Uri albumArtUri;
    android.net.Uri currentArtUri;
    ContentResolver resolver;
    Uri songsUri;
    /**
     * Scratch fields shared by pause, playSong and both widget updates. Each of them opens the art
     * stream, decodes notifyArt from it and closes it, with null meaning the default drawable.
     */
    InputStream artStream;
    Bitmap notifyArt;
    Uri streamUri;
    /**
     * Decoding options with inSampleSize 2, which halves both sides of the art. A 600 by 600 cover
     * becomes a 300 by 300 bitmap with a quarter of the pixels.
     */
    BitmapFactory.Options artOptions;

    NotificationManager notificationManager;
    NotificationCompat.Builder notificationBuilder;
    RemoteViews notifyView;
    RemoteViews notifyViewBig;
    Notification notification;

    RemoteViews widget1View;
    RemoteViews widget2View;

    SharedPreferences.Editor settingsEditor;

    Timer sleepTimer;
    Handler sleepHandler;
    TimerTask sleepTask;

    /**
     * Song ids in play order. onCreate fills it with every song in title order, and setQueue
     * replaces it with the caller's array. playNext and playPrevious find currentSongId in it and
     * step with wraparound.
     */
    long[] queue;
    /**
     * Label for where the queue came from; onCreate sets it to "Songs" and setSourceName replaces
     * it.
     */
    String sourceName;

    /**
     * Id of the song being played or last played, restored from "cursongid". It is -1 when nothing
     * was saved and the library is empty.
     */
    long currentSongId;
    /**
     * playSong sets this to the old currentSongId just before storing the new id. It starts at -2,
     * which matches no song id and not the -1 used for no song, so onPrepared never treats a
     * prepare before the first playSong as a replay.
     */
    long previousSongId;
    /**
     * Milliseconds to continue from. pause saves it, seekTo sets it while not playing, and
     * onCreate restores it from "cursongpos". It is zeroed once a seek has used it.
     */
    int resumePosition;

    /**
     * Persisted only by pause and onDestroy. setShuffle and setRepeat change them in memory and
     * refresh the widgets.
     */
    boolean shuffle = false;
    boolean repeat = false;

    /**
     * Set by pause() and cleared by playSong; lets playSong resume instead of preparing again when
     * the same id is played next.
     */
    boolean wasPaused = false;
    /**
     * Marks a pause caused by losing audio focus, so that regaining focus resumes only such pauses
     * and never one the user chose.
     */
    boolean pausedByFocus = false;

    /**
     * Set only after the player has been created and given its listeners; onStartCommand ignores
     * every intent until then.
     */
    boolean playerReady = false;

    /**
     * Action codes for one, two and three headset presses: 1 toggles play and pause, 2 plays the
     * next song, 3 plays the previous one, and any other value does nothing. The defaults map each
     * count to the code of the same number.
     */
    int headset1Press;
    int headset2Press;
    int headset3Press;
    boolean headsetControls = true;

    int eqToUse = 1;

    /**
     * loadSongs leaves out songs shorter than this many seconds, comparing against the MediaStore
     * duration in milliseconds. With 60, a 59,999 ms clip is dropped and a 60,000 ms one is kept.
     */
    int minSongSeconds = 60;

    /**
     * Session of the player that the three effects attach to; it stays 0 if the player could not
     * be created.
     */
    int audioSessionId = 0;

    /**
     * Mirror of the equalizer's state. presetCount and bandCount stay 0 when the equalizer could
     * not be created, which turns the getters and the persistence loops into no-ops.
     */
    boolean eqEnabled = false;
    int presetCount = 0;
    int currentPreset = 0;
    int bandCount = 0;

    /**
     * One-shot override for the next track. playNext plays this id instead of walking the queue
     * and then resets it to -1, meaning none.
     */
    long pendingSongId = -1;

    public void setPendingSong(long songId) {
        pendingSongId = songId;
    }

    /**
     * Per-band data read from the equalizer in onCreate and indexed by band number. bandLevels is
     * what gets persisted under the keys "band0" upward. When there is no equalizer, only
     * bandLevelRange is filled, with 0 and 0.
     */
    short bandLevels[];
    short bandLevelRange[];
    int bandCenterFreqs[];
    String presetNames[];

    /**
     * Sort keys are held and persisted for callers, while this class orders songs and playlists by
     * name regardless of them. onCreate resets sortAlbumTracks to "track" on every start.
     */
    String sortSongs = "name";
    String sortAlbums = "name";
    String sortAlbumTracks = "track";
    String sortArtists = "name";
    String sortFavourites = "defaultorder";
    String sortGenres = "name";
    String sortPlaylistSongs = "defaultorder";
    String sortFolders = "name";
    String sortFolderSongs = "name";

    public void setSortSongs(String sort) {
        sortSongs = sort;
    }

    public void setSortAlbums(String sort) {
        sortAlbums = sort;
    }

    public void setSortArtists(String sort) {
        sortArtists = sort;
    }

    public void setSortGenres(String sort) {
        sortGenres = sort;
    }

    public void setSortFolders(String sort) {
        sortFolders = sort;
    }

    /**
     * Effect states and strengths as last read back from the effects, restored in onCreate. The
     * setters accept strengths only in the range 0 to 1000.
     */
    boolean bassBoostEnabled = false;
    short bassBoostStrength = 0;
    boolean virtualizerEnabled = false;
    short virtualizerStrength = 0;

    boolean autoStartFlag = false;

    /**
     * Presses seen in the current 500 ms window. onStartCommand increments it and headsetRunnable
     * zeroes it after running.
     */
    int headsetPressCount = 0;

    /**
     * Lets a client bound in the same process call the service's methods directly.
     */
    public class LocalBinder extends Binder {
        MainService getService() {
            return MainService.this;
        }
    }

    /**
     * One binder instance, returned to every bind.
     */
    private IBinder binder = new LocalBinder();

    /**
     * Source of random queue positions for shuffle in playNext.
     */
    Random shuffleRandom;

    public void setSourceName(String srcName){
        sourceName = srcName;
    }

    /**
     * Every kind of focus loss pauses, including one that would only allow ducking, but only when
     * the pause-on-focus setting is on and something is playing. A gain resumes only when the
     * pause came from focus loss and no play has happened since, because playSong clears
     * wasPaused.
     */
    @Override
    public void onAudioFocusChange(int status) {
        try {
            switch (status) {
                case android.media.AudioManager.AUDIOFOCUS_LOSS:
                case android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (pauseOnAudioFocus && isPlaying()) {
                        pause();
                        pausedByFocus = true;
                    }
                    break;
                case android.media.AudioManager.AUDIOFOCUS_GAIN:
                    if (resumeOnAudioFocus && wasPaused && pausedByFocus) {
                        // For a library song, playing the current id with wasPaused still set
                        // takes playSong's resume branch, which starts the paused player in place
                        // at its saved position. Clearing pausedByFocus stops a later gain from
                        // resuming again.
                        playSong(currentSongId);
                        wasPaused = false;
                        pausedByFocus = false;
                    }
                    break;
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * After a track ends, this pauses and clears the timer state if the sleep timer has fired.
     * Otherwise it replays the same source when repeat is on, or moves on through playNext. Only a
     * completion at a position above zero acts.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        try {
            if (player.getCurrentPosition() > 0) {
                if (sleepFinished) {
                    pause();
                    sleepFinished = false;
                    sleepDuration = 0;
                    // pause has just saved the end position, so zeroing it makes a later play
                    // start from the top instead of seeking to the end.
                    resumePosition = 0;
                } else {
                    if (repeat) {
                        if (playingStream) {
                            // Repeat replays a stream from its stored URI and a library song by
                            // id. wasPaused is false here, so playSong takes the reset branch and
                            // prepares the source again.
                            playStream(streamUri);
                        } else {
                            playSong(currentSongId);
                        }
                    } else {
                        // Reset first, so the finished player is left idle even if playNext has no
                        // queue to play from.
                        mediaPlayer.reset();
                        playNext();
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Order matters here. Settings come first because the favourites and ignored-folder loops need
     * their counts, and loadSongs needs the ignored folders and minSongSeconds. loadSongs also
     * sets resolver, which loadPlaylists and the art lookups use. The effects need the session id
     * of the player created before them. Each step has its own try, so one failure does not stop
     * the rest.
     */
    @Override
    public void onCreate() {
        try {
            // Initial value kept until playStream stores a real URI; getStreamUri returns the same
            // string when no stream plays.
            streamUri = Uri.parse("one://one");
        } catch (Exception ex) {
        }
        try {
        settings = getApplicationContext().getSharedPreferences("mysettings", MODE_PRIVATE);
        settingsEditor = settings.edit();
        favouriteCount = settings.getInt("favcount", 0);
        currentSongId = settings.getLong("cursongid", -1);
        resumePosition = settings.getInt("cursongpos", 0);
        repeat = settings.getBoolean("repeat", false);
        shuffle = settings.getBoolean("shuffle", false);
        eqEnabled = settings.getBoolean("eqstatus", false);
        currentPreset = settings.getInt("curpreset", 0);
        // Bass boost defaults to enabled at strength 400 of 1000, while the virtualizer defaults
        // to off at 0.
        bassBoostEnabled = settings.getBoolean("bbstatus", true);
        bassBoostStrength = (short) settings.getInt("bblevel", 400);
        virtualizerEnabled = settings.getBoolean("vrstatus", false);
        virtualizerStrength = (short) settings.getInt("vrlevel", 0);
        sortSongs = settings.getString("sortsongs", "name");
        sortAlbums = settings.getString("sortalbums", "name");
        sortAlbumTracks = "track";
        sortArtists = settings.getString("sortartists", "name");
        sortFavourites = settings.getString("sortfav", "defaultorder");
        sortPlaylistSongs = settings.getString("sortplsongs", "defaultorder");
        sortGenres = settings.getString("sortgenre", "name");
        sortFolders = settings.getString("sortfolder", "name");
        sortFolderSongs = settings.getString("sortflsong", "name");
        headset1Press = settings.getInt("headset1press", 1);
        headset2Press = settings.getInt("headset2press", 2);
        headset3Press = settings.getInt("headset3press", 3);
        headsetControls = settings.getBoolean("headsetcontrols", true);
        eqToUse = settings.getInt("eqtouse", 1);
        minSongSeconds = settings.getInt("hideclipsshorterthan", 60);
        ignoredFolderCount = settings.getInt("ignorefolderscount", 0);
        pauseOnHeadphones = settings.getBoolean("pauseonheadphones", true);
        resumeOnHeadphones = settings.getBoolean("resumeonheadphones", false);
        channelBalance = settings.getInt("channelbalance", 0);
        pauseOnAudioFocus = settings.getBoolean("pauseonaudiofocus", false);
        resumeOnAudioFocus = settings.getBoolean("resumeonaudiofocus", true);
        // Marks the service as running in the shared settings; onDestroy writes false under the
        // same key.
        settingsEditor.putBoolean("servicerunning", true);
        settingsEditor.commit();
        }catch(Exception ex){}
        previousSongId = -2;
        try {
            favouritesPrefs = getApplicationContext().getSharedPreferences("favourites", MODE_PRIVATE);
            favouritesEditor = favouritesPrefs.edit();
            favouriteIds = new ArrayList<>();
            for (int i = 0; i < favouriteCount; i++) {
                // A key missing from the favourites file reads as -1, so a count larger than the
                // stored keys adds -1 entries.
                favouriteIds.add(favouritesPrefs.getLong(Integer.toString(i), -1));
            }
        }catch(Exception ex){}
        try {
            ignoredFoldersPrefs = getApplicationContext().getSharedPreferences("ignorefolders", MODE_PRIVATE);
            ignoredFoldersEditor = ignoredFoldersPrefs.edit();
            ignoredFolders = new ArrayList<>();
            for (int i = 0; i < ignoredFolderCount; i++) {
                ignoredFolders.add(ignoredFoldersPrefs.getString(Integer.toString(i), ""));
            }
        }catch(Exception ex){}
        // Has to run after the ignored folders and minSongSeconds are loaded, since it filters by
        // both.
        loadSongs();
        try {
            // The default queue is every song in title order. If loadSongs failed and songs is
            // null, the exception leaves queue and sourceName null.
            queue = new long[songs.size()];
            for (int i = 0; i < songs.size(); i++) {
                queue[i] = songs.get(i).getId();
            }
            sourceName = "Songs";
        }catch(Exception ex){}
        try {
            // The first song is picked only when no id was saved. A saved id that is no longer in
            // the library is kept as it is.
            if (currentSongId < 0) {
                if (songs != null && songs.size() > 0) {
                    currentSongId = songs.get(0).getId();
                } else {
                    currentSongId = -1;
                }
            }
        }catch(Exception ex){}
        try {
            player = new MediaPlayer();
            // A partial wake lock keeps the CPU running while the player plays with the screen
            // off; this needs the WAKE_LOCK permission.
            player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            playerReady = true;
        }catch(Exception ex){player=null;}
        try {
            // With a null player this throws, and the session id stays 0.
            audioSessionId = player.getAudioSessionId();
        }catch(Exception ex){}
        try {
            equalizer = new android.media.audiofx.Equalizer(1, audioSessionId);
        }catch(Exception ex){
            equalizer=null;
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.eqlibfailed),Toast.LENGTH_SHORT).show();
        }
        // Preset names, band count, range and centre frequencies are read once here and cached;
        // the getters below serve them from these arrays.
        if (equalizer != null) {
            try {
                equalizer.setEnabled(eqEnabled);
                presetCount = equalizer.getNumberOfPresets();
                presetNames = new String[presetCount];
                for (short i = 0; i < presetCount; i++) {
                    presetNames[i] = equalizer.getPresetName(i);
                }
                bandCount = equalizer.getNumberOfBands();
                bandLevelRange = equalizer.getBandLevelRange();
                bandCenterFreqs = new int[bandCount];
                bandLevels = new short[bandCount];
                for (short i = 0; i < bandCount; i++) {
                    bandCenterFreqs[i] = equalizer.getCenterFreq(i);
                    // Saved levels are read for every band the device reports, defaulting to 0 for
                    // bands never saved.
                    bandLevels[i] = (short) settings.getInt("band" + Integer.toString(i), 0);
                }
                // A valid saved preset index is applied, and the saved band levels are not. Any
                // other value, such as a negative one, applies the saved levels band by band
                // instead.
                if (currentPreset >= 0 && currentPreset < presetCount) {
                    equalizer.usePreset((short) currentPreset);
                } else {
                    for (short i = 0; i < bandCount; i++) {
                        equalizer.setBandLevel(i, bandLevels[i]);
                    }
                }
            } catch (Exception ex) {
            }
        }else{
            // Gives getBandLevelRange a two-element array even without an equalizer.
            bandLevelRange=new short[2];
            bandLevelRange[0]=0; bandLevelRange[1]=0;
        }
        try {
            bassBoost = new android.media.audiofx.BassBoost(1, audioSessionId);
        }catch(Exception ex){bassBoost=null;}
        // The restored state is applied only if construction worked.
        if (bassBoost != null){
            try {
                bassBoost.setEnabled(bassBoostEnabled);
                bassBoost.setStrength(bassBoostStrength);
            } catch (Exception ex) {
            }
        }
        try {
            virtualizer = new android.media.audiofx.Virtualizer(1, audioSessionId);
        }catch(Exception ex){virtualizer=null;}
        if (virtualizer != null) {try{
            virtualizer.setEnabled(virtualizerEnabled);
            virtualizer.setStrength(virtualizerStrength);
        }catch(Exception ex){}}
        try {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Focus is requested here and again on every playSong, and abandoned in onDestroy.
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN);
        }catch(Exception ex){audioManager=null;}
        try {
            // A failure here leaves the receiver unregistered until the next playSong registers
            // it.
            mediaButtonReceiver = new ComponentName(getPackageName(), headsetbuttondetect.class.getName());
            audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
        }catch(Exception ex){}
        try {
            headsetHandler = new Handler();
            headsetRunnable = new Runnable() {
                @Override
                public void run() {
                    // Reads the count when the window closes, then zeroes it so the next burst
                    // counts from one.
                    handleHeadsetPresses(headsetPressCount);
                    headsetPressCount = 0;
                }
            };
        }catch(Exception ex){}
        try{
            // Balance runs from -100 to 100, and anything outside falls back to 0. For example, 30
            // gives left 70 and right 100, and -40 gives left 100 and right 60. A balance of 0
            // runs both branches and leaves both at 100.
            if(channelBalance>100||channelBalance<-100) channelBalance=0;
            if(channelBalance>=0){rightVolume=100; leftVolume=100-channelBalance;}
            if(channelBalance<=0){leftVolume=100; rightVolume=channelBalance+100;}
        }catch(Exception ex){}
        try {
            // Starts Service_Headphones_In alongside this service, with the extra
            // "startedbymainservice" set.
            Intent startHeadphones = new Intent(this, Service_Headphones_In.class);
            startHeadphones.putExtra("startedbymainservice", true);
            startService(startHeadphones);
        }catch(Exception ex){}
        shuffleRandom = new Random();
        try {
            albumArtUri = Uri.parse("content://media/external/audio/albumart");
        }catch(Exception ex){albumArtUri=null;}
        try {
            artOptions = new BitmapFactory.Options();
            artOptions.inSampleSize = 2;
        }catch(Exception ex){}
        // loadPlaylists queries through resolver, which loadSongs set earlier.
        loadGenres();
        loadPlaylists();
    }

    /**
     * Arms a one-shot sleep timer of duration milliseconds, replacing any earlier one. The
     * TimerTask runs on the Timer's own thread and posts to a Handler made on the calling thread,
     * so sleepFinished changes on that thread. Firing does not stop playback; onCompletion pauses
     * when the current track ends. Example: startSleepTimer(1800000) sets the flag 30 minutes
     * later.
     */
    public void startSleepTimer(long duration) {
        try{
        // The old task and timer are both cancelled and dropped, so only the newest timer can set
        // the flag.
        if (sleepTimer != null) {
            sleepTask.cancel();
            sleepTimer.cancel();
            sleepTask = null;
            sleepTimer = null;
        }}catch(Exception ex){}
        try {
            sleepTimer = new Timer();
            sleepHandler = new Handler();
            sleepTask = new TimerTask() {
                public void run() {
                    sleepHandler.post(new Runnable() {
                        public void run() {
                            sleepFinished = true;
                            // The timer is cancelled after its one run so its thread ends; each
                            // call creates a new Timer.
                            sleepTask.cancel();
                            sleepTimer.cancel();
                        }
                    });
                }
            };
            sleepTimer.schedule(sleepTask, duration);
            sleepDuration = duration;
            // Clears a flag left set by an earlier timer that fired but was not consumed, so the
            // new delay starts fresh.
            sleepFinished = false;
        } catch (Exception ex) {
        }
    }

    /**
     * Saves the playback position and every setting in one commit. It then abandons focus,
     * unregisters the button receiver, and releases the effects and the player, nulling each so
     * later calls see them as absent.
     */
    @Override
    public void onDestroy() {
        try {
            // A stream's position is not kept, since the saved id refers to the library and the
            // next start resumes that song, not the stream.
            if (playingStream) {
                resumePosition = 0;
            }
            settingsEditor.putLong("cursongid", currentSongId);
            settingsEditor.putInt("cursongpos", resumePosition);
            settingsEditor.putBoolean("repeat", repeat);
            settingsEditor.putBoolean("shuffle", shuffle);
            settingsEditor.putBoolean("eqstatus", eqEnabled);
            settingsEditor.putInt("curpreset", currentPreset);
            settingsEditor.putBoolean("bbstatus", bassBoostEnabled);
            settingsEditor.putInt("bblevel", bassBoostStrength);
            settingsEditor.putBoolean("vrstatus", virtualizerEnabled);
            settingsEditor.putInt("vrlevel", virtualizerStrength);
            settingsEditor.putString("sortsongs", sortSongs);
            settingsEditor.putString("sortalbums", sortAlbums);
            settingsEditor.putString("sortalbumtracks", sortAlbumTracks);
            settingsEditor.putString("sortartists", sortArtists);
            settingsEditor.putString("sortfav", sortFavourites);
            settingsEditor.putString("sortplsongs", sortPlaylistSongs);
            settingsEditor.putString("sortgenre", sortGenres);
            settingsEditor.putString("sortfolder", sortFolders);
            settingsEditor.putString("sortflsong", sortFolderSongs);
            settingsEditor.putBoolean("servicerunning", false);
            settingsEditor.putInt("headset1press", headset1Press);
            settingsEditor.putInt("headset2press", headset2Press);
            settingsEditor.putInt("headset3press", headset3Press);
            settingsEditor.putBoolean("headsetcontrols", headsetControls);
            settingsEditor.putInt("eqtouse", eqToUse);
            settingsEditor.putInt("hideclipsshorterthan", minSongSeconds);
            settingsEditor.putBoolean("pauseonheadphones", pauseOnHeadphones);
            settingsEditor.putBoolean("resumeonheadphones", resumeOnHeadphones);
            settingsEditor.putInt("channelbalance", channelBalance);
            settingsEditor.putBoolean("pauseonaudiofocus", pauseOnAudioFocus);
            settingsEditor.putBoolean("resumeonaudiofocus", resumeOnAudioFocus);
            // bandCount is 0 when there was no equalizer, so the null bandLevels is never indexed.
            for (int i = 0; i < bandCount; i++) {
                settingsEditor.putInt("band" + Integer.toString(i), bandLevels[i]);
            }
            settingsEditor.commit();
        }catch(Exception ex){}
        try{
        if (audioManager != null) {
            audioManager.abandonAudioFocus(this);
            try{audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);}catch(Exception ex){}
            audioManager = null;
        }
        if (virtualizer != null) {
            virtualizer.release();
            virtualizer = null;
        }
        if (bassBoost != null) {
            bassBoost.release();
            bassBoost = null;
        }
        if (equalizer != null) {
            equalizer.release();
            equalizer = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }}catch(Exception ex){}
        super.onDestroy();
    }

    /**
     * Resets the player to idle and returns false. MediaPlayer then also calls onCompletion, whose
     * position check decides whether anything else happens.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        try {
            mediaPlayer.reset();
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Starts the prepared source, first seeking to resumePosition when this prepare replays the id
     * that was already current. Example: after a restart with "cursongid" 42 and "cursongpos"
     * 90000, playSong(42) makes previous and current both 42. Playback then starts at 90 seconds,
     * provided that is inside the song's length.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        try {
            if (previousSongId == currentSongId) {
                // A position at or past the duration is not used and stays pending, since it is
                // only zeroed after a seek.
                if (resumePosition > 0 && resumePosition < getDuration()) {
                    mediaPlayer.seekTo(resumePosition);
                    resumePosition = 0;
                }
            }
            mediaPlayer.start();
        }catch(Exception ex){}
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    /**
     * Handles intents from the notification, widgets, headphone events and headset buttons. Each
     * carries one boolean extra, checked in this order so only the first match acts. Intents
     * without extras, or that arrive before the player is ready, do nothing. START_NOT_STICKY
     * means the system does not recreate the service by itself after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent.getExtras() != null) {
                if (playerReady) {
                    if (intent.getBooleanExtra("headphonespause", false)) {
                        if (pauseOnHeadphones) {
                            if (isPlaying()) {
                                pause();
                            }
                        }
                    } else if (intent.getBooleanExtra("headphonesplay", false)) {
                        if (resumeOnHeadphones) {
                            // Goes through playSong with the current id, so a paused library song
                            // resumes in place rather than starting over.
                            playSong(getCurrentSongId());
                        }
                    } else if (intent.getBooleanExtra("headsetbutton", false)) {
                        if (headsetControls) {
                            // Count presses; they are handled once none has come for 500 ms
                            try {
                                // Example: three presses 200 ms apart keep cancelling the pending
                                // run, so a single call with a count of 3 comes 500 ms after the
                                // last press.
                                headsetPressCount++;
                                headsetHandler.removeCallbacks(headsetRunnable);
                                headsetHandler.postDelayed(headsetRunnable, 500);
                            } catch (Exception ex) {
                            }
                        }
                    } else if (intent.getBooleanExtra("notpause", false)) {
                        if (isPlaying()) {
                            pause();
                        } else {
                            // Same toggle as the widget's pause button below: a paused library
                            // song resumes in place through playSong.
                            playSong(currentSongId);
                        }
                    } else if (intent.getBooleanExtra("notprev", false)) {
                        playPrevious();
                    } else if (intent.getBooleanExtra("notnext", false)) {
                        playNext();
                    } else if (intent.getBooleanExtra("notclose", false)) {
                        if (isPlaying()) {
                            pause();
                        }
                        // Pauses and removes the notification; the service itself keeps running.
                        stopForeground(true);
                    } else if (intent.getBooleanExtra("widpause", false)) {
                        if (isPlaying()) {
                            pause();
                        } else {
                            playSong(currentSongId);
                        }
                    } else if (intent.getBooleanExtra("widprev", false)) {
                        playPrevious();
                    } else if (intent.getBooleanExtra("widnext", false)) {
                        playNext();
                    } else if (intent.getBooleanExtra("widshuffle", false)) {
                        setShuffle(!shuffle);
                    } else if (intent.getBooleanExtra("widrepeat", false)) {
                        setRepeat(!repeat);
                    } else if (intent.getBooleanExtra("widgetfilldetails", false)) {
                        // Refreshes only the widget named by the extra.
                        updateWidget1();
                    } else if (intent.getBooleanExtra("widgetfilldetails2", false)) {
                        updateWidget2();
                    }
                }
            }
        } catch (Exception ex) {
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return false;
    }

    /**
     * Rebuilds songs from every row of the external audio table. Rows in an ignored folder or
     * shorter than minSongSeconds are skipped. The rest are sorted by title without regard to
     * case, since both sides are upper-cased before comparing. An exception part way through keeps
     * the songs read so far.
     */
    public void loadSongs() {
        try {
            songs = new ArrayList<>();
            resolver = getContentResolver();
            songsUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Cursor cursor = resolver.query(songsUri, null, null, null, null);
            // moveToFirst is false for an empty table, which leaves songs empty rather than null.
            if (cursor != null && cursor.moveToFirst()) {
                int titleColumn = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                int idColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
                int artistColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                int albumColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
                int artColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
                int durationColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
                int pathColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                int dateColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED);
                int trackColumn = cursor.getColumnIndex(MediaStore.Audio.Media.TRACK);
                do {
                    long id = cursor.getLong(idColumn);
                    String title = cursor.getString(titleColumn);
                    String artist = cursor.getString(artistColumn);
                    String album = cursor.getString(albumColumn);
                    long albumArtId = cursor.getLong(artColumn);
                    long duration = cursor.getLong(durationColumn);
                    String path = cursor.getString(pathColumn);
                    long date = cursor.getLong(dateColumn);
                    int trackNo = cursor.getInt(trackColumn);
                    // A null path makes isInIgnoredFolder return false, so such a row is kept.
                    if (!isInIgnoredFolder(path)) {
                        if (duration >= (minSongSeconds * 1000)) {
                            songs.add(new Song(id, title, artist, album, albumArtId, duration, path, date, trackNo));
                        }
                    }
                } while (cursor.moveToNext());
            }
            if (cursor != null) cursor.close();
        } catch (Exception ex) {
        }
        try {
            Collections.sort(songs, new Comparator<Song>() {
                @Override
                public int compare(Song a, Song b) {
                    return a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase());
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Rebuilds genres with one extra member query per genre. Member ids come straight from
     * MediaStore, so they may include songs that loadSongs filtered out. Genres keep cursor order
     * and are not sorted here.
     */
    public void loadGenres() {
        try {
            genres = new ArrayList<>();
            Cursor genreCursor = getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, null, null, null, null);
            if (genreCursor != null && genreCursor.moveToFirst()) {
                do {
                    int nameColumn = genreCursor.getColumnIndex(MediaStore.Audio.Genres.NAME);
                    int idColumn = genreCursor.getColumnIndex(MediaStore.Audio.Genres._ID);
                    String gName = genreCursor.getString(nameColumn);
                    // The id is read as a string and parsed. A non-numeric value throws and ends
                    // the whole load, keeping the genres read before it.
                    long gId = Long.parseLong(genreCursor.getString(idColumn));
                    ArrayList<Long> gSongs = new ArrayList<>();
                    Uri innerUri = MediaStore.Audio.Genres.Members.getContentUri("external", gId);
                    Cursor gSongCursor = getContentResolver().query(innerUri, null, null, null, null);
                    if (gSongCursor != null && gSongCursor.moveToFirst()) {
                        do {
                            gSongs.add(gSongCursor.getLong(gSongCursor.getColumnIndex(MediaStore.Audio.Media._ID)));
                        } while (gSongCursor.moveToNext());
                    }
                    if (gSongCursor != null) gSongCursor.close();
                    genres.add(new Genre(gId, gName, gSongs));
                } while (genreCursor.moveToNext());
            }
            if (genreCursor != null) genreCursor.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Rebuilds playlists with one member query per playlist, keeping song ids and play orders in
     * parallel lists in cursor order. It then sorts playlists by name without regard to case. It
     * queries through resolver, so loadSongs must have run first.
     */
    public void loadPlaylists() {
        try {
            playlists = new ArrayList<>();
            Uri playlistUri = android.provider.MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
            Cursor cursor = resolver.query(playlistUri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int nameColumn = cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME);
                int idColumn = cursor.getColumnIndex(MediaStore.Audio.Playlists._ID);
                do {
                    long id = cursor.getLong(idColumn);
                    String name = cursor.getString(nameColumn);
                    ArrayList<Long> songIds = new ArrayList<>();
                    ArrayList<Integer> playOrders = new ArrayList<>();
                    long artId = -1;
                    Uri innerUri = MediaStore.Audio.Playlists.Members.getContentUri("external", id);
                    Cursor pSongsCursor = resolver.query(innerUri, new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID, MediaStore.Audio.Playlists.Members.ALBUM_ID, MediaStore.Audio.Playlists.Members.PLAY_ORDER}, null, null, null);
                    if (pSongsCursor != null && pSongsCursor.moveToFirst()) {
                        int songIdColumn = pSongsCursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);
                        int playOrderColumn = pSongsCursor.getColumnIndex(MediaStore.Audio.Playlists.Members.PLAY_ORDER);
                        int artColumn = pSongsCursor.getColumnIndex(MediaStore.Audio.Playlists.Members.ALBUM_ID);
                        do {
                            long songId = pSongsCursor.getLong(songIdColumn);
                            int playOrder = pSongsCursor.getInt(playOrderColumn);
                            long art = pSongsCursor.getLong(artColumn);
                            // Keep the last valid album id as the playlist's art
                            if (art > 0) artId = art;
                            songIds.add(songId);
                            playOrders.add(playOrder);
                        } while (pSongsCursor.moveToNext());
                    }
                    if (pSongsCursor != null) pSongsCursor.close();
                    // artId stays -1 for a playlist with no member that has a positive album id.
                    playlists.add(new Playlist(id, name, playOrders, songIds, artId));
                } while (cursor.moveToNext());
            }
            if (cursor != null) cursor.close();
        } catch (Exception ex) {
        }
        try {
            Collections.sort(playlists, new Comparator<Playlist>() {
                @Override
                public int compare(Playlist a, Playlist b) {
                    return a.getName().toUpperCase().compareTo(b.getName().toUpperCase());
                }
            });
        } catch (Exception ex) {
        }
    }

    public ArrayList<Song> getSongs() {
        return songs;
    }

    public ArrayList<Genre> getGenres() {
        return genres;
    }

    public ArrayList<Playlist> getPlaylists() {
        return playlists;
    }

    public ArrayList<Long> getFavourites() {
        return favouriteIds;
    }

    public long getCurrentSongId() {
        return currentSongId;
    }

    /**
     * Only the widgets are refreshed here; pause or onDestroy persists the flag later.
     */
    public void setRepeat(boolean status) {
        repeat = status;
        updateWidget1();
        updateWidget2();
    }

    public void setShuffle(boolean status) {
        shuffle = status;
        updateWidget1();
        updateWidget2();
    }

    /**
     * Keeps the caller's array itself, so later changes to that array change the queue.
     */
    public void setQueue(long[] songIds) {
        queue = songIds;
    }

    /**
     * Returns the player's position only while it lies between 0 and getDuration. Anything else
     * reads as 0, including a position past a library song's MediaStore duration.
     */
    public int getCurrentPosition() {
        if (player != null) {
            if (player.getCurrentPosition() >= 0 && player.getCurrentPosition() <= getDuration()) {
                return player.getCurrentPosition();
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * A stream's length comes from the player, and a library song's from the MediaStore duration
     * stored in songs. An id not found in songs gives 0.
     */
    public long getDuration() {
        if (playingStream) {
            if (player != null) {
                return player.getDuration();
            } else {
                return 0;
            }
        } else {
            if (songs != null && songs.size() > 0) {
                for (int i = 0; i < songs.size(); i++) {
                    if (currentSongId == songs.get(i).getId()) {
                        return songs.get(i).getDuration();
                    }
                }
            }
            return 0;
        }
    }

    public boolean isPlaying() {
        if (player != null) {
            return player.isPlaying();
        } else {
            return false;
        }
    }

    /**
     * Album id of the current library song, or -1 when it isn't in songs.
     */
    public long getAlbumArtId() {
        if (songs != null && songs.size() > 0) {
            for (int i = 0; i < songs.size(); i++) {
                if (currentSongId == songs.get(i).getId()) {
                    return songs.get(i).getAlbumId();
                }
            }
        }
        return -1;
    }

    /**
     * During a stream this returns streamTitle. Otherwise it returns the title of currentSongId,
     * or an empty string when that id is missing or the library is empty.
     */
    public String getCurrentTitle() {
        if (playingStream) {
            return streamTitle;
        } else {
            if (songs != null && songs.size() > 0) {
                cachedTitle = "";
                for (int i = 0; i < songs.size(); i++) {
                    if (currentSongId == songs.get(i).getId()) {
                        cachedTitle = songs.get(i).getTitle();
                        break;
                    }
                }
                return cachedTitle;
            } else {
                return "";
            }
        }
    }

    /**
     * Same lookup as getCurrentTitle, returning the stream's artist field while a stream plays.
     */
    public String getCurrentArtist() {
        if (playingStream) {
            return artist;
        } else {
            if (songs != null && songs.size() > 0) {
                cachedArtist = "";
                for (int i = 0; i < songs.size(); i++) {
                    if (currentSongId == songs.get(i).getId()) {
                        cachedArtist = songs.get(i).getArtist();
                        break;
                    }
                }
                return cachedArtist;
            } else {
                return "";
            }
        }
    }

    /**
     * Same lookup as getCurrentTitle, returning the stream's album field while a stream plays.
     */
    public String getCurrentAlbum() {
        if (playingStream) {
            return album;
        } else {
            if (songs != null && songs.size() > 0) {
                cachedAlbum = "";
                for (int i = 0; i < songs.size(); i++) {
                    if (currentSongId == songs.get(i).getId()) {
                        cachedAlbum = songs.get(i).getAlbum();
                        break;
                    }
                }
                return cachedAlbum;
            } else {
                return "";
            }
        }
    }

    public int getChannelBalance() {
        return channelBalance;
    }

    public boolean isPauseOnAudioFocus() {
        return pauseOnAudioFocus;
    }

    public boolean isResumeOnAudioFocus() {
        return resumeOnAudioFocus;
    }

    public boolean isShuffle() {
        return shuffle;
    }

    public boolean isRepeat() {
        return repeat;
    }

    public boolean isBassBoostEnabled() {
        return bassBoostEnabled;
    }

    public boolean isEqEnabled() {
        return eqEnabled;
    }

    public int getPresetCount() {
        return presetCount;
    }

    public int getCurrentPreset() {
        return currentPreset;
    }

    public int getBandCount() {
        return bandCount;
    }

    /**
     * Centre frequency of a band in milliHertz, as the equalizer reported it; 0 for an index
     * outside 0 to bandCount - 1.
     */
    public int getBandCenterFreq(int band) {
        if (band >= 0 && band < bandCount) {
            return bandCenterFreqs[band];
        } else {
            return 0;
        }
    }

    /**
     * Minimum and maximum band level in millibels; setBandLevel accepts only levels inside this
     * range.
     */
    public short[] getBandLevelRange() {
        return bandLevelRange;
    }

    public String getPresetName(int preset) {
        if (preset >= 0 && preset < presetCount) {
            return presetNames[preset];
        } else {
            return "";
        }
    }

    /**
     * Returns the cached level, which setPreset and setBandLevel keep in step with the equalizer.
     */
    public short getBandLevel(short band) {
        if (band >= 0 && band < bandCount) {
            return bandLevels[band];
        } else {
            return 0;
        }
    }

    /**
     * Position of the id in songs, or -1 if it is absent or songs is null.
     */
    public int indexOfSong(long songId) {
        if (songs != null) {
            for (int i = 0; i < songs.size(); i++) {
                if (songId == songs.get(i).getId()) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Linear search by id; returns null when none matches or playlists is null.
     */
    public Playlist findPlaylist(long playlistId) {
        try {
            for (int i = 0; i < playlists.size(); i++) {
                if (playlistId == playlists.get(i).getId()) {
                    return playlists.get(i);
                }
            }
        } catch (Exception ex) {
        }
        return null;
    }

    public Song findSong(long songId) {
        try {
            for (int i = 0; i < songs.size(); i++) {
                if (songs.get(i).getId() == songId) {
                    return songs.get(i);
                }
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * While playing, this seeks now and drops any pending resume. Otherwise the position is
     * stored, and the next playSong of the paused id, or the next prepare that replays the current
     * id, seeks to it. Example: seekTo(45000) on a paused song makes the next play start at 45
     * seconds.
     */
    public void seekTo(int position) {
        if (player != null && isPlaying()) {
            player.seekTo(position);
            resumePosition = 0;
        } else {
            resumePosition = position;
        }
    }

    /**
     * The field takes the state the effect reports after the call, not the argument, so the two
     * stay in step.
     */
    public void setBassBoostEnabled(boolean status) {
        try {
            if (bassBoost != null) {
                bassBoost.setEnabled(status);
                bassBoostEnabled = bassBoost.getEnabled();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Values outside 0 to 1000 are ignored. The stored strength is read back from the effect and
     * can differ from the one requested.
     */
    public void setBassBoostStrength(short strength) {
        try {
            if (bassBoost != null) {
                if (strength >= 0 && strength <= 1000) {
                    bassBoost.setStrength(strength);
                    bassBoostStrength = bassBoost.getRoundedStrength();
                }
            }
        } catch (Exception ex) {
        }
    }

    public void setVirtualizerEnabled(boolean status) {
        try {
            if (virtualizer != null) {
                virtualizer.setEnabled(status);
                virtualizerEnabled = virtualizer.getEnabled();
            }
        } catch (Exception ex) {
        }
    }

    public void setVirtualizerStrength(short strength) {
        try {
            if (virtualizer != null) {
                if (strength >= 0 && strength <= 1000) {
                    virtualizer.setStrength(strength);
                    virtualizerStrength = virtualizer.getRoundedStrength();
                }
            }
        } catch (Exception ex) {
        }
    }

    public void setEqEnabled(boolean status) {
        try {
            if (equalizer != null) {
                equalizer.setEnabled(status);
                eqEnabled = equalizer.getEnabled();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Applies a preset if the index is valid, then copies the band levels the equalizer now has
     * into bandLevels, so those are what pause and onDestroy persist.
     */
    public void setPreset(short preset) {
        try {
            if (equalizer != null && preset >= 0 && preset < presetCount) {
                equalizer.usePreset(preset);
                currentPreset = equalizer.getCurrentPreset();
            }
            for (int i = 0; i < bandCount; i++) {
                bandLevels[i] = equalizer.getBandLevel((short) i);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Applies the level to the band only when both are in range. It then reads that band's real
     * level and the equalizer's current preset back into the fields, so the cache follows the
     * effect even when the request was ignored.
     */
    public void setBandLevel(short band, short level) {
        try {
            if (equalizer != null) {
                if (band >= 0 && band < bandCount) {
                    if (level >= bandLevelRange[0] && level <= bandLevelRange[1]) {
                        equalizer.setBandLevel(band, level);
                    }
                }
                bandLevels[band] = equalizer.getBandLevel(band);
                currentPreset = equalizer.getCurrentPreset();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Rebuilds the first widget's whole view and pushes it to every instance of MainWidget. The
     * work runs 150 ms after the call on a Handler of the calling thread's looper, so it shows the
     * state at that moment rather than at the call.
     */
    public void updateWidget1() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                try {
                    AppWidgetManager widgetManager = AppWidgetManager.getInstance(MainService.this);
                    widget1View = new RemoteViews(getPackageName(), R.layout.widget1layout);
                    ComponentName thisWidget = new ComponentName(MainService.this, MainWidget.class);
                    widget1View.setTextViewText(R.id.widtxt1, getCurrentTitle());
                    widget1View.setTextViewText(R.id.widtxt2, getCurrentArtist());
                    widget1View.setTextViewText(R.id.widtxt3, getCurrentAlbum());
                    if (playingStream) {
                        if (albumArt == null) {
                            widget1View.setImageViewResource(R.id.widimg1, R.drawable.albumart1);
                        } else {
                            widget1View.setImageViewBitmap(R.id.widimg1, albumArt);
                        }
                    } else {
                        try {
                            // Album art is re-read and decoded from MediaStore on every refresh,
                            // through the same shared fields the notification code uses.
                            currentArtUri = android.content.ContentUris.withAppendedId(albumArtUri, getAlbumArtId());
                            artStream = resolver.openInputStream(currentArtUri);
                            notifyArt = BitmapFactory.decodeStream(artStream, null, artOptions);
                            artStream.close();
                        } catch (Exception ex) {
                            notifyArt = null;
                        }
                        if (notifyArt == null) {
                            widget1View.setImageViewResource(R.id.widimg1, R.drawable.albumart1);
                        } else {
                            widget1View.setImageViewBitmap(R.id.widimg1, notifyArt);
                        }
                    }
                    if (isPlaying()) {
                        widget1View.setImageViewResource(R.id.widpause, R.drawable.pauseselector);
                    } else {
                        widget1View.setImageViewResource(R.id.widpause, R.drawable.playselector);
                    }
                    if (isShuffle()) {
                        widget1View.setImageViewResource(R.id.widshuffle, R.drawable.shuffleselector2);
                    } else {
                        widget1View.setImageViewResource(R.id.widshuffle, R.drawable.shuffleselector);
                    }
                    if (isRepeat()) {
                        widget1View.setImageViewResource(R.id.widrepeat, R.drawable.repeatselector2);
                    } else {
                        widget1View.setImageViewResource(R.id.widrepeat, R.drawable.repeatselector);
                    }
                    Intent wid1StartIntent = new Intent(MainService.this, MainActivity.class);
                    wid1StartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    wid1StartIntent.setAction(Intent.ACTION_MAIN);
                    wid1StartIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    wid1StartIntent.putExtra("intent", "startfromwidget");
                    // Request codes 100 to 105 keep these PendingIntents apart. Intents that
                    // differ only in extras count as equal, so a shared code would merge them, and
                    // FLAG_UPDATE_CURRENT would leave one extra for all buttons.
                    PendingIntent wid1StartPending = PendingIntent.getActivity(MainService.this, 100, wid1StartIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    Intent wid1PrevIntent = new Intent(MainService.this, MainService.class);
                    wid1PrevIntent.putExtra("widprev", true);
                    PendingIntent wid1PrevPending = PendingIntent.getService(MainService.this, 101, wid1PrevIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    Intent wid1PauseIntent = new Intent(MainService.this, MainService.class);
                    wid1PauseIntent.putExtra("widpause", true);
                    PendingIntent wid1PausePending = PendingIntent.getService(MainService.this, 102, wid1PauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    Intent wid1NextIntent = new Intent(MainService.this, MainService.class);
                    wid1NextIntent.putExtra("widnext", true);
                    PendingIntent wid1NextPending = PendingIntent.getService(MainService.this, 103, wid1NextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    Intent wid1ShuffleIntent = new Intent(MainService.this, MainService.class);
                    wid1ShuffleIntent.putExtra("widshuffle", true);
                    PendingIntent wid1ShufflePending = PendingIntent.getService(MainService.this, 104, wid1ShuffleIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    Intent wid1RepeatIntent = new Intent(MainService.this, MainService.class);
                    wid1RepeatIntent.putExtra("widrepeat", true);
                    PendingIntent wid1RepeatPending = PendingIntent.getService(MainService.this, 105, wid1RepeatIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    widget1View.setOnClickPendingIntent(R.id.widget1root, wid1StartPending);
                    widget1View.setOnClickPendingIntent(R.id.widprev, wid1PrevPending);
                    widget1View.setOnClickPendingIntent(R.id.widpause, wid1PausePending);
                    widget1View.setOnClickPendingIntent(R.id.widnext, wid1NextPending);
                    widget1View.setOnClickPendingIntent(R.id.widshuffle, wid1ShufflePending);
                    widget1View.setOnClickPendingIntent(R.id.widrepeat, wid1RepeatPending);
                    widgetManager.updateAppWidget(thisWidget, widget1View);
                } catch (Exception ex) {
                }
            }
        }, 150);
    }

    /**
     * Works like updateWidget1 but for Widget2, which has only a title, art, and the previous,
     * play and next buttons.
     */
    public void updateWidget2() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                try {
                    AppWidgetManager widgetManager = AppWidgetManager.getInstance(MainService.this);
                    widget2View = new RemoteViews(getPackageName(), R.layout.widget2layout);
                    ComponentName thisWidget = new ComponentName(MainService.this, Widget2.class);
                    widget2View.setTextViewText(R.id.wid2txt1, getCurrentTitle());
                    if (playingStream) {
                        if (albumArt == null) {
                            widget2View.setImageViewResource(R.id.wid2img1, R.drawable.albumart1);
                        } else {
                            widget2View.setImageViewBitmap(R.id.wid2img1, albumArt);
                        }
                    } else {
                        try {
                            currentArtUri = android.content.ContentUris.withAppendedId(albumArtUri, getAlbumArtId());
                            artStream = resolver.openInputStream(currentArtUri);
                            notifyArt = BitmapFactory.decodeStream(artStream, null, artOptions);
                            artStream.close();
                        } catch (Exception ex) {
                            notifyArt = null;
                        }
                        if (notifyArt == null) {
                            widget2View.setImageViewResource(R.id.wid2img1, R.drawable.albumart1);
                        } else {
                            widget2View.setImageViewBitmap(R.id.wid2img1, notifyArt);
                        }
                    }
                    if (isPlaying()) {
                        widget2View.setImageViewResource(R.id.wid2pause, R.drawable.pauseselector);
                    } else {
                        widget2View.setImageViewResource(R.id.wid2pause, R.drawable.playselector);
                    }
                    Intent wid2StartIntent = new Intent(MainService.this, MainActivity.class);
                    wid2StartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    wid2StartIntent.setAction(Intent.ACTION_MAIN);
                    wid2StartIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    wid2StartIntent.putExtra("intent", "startfromwidget");
                    // Same request codes and extras as the first widget's, so both widgets share
                    // these PendingIntents.
                    PendingIntent wid2StartPending = PendingIntent.getActivity(MainService.this, 100, wid2StartIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    Intent wid2PrevIntent = new Intent(MainService.this, MainService.class);
                    wid2PrevIntent.putExtra("widprev", true);
                    PendingIntent wid2PrevPending = PendingIntent.getService(MainService.this, 101, wid2PrevIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    Intent wid2PauseIntent = new Intent(MainService.this, MainService.class);
                    wid2PauseIntent.putExtra("widpause", true);
                    PendingIntent wid2PausePending = PendingIntent.getService(MainService.this, 102, wid2PauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    Intent wid2NextIntent = new Intent(MainService.this, MainService.class);
                    wid2NextIntent.putExtra("widnext", true);
                    PendingIntent wid2NextPending = PendingIntent.getService(MainService.this, 103, wid2NextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    widget2View.setOnClickPendingIntent(R.id.widget2root, wid2StartPending);
                    widget2View.setOnClickPendingIntent(R.id.wid2prev, wid2PrevPending);
                    widget2View.setOnClickPendingIntent(R.id.wid2pause, wid2PausePending);
                    widget2View.setOnClickPendingIntent(R.id.wid2next, wid2NextPending);
                    widgetManager.updateAppWidget(thisWidget, widget2View);
                } catch (Exception ex) {
                }
            }
        }, 150);
    }

    /**
     * Saves the position, pauses, and marks wasPaused so the next playSong of this id resumes in
     * place. It then rebuilds the notification with a play icon and persists the playback
     * settings. wasPaused is set even when nothing was playing, as long as the player exists.
     */
    public void pause() {
        if (player != null) {
            try{
            // A position outside 0 to getDuration is not saved, which leaves the earlier
            // resumePosition in place.
            if (player.getCurrentPosition() >= 0 && player.getCurrentPosition() <= getDuration()) {
                resumePosition = player.getCurrentPosition();
            }
            if (player.isPlaying()) {
                player.pause();
            }
            wasPaused=true;
            }catch(Exception ex){}
        }
        try {
            notifyView = new RemoteViews(getPackageName(), R.layout.notifylayout);
            notifyViewBig = new RemoteViews(getPackageName(), R.layout.notifylayoutbig);
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Intent startIntent = new Intent(MainService.this, MainActivity.class);
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startIntent.setAction(Intent.ACTION_MAIN);
            startIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            startIntent.putExtra("intent", "startfromnotify");
            // Request codes 0 to 4 keep the five actions apart. playSong and playStream use the
            // same codes, so each rebuild updates these PendingIntents rather than adding new
            // ones.
            PendingIntent startPending = PendingIntent.getActivity(MainService.this, 0, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Intent prevIntent = new Intent(this, MainService.class);
            prevIntent.putExtra("notprev", true);
            PendingIntent prevPending = PendingIntent.getService(this, 1, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Intent pauseIntent = new Intent(this, MainService.class);
            pauseIntent.putExtra("notpause", true);
            PendingIntent pausePending = PendingIntent.getService(this, 2, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Intent nextIntent = new Intent(this, MainService.class);
            nextIntent.putExtra("notnext", true);
            PendingIntent nextPending = PendingIntent.getService(this, 3, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Intent closeIntent = new Intent(this, MainService.class);
            closeIntent.putExtra("notclose", true);
            PendingIntent closePending = PendingIntent.getService(this, 4, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder = new NotificationCompat.Builder(MainService.this);
            notificationBuilder.setContentIntent(startPending);
            notificationBuilder.setSmallIcon(R.drawable.ic_launcher_small2);
            notificationBuilder.setContentTitle(getResources().getString(R.string.app_name));
            notificationBuilder.setOngoing(true);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
            notificationBuilder.setContent(notifyView);
            notifyView.setOnClickPendingIntent(R.id.notifyprev, prevPending);
            notifyView.setOnClickPendingIntent(R.id.notifypause, pausePending);
            notifyView.setOnClickPendingIntent(R.id.notifynext, nextPending);
            notifyView.setOnClickPendingIntent(R.id.notifyclose, closePending);
            notifyViewBig.setOnClickPendingIntent(R.id.notifyprevbig, prevPending);
            notifyViewBig.setOnClickPendingIntent(R.id.notifypausebig, pausePending);
            notifyViewBig.setOnClickPendingIntent(R.id.notifynextbig, nextPending);
            notifyViewBig.setOnClickPendingIntent(R.id.notifyclosebig, closePending);
            // For a stream, the notification shows the fields playStream filled and its decoded
            // art.
            if (playingStream) {
                notifyView.setTextViewText(R.id.notifytv1, title);
                notifyView.setTextViewText(R.id.notifytv2, artist);
                notifyView.setTextViewText(R.id.notifytv3, album);
                notifyViewBig.setTextViewText(R.id.notifytv1big, title);
                notifyViewBig.setTextViewText(R.id.notifytv2big, artist);
                notifyViewBig.setTextViewText(R.id.notifytv3big, album);
                if (albumArt == null) {
                    notifyView.setImageViewResource(R.id.notifyimg, R.drawable.notify_albumart);
                    notifyViewBig.setImageViewResource(R.id.notifyimgbig, R.drawable.notify_albumart_big);
                } else {
                    notifyView.setImageViewBitmap(R.id.notifyimg, albumArt);
                    notifyViewBig.setImageViewBitmap(R.id.notifyimgbig, albumArt);
                }
            } else {
                // Text comes from the songs entry of currentSongId, the same data getCurrentTitle
                // and its siblings read.
                notifyView.setTextViewText(R.id.notifytv1, songs.get(indexOfSong(currentSongId)).getTitle());
                notifyView.setTextViewText(R.id.notifytv2, songs.get(indexOfSong(currentSongId)).getArtist());
                notifyView.setTextViewText(R.id.notifytv3, songs.get(indexOfSong(currentSongId)).getAlbum());
                notifyViewBig.setTextViewText(R.id.notifytv1big, songs.get(indexOfSong(currentSongId)).getTitle());
                notifyViewBig.setTextViewText(R.id.notifytv2big, songs.get(indexOfSong(currentSongId)).getArtist());
                notifyViewBig.setTextViewText(R.id.notifytv3big, songs.get(indexOfSong(currentSongId)).getAlbum());
                try {
                    currentArtUri = android.content.ContentUris.withAppendedId(albumArtUri, getAlbumArtId());
                    artStream = resolver.openInputStream(currentArtUri);
                    notifyArt = BitmapFactory.decodeStream(artStream, null, artOptions);
                    artStream.close();
                } catch (Exception ex) {
                    notifyArt = null;
                }
                if (notifyArt == null) {
                    notifyView.setImageViewResource(R.id.notifyimg, R.drawable.notify_albumart);
                    notifyViewBig.setImageViewResource(R.id.notifyimgbig, R.drawable.notify_albumart_big);
                } else {
                    notifyView.setImageViewBitmap(R.id.notifyimg, notifyArt);
                    notifyViewBig.setImageViewBitmap(R.id.notifyimgbig, notifyArt);
                }
            }
            // The play icon marks the paused state; playSong and playStream set the pause icon.
            try {
                notifyView.setImageViewResource(R.id.notifypause, R.drawable.notifyplayselector);
                notifyViewBig.setImageViewResource(R.id.notifypausebig, R.drawable.notifyplayselector);
            }catch(Exception ex){}
            notification = notificationBuilder.build();
            notification.bigContentView = notifyViewBig;
            // Calling startForeground again with the same id 1234 replaces the notification, so a
            // paused service stays in the foreground with its notification shown.
            startForeground(1234, notification);
            updateWidget1();
            updateWidget2();
        } catch (Exception ex) {
        }
        try{
        // Only keys for playback, effects and sorting are written here. The headset, balance and
        // folder settings are committed by their own setters.
        if(playingStream) {
            resumePosition=0;
        }
        settingsEditor.putLong("cursongid", currentSongId);
        settingsEditor.putInt("cursongpos", resumePosition);
        settingsEditor.putBoolean("repeat", repeat);
        settingsEditor.putBoolean("shuffle", shuffle);
        settingsEditor.putBoolean("eqstatus", eqEnabled);
        settingsEditor.putInt("curpreset", currentPreset);
        settingsEditor.putBoolean("bbstatus", bassBoostEnabled);
        settingsEditor.putInt("bblevel", bassBoostStrength);
        settingsEditor.putBoolean("vrstatus", virtualizerEnabled);
        settingsEditor.putInt("vrlevel", virtualizerStrength);
        settingsEditor.putString("sortsongs", sortSongs);
        settingsEditor.putString("sortalbums", sortAlbums);
        settingsEditor.putString("sortalbumtracks", sortAlbumTracks);
        settingsEditor.putString("sortartists", sortArtists);
        settingsEditor.putString("sortfav", sortFavourites);
        settingsEditor.putString("sortplsongs", sortPlaylistSongs);
        settingsEditor.putString("sortgenre", sortGenres);
        settingsEditor.putString("sortfolder", sortFolders);
        settingsEditor.putString("sortflsong", sortFolderSongs);
        for(int i=0; i<bandCount; i++) {
            settingsEditor.putInt("band"+Integer.toString(i), bandLevels[i]);
        }
        settingsEditor.commit();
        }catch(Exception ex){}
    }

    /**
     * Maps a press count of 1, 2 or 3 to the action code set for that count; four or more presses
     * do nothing. Example: two presses with headset2Press 2 call playNext.
     */
    public void handleHeadsetPresses(int pressCount){
        if(pressCount==1){
            if(headset1Press==1){
                if(isPlaying()){pause();}else{playSong(currentSongId);}
            }else if(headset1Press==2){
                playNext();
            }else if(headset1Press==3){
                playPrevious();
            }
        }else if(pressCount==2){
            if(headset2Press==1){
                if(isPlaying()){pause();}else{playSong(currentSongId);}
            }else if(headset2Press==2){
                playNext();
            }else if(headset2Press==3){
                playPrevious();
            }
        }else if(pressCount==3){
            if(headset3Press==1){
                if(isPlaying()){pause();}else{playSong(currentSongId);}
            }else if(headset3Press==2){
                playNext();
            }else if(headset3Press==3){
                playPrevious();
            }
        }
    }

    /**
     * Plays an arbitrary URI: it resets the player, prepares it asynchronously and reads metadata
     * by scheme. A content URI is looked up as a MediaStore row, with art from its album id. A
     * file URI is read with MediaMetadataRetriever, with art from the embedded picture. Any other
     * scheme shows its path as the title. Then the notification and widgets are rebuilt and the
     * balance volumes applied.
     */
    public void playStream(Uri streamUri){
        try{
            if(player!=null){
                // Set before the reset, so onPrepared and the getters already treat the new source
                // as a stream.
                playingStream=true;
                player.reset();
                try{
                    player.setDataSource(getApplicationContext(), streamUri);
                    // onPrepared starts playback when preparation finishes.
                    player.prepareAsync();
                }catch(Exception ex){}
                if(streamUri.getScheme().equals("content")){
                    try{
                        Cursor c = resolver.query(streamUri, null, null, null, null);
                        c.moveToFirst();
                        title = c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE));
                        artist = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                        album = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                        albumId = c.getLong(c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                        c.close();
                        // Missing tags fall back to the unknown string.
                        if(title==null){title=getResources().getString(R.string.unknown);}
                        if(artist==null){artist=getResources().getString(R.string.unknown);}
                        if(album==null){album=getResources().getString(R.string.unknown);}
                        streamTitle=title;
                        try{
                            currentArtUri=android.content.ContentUris.withAppendedId(albumArtUri, albumId);
                            artStream=resolver.openInputStream(currentArtUri);
                            albumArt=BitmapFactory.decodeStream(artStream, null, artOptions);
                            artStream.close();
                        }catch(Exception ex){albumArt=null;}
                    }catch(Exception ex){}
                }else if(streamUri.getScheme().equals("file")){
                    try{
                        android.media.MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                        mediaMetadataRetriever.setDataSource(streamUri.getPath());
                        // With no embedded picture, artBytes is null, so decodeByteArray below
                        // throws and albumArt ends up null.
                        byte[] artBytes = mediaMetadataRetriever.getEmbeddedPicture();
                        title = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                        artist = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                        album = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                        mediaMetadataRetriever.release();
                        // For a file URI, a missing title falls back to the file's path rather
                        // than the unknown string.
                        if(title==null){title = streamUri.getPath();}
                        if(artist==null){artist=getResources().getString(R.string.unknown);}
                        if(album==null){album=getResources().getString(R.string.unknown);}
                        streamTitle=title;
                        try{
                            albumArt=BitmapFactory.decodeByteArray(artBytes, 0, artBytes.length, artOptions);
                        }catch(Exception ex){albumArt=null;}
                    }catch(Exception ex){}
                }else{
                    try{
                        title = streamUri.getPath();
                        artist = "";
                        album = "";
                        streamTitle=title;
                        albumArt=null;
                    }catch(Exception ex){}
                }
                // Stored after the metadata, so repeat in onCompletion can play the same URI
                // again.
                this.streamUri = streamUri;
                notifyView = new RemoteViews(getPackageName(), R.layout.notifylayout);
                notifyViewBig = new RemoteViews(getPackageName(), R.layout.notifylayoutbig);
                notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                Intent startIntent = new Intent(this, MainActivity.class);
                startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                startIntent.setAction(Intent.ACTION_MAIN);
                startIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                startIntent.putExtra("intent", "startfromnotify");
                PendingIntent startPending = PendingIntent.getActivity(this, 0, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                Intent prevIntent = new Intent(this, MainService.class);
                prevIntent.putExtra("notprev", true);
                PendingIntent prevPending = PendingIntent.getService(this, 1, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                Intent pauseIntent = new Intent(this, MainService.class);
                pauseIntent.putExtra("notpause", true);
                PendingIntent pausePending = PendingIntent.getService(this, 2, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                Intent nextIntent = new Intent(this, MainService.class);
                nextIntent.putExtra("notnext", true);
                PendingIntent nextPending = PendingIntent.getService(this, 3, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                Intent closeIntent = new Intent(this, MainService.class);
                closeIntent.putExtra("notclose", true);
                PendingIntent closePending = PendingIntent.getService(this, 4, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder = new NotificationCompat.Builder(this);
                notificationBuilder.setContentIntent(startPending);
                notificationBuilder.setSmallIcon(R.drawable.ic_launcher_small2);
                notificationBuilder.setContentTitle(getResources().getString(R.string.app_name));
                notificationBuilder.setOngoing(true);
                notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                notificationBuilder.setContent(notifyView);
                notifyView.setOnClickPendingIntent(R.id.notifyprev, prevPending);
                notifyView.setOnClickPendingIntent(R.id.notifypause,pausePending);
                notifyView.setOnClickPendingIntent(R.id.notifynext,nextPending);
                notifyView.setOnClickPendingIntent(R.id.notifyclose, closePending);
                notifyViewBig.setOnClickPendingIntent(R.id.notifyprevbig, prevPending);
                notifyViewBig.setOnClickPendingIntent(R.id.notifypausebig,pausePending);
                notifyViewBig.setOnClickPendingIntent(R.id.notifynextbig,nextPending);
                notifyViewBig.setOnClickPendingIntent(R.id.notifyclosebig, closePending);
                notifyView.setTextViewText(R.id.notifytv1, title);
                notifyView.setTextViewText(R.id.notifytv2, artist);
                notifyView.setTextViewText(R.id.notifytv3, album);
                notifyViewBig.setTextViewText(R.id.notifytv1big, title);
                notifyViewBig.setTextViewText(R.id.notifytv2big, artist);
                notifyViewBig.setTextViewText(R.id.notifytv3big, album);
                if(albumArt==null){
                    notifyView.setImageViewResource(R.id.notifyimg,R.drawable.notify_albumart);
                    notifyViewBig.setImageViewResource(R.id.notifyimgbig,R.drawable.notify_albumart_big);
                }else{
                    notifyView.setImageViewBitmap(R.id.notifyimg,albumArt);
                    notifyViewBig.setImageViewBitmap(R.id.notifyimgbig,albumArt);
                }
                try {
                    notifyView.setImageViewResource(R.id.notifypause, R.drawable.notifypauseselector);
                    notifyViewBig.setImageViewResource(R.id.notifypausebig, R.drawable.notifypauseselector);
                }catch(Exception ex){}
                // bigContentView is set on the built notification to supply the expanded layout.
                notification=notificationBuilder.build();
                notification.bigContentView=notifyViewBig;
                startForeground(1234,notification);
                updateWidget1();
                updateWidget2();
            }
        }catch(Exception ex){}
        try{
            // The balance volumes are applied to each new source.
            player.setVolume((float)leftVolume/100, (float)rightVolume/100);
        }catch(Exception ex){}
    }

    /**
     * Plays a library song by MediaStore id, resuming in place or preparing afresh. It then
     * updates the notification, widgets, media button registration, audio focus and volumes. The
     * player is left alone when it is null or the library is empty, though focus and the receiver
     * are still requested.
     */
    public void playSong(long songId) {
        try{
        if (player != null && songs != null && songs.size() > 0) {
            // Playing the current id again after a pause resumes the already prepared source in
            // place, unless a stream has replaced it. Any other id, or one never paused, resets
            // and prepares asynchronously, and onPrepared starts it.
            if (songId == currentSongId && wasPaused && !playingStream) {
                try {
                    if (resumePosition > 0 && resumePosition < getDuration()) {
                        player.seekTo(resumePosition);
                        resumePosition = 0;
                    }
                    player.start();
                } catch (Exception ex) {
                }
            } else {
                try {
                    playingStream=false;
                    player.reset();
                    // The URI is built from the id alone, so any id in the external audio table
                    // can be prepared, even one filtered out of songs.
                    Uri songUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
                    player.setDataSource(getApplicationContext(), songUri);
                    player.prepareAsync();
                } catch (Exception ex) {
                }

            }
            // previousSongId takes the old id before currentSongId changes, so onPrepared can tell
            // a replay of the same id from a change of song.
            previousSongId = currentSongId;
            currentSongId = songId;
            // Only a pause since this play may resume in place; a later reset leaves the player idle.
            wasPaused = false;
            notifyView = new RemoteViews(getPackageName(), R.layout.notifylayout);
            notifyViewBig = new RemoteViews(getPackageName(), R.layout.notifylayoutbig);
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Intent startIntent = new Intent(this, MainActivity.class);
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startIntent.setAction(Intent.ACTION_MAIN);
            startIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            startIntent.putExtra("intent", "startfromnotify");
            PendingIntent startPending = PendingIntent.getActivity(this, 0, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Intent prevIntent = new Intent(this, MainService.class);
            prevIntent.putExtra("notprev", true);
            PendingIntent prevPending = PendingIntent.getService(this, 1, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Intent pauseIntent = new Intent(this, MainService.class);
            pauseIntent.putExtra("notpause", true);
            PendingIntent pausePending = PendingIntent.getService(this, 2, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Intent nextIntent = new Intent(this, MainService.class);
            nextIntent.putExtra("notnext", true);
            PendingIntent nextPending = PendingIntent.getService(this, 3, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Intent closeIntent = new Intent(this, MainService.class);
            closeIntent.putExtra("notclose", true);
            PendingIntent closePending = PendingIntent.getService(this, 4, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder = new NotificationCompat.Builder(this);
            notificationBuilder.setContentIntent(startPending);
            notificationBuilder.setSmallIcon(R.drawable.ic_launcher_small2);
            notificationBuilder.setContentTitle(getResources().getString(R.string.app_name));
            notificationBuilder.setOngoing(true);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
            notificationBuilder.setContent(notifyView);
            notifyView.setOnClickPendingIntent(R.id.notifyprev, prevPending);
            notifyView.setOnClickPendingIntent(R.id.notifypause,pausePending);
            notifyView.setOnClickPendingIntent(R.id.notifynext,nextPending);
            notifyView.setOnClickPendingIntent(R.id.notifyclose, closePending);
            notifyViewBig.setOnClickPendingIntent(R.id.notifyprevbig, prevPending);
            notifyViewBig.setOnClickPendingIntent(R.id.notifypausebig,pausePending);
            notifyViewBig.setOnClickPendingIntent(R.id.notifynextbig,nextPending);
            notifyViewBig.setOnClickPendingIntent(R.id.notifyclosebig, closePending);
            if(playingStream) {
                notifyView.setTextViewText(R.id.notifytv1, title);
                notifyView.setTextViewText(R.id.notifytv2, artist);
                notifyView.setTextViewText(R.id.notifytv3, album);
                notifyViewBig.setTextViewText(R.id.notifytv1big, title);
                notifyViewBig.setTextViewText(R.id.notifytv2big, artist);
                notifyViewBig.setTextViewText(R.id.notifytv3big, album);
                if(albumArt==null){
                    notifyView.setImageViewResource(R.id.notifyimg,R.drawable.notify_albumart);
                    notifyViewBig.setImageViewResource(R.id.notifyimgbig,R.drawable.notify_albumart_big);
                }else{
                    notifyView.setImageViewBitmap(R.id.notifyimg,albumArt);
                    notifyViewBig.setImageViewBitmap(R.id.notifyimgbig,albumArt);
                }
            }else {
                notifyView.setTextViewText(R.id.notifytv1, songs.get(indexOfSong(currentSongId)).getTitle());
                notifyView.setTextViewText(R.id.notifytv2, songs.get(indexOfSong(currentSongId)).getArtist());
                notifyView.setTextViewText(R.id.notifytv3, songs.get(indexOfSong(currentSongId)).getAlbum());
                notifyViewBig.setTextViewText(R.id.notifytv1big, songs.get(indexOfSong(currentSongId)).getTitle());
                notifyViewBig.setTextViewText(R.id.notifytv2big, songs.get(indexOfSong(currentSongId)).getArtist());
                notifyViewBig.setTextViewText(R.id.notifytv3big, songs.get(indexOfSong(currentSongId)).getAlbum());
                try {
                    currentArtUri = android.content.ContentUris.withAppendedId(albumArtUri, getAlbumArtId());
                    artStream = resolver.openInputStream(currentArtUri);
                    notifyArt = BitmapFactory.decodeStream(artStream, null, artOptions);
                    artStream.close();
                } catch (Exception ex) {
                    notifyArt = null;
                }
                if (notifyArt == null) {
                    notifyView.setImageViewResource(R.id.notifyimg, R.drawable.notify_albumart);
                    notifyViewBig.setImageViewResource(R.id.notifyimgbig, R.drawable.notify_albumart_big);
                } else {
                    notifyView.setImageViewBitmap(R.id.notifyimg, notifyArt);
                    notifyViewBig.setImageViewBitmap(R.id.notifyimgbig, notifyArt);
                }
            }
            try {
                notifyView.setImageViewResource(R.id.notifypause, R.drawable.notifypauseselector);
                notifyViewBig.setImageViewResource(R.id.notifypausebig, R.drawable.notifypauseselector);
            }catch(Exception ex){}
            notification=notificationBuilder.build();
            notification.bigContentView=notifyViewBig;
            startForeground(1234,notification);
            updateWidget1();
            updateWidget2();
        }}catch(Exception ex){}
        // Unregistering and then registering makes this app's receiver the most recently
        // registered one again on every play. Focus is asked for again too, since a permanent
        // loss is never followed by a gain.
        try{audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);}catch(Exception ex){}
        try {
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
        }catch(Exception ex){}
        // Applies the channel balance; for example, a balance of 30 gives 0.7 and 1.0.
        try{
            player.setVolume((float)leftVolume/100, (float)rightVolume/100);
        }catch(Exception ex){}
    }

    /**
     * Plays the entry before currentSongId in the queue, wrapping from the first to the last;
     * shuffle is not used here. If the current id is absent, queue[0] is played. Example with
     * queue {5, 8, 9}: current 5 gives 9, current 8 gives 5, and current 7 gives 5.
     */
    public void playPrevious() {
        try{
        long prevSong = -1;
        if (queue != null && queue.length > 0) {
            prevSong = queue[0];
        }
        for (int i = 0; i < queue.length; i++) {
            if (currentSongId == queue[i]) {
                // With duplicates the last matching position wins, since the loop does not stop at
                // the first match.
                prevSong = i == 0 ? queue[queue.length - 1] : queue[i - 1];
            }
        }
        playSong(prevSong);
        }catch(Exception ex){}
    }

    /**
     * A pending song wins and is cleared after it starts. Otherwise shuffle picks a random queue
     * entry other than the current id. A queue of one, or no shuffle, steps to the next entry with
     * wraparound. Example with queue {5, 8, 9}: current 8 gives 9, and current 9 gives 5.
     */
    public void playNext() {
        try{
        if (pendingSongId != -1) {
            playSong(pendingSongId);
            pendingSongId = -1;
        } else {
            long nextSong = -1;
            if (shuffle) {
                if (queue.length > 1) {
                    // Redraws until the pick differs from the current id, so shuffle never plays
                    // the same song twice in a row.
                    do {
                        nextSong = queue[shuffleRandom.nextInt(queue.length)];
                    }
                    while (nextSong == currentSongId);
                    playSong(nextSong);
                } else {
                    // With a single entry, the random pick could only be the current song, so the
                    // sequential path is used instead.
                    if (queue != null && queue.length > 0) {
                        nextSong = queue[0];
                    }
                    for (int i = 0; i < queue.length; i++) {
                        if (currentSongId == queue[i]) {
                            nextSong = i == queue.length - 1 ? queue[0] : queue[i + 1];
                        }
                    }
                    playSong(nextSong);
                }
            } else {
                if (queue != null && queue.length > 0) {
                    nextSong = queue[0];
                }
                for (int i = 0; i < queue.length; i++) {
                    if (currentSongId == queue[i]) {
                        nextSong = i == queue.length - 1 ? queue[0] : queue[i + 1];
                    }
                }
                playSong(nextSong);
            }
        }
        }catch(Exception ex){}
    }

    /**
     * Appends the id unless it is already present. It is written under the key equal to the old
     * count, then the count is raised and saved. Example: with favourites under "0" to "2", a new
     * id goes to "3" and favcount becomes 4.
     */
    public void addFavourite(long song) {
        try {
            boolean isFav = false;
            for (int i = 0; i < favouriteCount; i++) {
                if (song == favouriteIds.get(i)) {
                    isFav = true;
                }
            }
            if (!isFav) {
                favouritesEditor.putLong(Integer.toString(favouriteCount), song);
                favouritesEditor.commit();
                favouriteCount++;
                settingsEditor.putInt("favcount", favouriteCount);
                settingsEditor.commit();
                favouriteIds.add(song);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Removes the first occurrence, rewrites the keys after it one place down, then deletes the
     * last key. Example: removing b from [a, b, c, d] gives [a, c, d], with "1" set to c, "2" set
     * to d and "3" removed; favcount becomes 3.
     */
    public void removeFavourite(long song) {
        try{
        for (int i = 0; i < favouriteCount; i++) {
            if (song == favouriteIds.get(i)) {
                favouriteIds.remove(i);
                favouriteCount--;
                for (int j = i; j < favouriteCount; j++) {
                    favouritesEditor.putLong(Integer.toString(j), favouriteIds.get(j));
                }
                favouritesEditor.remove(Integer.toString(favouriteCount));
                favouritesEditor.commit();
                settingsEditor.putInt("favcount", favouriteCount);
                settingsEditor.commit();
                break;
            }
        }}catch(Exception ex){}
    }

    /**
     * Creates a MediaStore playlist unless one with exactly the same name, case included, is
     * already loaded. It shows a toast for the outcome and reloads playlists.
     */
    public void createPlaylist(String playlistName) {
        try{
        boolean playlistExist = false;
        for (int j = 0; j < getPlaylists().size(); j++) {
            if (playlistName.equals(getPlaylists().get(j).getName())) {
                playlistExist = true;
                break;
            }
        }
        if (!playlistExist) {
            try {
                ContentValues plvalues = new ContentValues();
                plvalues.put(MediaStore.Audio.Playlists.NAME, playlistName);
                plvalues.put(MediaStore.Audio.Playlists.DATE_ADDED, System.currentTimeMillis());
                plvalues.put(MediaStore.Audio.Playlists.DATE_MODIFIED, System.currentTimeMillis());
                Uri newpl = resolver.insert(android.provider.MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, plvalues);
                if (newpl == null) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.errorcreatingpl), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.playlistcreated), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.errorcreatingpl), Toast.LENGTH_SHORT).show();
            }
            loadPlaylists();
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.playlistexist), Toast.LENGTH_SHORT).show();
        }
        }catch(Exception ex){}
    }

    /**
     * Removes the song's MediaStore row and then its file at the path held in songs, then reloads
     * songs, playlists and genres. An id not in songs does nothing. A failed delete is not
     * reported, and the reloads still run.
     */
    public void deleteSong(long songId) {
        try{
        String songPath = "";
        boolean songfound = false;
        for (int i = 0; i < songs.size(); i++) {
            if (songId == songs.get(i).getId()) {
                songPath = songs.get(i).getPath();
                songfound = true;
                break;
            }
        }
        if (!songfound) {
            return;
        } else {
            try {
                Uri deleteUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                resolver.delete(deleteUri,MediaStore.Audio.Media._ID +"=?", new String[]{Long.toString(songId)});
                File deleteFile=new File(songPath);
                deleteFile.delete();
            } catch (Exception ex) {
            }
            loadSongs();
            loadPlaylists();
            loadGenres();
        }}catch(Exception ex){}
    }

    /**
     * Renames by id through MediaStore; zero updated rows or an exception shows the error toast.
     * Playlists are reloaded either way, so the sort by name reflects the new name.
     */
    public void renamePlaylist(long playlistId, String newName) {
        try{
        boolean playlistFound = false;
        for (int j = 0; j < getPlaylists().size(); j++) {
            if (playlistId == getPlaylists().get(j).getId()) {
                playlistFound = true;
                break;
            }
        }
        if (!playlistFound) {
            return;
        } else {
            try {
                ContentValues plvalues = new ContentValues();
                plvalues.put(MediaStore.Audio.Playlists.NAME, newName);
                Uri playUri = android.provider.MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
                int rowsUpdated = resolver.update(playUri, plvalues, MediaStore.Audio.Playlists._ID+"=?", new String[]{Long.toString(playlistId)});
                if (rowsUpdated <= 0) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.errorrenamingpl), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.errorrenamingpl), Toast.LENGTH_SHORT).show();
            }
            loadPlaylists();
        }}catch(Exception ex){}
    }

    /**
     * Inserts the song as a playlist member unless it is already there, with a play order one
     * above the playlist's maximum position, then reloads playlists. Example: with a maximum of 7,
     * the new member gets 8.
     */
    public void addSongToPlaylist(long songId, long playlistId) {
        try{
        Playlist p = findPlaylist(playlistId);
        if (p != null) {
            boolean songExists = false;
            for (int i = 0; i < p.getSongCount(); i++) {
                if (songId == p.getSongIds().get(i)) {
                    songExists = true;
                    break;
                }
            }
            if (!songExists) {
                try {
                    ContentValues values = new ContentValues();
                    Uri newpl = android.provider.MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
                    values.put(android.provider.MediaStore.Audio.Playlists.Members.AUDIO_ID, songId);
                    values.put(android.provider.MediaStore.Audio.Playlists.Members.PLAY_ORDER, p.getMaxPosition() + 1);
                    resolver.insert(newpl, values);
                } catch (Exception ex) {
                }
                loadPlaylists();
            }
        }}catch(Exception ex){}
    }

    /**
     * Deletes every member row of the playlist with that audio id, so a song listed twice is
     * removed entirely.
     */
    public void removeSongFromPlaylist(long songId, long playlistId) {
        try{
        Playlist p = findPlaylist(playlistId);
        if (p != null) {
            try {
                Uri deleteUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
                resolver.delete(deleteUri,MediaStore.Audio.Playlists.Members.AUDIO_ID +"=?", new String[]{Long.toString(songId)});
            } catch (Exception ex) {
            }
            loadPlaylists();
        }}catch(Exception ex){}
    }

    /**
     * Deletes the playlist row by id when it is loaded, then reloads.
     */
    public void deletePlaylist(long playlistId) {
        try{
        boolean playlistFound = false;
        for (int j = 0; j < getPlaylists().size(); j++) {
            if (playlistId == getPlaylists().get(j).getId()) {
                playlistFound = true;
                break;
            }
        }
        if (!playlistFound) {
            return;
        } else {
            try {
                Uri deleteUri = android.provider.MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
                resolver.delete(deleteUri,MediaStore.Audio.Playlists._ID+"=?",new String[]{Long.toString(playlistId)});
            }catch(Exception ex){}
            loadPlaylists();
        }}catch(Exception ex){}
    }

    /**
     * addFavourite skips ids already in favourites; the one toast is shown either way.
     */
    public void addSongsToFavourites(ArrayList<Long> songs) {
        try{
        for (int i = 0; i < songs.size(); i++) {
            addFavourite(songs.get(i));
        }
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.addedtofav), Toast.LENGTH_SHORT).show();
        }catch(Exception ex){}
    }

    /**
     * Each addSongToPlaylist reloads playlists, so later ids in the batch see earlier inserts.
     * Duplicates within the batch are skipped, and play orders keep rising.
     */
    public void addSongsToPlaylist(ArrayList<Long> songs, long playlistId) {
        try{
        for (int i = 0; i < songs.size(); i++) {
            addSongToPlaylist(songs.get(i), playlistId);
        }
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.addedtoplaylist), Toast.LENGTH_SHORT).show();
        }catch(Exception ex){}
    }

    /**
     * Each id reloads songs, playlists and genres, so the work grows with the batch size. The
     * toast appears even if none of the ids was found.
     */
    public void deleteSongs(ArrayList<Long> ids) {
        try{
        for (int i = 0; i < ids.size(); i++) {
            deleteSong(ids.get(i));
        }
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.songsdeleted), Toast.LENGTH_SHORT).show();
        }catch(Exception ex){}
    }

    /**
     * Adds a folder path to the ignored list and persists it under the next key. Songs already
     * loaded stay until the next loadSongs applies the filter. The duplicate check is exact,
     * including case.
     */
    public void addIgnoredFolder(String path){
        try {
            // Paths under /sdcard are stored in the /storage/emulated/0 form, so "/sdcard/Music"
            // becomes "/storage/emulated/0/Music" before it is compared with the stored ones.
            if (path.startsWith("/sdcard")){
                path="/storage/emulated/0"+path.substring(7);
            }
            boolean inIgnored = false;
            for (int i = 0; i < ignoredFolderCount; i++) {
                if (path.equals(ignoredFolders.get(i))) {
                    inIgnored = true;
                }
            }
            if (!inIgnored) {
                ignoredFoldersEditor.putString(Integer.toString(ignoredFolderCount),path);
                ignoredFoldersEditor.commit();
                ignoredFolderCount++;
                settingsEditor.putInt("ignorefolderscount",ignoredFolderCount);
                settingsEditor.commit();
                ignoredFolders.add(path);
            }
        }catch(Exception ex){}
    }

    /**
     * Removes the first exact match with no /sdcard rewrite, so the path must be in the stored
     * form. Later keys move down one and the last is deleted, as in removeFavourite.
     */
    public void removeIgnoredFolder(String path){
        try{
        for (int i = 0; i < ignoredFolderCount; i++) {
            if (path.equals(ignoredFolders.get(i))) {
                ignoredFolders.remove(i);
                ignoredFolderCount--;
                for (int j = i; j < ignoredFolderCount; j++) {
                    ignoredFoldersEditor.putString(Integer.toString(j), ignoredFolders.get(j));
                }
                ignoredFoldersEditor.remove(Integer.toString(ignoredFolderCount));
                ignoredFoldersEditor.commit();
                settingsEditor.putInt("ignorefolderscount",ignoredFolderCount);
                settingsEditor.commit();
                break;
            }
        }}catch(Exception ex){}
    }

    /**
     * Compares only the file's immediate parent folder with each ignored path, ignoring case.
     * Example: with "/storage/emulated/0/Music" ignored, "/storage/emulated/0/Music/a.mp3" matches
     * but "/storage/emulated/0/Music/Live/b.mp3" does not. A null path throws inside the try and
     * counts as not ignored.
     */
    public boolean isInIgnoredFolder(String path){
        try{
        File file=new File(path);
        String dir=file.getParent();
        for(int i=0; i<ignoredFolders.size(); i++) {
            if(ignoredFolders.get(i).toUpperCase().equals(dir.toUpperCase())){
                return true;
            }
        }}catch(Exception ex){}
        return false;
    }

    /**
     * Each headset setter stores the code and commits at once; handleHeadsetPresses reads the
     * field on the next press.
     */
    public void setHeadset1Press(int press){
        try {
            headset1Press = press;
            settingsEditor.putInt("headset1press", headset1Press);
            settingsEditor.commit();
        }catch(Exception ex){}
    }

    public void setHeadset2Press(int press){
        try {
            headset2Press = press;
            settingsEditor.putInt("headset2press", headset2Press);
            settingsEditor.commit();
        }catch(Exception ex){}
    }

    public void setHeadset3Press(int press){
        try {
            headset3Press = press;
            settingsEditor.putInt("headset3press", headset3Press);
            settingsEditor.commit();
        }catch(Exception ex){}
    }

    /**
     * When off, onStartCommand drops headset button intents without counting them.
     */
    public void setHeadsetControls(boolean status){
        try{
        headsetControls=status;
        settingsEditor.putBoolean("headsetcontrols", headsetControls);
        settingsEditor.commit();
        }catch(Exception e){}
    }

    public void setEqToUse(int touse){
        try{
        eqToUse=touse;
        settingsEditor.putInt("eqtouse", eqToUse);
        settingsEditor.commit();
        }catch(Exception ex){}
    }

    /**
     * Takes effect at the next loadSongs; the current list is not filtered again.
     */
    public void setMinSongSeconds(int seconds){
        try{
        minSongSeconds=seconds;
        settingsEditor.putInt("hideclipsshorterthan", minSongSeconds);
        settingsEditor.commit();
        }catch(Exception ex){}
    }

    /**
     * Read by onStartCommand when a "headphonespause" intent arrives.
     */
    public void setPauseOnHeadphones(boolean status){
        try{
            pauseOnHeadphones=status;
            settingsEditor.putBoolean("pauseonheadphones", pauseOnHeadphones);
            settingsEditor.commit();
        }catch(Exception ex){}
    }

    /**
     * Read by onStartCommand when a "headphonesplay" intent arrives.
     */
    public void setResumeOnHeadphones(boolean status){
        try{
            resumeOnHeadphones=status;
            settingsEditor.putBoolean("resumeonheadphones", resumeOnHeadphones);
            settingsEditor.commit();
        }catch(Exception ex){}
    }

    /**
     * A balance outside -100 to 100 is ignored, though the current balance is still written back.
     * The new volumes reach the player at once only while it is playing; otherwise playSong or
     * playStream applies them. Example: 25 gives left 75 and right 100, so setVolume(0.75f, 1.0f).
     */
    public void setChannelBalance(int balance){
        try{
            if(balance>=-100 && balance<=100) {
                channelBalance = balance;
                // Positive balance lowers the left channel, negative the right one
                if(channelBalance>=0) {
                    rightVolume=100;
                    leftVolume=100-channelBalance;
                }
                if(channelBalance<=0) {
                    leftVolume=100;
                    rightVolume=channelBalance+100;
                }
                if(isPlaying()) {
                    player.setVolume((float) leftVolume / 100, (float) rightVolume / 100);
                }
            }
            settingsEditor.putInt("channelbalance", channelBalance);
            settingsEditor.commit();
        }catch(Exception ex){}
    }

    /**
     * Read by onAudioFocusChange on the next focus loss.
     */
    public void setPauseOnAudioFocus(boolean status){
        try{
            pauseOnAudioFocus=status;
            settingsEditor.putBoolean("pauseonaudiofocus", pauseOnAudioFocus);
            settingsEditor.commit();
        }catch(Exception ex){}
    }

    /**
     * Read by onAudioFocusChange on the next focus gain.
     */
    public void setResumeOnAudioFocus(boolean status){
        try{
            resumeOnAudioFocus=status;
            settingsEditor.putBoolean("resumeonaudiofocus", resumeOnAudioFocus);
            settingsEditor.commit();
        }catch(Exception ex){}
    }

    /**
     * Channel volumes in percent, 0 to 100, derived from channelBalance and divided by 100 for
     * setVolume.
     */
    int channelBalance=0;
    int leftVolume=100;
    int rightVolume=100;

    /**
     * Defaults: unplugging pauses, and plugging in does not resume.
     */
    boolean pauseOnHeadphones = true;
    boolean resumeOnHeadphones = false;

    boolean pauseOnAudioFocus = false;
    boolean resumeOnAudioFocus = true;
}
