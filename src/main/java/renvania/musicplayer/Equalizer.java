/*
 * Shows and edits the audio effects held by a bound MainService: per-band equalizer levels,
 * presets, bass boost, virtualizer and left/right channel balance. onStart starts and binds the
 * service, and onServiceConnected reads the band count, level range, centre frequencies and preset
 * names, builds one inflated seek-bar column per band, and only then sets serviceBound, which
 * every listener and the poll loop check before touching the service. User changes go straight to
 * service setters. A Timer fires every 100 ms and posts a main-thread pass that re-reads each
 * value from the service, updates only the controls whose cached field differs, and reloads album
 * art when the song or stream URI changes.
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
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import renvania.elite.music.R;

public class Equalizer extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener {

    private ServiceConnection serviceConnection;
    MainService service;
    boolean serviceBound = false;
    Intent serviceIntent;

    Spinner presetSpinner;
    ArrayAdapter<String> presetAdapter;

    /**
     * Number of presets reported by the service; the spinner holds one extra entry after them, so
     * index presetCount is the "Custom" item.
     */
    int presetCount = 0;
    String[] presetNames;
    boolean eqEnabled = false;
    /**
     * Index of the active preset; -1 is stored when the user picks "Custom", and any value outside
     * 0..presetCount-1 selects the "Custom" entry.
     */
    int currentPreset = 0;
    int bandCount = 0;
    int[] bandFrequencies;
    /**
     * Two entries read from the service, index 0 the lowest band level and index 1 the highest;
     * every level/progress conversion divides by their difference.
     */
    short[] bandLevelRange;
    /**
     * Last band levels seen from the service, one per band; the poll loop compares against these
     * so a seek bar is only moved when the service value changes.
     */
    short[] bandLevels;

    boolean bassEnabled = false;
    short bassStrength = 0;

    boolean virtualizerEnabled = false;
    short virtualizerStrength = 0;

    int balance = 0;

    LinearLayout bandContainer;
    LinearLayout[] bandViews;
    VerticalSeekBar[] bandSeekBars;
    TextView[] frequencyLabels;
    TextView[] levelLabels;
    LayoutInflater inflater;
    Switch eqSwitch, bassSwitch, virtualizerSwitch;
    SeekBar bassSeekBar, virtualizerSeekBar, balanceSeekBar;
    TextView bassTitle, virtualizerTitle, balanceTitle, bassValue, virtualizerValue, balanceValue;
    ImageView balanceReset;
    Timer timer;
    Handler handler;
    TimerTask updateTask;
    Typeface typeface;

    int userType = 0;
    int appStartCount = 0;

    Uri currentUri;
    Bitmap albumArt;
    long currentSongId = -1;

    LinearLayout rootLayout, headerLayout;
    String theme = "first";
    int albumIndex = 0;
    boolean artLoaded = false;
    boolean playingStream = false;


    SharedPreferences themePrefs;
    SharedPreferences settings;
    SharedPreferences.Editor settingsEditor;

    boolean keepScreenOn = false;

    /**
     * Sets the root layout background from the "theme" preference; called from onResume so a theme
     * changed on another screen shows when this one returns to the front.
     */
    public void applyTheme()
    {
        try
        {
            // With no stored value the "five" background is used; any string not matched below,
            // including "first", falls to the last branch.
            theme = themePrefs.getString("theme", "five");

            if (theme.equals("second"))
            {
                rootLayout.setBackground(getResources().getDrawable(R.drawable.z2bk));
            }
            else if (theme.equals("fourth"))
            {
                // A user-chosen wallpaper file under external storage; if it is absent the current
                // background is left unchanged.
                File file = new File(Environment.getExternalStorageDirectory().toString() + "/.elite/customwall.png");
                if(file.exists())
                {
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    Drawable d = new BitmapDrawable(bitmap);
                    rootLayout.setBackground(d);
                }
            }
            else if (theme.equals("five"))
            {
                rootLayout.setBackground(getResources().getDrawable(R.drawable.z5bk));
            }
            else if (theme.equals("six"))
            {
                rootLayout.setBackground(getResources().getDrawable(R.drawable.z6bk));
            }
            else if (theme.equals("seven"))
            {
                rootLayout.setBackground(getResources().getDrawable(R.drawable.z7bk));
            }
            else if (theme.equals("eight"))
            {
                rootLayout.setBackground(getResources().getDrawable(R.drawable.z8bk));
            }
            else if (theme.equals("nine"))
            {
                rootLayout.setBackground(getResources().getDrawable(R.drawable.z9bk));
            }
            else if (theme.equals("ten"))
            {
                rootLayout.setBackground(getResources().getDrawable(R.drawable.z10bk));
            }
            else
            {
                // Fallback for every value not named above.
                rootLayout.setBackground(getResources().getDrawable(R.drawable.z1bk));
            }
        }
        catch(Exception e)
        {

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equalizer);

        try
        {
            // Uri.parse does not validate, so this yields the marker value compared against in the
            // poll loop.
            currentUri = Uri.parse("one://one");
        }
        catch(Exception ex){}

        rootLayout = (LinearLayout)findViewById(R.id.root);
        headerLayout = (LinearLayout) findViewById(R.id.header);

        try
        {
            // Theme preferences are read here but applied in onResume, so a change is picked up
            // each time the activity resumes.
            themePrefs = this.getApplicationContext().getSharedPreferences("themesettings", MODE_PRIVATE);
        }
        catch(Exception e){}

        try
        {
            settings = this.getApplicationContext().getSharedPreferences("mysettings", MODE_PRIVATE);
            settingsEditor = settings.edit();
            // When set, FLAG_KEEP_SCREEN_ON below stops the display from sleeping while this
            // window is visible.
            keepScreenOn = settings.getBoolean("keepscreenon", false);
            userType = settings.getInt("usertype", 0);
            appStartCount = settings.getInt("appstartcount", 0);
        }
        catch(Exception ex){}

        try
        {
            if(keepScreenOn)
            {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
        catch(Exception ex){}

        bandContainer = (LinearLayout) findViewById(R.id.eqframe);
        inflater = LayoutInflater.from(this);

        eqSwitch = (Switch) findViewById(R.id.eq_switch);
        presetSpinner = (Spinner) findViewById(R.id.eqpresetspinner);
        // After asking the service to switch the equalizer, the switch is set from what the
        // service reports, so a refused change snaps back; setChecked with an unchanged value
        // fires no second callback.
        eqSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                try
                {
                    if(serviceBound)
                    {
                        // Skipped before binding, so early toggles change only the switch; the
                        // poll loop later resets it to the service state.
                        service.setEqEnabled(isChecked);
                        eqEnabled = service.isEqEnabled();
                        eqSwitch.setChecked(eqEnabled);
                    }
                }
                catch(Exception ex){}
            }
        });

        bassSwitch = (Switch) findViewById(R.id.bb_switch);
        bassSeekBar = (SeekBar) findViewById(R.id.bbsb);
        bassValue = (TextView) findViewById(R.id.bbvalue);

        try
        {
            // Runs before the listener below is attached and while unbound, so this only shows the
            // default 0 and does not reach the service.
            bassSeekBar.setProgress(bassStrength / 100);
            bassValue.setText(Integer.toString(bassStrength/100));

        }
        catch(Exception ex){}
        bassSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                try
                {
                    if(serviceBound)
                    {
                        service.setBassBoostEnabled(isChecked);
                        bassEnabled = service.isBassBoostEnabled();
                        bassSwitch.setChecked(bassEnabled);
                    }
                }
                catch(Exception ex){}
            }
        });

        // Not gated by fromUser, so setProgress calls from the poll loop or the reset button also
        // pass the value to the service.
        bassSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                try
                {
                    if(serviceBound)
                    {
                        // The seek bar works in hundreds of strength units: progress 5 becomes
                        // strength 500 and the label shows 5; the short cast holds progress up to
                        // 327.
                        bassStrength = (short)(progress*100);
                        service.setBassBoostStrength(bassStrength);
                        bassValue.setText(Integer.toString(bassStrength/100));
                    }
                }
                catch(Exception ex){}
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        virtualizerSwitch = (Switch) findViewById(R.id.vr_switch);
        virtualizerSeekBar = (SeekBar) findViewById(R.id.vrsb);
        virtualizerValue = (TextView) findViewById(R.id.vrvalue);

        try
        {
            virtualizerSeekBar.setProgress(virtualizerStrength / 100);
            virtualizerValue.setText(Integer.toString(virtualizerStrength / 100));
        }
        catch(Exception ex){}

        virtualizerSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                try
                {
                    if(serviceBound)
                    {
                        service.setVirtualizerEnabled(isChecked);
                        virtualizerEnabled = service.isVirtualizerEnabled();
                        virtualizerSwitch.setChecked(virtualizerEnabled);
                    }
                }
                catch(Exception ex){}
            }
        });
        virtualizerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                try
                {
                    if(serviceBound)
                    {
                        virtualizerStrength = (short) (progress*100);
                        service.setVirtualizerStrength(virtualizerStrength);
                        virtualizerValue.setText(Integer.toString(virtualizerStrength/100));
                    }
                }
                catch(Exception ex){}
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        balanceReset = (ImageView) findViewById(R.id.cbreset);
        balanceSeekBar = (SeekBar) findViewById(R.id.cbsb);
        balanceValue = (TextView) findViewById(R.id.cbvalue);

        // Balance runs from -100 to 100, the seek bar from 0 to 200
        try
        {
            balanceSeekBar.setProgress(balance + 100);
            balanceValue.setText(Integer.toString(balance));
        }
        catch(Exception ex){}
        // Resets balance to centre; setProgress(100) also fires the balance seek-bar listener,
        // which sends the same 0 to the service a second time.
        balanceReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(serviceBound)
                {
                    balance = 0;
                    service.setChannelBalance(balance);
                    balanceSeekBar.setProgress(balance + 100);
                    balanceValue.setText(Integer.toString(balance));
                }
            }
        });

        balanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                try
                {
                    if(serviceBound)
                    {
                        // Progress 0..200 maps to balance -100..100: progress 150 gives 50,
                        // progress 0 gives -100.
                        balance = progress-100;
                        service.setChannelBalance(balance);
                        balanceValue.setText(Integer.toString(balance));
                    }
                }
                catch(Exception ex){}
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        bassTitle = (TextView) findViewById(R.id.bbtitle);
        virtualizerTitle = (TextView) findViewById(R.id.vrtitle);
        balanceTitle = (TextView) findViewById(R.id.cbtitle);

        try
        {
            // The font is kept in a field because the band labels built later in
            // onServiceConnected use it too; if loading fails they keep the default font.
            typeface  = Typeface.createFromAsset(getAssets(), "fonts/ubuntu.ttf");
            bassTitle.setTypeface(typeface);
            virtualizerTitle.setTypeface(typeface);
            balanceTitle.setTypeface(typeface);
            bassValue.setTypeface(typeface);
            virtualizerValue.setTypeface(typeface);
            balanceValue.setTypeface(typeface);
        }
        catch (Exception ex)
        {

        }

        // Polls the service every 100 ms and syncs the controls with its state
        timer = new Timer();
        // Created on the main thread, so runnables posted to it run on the UI thread; the Timer
        // thread itself must not touch views.
        handler = new Handler();
        updateTask = new TimerTask() {
            @Override
            public void run() {

                // Each block below has its own try so a failure reading one setting does not stop
                // the others from syncing.
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        if(serviceBound)
                        {
                            try{
                                // A song change is detected either by a new song id or by a
                                // different stream URI string; either one resets the art state and
                                // reloads the picture.
                                if(currentSongId!=service.getCurrentSongId()||!currentUri.toString().equals(service.getStreamUri().toString()))
                                {
                                    artLoaded = false;

                                    currentSongId = service.getCurrentSongId();
                                    currentUri = service.getStreamUri();
                                    playingStream = service.isPlayingStream();

                                    // Any real URI takes the scheme-based branches; the marker URI
                                    // loads art by getAlbumArtId instead of getAlbumId.
                                    if(!currentUri.toString().equals("one://one")) {
                                        if (currentUri.getScheme().equals("content"))
                                        {
                                            Uri uri = Uri.parse("content://media/external/audio/albumart");
                                            ContentResolver res = getContentResolver();
                                            InputStream in;
                                            BitmapFactory.Options opts = new BitmapFactory.Options();
                                            // inSampleSize 2 decodes at half width and half
                                            // height, a quarter of the pixels.
                                            opts.inSampleSize = 2;
                                            Uri artUri = ContentUris.withAppendedId(uri, service.getAlbumId());
                                            try {
                                                in = res.openInputStream(artUri);
                                                albumArt = BitmapFactory.decodeStream(in, null, opts);
                                                in.close();

                                            }
                                            catch (Exception e)
                                            {
                                                albumArt = null;
                                            }
                                        }
                                        else if(currentUri.getScheme().equals("file"))
                                        {
                                            BitmapFactory.Options opts = new BitmapFactory.Options();
                                            opts.inSampleSize = 2;
                                            byte[] artBytes;
                                            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                                            try {
                                                // If the data source cannot be set,
                                                // getEmbeddedPicture is still called; a null result
                                                // makes artBytes.length throw, and the catch below
                                                // leaves albumArt null.
                                                mmr.setDataSource(currentUri.getPath());
                                            }
                                            catch(Exception ex){}
                                            artBytes = mmr.getEmbeddedPicture();
                                            mmr.release();
                                            try {
                                                albumArt = BitmapFactory.decodeByteArray(artBytes, 0, artBytes.length, opts);

                                            }
                                            catch (Exception e)
                                            {
                                                albumArt = null;
                                            }
                                        }
                                    }
                                    else
                                    {
                                        Uri uri = Uri.parse("content://media/external/audio/albumart");
                                        ContentResolver res = getContentResolver();
                                        InputStream in;
                                        BitmapFactory.Options opts = new BitmapFactory.Options();
                                        opts.inSampleSize = 2;
                                        // Same album-art content URI as the content branch, but
                                        // keyed by the service's album-art id.
                                        Uri artUri = ContentUris.withAppendedId(uri, service.getAlbumArtId());
                                        try {
                                            in = res.openInputStream(artUri);
                                            albumArt = BitmapFactory.decodeStream(in, null, opts);
                                            in.close();
                                        }
                                        catch (Exception e)
                                        {
                                            albumArt = null;
                                        }
                                    }
                                }
                            }
                            catch(Exception ex){}

                            try
                            {
                                // Only changed values are written back to the controls, so the 100
                                // ms poll does not keep resetting widgets the user is touching.
                                if(eqEnabled!=service.isEqEnabled())
                                {
                                    eqEnabled = service.isEqEnabled();
                                    eqSwitch.setChecked(eqEnabled);
                                }
                            }
                            catch(Exception ex)
                            {

                            }

                            try
                            {
                                // Keeps the spinner on the service's preset when it changes
                                // elsewhere; -1 or any out-of-range value selects the trailing
                                // "Custom" entry.
                                if(currentPreset!=service.getCurrentPreset())
                                {
                                    currentPreset = service.getCurrentPreset();
                                    if(currentPreset>=0 && currentPreset<presetCount)
                                    {
                                        presetSpinner.setSelection(currentPreset);
                                    }
                                    else
                                    {
                                        // Selecting a position programmatically can fire
                                        // onItemSelected, which then sends that preset or the
                                        // cached band levels back to the service.
                                        presetSpinner.setSelection(presetCount);
                                    }
                                }
                            }catch(Exception ex){}

                            try
                            {
                                for (int i=0; i < bandCount; i++)
                                {
                                    // getBandLevel is called twice per changed band, once to
                                    // compare and once to store.
                                    if(bandLevels[i]!=service.getBandLevel((short)i))
                                    {
                                        bandLevels[i] = service.getBandLevel((short) i);
                                        // Same conversion as in onServiceConnected: with a range
                                        // of -1500..1500, level 600 gives 600*20/3000 = 4 and
                                        // progress 14; integer division truncates, so 700 also
                                        // shows 4.
                                        int level = bandLevels[i]*20 / (bandLevelRange[1] - bandLevelRange[0]);
                                        bandSeekBars[i].setProgress(level + 10);
                                        levelLabels[i].setText(Integer.toString(level));
                                    }
                                }
                            }catch(Exception ex){}

                            try
                            {
                                if(bassEnabled!=service.isBassBoostEnabled())
                                {
                                    bassEnabled = service.isBassBoostEnabled();
                                    bassSwitch.setChecked(bassEnabled);
                                }
                            }catch(Exception ex)
                            {

                            }

                            try
                            {
                                // Bass strength is shown divided by 100, so strength 450 puts the
                                // bar at 4.
                                if(bassStrength!=service.getBassBoostStrength())
                                {
                                    bassStrength = service.getBassBoostStrength();
                                    bassSeekBar.setProgress(bassStrength / 100);
                                    bassValue.setText(Integer.toString(bassStrength / 100));
                                }
                            }
                            catch(Exception ex)
                            {

                            }

                            try
                            {
                                if(virtualizerEnabled!=service.isVirtualizerEnabled())
                                {
                                    virtualizerEnabled = service.isVirtualizerEnabled();
                                    virtualizerSwitch.setChecked(virtualizerEnabled);
                                }
                            }catch(Exception ex)
                            {

                            }

                            try
                            {
                                if(virtualizerStrength!=service.getVirtualizerStrength())
                                {
                                    virtualizerStrength = service.getVirtualizerStrength();
                                    virtualizerSeekBar.setProgress(virtualizerStrength / 100);
                                    virtualizerValue.setText(Integer.toString(virtualizerStrength / 100));
                                }
                            }
                            catch(Exception ex)
                            {

                            }

                            try
                            {
                                // The service balance is shifted by 100 into seek-bar progress, so
                                // -30 becomes progress 70.
                                if(balance!=service.getChannelBalance())
                                {
                                    balance = service.getChannelBalance();
                                    balanceSeekBar.setProgress(balance + 100);
                                    balanceValue.setText(Integer.toString(balance));
                                }
                            }
                            catch(Exception ex)
                            {

                            }
                        }
                    }
                });
            }
        };
        // First run is immediate, then every 100 ms until onDestroy cancels the timer; runs before
        // binding do nothing because serviceBound is false.
        timer.schedule(updateTask, 0, 100);

        // Built here but bound in onStart; each connection rebuilds the band views, so
        // reconnecting after onStop does not duplicate them.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {

                try
                {
                    // The cast assumes the binder comes from MainService running in this process;
                    // on failure service stays as before and the band setup below fails into its
                    // catch.
                    MainService.LocalBinder localBinder = (MainService.LocalBinder)binder;
                    service = localBinder.getService();
                }
                catch(Exception ex){}

                try
                {
                    // All per-band arrays are sized from this count, and the poll loop and
                    // listeners index them by band number, so they must be rebuilt together.
                    bandCount = service.getBandCount();
                    bandLevelRange = service.getBandLevelRange();

                    bandFrequencies = new int[bandCount];
                    bandLevels = new short[bandCount];
                    bandViews = new LinearLayout[bandCount];
                    bandSeekBars = new VerticalSeekBar[bandCount];
                    frequencyLabels = new TextView[bandCount];
                    levelLabels = new TextView[bandCount];

                    // Clears columns from an earlier connection before adding new ones.
                    bandContainer.removeAllViews();
                    for(int i=0; i<bandCount; i++)
                    {
                        // The divided value is treated as Hz by the labels below.
                        bandFrequencies[i] = service.getBandCenterFreq(i)/1000;
                        bandLevels[i] = service.getBandLevel((short) i);
                        bandViews[i] = (LinearLayout) inflater.inflate(R.layout.eqseekbarlayout, null);
                        bandSeekBars[i] = (VerticalSeekBar) bandViews[i].getChildAt(1);
                        frequencyLabels[i] = (TextView) bandViews[i].getChildAt(2);
                        levelLabels[i] = (TextView) bandViews[i].getChildAt(0);
                        // The tag carries the band index into the shared onProgressChanged handler
                        // in this activity, which parses it back with toString.
                        bandSeekBars[i].setTag(i);
                        bandSeekBars[i].setOnSeekBarChangeListener(Equalizer.this);
                        final String f;
                        if(bandFrequencies[i]>=1000)
                        {
                            // Values of 1000 Hz and up are shown in kHz to one decimal, truncated:
                            // 3600 gives 36 then 3.6 Khz, and 14000 gives 14.0 Khz; smaller values
                            // show whole Hz, such as 910 Hz.
                            f = Float.toString((float)(bandFrequencies[i]/100)/(float)10) + " Khz";
                        }
                        else {
                            f = Integer.toString(bandFrequencies[i]) + " Hz";
                        }
                        frequencyLabels[i].setText(f);
                        // Band levels are shown on a -10..10 scale, the seek bar runs 0..20
                        int level = bandLevels[i]*20 / (bandLevelRange[1] - bandLevelRange[0]);
                        levelLabels[i].setText(Integer.toString(level));
                        bandSeekBars[i].setProgress(level + 10);
                        bandContainer.addView(bandViews[i]);
                        try
                        {
                            frequencyLabels[i].setTypeface(typeface);
                            levelLabels[i].setTypeface(typeface);
                        }
                        catch (Exception ex){}
                    }
                }
                catch(Exception ex){}

                try
                {
                    // The names array has presetCount + 1 slots so "Custom" can sit at index
                    // presetCount; with 5 presets they fill 0..4 and "Custom" is at 5.
                    presetCount = service.getPresetCount();
                    presetNames = new String[presetCount+1];
                    for(short i=0; i<presetCount; i++)
                    {
                        presetNames[i] = service.getPresetName(i);
                    }
                    presetNames[presetCount] = "Custom";
                    currentPreset = service.getCurrentPreset();
                    presetAdapter = new ArrayAdapter<>(getBaseContext(), R.layout.spinner_item, presetNames);
                    presetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    presetSpinner.setAdapter(presetAdapter);
                    if(currentPreset>=0 && currentPreset<presetCount)
                    {
                        presetSpinner.setSelection(currentPreset);
                    }
                    else
                    {
                        presetSpinner.setSelection(presetCount);
                    }

                    presetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                            try
                            {
                                // Choosing "Custom" re-sends the cached band levels to the service
                                // and marks the preset as -1; any other position applies that
                                // preset by index.
                                if(position==presetCount)
                                {
                                    currentPreset = -1;
                                    for(int i=0; i<bandCount; i++)
                                        service.setBandLevel((short) i, bandLevels[i]);
                                }
                                else {
                                    currentPreset = position;
                                    service.setPreset((short) currentPreset);
                                }
                                // Re-selecting the same position does not normally fire
                                // onItemSelected again, so this does not loop.
                                presetSpinner.setSelection(position);
                            }
                            catch(Exception ex){}

                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                }
                catch(Exception ex){}
                // Set last, after arrays, views and the spinner exist, so listeners and the poll
                // loop never see a half-built band list; it stays true even if a step above
                // failed.
                serviceBound = true;

            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

                // Stops listeners and the poll loop from calling the service until it reconnects.
                serviceBound = false;
            }
        };
    }

    @Override
    public void onDestroy()
    {
        try
        {
            // Stops the 100 ms poll; without this the Timer thread would keep posting to views of
            // a destroyed activity.
            timer.cancel();
        }
        catch(Exception ex){}

        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        try
        {
            // Zero animation resources turn off the transition animation when leaving this screen.
            overridePendingTransition(0, 0);
        }
        catch(Exception e){}
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        try
        {
            // The band index comes from the tag set when the column was built.
            int band = Integer.parseInt(seekBar.getTag().toString());
            // fromUser keeps the setProgress calls from onServiceConnected and the poll loop from
            // sending levels back to the service.
            if(serviceBound && fromUser)
            {
                // Inverse of the level-to-progress mapping: with a range of -1500..1500, progress
                // 14 gives 3000*14/20 - 1500 = 600.
                short level = (short) (((bandLevelRange[1] - bandLevelRange[0]) * progress) / 20 + bandLevelRange[0]);
                service.setBandLevel((short) band, level);
                // Shows the level on the -10..10 scale: -1500*20/3000 + 14 = 4.
                levelLabels[band].setText(Integer.toString(((bandLevelRange[0] * 20) / (bandLevelRange[1] - bandLevelRange[0])) + progress));
            }
        }catch(Exception ex){}
    }

    @Override
    public void onResume()
    {
        // Applied before super.onResume on every resume so the background follows the latest saved
        // theme.
        applyTheme();
        super.onResume();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        try
        {
            serviceIntent = new Intent(this, MainService.class);
            // Starting as well as binding lets the service keep running after onStop unbinds.
            this.startService(serviceIntent);
            // Binding is skipped when still connected; onStop clears the flag, so a normal
            // stop/start cycle binds again.
            if(!serviceBound) {
                this.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        catch(Exception e)
        {

        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStop()
    {
        try
        {
            // Unbinding does not trigger onServiceDisconnected, so the flag is cleared here; if
            // unbind throws, it keeps its value.
            this.unbindService(serviceConnection);
            serviceBound = false;

        }
        catch(Exception e)
        {

        }
        super.onStop();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
