/*
 * Settings screen for choosing what a single, double and triple headset button press does, and
 * whether headset controls are on at all; every choice is sent to MainService rather than written
 * to preferences here. onStart starts and binds MainService, and when the connection arrives the
 * current choices are read from it and shown, after which serviceBound is set. That flag gates a
 * 100 ms polling task on the main thread, which reloads album art whenever the service's song id
 * or stream URI changes. Each press row opens a three-option radio dialog whose pick flows through
 * the matching set...Action method to the label and the service.
 */
package renvania.musicplayer;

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
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import renvania.elite.music.R;

public class Settings_headset extends android.support.v7.app.AppCompatActivity {

    LinearLayout rootLayout;
    ScrollView scrollView;

    TextView headerText, headsetControlsText, singlePressLabel, singlePressValue, doublePressLabel, doublePressValue, triplePressLabel, triplePressValue;
     Intent serviceIntent;
    MainService mainService;
    /**
     * Last stream URI seen by the polling task, compared as a string with the service's current
     * URI.
     */
    Uri currentUri;
    boolean serviceBound = false;
    SharedPreferences themePreferences, preferences;
    SharedPreferences.Editor preferencesEditor;
    Typeface typeface;
    String theme = "first";
    /**
     * Action codes shared with MainService and the dialogs: 1 is play/pause, 2 next song, 3
     * previous song. These defaults are replaced when the service connects.
     */
    int singlePressAction = 1, doublePressAction = 2, triplePressAction = 3;
    boolean headsetControlsEnabled = true, keepScreenOn = false;
    CheckBox headsetControlsCheckBox;
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    Timer timer;
    Handler handler;
    TimerTask updateTask;
    Bitmap albumArt;
    boolean artLoaded = false;
    int lastAction = 0;
    /**
     * Starts at -1 so the first poll after binding sees a change unless the service also reports
     * -1 with the same URI.
     */
    long currentSongId = -1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_headset);
        try {
            currentUri = Uri.parse("one://one");
        } catch (Exception e) {
        }
        rootLayout = (LinearLayout) findViewById(R.id.root);
        headerText = (TextView) findViewById(R.id.headertxt);
        scrollView = (ScrollView) findViewById(R.id.scrollview);

        try {
            themePreferences = getApplicationContext().getSharedPreferences(
                    "themesettings", MODE_PRIVATE);
            preferences = getApplicationContext().getSharedPreferences(
                    "mysettings", MODE_PRIVATE);
            preferencesEditor = preferences.edit();
            // A failed preference read leaves keepScreenOn false, so the window flag below is not
            // added.
            keepScreenOn = preferences.getBoolean("keepscreenon", false);
        } catch (Exception e) {
        }
        try {
            if (keepScreenOn) {
                getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e) {
        }
        try {
            headsetControlsText = (TextView) findViewById(R.id.headsetcontrolstxt);
            singlePressLabel = (TextView) findViewById(R.id.singlepresstxt);
            singlePressValue = (TextView) findViewById(R.id.singlepresstxt2);
            doublePressLabel = (TextView) findViewById(R.id.doublepresstxt);
            doublePressValue = (TextView) findViewById(R.id.doublepresstxt2);
            triplePressLabel = (TextView) findViewById(R.id.triplepresstxt);
            triplePressValue = (TextView) findViewById(R.id.triplepresstxt2);
            headsetControlsCheckBox = (CheckBox) findViewById(R.id.headsetcontrolscheckbox);
            // The Ubuntu font asset goes on the header and every label and value; if the asset
            // load or any lookup throws, the views after that point keep the default typeface.
            typeface = Typeface.createFromAsset(getAssets(), "fonts/ubuntu.ttf");
            headerText.setTypeface(typeface);
            headsetControlsText.setTypeface(typeface);
            singlePressLabel.setTypeface(typeface);
            singlePressValue.setTypeface(typeface);
            doublePressLabel.setTypeface(typeface);
            doublePressValue.setTypeface(typeface);
            triplePressLabel.setTypeface(typeface);
            triplePressValue.setTypeface(typeface);
        } catch (Exception e) {
        }
        timer = new Timer();
        // Created on the main thread, so runnables posted to it run on the UI thread; the Timer
        // thread itself never touches views or the service.
        handler = new Handler();
        // Runs on the Timer thread and only posts work, so service calls and bitmap decoding
        // happen on the main thread.
        updateTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        // Polling does nothing until onServiceConnected has set the flag, and does
                        // nothing again after onStop unbinds.
                        if (serviceBound) {
                            try {
                                // Art is reloaded only when the song id or the URI string differs
                                // from the last one seen: ids 12 then 13 trigger a load, two polls
                                // on 13 with the same URI do not.
                                if (currentSongId != mainService.getCurrentSongId() || !currentUri.toString().equals(mainService.getStreamUri().toString())) {
                                    // The new id and URI are stored before decoding, so a decode
                                    // failure is not retried on the next tick.
                                    artLoaded = false;
                                    currentSongId = mainService.getCurrentSongId();
                                    currentUri = mainService.getStreamUri();
                                    // The URI picks the art source: a content URI uses the
                                    // service's album id against the media store album art table,
                                    // a file URI reads the picture embedded in the file, and the
                                    // marker URI uses the album art id below. Any other scheme
                                    // leaves albumArt unchanged.
                                    if (!currentUri.toString().equals("one://one")) {
                                        if (currentUri.getScheme().equals("content")) {
                                            final Uri artworkUri = Uri.parse("content://media/external/audio/albumart");
                                            final ContentResolver resolver = getContentResolver();
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            // A sample size of 1 decodes the image at full
                                            // resolution.
                                            options.inSampleSize = 1;
                                            final Uri albumArtPathUri = ContentUris.withAppendedId(artworkUri, mainService.getAlbumId());
                                            try {
                                                InputStream inputStream = resolver.openInputStream(albumArtPathUri);
                                                albumArt = BitmapFactory.decodeStream(inputStream, null, options);
                                                inputStream.close();
                                            } catch (Exception exception) {
                                                // Any failure opening or decoding, such as an album
                                                // without an art entry, clears albumArt instead of
                                                // keeping the previous song's picture.
                                                albumArt = null;
                                            }
                                        } else if (currentUri.getScheme().equals("file")) {
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            options.inSampleSize = 1;
                                            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                                            try {
                                                metaRetriever.setDataSource(currentUri.getPath());
                                            } catch (Exception e) {}
                                            // For a file with no embedded picture this returns
                                            // null, and art.length then throws inside the try
                                            // below, so albumArt becomes null.
                                            byte[] art = metaRetriever.getEmbeddedPicture();
                                            // Released right after reading, since the byte array
                                            // no longer needs the retriever.
                                            metaRetriever.release();
                                            try {
                                                albumArt = BitmapFactory.decodeByteArray(art, 0, art.length, options);
                                            } catch (Exception e) {
                                                albumArt = null;
                                            }
                                        }
                                    } else {
                                        // Marker-URI branch: the lookup uses getAlbumArtId, not
                                        // the getAlbumId used for content streams.
                                        final Uri artworkUri = Uri.parse("content://media/external/audio/albumart");
                                        final ContentResolver resolver = getContentResolver();
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.inSampleSize = 1;
                                        final Uri albumArtPathUri = ContentUris.withAppendedId(artworkUri, mainService.getAlbumArtId());
                                        try {
                                            InputStream inputStream = resolver.openInputStream(albumArtPathUri);
                                            albumArt = BitmapFactory.decodeStream(inputStream, null, options);
                                            inputStream.close();
                                        } catch (Exception exception) {
                                            albumArt = null;
                                        }
                                    }
                                }
                            }catch (Exception e){}
                    }
                    }
                });
            }
        };
        // First run at once, then every 100 ms; only onDestroy cancels the timer, so it keeps
        // ticking while the activity is stopped, with serviceBound false.
        timer.schedule(updateTask, 0L, 100);
    }

    /**
     * Receives MainService through its local binder; onStart binds it and onStop unbinds it.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            try {
            // The cast only succeeds for MainService's in-process LocalBinder; if it fails,
            // mainService stays unset and the reads below throw into their catch.
            MainService.LocalBinder service = (MainService.LocalBinder) iBinder;
            mainService = service.getService();
            }catch (Exception e){}
            try {
            singlePressAction = mainService.getHeadset1Press();
            doublePressAction = mainService.getHeadset2Press();
            triplePressAction = mainService.getHeadset3Press();
            headsetControlsEnabled = mainService.isHeadsetControls();
            headsetControlsCheckBox.setChecked(headsetControlsEnabled);
            // Each code maps to a label string; a code outside 1 to 3 leaves the label with its
            // layout text.
            if (singlePressAction == 1){
                singlePressValue.setText(getResources().getString(R.string.playpause));
            }else if (singlePressAction == 2){
                singlePressValue.setText(getResources().getString(R.string.nextsong));
            }else if (singlePressAction == 3){
                singlePressValue.setText(getResources().getString(R.string.previoussong));
            }
            if (doublePressAction == 1){
                doublePressValue.setText(getResources().getString(R.string.playpause));
            }else if (doublePressAction == 2){
                doublePressValue.setText(getResources().getString(R.string.nextsong));
            }else if (doublePressAction == 3){
                doublePressValue.setText(getResources().getString(R.string.previoussong));
            }
            if (triplePressAction == 1){
                triplePressValue.setText(getResources().getString(R.string.playpause));
            }else if (triplePressAction == 2){
                triplePressValue.setText(getResources().getString(R.string.nextsong));
            }else if (triplePressAction == 3){
                triplePressValue.setText(getResources().getString(R.string.previoussong));
            }
            }catch (Exception e){}
            // Set whether or not the reads above succeeded, which lets the polling task start.
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Called when the service's process goes away unexpectedly, not on unbindService;
            // onStop clears the flag for normal unbinds.
            serviceBound = false;
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Starting the service as well as binding it keeps MainService running after onStop
            // unbinds.
            serviceIntent = new Intent(this, MainService.class);
            startService(serviceIntent);
            // Skips a second bind while the flag says a connection is active.
            if(serviceBound == false) {
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }catch (Exception e){

        }
    }

    @Override
    public void onStop() {
        try {
            // Unbinding a connection that is not registered throws, which the catch absorbs; in
            // that case the flag is left as it was.
            unbindService(serviceConnection);
            serviceBound = false;
        }catch (Exception e){}
        super.onStop();
    }

    @Override
    public void onDestroy() {
        try {
            // Stops the polling; without this the Timer thread would keep posting to the handler
            // after the activity is gone.
            timer.cancel();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Zero for both animations suppresses the transition when leaving this screen.
            overridePendingTransition(0, 0);
        } catch (Exception e) {
        }
    }
    public void backClicked(View v) {
        finish();
    }
    public void onResume() {
        // Applied on every resume, so a theme changed elsewhere shows when the user returns.
        applyTheme();
        super.onResume();
    }
    public void applyTheme() {
        try {
            // An unset theme defaults to five, and unknown names, including first and third, get
            // z1bk. Theme fourth keeps the current background when customwall.png is absent from
            // .elite on external storage.
            theme = themePreferences.getString("theme", "five");
            if (theme.equals("second")) {
                rootLayout.setBackground(getResources().getDrawable(R.drawable.z2bk));
            } else if (theme.equals("fourth")) {
                java.io.File imgFile = new java.io.File(Environment.getExternalStorageDirectory().toString() + "/.elite/customwall.png");
                if (imgFile.exists()) {
                    Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    rootLayout.setBackground(new BitmapDrawable(myBitmap));
                }
            }else if (theme.equals("five")){
                rootLayout.setBackground(getResources().getDrawable(R.drawable.z5bk));
            } else if (theme.equals("six")) {
                rootLayout.setBackground(getResources().getDrawable(R.drawable.z6bk));
            } else if (theme.equals("seven")) {
                rootLayout.setBackground(getResources().getDrawable(R.drawable.z7bk));
            } else if (theme.equals("eight")) {
                rootLayout.setBackground(getResources().getDrawable(R.drawable.z8bk));
            } else if (theme.equals("nine")) {
                rootLayout.setBackground(getResources().getDrawable(R.drawable.z9bk));
            } else if (theme.equals("ten")) {
                rootLayout.setBackground(getResources().getDrawable(R.drawable.z10bk));
            } else {
                rootLayout.setBackground(getResources().getDrawable(R.drawable.z1bk));
            }
        } catch (Exception e) {
        }
    }
    public void onSinglePressClicked(View v){
        try {
            final RadioGroup radioGroup = (RadioGroup) LayoutInflater.from(this)
                    .inflate(R.layout.headsetcontrolschooser, null);
            // The dialog is shown and pre-checked before the listener is attached, so pre-checking
            // does not call the listener and close the dialog at once.
            android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
            dialogBuilder.setTitle(getResources().getString(R.string.singlepress));
            dialogBuilder.setView(radioGroup);
            final android.support.v7.app.AlertDialog dialog = dialogBuilder.show();
            try {
                // Radio children are in action order, so code n checks child n minus 1; code 2
                // checks the second button.
                if (singlePressAction == 1){
                    RadioButton radioButton = (RadioButton)radioGroup.getChildAt(0);
                    radioButton.setChecked(true);
                }else if (singlePressAction == 2){
                    RadioButton radioButton = (RadioButton)radioGroup.getChildAt(1);
                    radioButton.setChecked(true);
                }else if (singlePressAction == 3){
                    RadioButton radioButton = (RadioButton)radioGroup.getChildAt(2);
                    radioButton.setChecked(true);
                }
                }catch (Exception e){}
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    try {
                        // Only a change of checked button reaches here; tapping the option that is
                        // already checked leaves the dialog open.
                        if (i == R.id.playpause) {
                            setSinglePressAction(1);
                        } else if (i == R.id.nextsong) {
                            setSinglePressAction(2);
                        } else if (i == R.id.previoussong) {
                            setSinglePressAction(3);
                        }
                        // The dialog closes after any change, even for an id outside the three
                        // cases, where nothing is saved.
                        dialog.cancel();
                    }catch (Exception e){}
                }
            });

        }catch (Exception e){}
    }
    /**
     * Same flow as the single-press dialog, with the double-press title, current code and setter.
     */
    public void onDoublePressClicked(View v){
        try {
            final RadioGroup radioGroup = (RadioGroup) LayoutInflater.from(this)
                    .inflate(R.layout.headsetcontrolschooser, null);
            android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
            dialogBuilder.setTitle(getResources().getString(R.string.doublepress));
            dialogBuilder.setView(radioGroup);
            final android.support.v7.app.AlertDialog dialog = dialogBuilder.show();
            try {
            if (doublePressAction == 1){
                RadioButton radioButton = (RadioButton)radioGroup.getChildAt(0);
                radioButton.setChecked(true);
            }else if (doublePressAction == 2){
                RadioButton radioButton = (RadioButton)radioGroup.getChildAt(1);
                radioButton.setChecked(true);
            }else if (doublePressAction == 3){
                RadioButton radioButton = (RadioButton)radioGroup.getChildAt(2);
                radioButton.setChecked(true);
            }
            }catch (Exception e){}
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    try {
                        if (i == R.id.playpause) {
                            setDoublePressAction(1);
                        } else if (i == R.id.nextsong) {
                            setDoublePressAction(2);
                        } else if (i == R.id.previoussong) {
                            setDoublePressAction(3);
                        }
                        dialog.cancel();
                    }catch (Exception e){}
                }
            });

        }catch (Exception e){}
    }
    /**
     * Same flow as the single-press dialog, with the triple-press title, current code and setter.
     */
    public void onTriplePressClicked(View v){
        try {
            final RadioGroup radioGroup = (RadioGroup) LayoutInflater.from(this)
                    .inflate(R.layout.headsetcontrolschooser, null);
            android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
            dialogBuilder.setTitle(getResources().getString(R.string.triplepress));
            dialogBuilder.setView(radioGroup);
            final android.support.v7.app.AlertDialog dialog = dialogBuilder.show();
            try {
            if (triplePressAction == 1){
                RadioButton radioButton = (RadioButton)radioGroup.getChildAt(0);
                radioButton.setChecked(true);
            }else if (triplePressAction == 2){
                RadioButton radioButton = (RadioButton)radioGroup.getChildAt(1);
                radioButton.setChecked(true);
            }else if (triplePressAction == 3){
                RadioButton radioButton = (RadioButton)radioGroup.getChildAt(2);
                radioButton.setChecked(true);
            }
            }catch (Exception e){}
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    try {
                        if (i == R.id.playpause) {
                            setTriplePressAction(1);
                        } else if (i == R.id.nextsong) {
                            setTriplePressAction(2);
                        } else if (i == R.id.previoussong) {
                            setTriplePressAction(3);
                        }
                        dialog.cancel();
                    }catch (Exception e){}
                }
            });

        }catch (Exception e){}
    }
    public void onHeadsetControlsClicked(View v){
        try {
            // The flag and checkbox change before the service call; if mainService is not bound
            // yet, the call throws into the catch after the checkbox has already flipped.
            headsetControlsEnabled = !headsetControlsEnabled;
            headsetControlsCheckBox.setChecked(headsetControlsEnabled);
            mainService.setHeadsetControls(headsetControlsEnabled);
        }catch (Exception e){}
    }
    /**
     * Updates the field, then the label, then MainService, which keeps the value that
     * onServiceConnected reads back on the next connection. A code outside 1 to 3 updates the
     * field and the service but not the label.
     */
    public void setSinglePressAction(int action){
        try {
            singlePressAction = action;
            if (singlePressAction == 1){
                singlePressValue.setText(getResources().getString(R.string.playpause));
            }else if (singlePressAction == 2){
                singlePressValue.setText(getResources().getString(R.string.nextsong));
            }else if (singlePressAction == 3){
                singlePressValue.setText(getResources().getString(R.string.previoussong));
            }
            mainService.setHeadset1Press(singlePressAction);
        }catch (Exception e){}
    }
    /**
     * Same steps as setSinglePressAction, for the double-press label and the service's second
     * press setting.
     */
    public void setDoublePressAction(int action){
        try {
            doublePressAction = action;
            if (doublePressAction == 1){
                doublePressValue.setText(getResources().getString(R.string.playpause));
            }else if (doublePressAction == 2){
                doublePressValue.setText(getResources().getString(R.string.nextsong));
            }else if (doublePressAction == 3){
                doublePressValue.setText(getResources().getString(R.string.previoussong));
            }
            mainService.setHeadset2Press(doublePressAction);
        }catch (Exception e){}
    }
    /**
     * Same steps as setSinglePressAction, for the triple-press label and the service's third press
     * setting.
     */
    public void setTriplePressAction(int action){
        try {
            triplePressAction = action;
            if (triplePressAction == 1){
                triplePressValue.setText(getResources().getString(R.string.playpause));
            }else if (triplePressAction == 2){
                triplePressValue.setText(getResources().getString(R.string.nextsong));
            }else if (triplePressAction == 3){
                triplePressValue.setText(getResources().getString(R.string.previoussong));
            }
            mainService.setHeadset3Press(triplePressAction);
        }catch (Exception e){}
    }
}
