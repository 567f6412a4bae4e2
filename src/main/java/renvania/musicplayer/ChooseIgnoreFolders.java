/*
 * Lets the user walk the device's folder tree from a fixed root and pick one folder, which is
 * passed to the bound MainService through addIgnoredFolder before the activity closes. onStart
 * starts and binds the service. Once it connects, loadFolderList fills the ListView with the
 * subfolders of currentPath. Row taps, the back control and the back key then move currentPath
 * down or up and reload the list. currentPath is the state every navigation method reads and
 * writes, and the equality checks against rootDir stop upward moves there. A 100 ms timer, run on
 * the main thread through a Handler, also polls the service for the playing track and decodes its
 * album art into a field.
 */
package renvania.musicplayer;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

import renvania.elite.music.R;

public class ChooseIgnoreFolders extends AppCompatActivity {

    Uri nowPlayingUri;
    /**
     * Set only after the connection callback has stored the service and loaded the list; okClicked
     * and the poller do nothing while it is false.
     */
    boolean bound = false;
    MainService service;
    Intent serviceIntent;
    ListView folderList;
    TextView headerText;
    LinearLayout rootLayout;
    String[] entries;
    FolderAdapter adapter;
    ArrayList<String> folderPaths;
    File currentDir;
    File rootDir;
    String themeName = "first";
    Parcelable scrollState = null;
    boolean keepScreenOn = false;
    String currentPath = "";
    Typeface headerFont;
    Timer timer;
    TimerTask refreshTask;
    Handler handler;
    Bitmap albumArt;
    SharedPreferences themePrefs;
    SharedPreferences settingsPrefs;
    SharedPreferences.Editor settingsEditor;
    boolean artLoaded = false;
    int counter = 0;
    /**
     * Starts at -1, so the first poll after binding differs from any real song id unless the
     * service itself reports -1.
     */
    long lastSongId = -1;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // The cast is guarded, so an unexpected binder leaves service unchanged. The list is
        // reloaded on every connection, including rebinding after onStop and onStart.
        public void onServiceConnected(ComponentName className, IBinder binder) {

            try {
                MainService.LocalBinder b = (MainService.LocalBinder) binder;
                service = b.getService();
            } catch (Exception ex) {

            }

            loadFolderList();

            bound = true;
        }

        // Only clears the flag; the service field keeps its last reference.
        public void onServiceDisconnected(ComponentName arg0) {
            bound = false;
        }
    };

    /**
     * Goes up one level unless currentPath already equals rootDir's path. For example,
     * "/storage/emulated/0/Music" becomes "/storage/emulated/0" and the list reloads. If rootDir
     * was never set, the exception is swallowed and nothing changes.
     */
    public void backToParent(View v) {
        try {
            if (!currentPath.equals(rootDir.getPath())) {
                currentPath = new File(currentPath).getParent();
                loadFolderList();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Rebuilds folderPaths from scratch on each call. Every entry of currentPath that is not a
     * regular file becomes an absolute path, and File.isFile is also false for names that no
     * longer exist. The paths are sorted and handed to a new FolderAdapter.
     */
    public void loadFolderList() {
        try {
            folderPaths = new ArrayList<>();
            currentDir = new File(currentPath);
            // The header shows the folder that OK would add, even when it cannot be listed.
            headerText.setText(currentPath);
            // Returns null for an unreadable directory; the exception then leaves the list empty.
            entries = currentDir.list();
            for (int i = 0; i < entries.length; i++) {
                File tmpFile = new File(currentPath, entries[i]);
                if (!tmpFile.isFile()) {
                    folderPaths.add(tmpFile.getAbsolutePath());
                }
            }
        } catch (Exception e) {

        }
        try {
            // Upper-cases whole paths before comparing, so the order is case-insensitive. All
            // paths share the same parent prefix, so the order follows the folder name: "/x/alpha"
            // comes before "/x/Beta".
            Collections.sort(folderPaths, new Comparator<String>() {
                public int compare(String x, String y) {
                    return x.toUpperCase().compareTo(y.toUpperCase());
                }
            });
        } catch (Exception ex) {

        }
        try {
            // A fresh adapter replaces the old list each time instead of updating it in place. It
            // runs even after a failed listing, so the list shows empty rather than stale folders.
            adapter = new FolderAdapter(ChooseIgnoreFolders.this, folderPaths);
            folderList.setAdapter(adapter);
        } catch (Exception e) {

        }

    }

    /**
     * Reads the theme key, defaulting to "five", and picks a background. Any other name, including
     * "first", falls through to z1bk. Because onResume calls it, a theme changed elsewhere shows
     * on return.
     */
    public void applyTheme() {
        try {
            themeName = themePrefs.getString("theme", "five");
            if (themeName.equals("second")) {
                rootLayout.setBackground(getResources().getDrawable(R.drawable.z2bk));
            } else if (themeName.equals("fourth")) {
                // Custom wallpaper lives in the hidden .elite folder on external storage. If the
                // file is missing, the background is left as it was.
                File customWallPath = new File(Environment.getExternalStorageDirectory().toString() + "/.elite/" + "customwall.png");
                if (customWallPath.exists()) {
                    Bitmap customWall = BitmapFactory.decodeFile(customWallPath.getAbsolutePath());
                    rootLayout.setBackground(new BitmapDrawable(customWall));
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

    /**
     * Only the folder currently open, as shown in the header, can be chosen, not a tapped row. The
     * root is refused with a toast. Nothing happens until the service is bound.
     */
    public void okClicked(View v) {
        try {
            if (bound) {
                if (currentPath.equals(rootDir.getPath())) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotselectroot), Toast.LENGTH_SHORT).show();
                } else {
                    service.addIgnoredFolder(currentPath);
                    ChooseIgnoreFolders.this.finish();
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Behaves like backToParent, but at root the activity closes. Any exception also falls back to
     * normal back handling, so the user can always leave.
     */
    public void onBackPressed() {
        try {
            if (!currentPath.equals(rootDir.getPath())) {
                currentPath = new File(currentPath).getParent();
                loadFolderList();
            } else {
                super.onBackPressed();
            }
        } catch (Exception e) {
            super.onBackPressed();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chooseignorefolders);

        try {
            // Parsing the sentinel gives the poller a non-null URI to compare against on its first
            // run.
            nowPlayingUri = Uri.parse("one://one");
        } catch (Exception e) {

        }

        rootLayout = (LinearLayout) findViewById(R.id.root);

        folderList = (ListView) findViewById(R.id.list);

        headerText = (TextView) findViewById(R.id.headertxt);

        try {
            // Theme and general settings are kept in two separate preference files; only
            // keepscreenon is read from the second here.
            themePrefs = getApplicationContext().getSharedPreferences("themesettings", MODE_PRIVATE);
            settingsPrefs = getApplicationContext().getSharedPreferences("mysettings", MODE_PRIVATE);
            settingsEditor = settingsPrefs.edit();
            keepScreenOn = settingsPrefs.getBoolean("keepscreenon", false);
        } catch (Exception ex) {

        }
        try {
            headerFont = Typeface.createFromAsset(getAssets(), "fonts/ubuntu.ttf");
            headerText.setTypeface(headerFont);
        } catch (Exception e) {

        }

        try {
            if (keepScreenOn) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e) {

        }

        // From Android N the root is the primary emulated storage path; before that it is the
        // filesystem root "/". currentPath starts at root, so the first listing shows root's
        // subfolders.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                rootDir = new File("/storage/emulated/0");
            } else {
                rootDir = new File("/");
            }

            currentPath = rootDir.getPath();
        } catch (Exception e) {

        }

        timer = new Timer();
        handler = new Handler();
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the Timer's own thread. Posting to the handler, created on
                // the UI thread in onCreate, moves the service calls and field writes onto the
                // main thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bound) {
                            try {
                                // Art is reloaded only when the song id or stream URI changes, so
                                // it is decoded once per track rather than every 100 ms.
                                if (lastSongId != service.getCurrentSongId() || !nowPlayingUri.toString().equals(service.getStreamUri().toString())) {
                                    artLoaded = false;
                                    lastSongId = service.getCurrentSongId();
                                    nowPlayingUri = service.getStreamUri();
                                    if (!nowPlayingUri.toString().equals("one://one")) {
                                        // Album art for content URIs comes from the MediaStore
                                        // albumart path; any other scheme leaves albumArt as it
                                        // was.
                                        if (nowPlayingUri.getScheme().equals("content")) {
                                            Uri artUri = Uri.parse("content://media/external/audio/albumart");
                                            ContentResolver resolver = getContentResolver();
                                            BitmapFactory.Options bfo = new BitmapFactory.Options();
                                            bfo.inSampleSize = 1;
                                            Uri uri = ContentUris.withAppendedId(artUri, service.getAlbumId());

                                            try {
                                                InputStream in = resolver.openInputStream(uri);
                                                albumArt = BitmapFactory.decodeStream(in, null, bfo);
                                                in.close();
                                            } catch (Exception e) {
                                                albumArt = null;
                                            }
                                        } else if (nowPlayingUri.getScheme().equals("file")) {
                                            //check for local file
                                            BitmapFactory.Options bfo = new BitmapFactory.Options();
                                            bfo.inSampleSize = 1;
                                            // For file URIs the picture embedded in the audio file
                                            // is used. If setDataSource fails, getEmbeddedPicture
                                            // is still called on the unset retriever.
                                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                            try {
                                                retriever.setDataSource(nowPlayingUri.getPath());
                                            } catch (Exception ex) {

                                            }
                                            byte[] data = retriever.getEmbeddedPicture();
                                            retriever.release();
                                            try {
                                                // When there is no embedded picture, data is null;
                                                // the data.length access throws and the catch sets
                                                // albumArt to null.
                                                albumArt = BitmapFactory.decodeByteArray(data, 0, data.length, bfo);
                                            } catch (Exception e) {
                                                albumArt = null;
                                            }
                                        }
                                    } else {
                                        // With the sentinel URI the art comes from the MediaStore
                                        // path, keyed by getAlbumArtId instead of getAlbumId.
                                        Uri artUri = Uri.parse("content://media/external/audio/albumart");
                                        ContentResolver resolver = getContentResolver();
                                        BitmapFactory.Options bfo = new BitmapFactory.Options();
                                        bfo.inSampleSize = 1;
                                        Uri uri = ContentUris.withAppendedId(artUri, service.getAlbumArtId());

                                        try {
                                            InputStream in = resolver.openInputStream(uri);
                                            albumArt = BitmapFactory.decodeStream(in, null, bfo);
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

        // The first run is immediate, then the task repeats every 100 ms until onDestroy cancels
        // the timer.
        timer.schedule(refreshTask, 0, 100);

    }

    /**
     * Cancelling stops further timer runs. A Runnable already posted to the handler can still run
     * after this.
     */
    public void onDestroy() {
        try {
            timer.cancel();
        } catch (Exception e) {
        }
        super.onDestroy();

    }

    public void onPause() {
        super.onPause();
        try {
            // Zero animation ids turn off the transition when the activity leaves the foreground.
            overridePendingTransition(0, 0);
        } catch (Exception e) {

        }
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onResume() {
        super.onResume();

        applyTheme();

    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * startService keeps the service running beyond this binding; binding is skipped while already
     * bound.
     */
    public void onStart() {
        super.onStart();

        try {
            serviceIntent = new Intent(ChooseIgnoreFolders.this, MainService.class);
            startService(serviceIntent);
            if (!bound) {
                bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
            }
        } catch (Exception ex) {

        }
    }

    public void onStop() {
        try {
            // Pairs with the bind in onStart. If no binding exists, unbindService throws
            // IllegalArgumentException, which is caught here.
            unbindService(serviceConnection);
            bound = false;
        } catch (Exception ex) {

        }
        super.onStop();
    }

    /**
     * Row views carry a FolderRow tag whose path field is an absolute folder path; tapping
     * descends into it. A view without that tag throws before currentPath changes, so the current
     * folder stays.
     */
    public void openThisDirectory(View v) {
        try {
            FolderRow rw = (FolderRow) v.getTag();
            currentPath = rw.path;
            loadFolderList();
        } catch (Exception ex) {

        }

    }

}
