/*
 * Shows an About screen with the app's version, a grid of store links built from three parallel
 * arrays, and a menu that opens mail compose screens. Other handlers, wired up from the layout,
 * open store pages or web links through ACTION_VIEW intents. The screen starts and binds
 * MainService in onStart and unbinds in onStop. While it is bound, a Timer posts a check to the
 * main thread every 100 ms that reloads the album art bitmap whenever the service's song id or
 * stream URI changes. The background is chosen in onResume from the theme preferences.
 */
package renvania.musicplayer;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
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
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import renvania.elite.music.R;

public class About extends AppCompatActivity {
    /**
     * Set by the service connection from the binder; stays null until a connection is reported, so
     * every use is inside a try block.
     */
    MainService service;
    /**
     * Gates the timer tick: the art check only runs while this is true, and it is set and cleared
     * by the connection callbacks and by onStop.
     */
    boolean serviceBound = false;
    Intent serviceIntent;
    Timer timer;
    Handler handler;
    TimerTask timerTask;
    /**
     * Overwritten by applyTheme on each resume, so this initial value is never used to pick a
     * background.
     */
    String themeName = "first";
    ScrollView scrollView;
    Typeface typeface;
    TextView headerText;
    LinearLayout rootLayout;
    LinearLayout headerLayout;
    ImageView dotsButton;
    TextView appNameText, versionText, moreByDevText;
    /**
     * Holds the package's version name at first, then the full label that onCreate builds from it.
     */
    String versionName = "";
    SharedPreferences settings, themePrefs;
    SharedPreferences.Editor settingsEditor;
    /**
     * Read from the general settings in onCreate; only a true value changes the window.
     */
    boolean keepScreenOn = false, artLoaded = false;
    int state = 0;
    /**
     * Starts at -1 so that the first tick differs from the service's id unless the service also
     * reports -1 with the initial URI.
     */
    long lastTrackId = -1;
    /**
     * Last stream URI seen by the timer; onCreate sets it to the same marker URI that the art
     * branch tests for.
     */
    Uri currentUri;
    /**
     * Replaced on each detected track change, and set to null when decoding or opening the art
     * fails.
     */
    Bitmap albumArt;
    GridView gridView;
    ImageListAdapter adapter;
    ArrayList<AppItem> items;
    /**
     * Parallel arrays: index y of each array describes one grid item, so all three need the same
     * length; onCreate loops over appNames.length, and a shorter array throws out of onCreate.
     */
    String[] appNames = { "PowerAudio Pro", "CPU Widgets", "CPU Identifier", "Text viewer", "iEffects", "Oneamp Pro", "Hardware Info" };
    String[] appPackages = { "renvania.musicplayer.pro", "renvania.cpu.widget", "com.renvania.androtics", "renvania.textviewer", "renvania.photoeditor", "power.amp.musicplayer.audioplayer", "hardware.info.cpuz" };
    int[] appIcons = { R.drawable.poweraudio, R.drawable.cpu_widget, R.drawable.cpu_identifier, R.drawable.text_viewer, R.drawable.ieffects, R.drawable.oneamp, R.drawable.hardware_info };
    /**
     * Bridges bindService to this activity: the connect callback takes the service reference from
     * the binder, and the disconnect callback clears the flag.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            try {
                // The cast only works for a LocalBinder returned in the same process; a failed
                // cast is swallowed and leaves service as it was.
                MainService.LocalBinder b = (MainService.LocalBinder) binder;
                service = b.getService();
            } catch (Exception e) {
            }
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Android calls this when the connection to the service is lost, not after an explicit
            // unbindService call.
            serviceBound = false;
        }
    };

    /**
     * Handler for a grid item click; it expects the clicked view's tag to be an AppInfo carrying
     * the package name, and any other tag throws and is swallowed by the outer catch.
     */
    public void appClicked(View v) {
        try {
            AppInfo appInfo = (AppInfo) v.getTag();
            String appPackage = appInfo.packageName;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + appPackage));
            // Restricting the intent to the store package means that a device without it makes
            // startActivity throw, which the inner catch turns into a toast.
            intent.setPackage("com.android.vending");
            try {
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.playstorenotinstalled), Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
        }

    }

    /**
     * Finishing the activity triggers onStop and onDestroy, which unbind the service and cancel
     * the timer.
     */
    public void backClicked(View v) {
        finish();
    }

    /**
     * Like appClicked, but with a fixed package id; the store package restriction and the toast
     * fallback work the same way.
     */
    public void cpuwidget(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=renvania.cpu.widget"));
        intent.setPackage("com.android.vending");
        try {
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.playstorenotinstalled), Toast.LENGTH_LONG).show();
        }
    }

    public void cpuz(View v) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=com.renvania.androtics"));
            intent.setPackage("com.android.vending");
            try {
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.playstorenotinstalled), Toast.LENGTH_LONG).show();
            }
        } catch (Exception y) {
        }
    }

    public void mppro(View v) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=renvania.musicplayer.pro"));
            intent.setPackage("com.android.vending");
            try {
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.playstorenotinstalled), Toast.LENGTH_LONG).show();
            }
        } catch (Exception y) {
        }
    }

    public void ieffects(View v) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=renvania.photoeditor"));
            intent.setPackage("com.android.vending");
            try {
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.playstorenotinstalled), Toast.LENGTH_LONG).show();
            }
        } catch (Exception y) {
        }
    }

    /**
     * Opens a fixed web link with ACTION_VIEW and no package restriction, so any app that handles
     * the link may open it; a failure is swallowed with no toast, unlike the store handlers.
     */
    public void htdNeymar(View v) {
        try {
            String url = "https://www.youtube.com/watch?v=xvX3NuLwkzU";
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    public void htdJustin(View v) {
        try {
            String url = "https://www.youtube.com/watch?v=i2-kbyeE7A8";
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    public void htdTrailer(View v) {
        try {
            String url = "https://www.youtube.com/watch?v=2oh9VF24ZHM";
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    public void htdTaylor(View v) {
        try {
            String url = "https://www.youtube.com/watch?v=54D2bhANr0A";
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    public void htdRonaldo(View v) {
        try {
            String url = "https://www.youtube.com/watch?v=pkGgOuOgNj8";
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Same pattern as the video handlers: a plain ACTION_VIEW on a fixed web link, silent on
     * failure.
     */
    public void drawnsketch(View v) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://www.youtube.com/channel/UCIGqBkfzfYjDdpWigS4PzNg"));
            startActivity(intent);
        } catch (Exception y) {
        }
    }

    public void rateus(View v) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // No setPackage here, so any installed app that handles the market scheme can resolve
            // the intent; the toast shows only when none does.
            intent.setData(Uri.parse("market://details?id=renvania.musicplayer"));
            try {
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.playstorenotinstalled), Toast.LENGTH_LONG).show();
            }
        } catch (Exception y) {
        }
    }

    public void strangeThingsInUniverse(View v) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://www.youtube.com/watch?v=HebnP0x_Jqw"));
            startActivity(intent);
        } catch (Exception y) {
        }
    }

    public void howToRunWindows(View v) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://www.youtube.com/watch?v=AynEu_y6XE0"));
            startActivity(intent);
        } catch (Exception y) {
        }
    }

    /**
     * Picks the root layout's background from the saved theme name; any failure is swallowed and
     * the current background stays.
     */
    public void applyTheme() {
        try {
            // A missing preference gives "five"; names with no branch below, including "first",
            // fall through to the default background.
            themeName = themePrefs.getString("theme", "five");
            if (themeName.equals("second")) {
                rootLayout.setBackground(getResources().getDrawable(R.drawable.z2bk));
            } else if (themeName.equals("fourth")) {
                // The custom theme reads a PNG from a fixed folder on external storage instead of
                // using a bundled drawable.
                String path = Environment.getExternalStorageDirectory().toString() + "/.elite/customwall.png";
                File imgFile = new File(path);
                // When the file is absent nothing is set, so the layout keeps whatever background
                // it already had.
                if (imgFile.exists()) {
                    Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    BitmapDrawable d = new BitmapDrawable(myBitmap);
                    rootLayout.setBackground(d);
                }
            } else if (themeName.equals("five")) {
                rootLayout.setBackground(getResources().getDrawable(R.drawable.z5bk));
            } else if (themeName.equals("six")) {
                rootLayout.setBackground(getResources().getDrawable(R.drawable.z6bk));
            } else if (themeName.equals("seven")) {
                rootLayout.setBackground(getResources().getDrawable(R.drawable.z7bk));
            } else if (themeName.equals("eight")) {
                rootLayout.setBackground(getResources().getDrawable(R.drawable.z8bk));
            } else if (themeName.equals("nine")) {
                rootLayout.setBackground(getResources().getDrawable(R.drawable.z9bk));
            } else if (themeName.equals("ten")) {
                rootLayout.setBackground(getResources().getDrawable(R.drawable.z10bk));
            } else {
                rootLayout.setBackground(getResources().getDrawable(R.drawable.z1bk));
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        try {
            // Marker URI compared against in the timer tick; the service's stream URI equals it
            // when there is no content or file stream to read art from.
            currentUri = Uri.parse("one://one");
        } catch (Exception e) {
        }
        rootLayout = (LinearLayout) findViewById(R.id.root);
        headerLayout = (LinearLayout) findViewById(R.id.header);
        scrollView = (ScrollView) findViewById(R.id.scrollview);
        gridView = (GridView) findViewById(R.id.grid);
        // A failure here leaves keepScreenOn false and the preference fields null.
        try {
            // Theme and general settings live in separate preference files.
            themePrefs = this.getApplicationContext().getSharedPreferences("themesettings", MODE_PRIVATE);
            settings = this.getApplicationContext().getSharedPreferences("mysettings", MODE_PRIVATE);
            settingsEditor = settings.edit();
            keepScreenOn = settings.getBoolean("keepscreenon", false);
        } catch (Exception e) {
        }
        try {
            // The flag stays on the window for the activity's lifetime; nothing here clears it.
            if (keepScreenOn)
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
        }
        dotsButton = (ImageView) findViewById(R.id.dots);
        // Builds the popup menu on each click, so no menu state is kept between clicks.
        dotsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    PopupMenu popupMenu = new PopupMenu(About.this, v);
                    getMenuInflater().inflate(
                            R.menu.popupmenu14, popupMenu.getMenu());
                    // Showing the menu before attaching the listener works because item clicks
                    // arrive later on the same main thread.
                    popupMenu.show();
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            try {
                                // Each of the three items shows a hint toast and opens a mail
                                // compose intent whose subject is a label plus the app name; only
                                // the first item's error toast uses a string resource.
                                if (item.getItemId() == R.id.translate) {
                                    try {
                                        Toast.makeText(getApplicationContext(), "Please type your message", Toast.LENGTH_LONG).show();
                                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@example.com"));
                                        intent.putExtra(Intent.EXTRA_SUBJECT, "Translate " + getString(R.string.app_name));
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.errorsendingmessage), Toast.LENGTH_SHORT).show();
                                    }
                                } else if (item.getItemId() == R.id.sendfeedback) {
                                    try {
                                        Toast.makeText(getApplicationContext(), "Please type your message", Toast.LENGTH_LONG).show();
                                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@example.com"));
                                        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback " + getString(R.string.app_name));
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        Toast.makeText(getApplicationContext(), "Error sending message", Toast.LENGTH_SHORT).show();
                                    }
                                } else if (item.getItemId() == R.id.report) {
                                    try {
                                        Toast.makeText(getApplicationContext(), "Please type your message & attach a screenshot (if required)", Toast.LENGTH_LONG).show();
                                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@example.com"));
                                        intent.putExtra(Intent.EXTRA_SUBJECT, "Report " + getString(R.string.app_name));
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        Toast.makeText(getApplicationContext(), "Error sending message", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } catch (Exception e) {
                            }
                            // Returning false reports the item click as not consumed.
                            return false;
                        }

                    });
                } catch (Exception e) {
                }
            }
        });
        appNameText = (TextView) findViewById(R.id.appnametxt);
        versionText = (TextView) findViewById(R.id.appvertxt);
        headerText = (TextView) findViewById(R.id.headertxt);
        moreByDevText = (TextView) findViewById(R.id.morebydevtxt);
        try {
            // If the font asset cannot be loaded, the exception skips the remaining setTypeface
            // calls and those views keep the default font.
            typeface = Typeface.createFromAsset(getAssets(), "fonts/ubuntu.ttf");
            headerText.setTypeface(typeface);
            appNameText.setTypeface(typeface);
            versionText.setTypeface(typeface);
            moreByDevText.setTypeface(typeface);
        } catch (Exception e) {
        }
        try {
            // Flags 0 asks for basic package info only; a failure falls back to "1".
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (Exception e) {
            versionName = "1";
        }
        // Example: with a version string resource of "Version" and a versionName of "2.3", the
        // label reads "Version 2.3".
        versionName = getResources().getString(R.string.version) + " " + versionName;
        versionText.setText(versionName);
        // The Timer runs its task on its own background thread, so the task only posts work to the
        // handler.
        timer = new Timer();
        // Created on the main thread in onCreate, so runnables posted to it run on the main
        // thread, where the service calls and the activity's state are used.
        handler = new Handler();
        timerTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Ticks before the bind completes, or after onStop, do nothing.
                        if (serviceBound) {
                            try {
                                // Example: if the song id stays 42 and the URI string is
                                // unchanged, the tick does nothing; a new id or URI clears
                                // artLoaded, stores both values and reloads the art.
                                if (lastTrackId != service.getCurrentSongId() || !currentUri.toString().equals(service.getStreamUri().toString())) {
                                    artLoaded = false;
                                    lastTrackId = service.getCurrentSongId();
                                    currentUri = service.getStreamUri();
                                    if (!currentUri.toString().equals("one://one")) {
                                        // Content URIs take the art from the media store's album
                                        // art URI, keyed by the service's album id.
                                        if (currentUri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
                                            final Uri sArtworkUri = Uri
                                                    .parse("content://media/external/audio/albumart");
                                            final Uri uri;
                                            ContentResolver res = About.this.getContentResolver();

                                            // Options for decoding the image
                                            BitmapFactory.Options opts = new BitmapFactory.Options();
                                            // A sample size of 1 decodes the image at full
                                            // resolution.
                                            opts.inSampleSize = 1;
                                            uri = ContentUris.withAppendedId(sArtworkUri,
                                                    service.getAlbumId());
                                            try {
                                                InputStream in = res.openInputStream(uri);
                                                albumArt = BitmapFactory.decodeStream(in, null, opts);
                                                in.close();
                                            } catch (Exception e) {
                                                albumArt = null;
                                            }
                                        } else if (currentUri.getScheme().equals(ContentResolver.SCHEME_FILE)) {
                                            BitmapFactory.Options opts = new BitmapFactory.Options();
                                            opts.inSampleSize = 1;
                                            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                                            try {
                                                // A failure here is ignored and the embedded picture
                                                // lookup still runs below.
                                                mmr.setDataSource(currentUri.getPath());
                                            } catch (Exception e) {
                                            }
                                            // getEmbeddedPicture returns null when the file has no
                                            // picture; rawArt.length then throws, and the catch
                                            // below sets albumArt to null.
                                            byte[] rawArt = mmr.getEmbeddedPicture();
                                            // The retriever is released once the picture bytes are
                                            // in hand, since decoding needs only the array.
                                            mmr.release();
                                            try {
                                                albumArt = BitmapFactory.decodeByteArray(rawArt, 0, rawArt.length, opts);
                                            } catch (Exception e) {
                                                albumArt = null;
                                            }
                                        }
                                    } else {
                                        // With the marker URI the art is still read from the media
                                        // store, but it is keyed by getAlbumArtId instead of
                                        // getAlbumId.
                                        final Uri sArtworkUri = Uri
                                                .parse("content://media/external/audio/albumart");
                                        final Uri uri;
                                        ContentResolver res = About.this.getContentResolver();

                                        // Options for decoding the image
                                        BitmapFactory.Options opts = new BitmapFactory.Options();
                                        opts.inSampleSize = 1;
                                        uri = ContentUris.withAppendedId(sArtworkUri,
                                                service.getAlbumArtId());
                                        try {
                                            InputStream in = res.openInputStream(uri);
                                            albumArt = BitmapFactory.decodeStream(in, null, opts);
                                            in.close();
                                        } catch (Exception e) {
                                            albumArt = null;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                });
            }
        };
        // A delay of 0 and a period of 100 ms give about ten checks per second, with the first one
        // right away.
        timer.schedule(timerTask, 0, 100);
        items = new ArrayList<AppItem>();
        // Builds one grid item per entry from the parallel arrays, in array order.
        for (int y = 0; y < appNames.length; y++) {
            items.add(new AppItem(appIcons[y], appNames[y], appPackages[y]));
        }
        // The adapter renders the items; clicks on them reach appClicked through the view tag.
        adapter = new ImageListAdapter(this, items);
        gridView.setAdapter(adapter);
    }

    @Override
    public void onDestroy() {
        try {
            // Stops future ticks; the timer is cancelled here rather than in onStop, so it keeps
            // ticking while the activity is stopped, but the serviceBound check makes those ticks
            // do nothing.
            timer.cancel();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Passing 0 for both animation resources turns off the transition animation when
            // leaving this screen.
            overridePendingTransition(0, 0);
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        // Runs on every resume, so a theme changed on another screen takes effect when the user
        // returns here.
        applyTheme();
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Starting the service as well as binding it lets it keep running after onStop
            // unbinds.
            serviceIntent = new Intent(this, MainService.class);
            startService(serviceIntent);
            // Avoids a second bind while an earlier connection is still marked as bound.
            if (!serviceBound) {
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onStop() {
        try {
            // The unbind also cancels a bind not yet reported; one that was never made throws. The
            // flag is cleared by hand because an explicit unbind does not call onServiceDisconnected.
            unbindService(serviceConnection);
            serviceBound = false;
        } catch (Exception e) {
        }
        super.onStop();
    }
}
