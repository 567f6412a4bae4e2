/*
 * Shows and edits the music player's settings screen. Some options are stored directly in the
 * "mysettings" preferences, while the equalizer, minimum clip length and pause/resume options are
 * read from and written to MainService through a local binding. onStart starts and binds the
 * service, and the connection callback copies the service's values into fields and labels. Click
 * handlers then flip or pick a value, push it to the service or the preferences, and update the
 * matching view. A 100 ms timer, posted to the main thread, polls the service for the current song
 * and reloads album art when it changes. A wallpaper picked through the system content chooser is
 * copied to a fixed file on external storage and previewed here.
 */
package renvania.musicplayer;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import renvania.elite.music.R;

/**
 * Fields mirror the current setting values, so labels, checkboxes and dialog preselections can be
 * rebuilt from them without asking the service again.
 */
public class Settings extends android.support.v7.app.AppCompatActivity {

    // classes
    MainService mainService;
    /**
     * Loaded once from the ubuntu.ttf asset in onCreate and applied to the header and to every
     * label found there.
     */
    Typeface typeface;
    ScrollView scrollView;
    /**
     * Built in onStart and used both to start MainService and to bind to it.
     */
    Intent serviceIntent;
    /**
     * Reused by the two handlers that open the headset and ignored-folder screens.
     */
    Intent activityIntent;
    /**
     * Last cover decoded by the artwork task; null when the current track has no art or loading
     * failed.
     */
    Bitmap albumArt;
    /**
     * Drives artworkUpdateTask from the end of onCreate until onDestroy cancels it.
     */
    Timer timer;
    /**
     * Created on the main thread in onCreate, so runnables posted to it from the timer thread run
     * on the UI thread.
     */
    Handler handler;
    TimerTask artworkUpdateTask;

    // main views
    LinearLayout rootLayout;
    TextView headerText;
    TextView startupScreenLabel;
    TextView startupScreenValueLabel;
    TextView headsetControlsLabel;
    TextView equalizerLabel;
    TextView equalizerValueLabel;
    TextView hideClipsLabel;
    TextView hideClipsValueLabel;
    TextView keepScreenOnLabel;
    TextView ignoreFoldersLabel;
    TextView ignoredFolderCountLabel;
    TextView pauseOnHeadphonesLabel;
    TextView resumeOnHeadphonesLabel;
    TextView pauseOnAudioFocusLabel;
    TextView resumeOnAudioFocusLabel;
    TextView backgroundWallpaperLabel;
    TextView backgroundWallpaperValueLabel;
    /**
     * Shows a preview of the copied wallpaper file, both at creation and right after a new image
     * is picked.
     */
    ImageView wallpaperImage;

    // settings
    SharedPreferences settingsPrefs;
    /**
     * Separate "themesettings" file, read here only for the "theme" key in applyWallpaperTheme.
     */
    SharedPreferences themePreferences;
    /**
     * One editor over settingsPrefs is shared by every write, and each put is followed at once by
     * a synchronous commit.
     */
    SharedPreferences.Editor prefsEditor;
    CheckBox quitButtonCheckBox;
    CheckBox keepScreenOnCheckBox;
    CheckBox pauseOnHeadphonesCheckBox;
    CheckBox resumeOnHeadphonesCheckBox;
    CheckBox pauseOnAudioFocusCheckBox;
    CheckBox resumeOnAudioFocusCheckBox;

    // service
    boolean serviceBound = false;
    // theme
    String theme = "first";
    // settings
    String startupScreen = "songs";
    boolean quitEnabled = false;
    /**
     * Read only in onBackPressed, where it decides whether the restart toast appears.
     */
    boolean restartRequired = false;
    /**
     * Modes 1 and 2 are the only ones with a label and a preselected radio button; 0 leaves both
     * as the layout defines them.
     */
    int equalizerMode = 0;
    /**
     * Expected to be one of 0, 30, 60, 120 or 180, the values the chooser offers; any other value
     * changes neither the label nor the dialog selection.
     */
    int hideClipsSeconds = 2;
    boolean keepScreenOn = false;
    /**
     * Refreshed from the service on connect and on every resume while bound.
     */
    int ignoredFolderCount = 0;
    /**
     * These four start with local defaults and are replaced by the service's values in
     * onServiceConnected.
     */
    boolean pauseOnHeadphones = true;
    boolean resumeOnHeadphones = false;
    boolean pauseOnAudioFocus = false;
    boolean resumeOnAudioFocus = true;
    // music playback
    Uri currentTrackUri;
    /**
     * Cleared each time the polled song id or stream URI differs from the last one seen.
     */
    boolean artworkLoaded = false;
    /**
     * Starts at -1, so the first poll differs from any real song id the service reports; if the
     * service also reports -1, the URI comparison decides instead.
     */
    long lastSongId = -1;

    // service connection
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs on the main thread once binding completes. It takes the service from the local
        // binder and then copies each group of values into fields and views. Each group has its
        // own try, so one failing lookup does not stop the rest. If the cast fails, mainService
        // stays null, every group throws and is skipped, and serviceBound is still set to true.
        public void onServiceConnected(ComponentName className, IBinder service) {
            try {
                MainService.LocalBinder binder = (MainService.LocalBinder) service;
                // Works because the service runs in this process and hands back its own instance
                // through the binder.
                mainService = binder.getService();
            } catch (Exception ignore) {
            }

            // equalizer
            try {
                // Only modes 1 and 2 change the label; for example, 0 keeps the layout's text.
                equalizerMode = mainService.getEqToUse();
                if (equalizerMode == 1) {
                    equalizerValueLabel.setText(
                            getResources().getString(
                                    R.string.eliteeq));
                } else if (equalizerMode == 2) {
                    equalizerValueLabel.setText(
                            getResources().getString(
                                    R.string.systemeq));
                }
            } catch (Exception ignore) {
            }
            // min song seconds
            try {
                // Same mapping as setHideClipsSeconds; for example, 120 shows seconds_120, while
                // 45 would leave the label unchanged.
                hideClipsSeconds = mainService.getMinSongSeconds();
                if (hideClipsSeconds == 0) {
                    hideClipsValueLabel.setText(
                            getResources().getString(
                                    R.string.off));
                } else if (hideClipsSeconds == 30) {
                    hideClipsValueLabel.setText(
                            getResources().getString(
                                    R.string.seconds_30));
                } else if (hideClipsSeconds == 60) {
                    hideClipsValueLabel.setText(
                            getResources().getString(
                                    R.string.seconds_60));
                } else if (hideClipsSeconds == 120) {
                    hideClipsValueLabel.setText(
                            getResources().getString(
                                    R.string.seconds_120));
                } else if (hideClipsSeconds == 180) {
                    hideClipsValueLabel.setText(
                            getResources().getString(
                                    R.string.seconds_180));
                }
            } catch (Exception ignore) {
            }

            // ignored folders
            try {
                ignoredFolderCount = mainService.getIgnoredFolderCount();
                // Builds text such as "3 " followed by the folderstobeignored string.
                ignoredFolderCountLabel.setText(
                        Integer.toString(ignoredFolderCount) +
                                " " + getResources().getString(R.string.folderstobeignored));
            } catch (Exception ignore) {
            }

            // pause/resume on headphones and audio focus
            try {
                // Fields are set before the checkboxes, so the toggle handlers later flip the
                // service's actual value rather than the local default.
                pauseOnHeadphones = mainService.isPauseOnHeadphones();
                resumeOnHeadphones = mainService.isResumeOnHeadphones();
                pauseOnHeadphonesCheckBox.setChecked(pauseOnHeadphones);
                resumeOnHeadphonesCheckBox.setChecked(resumeOnHeadphones);
                pauseOnAudioFocus = mainService.isPauseOnAudioFocus();
                resumeOnAudioFocus = mainService.isResumeOnAudioFocus();
                pauseOnAudioFocusCheckBox.setChecked(pauseOnAudioFocus);
                resumeOnAudioFocusCheckBox.setChecked(resumeOnAudioFocus);
            } catch (Exception ignore) {
            }

            // Set last, so the artwork task and onResume skip the service until these reads have
            // run.
            serviceBound = true;
        }

        // Called only when the service connection is lost, not on unbindService; clearing the flag
        // stops the artwork task from calling into the service.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    // OTHER FUNCTIONS
    public void setStartupScreen(String screen) {
        // Maps the screen key to its localized label and persists the key under "startupscreen".
        // An unknown key is still saved but leaves the label unchanged. Unlike the equalizer and
        // clip settings, this one never goes through the service.
        try {
            startupScreen = screen;
            if (startupScreen.equals("songs")) {
                startupScreenValueLabel.setText(
                        getResources().getString(
                                R.string.songs));
            } else if (startupScreen.equals("albums")) {
                startupScreenValueLabel.setText(
                        getResources().getString(
                                R.string.albums));
            } else if (startupScreen.equals("artists")) {
                startupScreenValueLabel.setText(
                        getResources().getString(
                                R.string.artists));
            } else if (startupScreen.equals("genres")) {
                startupScreenValueLabel.setText(
                        getResources().getString(
                                R.string.genres));
            } else if (startupScreen.equals("playlists")) {
                startupScreenValueLabel.setText(
                        getResources().getString(
                                R.string.playlists));
            } else if (startupScreen.equals("folders")) {
                startupScreenValueLabel.setText(
                        getResources().getString(
                                R.string.folders));
            }
            // commit writes synchronously, so the value is stored before the caller cancels the
            // dialog.
            prefsEditor.putString("startupscreen", startupScreen);
            prefsEditor.commit();
        } catch (Exception ignore) {
        }
    }

    /**
     * The field is assigned before the service call. If the service is not bound, the call throws,
     * and the field holds the new mode while the label keeps its old text. Nothing is written to
     * the local preferences here.
     */
    public void setEqualizerMode(int mode) {
        try {
            equalizerMode = mode;
            mainService.setEqToUse(equalizerMode);
            if (equalizerMode == 1) {
                equalizerValueLabel.setText(
                        getResources().getString(
                                R.string.eliteeq));
            } else if (equalizerMode == 2) {
                equalizerValueLabel.setText(
                        getResources().getString(
                                R.string.systemeq));
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Closes the screen directly, bypassing onBackPressed and its restart toast.
     */
    public void backClicked(View view) {
        finish();
    }

    /**
     * Works like setEqualizerMode: the field changes first, the service receives the value, and
     * then the label is mapped as in onServiceConnected. For example, 180 shows seconds_180.
     */
    public void setHideClipsSeconds(int seconds) {
        try {
            hideClipsSeconds = seconds;
            mainService.setMinSongSeconds(hideClipsSeconds);
            if (hideClipsSeconds == 0) {
                hideClipsValueLabel.setText(
                        getResources().getString(
                                R.string.off));
            } else if (hideClipsSeconds == 30) {
                hideClipsValueLabel.setText(
                        getResources().getString(
                                R.string.seconds_30));
            } else if (hideClipsSeconds == 60) {
                hideClipsValueLabel.setText(
                        getResources().getString(
                                R.string.seconds_60));
            } else if (hideClipsSeconds == 120) {
                hideClipsValueLabel.setText(
                        getResources().getString(
                                R.string.seconds_120));
            } else if (hideClipsSeconds == 180) {
                hideClipsValueLabel.setText(
                        getResources().getString(
                                R.string.seconds_180));
            }
        } catch (Exception ignore) {
        }
    }

    public void openWallpaperChooser() {
        // Request code 999 ties the reply to the branch in onActivityResult; any app offering
        // image content may answer the chooser.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, 999);
    }

    public void applyWallpaperTheme() {
        // Reads the "theme" key, defaulting to "five", and sets the matching drawable as the root
        // background. "fourth" uses the copied wallpaper file and keeps the current background if
        // the file is missing. Any name not listed, such as "first", falls through to z1bk.
        try {
            theme = themePreferences.getString("theme", "five");
            if (theme.equals("second")) {
                rootLayout.setBackground(
                        getResources().getDrawable(
                                R.drawable.z2bk));
            } else if (theme.equals("fourth")) {
                // Same path that onActivityResult writes the chosen image to.
                File bkFile = new File(Environment.getExternalStorageDirectory().toString() + "/.elite/customwall.png");
                if (bkFile.exists()) {
                    Bitmap bkBitmap = BitmapFactory.decodeFile(bkFile.getAbsolutePath());
                    rootLayout.setBackground(new BitmapDrawable(bkBitmap));
                }
            } else if (theme.equals("five")) {
                rootLayout.setBackground(
                        getResources().getDrawable(
                                R.drawable.z5bk));
            } else if (theme.equals("six")) {
                rootLayout.setBackground(
                        getResources().getDrawable(
                                R.drawable.z6bk));
            } else if (theme.equals("seven")) {
                rootLayout.setBackground(
                        getResources().getDrawable(
                                R.drawable.z7bk));
            } else if (theme.equals("eight")) {
                rootLayout.setBackground(
                        getResources().getDrawable(
                                R.drawable.z8bk));
            } else if (theme.equals("nine")) {
                rootLayout.setBackground(
                        getResources().getDrawable(
                                R.drawable.z9bk));
            } else if (theme.equals("ten")) {
                rootLayout.setBackground(
                        getResources().getDrawable(
                                R.drawable.z10bk));
            } else {
                rootLayout.setBackground(
                        getResources().getDrawable(
                                R.drawable.z1bk));
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        try {
            // Handles only the wallpaper chooser; other request codes and cancelled picks do
            // nothing.
            if ((requestCode == 999) && (resultCode == RESULT_OK)) {
                if (result != null) {
                    Uri uri = result.getData();
                    // Overwrites any earlier wallpaper, so only one custom image is kept at this
                    // path.
                    String filePath = Environment.getExternalStorageDirectory().toString() + "/.elite/customwall.png";
                    // Creates the hidden folder on first use, so the output stream has a directory
                    // to open the file in.
                    new File(filePath).getParentFile().mkdirs();
                    // Both streams are closed when the copy ends or fails.
                    try (InputStream inputStream = this.getContentResolver().openInputStream(uri);
                         FileOutputStream output = new FileOutputStream(filePath)) {
                        byte[] buffer = new byte[1024];
                        int r;
                        // read returns -1 at end of stream, and only the r bytes actually read are
                        // written; for example, a final chunk of 300 bytes writes 300, not 1024.
                        while ((r = inputStream.read(buffer)) != -1) {
                            output.write(buffer, 0, r);
                        }
                    }
                    // Decodes the saved copy rather than the source URI, so the preview shows
                    // exactly the file the "fourth" theme loads.
                    File bkFile = new File(Environment.getExternalStorageDirectory().toString() + "/.elite/customwall.png");
                    if (bkFile.exists()) {
                        Bitmap bkBitmap = BitmapFactory.decodeFile(bkFile.getAbsolutePath());
                        wallpaperImage.setImageBitmap(bkBitmap);
                    }
                } else {
                    // A RESULT_OK reply without an intent is treated as a failed pick.
                    Toast.makeText(
                            getApplicationContext(),
                            getResources().getString(
                                    R.string.unabletochoosewall), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            // Any error while opening, copying or decoding ends here with the same message as a
            // missing reply.
            Toast.makeText(
                    getApplicationContext(),
                    getResources().getString(
                            R.string.unabletochoosewall), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // The toast uses the application context, so it stays visible after
            // super.onBackPressed finishes the activity.
            if (restartRequired) {
                Toast.makeText(
                        getApplicationContext(),
                        getResources().getString(
                                R.string.restartelite), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignore) {
        }
        super.onBackPressed();
    }

    public void onBackgroundWallpaperClicked(View view) {
        // Wraps the chooser launch, so a device with no app for image content shows nothing
        // instead of ending the screen with an exception.
        try {
            openWallpaperChooser();
        } catch (Exception ignore) {
        }
    }

    // activity functions
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Steps run in order: read preferences, find views, fill them, load the preview, then
        // start the artwork timer. Each stage sits in its own try, so a failure in one stage does
        // not stop later stages.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // set currenttrackuri to do not point anywhere
        try {
            // The artwork task compares stream URIs against this value, so it also acts as the
            // marker for "no stream" there.
            currentTrackUri = Uri.parse("one://one");
        } catch (Exception ignore) {
        }

        // find views
        rootLayout = (LinearLayout) findViewById(R.id.root);
        headerText = (TextView) findViewById(R.id.headertxt);
        scrollView = (ScrollView) findViewById(R.id.scrollview);

        // set up preferences
        try {
            // "quitenabled" defaults to true here, although the field starts false.
            settingsPrefs = getApplicationContext().getSharedPreferences("mysettings", MODE_PRIVATE);
            prefsEditor = settingsPrefs.edit();
            // Falls back to "songs" when the key has never been saved.
            startupScreen = settingsPrefs.getString("startupscreen", "songs");
            quitEnabled = settingsPrefs.getBoolean("quitenabled", true);
            keepScreenOn = settingsPrefs.getBoolean("keepscreenon", false);
            themePreferences = getApplicationContext().getSharedPreferences("themesettings", MODE_PRIVATE);
        } catch (Exception ignore) {
        }


        // apply preferences
        try {
            // Applied once here. Toggling the checkbox later only saves the preference; the window
            // flag follows it the next time this screen is created.
            if (keepScreenOn) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception ignore) {
        }

        // find the rest of the views
        try {
            // Every lookup and font call below shares one try, so a single failure leaves all
            // later fields unset and the font unapplied from that point on.
            startupScreenLabel =
                    (TextView) findViewById(R.id.startupscreentxt);
            startupScreenValueLabel =
                    (TextView) findViewById(R.id.startupscreentxt2);
            headsetControlsLabel =
                    (TextView) findViewById(R.id.headsetcontrolstxt);
            quitButtonCheckBox =
                    (CheckBox) findViewById(R.id.quitbuttoncheckbox);
            equalizerLabel =
                    (TextView) findViewById(R.id.equalizertousetxt);
            equalizerValueLabel =
                    (TextView) findViewById(R.id.equalizertousetxt2);
            hideClipsLabel =
                    (TextView) findViewById(R.id.hideclipstxt);
            hideClipsValueLabel =
                    (TextView) findViewById(R.id.hideclipstxt2);
            keepScreenOnLabel =
                    (TextView) findViewById(R.id.keepscreenontxt);
            keepScreenOnCheckBox =
                    (CheckBox) findViewById(R.id.keepscreenoncheckbox);
            ignoreFoldersLabel =
                    (TextView) findViewById(R.id.ignorefolderstxt);
            ignoredFolderCountLabel =
                    (TextView) findViewById(R.id.ignorefolderstxt2);
            pauseOnHeadphonesLabel =
                    (TextView) findViewById(R.id.pauseonheadphonestxt);
            resumeOnHeadphonesLabel =
                    (TextView) findViewById(R.id.resumeonheadphonestxt);
            pauseOnHeadphonesCheckBox =
                    (CheckBox) findViewById(R.id.pauseonheadphonescheckbox);
            resumeOnHeadphonesCheckBox =
                    (CheckBox) findViewById(R.id.resumeonheadphonescheckbox);
            pauseOnAudioFocusLabel =
                    (TextView) findViewById(R.id.pauseonaudiofocustxt);
            resumeOnAudioFocusLabel =
                    (TextView) findViewById(R.id.resumeonaudiofocustxt);
            pauseOnAudioFocusCheckBox =
                    (CheckBox) findViewById(R.id.pauseonaudiofocuscheckbox);
            resumeOnAudioFocusCheckBox =
                    (CheckBox) findViewById(R.id.resumeonaudiofocuscheckbox);
            backgroundWallpaperLabel =
                    (TextView) findViewById(R.id.backgroundwallpapertxt);
            backgroundWallpaperValueLabel =
                    (TextView) findViewById(R.id.backgroundwallpapertxt2);
            wallpaperImage =
                    (ImageView) findViewById(R.id.backgroundwallpaperimg);

            // set font
            typeface = Typeface.createFromAsset(
                    getAssets(),
                    "fonts/ubuntu.ttf");
            headerText.setTypeface(typeface);
            startupScreenLabel.setTypeface(typeface);
            startupScreenValueLabel.setTypeface(typeface);
            headsetControlsLabel.setTypeface(typeface);
            equalizerLabel.setTypeface(typeface);
            equalizerValueLabel.setTypeface(typeface);
            hideClipsLabel.setTypeface(typeface);
            hideClipsValueLabel.setTypeface(typeface);
            keepScreenOnLabel.setTypeface(typeface);
            ignoreFoldersLabel.setTypeface(typeface);
            ignoredFolderCountLabel.setTypeface(typeface);
            pauseOnHeadphonesLabel.setTypeface(typeface);
            resumeOnHeadphonesLabel.setTypeface(typeface);
            pauseOnAudioFocusLabel.setTypeface(typeface);
            resumeOnAudioFocusLabel.setTypeface(typeface);
            backgroundWallpaperLabel.setTypeface(typeface);
            backgroundWallpaperValueLabel.setTypeface(typeface);
        } catch (Exception ignore) {
        }

        // apply settings
        try {
            // Same label mapping as setStartupScreen, applied without writing the preference back.
            if (startupScreen.equals("songs")) {
                startupScreenValueLabel.setText(
                        getResources().getString(
                                R.string.songs));
            } else if (startupScreen.equals("albums")) {
                startupScreenValueLabel.setText(
                        getResources().getString(
                                R.string.albums));
            } else if (startupScreen.equals("artists")) {
                startupScreenValueLabel.setText(
                        getResources().getString(
                                R.string.artists));
            } else if (startupScreen.equals("genres")) {
                startupScreenValueLabel.setText(
                        getResources().getString(
                                R.string.genres));
            } else if (startupScreen.equals("playlists")) {
                startupScreenValueLabel.setText(
                        getResources().getString(
                                R.string.playlists));
            } else if (startupScreen.equals("folders")) {
                startupScreenValueLabel.setText(
                        getResources().getString(
                                R.string.folders));
            }
            // Checkboxes are set from the fields, so later clicks, which flip the fields, stay in
            // step with what is shown.
            quitButtonCheckBox.setChecked(quitEnabled);
            keepScreenOnCheckBox.setChecked(keepScreenOn);
        } catch (Exception ignore) {
        }

        // load background wallpaper
        try {
            // Preview only; the root background is set separately by applyWallpaperTheme in
            // onResume.
            File bkFile = new File(Environment.getExternalStorageDirectory().toString() + "/.elite/customwall.png");
            if (bkFile.exists()) {
                Bitmap bkBitmap = BitmapFactory.decodeFile(bkFile.getAbsolutePath());
                wallpaperImage.setImageBitmap(bkBitmap);
            }
        } catch (Exception ignore) {
        }

        // artwork task
        timer = new Timer();
        // TimerTask.run executes on the timer's own thread, so every service call and view access
        // below is moved onto the UI thread through this handler.
        handler = new Handler();
        artworkUpdateTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        // Polls do nothing until the connection callback has run, and they start
                        // again after a rebind.
                        if (serviceBound) {
                            try {
                                // Reloads only when the song id or the stream URI changed since
                                // the last poll, so most 100 ms ticks cost just these service
                                // calls.
                                if ((lastSongId != mainService.getCurrentSongId())
                                        || (!currentTrackUri.toString()
                                        .equals(
                                                mainService
                                                        .getStreamUri()
                                                        .toString()))) {
                                    artworkLoaded = false;
                                    // Recorded before loading, so a track whose art fails to load
                                    // is not retried on every tick.
                                    lastSongId = mainService.getCurrentSongId();
                                    currentTrackUri = mainService.getStreamUri();
                                    if (!currentTrackUri.toString().equals(
                                            "one://one")) {

                                        if (currentTrackUri.getScheme().equals(
                                                "content")) {
                                            Uri artUri = Uri
                                                    .parse("content://media/external/audio/albumart");
                                            ContentResolver resolver = getContentResolver();
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            // A sample size of 1 decodes the image at full
                                            // resolution.
                                            options.inSampleSize = 1;

                                            Uri albumUri = ContentUris
                                                    .withAppendedId(
                                                            artUri,
                                                            mainService
                                                                    .getAlbumId());
                                            // Any failure, such as an album with no art, sets
                                            // albumArt to null rather than keeping the previous
                                            // song's image.
                                            try {
                                                InputStream inputStream = resolver
                                                        .openInputStream(albumUri);
                                                albumArt = BitmapFactory
                                                        .decodeStream(
                                                                inputStream,
                                                                null, options);
                                                inputStream.close();

                                            } catch (Exception ignore) {
                                                albumArt = null;
                                            }

                                        } else if (currentTrackUri.getScheme()
                                                .equals("file")) {
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            options.inSampleSize = 1;
                                            // For a plain file, the picture embedded in the audio
                                            // tags is read instead of the media store.
                                            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                                            try {
                                                metaRetriever
                                                        .setDataSource(currentTrackUri
                                                                .getPath());
                                            } catch (Exception ignore) {
                                            }
                                            // getEmbeddedPicture returns null when the file holds
                                            // no picture; art.length then throws inside the try
                                            // below, which sets albumArt to null.
                                            byte[] art = metaRetriever
                                                    .getEmbeddedPicture();
                                            // Released right after reading, so the retriever's
                                            // native resources are freed before decoding starts.
                                            metaRetriever.release();
                                            try {
                                                albumArt = BitmapFactory
                                                        .decodeByteArray(
                                                                art,
                                                                0,
                                                                art.length,
                                                                options);
                                            } catch (Exception ignore) {
                                                albumArt = null;
                                            }
                                        }

                                    } else {
                                        // Used when no stream is set: looks up art through the
                                        // same provider path, keyed by the service's album art id.
                                        Uri artUri = Uri
                                                .parse("content://media/external/audio/albumart");
                                        ContentResolver resolver = getContentResolver();
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.inSampleSize = 1;

                                        Uri albumUri = ContentUris
                                                .withAppendedId(
                                                        artUri,
                                                        mainService
                                                                .getAlbumArtId());
                                        try {
                                            InputStream inputStream = resolver
                                                    .openInputStream(albumUri);
                                            albumArt = BitmapFactory
                                                    .decodeStream(
                                                            inputStream, null,
                                                            options);
                                            inputStream.close();

                                        } catch (Exception ignore) {
                                            albumArt = null;
                                        }
                                    }

                                }
                            } catch (Exception ignore) {
                            }
                        }
                    }
                });
            }
        };
        // Starts immediately and repeats every 100 ms. A TimerTask can be scheduled only once, so
        // this runs once per activity instance.
        timer.schedule(artworkUpdateTask, 0, 100);
    }

    /**
     * Shows a dialog built from eqtousechooser, preselects the current mode, and applies the
     * choice and closes on the first change.
     */
    public void onEqualizerToUseClicked(View view) {
        try {
            LayoutInflater inflater = LayoutInflater
                    .from(Settings.this);
            // Inflated with no parent because the dialog supplies its own container; the lint
            // warning this causes is suppressed.
            @SuppressLint("InflateParams") final RadioGroup radioList = (RadioGroup) inflater
                    .inflate(R.layout.eqtousechooser, null);
            android.support.v7.app.AlertDialog.Builder builder =
                    new android.support.v7.app.AlertDialog.Builder(
                            Settings.this);
            builder.setTitle(getResources().getString(R.string.eqtouse));
            builder.setView(radioList);
            // show builds and displays the dialog and returns it, so the listener below can cancel
            // it.
            final android.support.v7.app.AlertDialog dialog = builder.show();

            // check the saved mode
            try {
                // Preselection happens before the listener is attached, so it neither calls
                // setEqualizerMode nor closes the dialog. Child 0 stands for mode 1 and child 1
                // for mode 2, which relies on the layout's child order.
                if (equalizerMode == 1) {
                    RadioButton button = (RadioButton) radioList.getChildAt(0);
                    button.setChecked(true);
                } else if (equalizerMode == 2) {
                    RadioButton button = (RadioButton) radioList.getChildAt(1);
                    button.setChecked(true);
                }
            } catch (Exception ignore) {
            }

            radioList
                    .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                        public void onCheckedChanged(RadioGroup arg0,
                                                     int checkedId) {
                            try {
                                // Ids are matched here rather than positions, so the child order
                                // matters only for the preselection above.
                                if (checkedId == R.id.poweraudioeq) {
                                    setEqualizerMode(1);
                                } else if (checkedId == R.id.systemeq) {
                                    setEqualizerMode(2);
                                }
                                // Cancelled after any change, even one whose id matches neither
                                // branch.
                                dialog.cancel();
                            } catch (Exception ignore) {

                            }
                        }
                    });

        } catch (Exception ignore) {
        }
    }

    /**
     * Opens the headset controls screen without a transition animation; onPause also sets zero
     * transition animations when this screen is left.
     */
    public void onHeadsetControlsClicked(View view) {
        try {
            activityIntent = new Intent(getApplicationContext(), Settings_headset.class);
            try {
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } catch (Exception ignore) {
            }
            startActivity(activityIntent);
        } catch (Exception ignore) {
        }
    }

    /**
     * Same pattern as the equalizer dialog with five options built from hideclipschooser.
     */
    public void onHideClipsClicked(View view) {
        try {
            LayoutInflater inflater = LayoutInflater
                    .from(Settings.this);
            @SuppressLint("InflateParams") final RadioGroup radioList = (RadioGroup) inflater
                    .inflate(R.layout.hideclipschooser, null);
            android.support.v7.app.AlertDialog.Builder builder =
                    new android.support.v7.app.AlertDialog.Builder(
                            Settings.this);
            builder.setTitle(getResources().getString(R.string.hideclipsshorterthan));
            builder.setView(radioList);
            final android.support.v7.app.AlertDialog dialog = builder.show();

            // check the saved mode
            try {
                // Position follows the ascending seconds order; for example, hideClipsSeconds 60
                // preselects child 2.
                if (hideClipsSeconds == 0) {
                    RadioButton button = (RadioButton) radioList.getChildAt(0);
                    button.setChecked(true);
                } else if (hideClipsSeconds == 30) {
                    RadioButton button = (RadioButton) radioList.getChildAt(1);
                    button.setChecked(true);
                } else if (hideClipsSeconds == 60) {
                    RadioButton button = (RadioButton) radioList.getChildAt(2);
                    button.setChecked(true);
                } else if (hideClipsSeconds == 120) {
                    RadioButton button = (RadioButton) radioList.getChildAt(3);
                    button.setChecked(true);
                } else if (hideClipsSeconds == 180) {
                    RadioButton button = (RadioButton) radioList.getChildAt(4);
                    button.setChecked(true);
                }
            } catch (Exception ignore) {
            }

            radioList
                    .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                        public void onCheckedChanged(RadioGroup arg0,
                                                     int checkedId) {
                            try {
                                // Each radio id maps to the seconds value that setHideClipsSeconds
                                // both sends to the service and turns into a label.
                                if (checkedId == R.id.off) {
                                    setHideClipsSeconds(0);
                                } else if (checkedId == R.id.seconds_30) {
                                    setHideClipsSeconds(30);
                                } else if (checkedId == R.id.seconds_60) {
                                    setHideClipsSeconds(60);
                                } else if (checkedId == R.id.seconds_120) {
                                    setHideClipsSeconds(120);
                                } else if (checkedId == R.id.seconds_180) {
                                    setHideClipsSeconds(180);
                                }
                                dialog.cancel();
                            } catch (Exception ignore) {

                            }
                        }
                    });

        } catch (Exception ignore) {
        }
    }

    /**
     * Opens the ignored folders screen; on return, the count label is refreshed through onResume
     * or the new service connection.
     */
    public void onIgnorefoldersClicked(View view) {
        try {
            activityIntent = new Intent(getApplicationContext(), IgnoreFolders.class);
            try {
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } catch (Exception ignore) {
            }
            startActivity(activityIntent);
        } catch (Exception ignore) {
        }
    }

    /**
     * Flips and saves the flag. The checkbox is then forced to match the field, whatever the
     * clicked view did on its own.
     */
    public void onKeepScreenOnClicked(View view) {
        try {
            keepScreenOn = !keepScreenOn;
            keepScreenOnCheckBox.setChecked(keepScreenOn);
            prefsEditor.putBoolean("keepscreenon", keepScreenOn);
            prefsEditor.commit();
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Stops the timer, so no further polls are posted for a destroyed activity.
            timer.cancel();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Zero animation resources suppress the transition when this screen is left.
            overridePendingTransition(0, 0);
        } catch (Exception ignore) {
        }
    }

    /**
     * Flips the local copy and pushes it to the service before updating the checkbox. If the
     * service is not bound, the call throws after the flip, leaving the field changed but the
     * checkbox and the service unchanged.
     */
    public void onPauseOnAudioFocusClicked(View view) {
        try {
            pauseOnAudioFocus = !pauseOnAudioFocus;
            mainService.setPauseOnAudioFocus(pauseOnAudioFocus);
            pauseOnAudioFocusCheckBox.setChecked(pauseOnAudioFocus);
        } catch (Exception ignore) {
        }
    }

    /**
     * Same flip, push and mirror steps, applied to pausing when headphones are removed.
     */
    public void onPauseOnHeadphonesClicked(View view) {
        try {
            pauseOnHeadphones = !pauseOnHeadphones;
            mainService.setPauseOnHeadphones(pauseOnHeadphones);
            pauseOnHeadphonesCheckBox.setChecked(pauseOnHeadphones);
        } catch (Exception ignore) {
        }
    }

    /**
     * Stored only in the local preferences; the service is not told about this value.
     */
    public void onQuitButtonClicked(View view) {
        try {
            quitEnabled = !quitEnabled;
            quitButtonCheckBox.setChecked(quitEnabled);
            prefsEditor.putBoolean("quitenabled", quitEnabled);
            prefsEditor.commit();
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onResume() {
        // Reapplied on every resume, so a theme chosen on another screen shows when the user
        // returns here.
        applyWallpaperTheme();
        super.onResume();
        try {
            // ignored folders
            if (serviceBound) {
                // Runs only while bound. After onStop has unbound, serviceBound stays false until
                // the new connection arrives, and onServiceConnected then refreshes the count
                // instead.
                ignoredFolderCount = mainService.getIgnoredFolderCount();
                ignoredFolderCountLabel.setText(
                        Integer.toString(ignoredFolderCount) +
                                " " + getResources().getString(R.string.folderstobeignored));
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Same flip, push and mirror steps, applied to resuming when audio focus returns.
     */
    public void onResumeOnAudioFocusClicked(View view) {
        try {
            resumeOnAudioFocus = !resumeOnAudioFocus;
            mainService.setResumeOnAudioFocus(resumeOnAudioFocus);
            resumeOnAudioFocusCheckBox.setChecked(resumeOnAudioFocus);
        } catch (Exception ignore) {
        }
    }

    /**
     * Same flip, push and mirror steps, applied to resuming when headphones are plugged in.
     */
    public void onResumeOnHeadphonesClicked(View view) {
        try {
            resumeOnHeadphones = !resumeOnHeadphones;
            mainService.setResumeOnHeadphones(resumeOnHeadphones);
            resumeOnHeadphonesCheckBox.setChecked(resumeOnHeadphones);
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // start service and bind to it
        try {
            // Starting the service before binding keeps it running after onStop unbinds, rather
            // than letting it end with the last binding.
            serviceIntent = new Intent(
                    this, MainService.class);
            startService(serviceIntent);
            // Skips binding when a connection is already marked as bound.
            if (!serviceBound)
                bindService(
                        serviceIntent,
                        serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception ignore) {
        }
    }

    /**
     * Same dialog pattern with six options from startupscreenchooser; for example, "genres"
     * preselects child 3, following the order songs, albums, artists, genres, playlists, folders.
     */
    public void onStartupScreenClicked(View view) {
        try {
            LayoutInflater inflater = LayoutInflater
                    .from(Settings.this);
            @SuppressLint("InflateParams") final RadioGroup radioList = (RadioGroup) inflater
                    .inflate(R.layout.startupscreenchooser, null);
            android.support.v7.app.AlertDialog.Builder builder =
                    new android.support.v7.app.AlertDialog.Builder(
                            Settings.this);
            builder.setTitle(getResources().getString(R.string.startupscreen));
            builder.setView(radioList);
            final android.support.v7.app.AlertDialog dialog = builder.show();

            // check the saved mode
            try {
                if (startupScreen.equals("songs")) {
                    RadioButton button = (RadioButton) radioList.getChildAt(0);
                    button.setChecked(true);
                } else if (startupScreen.equals("albums")) {
                    RadioButton button = (RadioButton) radioList.getChildAt(1);
                    button.setChecked(true);
                } else if (startupScreen.equals("artists")) {
                    RadioButton button = (RadioButton) radioList.getChildAt(2);
                    button.setChecked(true);
                } else if (startupScreen.equals("genres")) {
                    RadioButton button = (RadioButton) radioList.getChildAt(3);
                    button.setChecked(true);
                } else if (startupScreen.equals("playlists")) {
                    RadioButton button = (RadioButton) radioList.getChildAt(4);
                    button.setChecked(true);
                } else if (startupScreen.equals("folders")) {
                    RadioButton button = (RadioButton) radioList.getChildAt(5);
                    button.setChecked(true);
                }
            } catch (Exception ignore) {
            }

            radioList
                    .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                        public void onCheckedChanged(RadioGroup arg0,
                                                     int checkedId) {
                            try {
                                // Each radio id maps to the key that setStartupScreen saves and
                                // turns into a label.
                                if (checkedId == R.id.songs) {
                                    setStartupScreen("songs");
                                } else if (checkedId == R.id.albums) {
                                    setStartupScreen("albums");
                                } else if (checkedId == R.id.artists) {
                                    setStartupScreen("artists");
                                } else if (checkedId == R.id.genres) {
                                    setStartupScreen("genres");
                                } else if (checkedId == R.id.playlists) {
                                    setStartupScreen("playlists");
                                } else if (checkedId == R.id.folders) {
                                    setStartupScreen("folders");
                                }
                                // Closes the dialog after the choice is saved, or at once if the
                                // id matched no option.
                                dialog.cancel();
                            } catch (Exception ignore) {

                            }
                        }
                    });

        } catch (Exception ignore) {
        }
    }

    @Override
    public void onStop() {
        // unbind service
        try {
            // unbindService does not call onServiceDisconnected, so the flag is cleared here. If
            // unbinding throws, for example when no binding was made, the flag keeps its previous
            // value.
            unbindService(serviceConnection);
            serviceBound = false;
        } catch (Exception ignore) {
        }
        super.onStop();
    }

}
