/*
 * Shows the music library grouped by parent directory and offers mini-player controls, a sort
 * choice, a sleep timer and menu links to other screens. onStart binds to MainService, and
 * onServiceConnected calls refreshFolders, which pulls the song list from the service, buckets
 * songs by parent path into Folder objects, sorts them and hands them to FolderAdapter2. A 100 ms
 * Timer posts to a main-thread Handler that compares the service's play state, song id and stream
 * URI with cached fields and refreshes the play icon, titles and album art only when they differ.
 * Most service calls check serviceBound first, and onStop unbinds, so calls made while stopped are
 * skipped or swallowed by the surrounding catch blocks.
 */
package renvania.musicplayer;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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

/**
 * Activity whose fields cache the bound service, the built folder list and the last song state
 * seen by the polling task; almost every step is wrapped in its own try/catch, so one failed step
 * does not stop the ones after it.
 */
public class Folders
        extends android.support.v7.app.AppCompatActivity {
    LinearLayout rootLayout;
    LinearLayout headerLayout;
    LinearLayout bottomLayout;

    SharedPreferences themePrefs;
    SharedPreferences settingsPrefs;
    SharedPreferences.Editor settingsEditor;

    ListView listView;

    /**
     * Songs from the service, sorted by title before grouping.
     */
    ArrayList<Song> songs;
    /**
     * One entry per distinct parent directory, rebuilt from scratch on each refresh.
     */
    ArrayList<Folder> folders;
    FolderAdapter2 adapter;
    Intent serviceIntent;
    Intent intent;
    /**
     * Set in onServiceConnected; it is only meaningful while serviceBound is true.
     */
    MainService service;
    /**
     * Guards the button handlers, sort, sleep timer and polling task against calls made while
     * unbound; onStart checks it so bindService is not called twice.
     */
    boolean serviceBound = false;
    /**
     * Last play state shown on the button; the play/pause handler flips it at once and the polling
     * task resyncs it from the service.
     */
    boolean isPlaying = false;
    boolean playingStream = false;

    /**
     * Holds the last stream URI seen; onCreate seeds it with the same marker string the polling
     * task later compares against, so toString never runs on null.
     */
    Uri currentSongUri;
    /**
     * Starts at -1 so the first poll after binding can see a different id and load title, artist
     * and art.
     */
    long currentSongId = -1;

    Timer timer;
    Handler handler;
    TimerTask timerTask;

    /**
     * Connection callback; refreshFolders runs before serviceBound is set, and it reads service
     * directly without checking that flag.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // If the cast or getService fails, service keeps its old value, and refreshFolders
            // still runs.
            try {
                MainService.LocalBinder localBinder = (MainService.LocalBinder) binder;
                service = localBinder.getService();
            } catch (Exception e) {

            }
            refreshFolders();
            serviceBound = true;

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; service keeps its old reference.
            serviceBound = false;
        }
    };
    TextView headerText;
    String theme = "first";
    ImageView prevButton;
    ImageView playPauseButton;
    ImageView nextButton;

    /**
     * Stores the new order in the service and rebuilds the list; refreshFolders reads it back
     * through getSortFolders, so the service is the only place the choice is kept.
     */
    public void applySort(String sortorder) {
        try {
            if (serviceBound == true) {
                service.setSortFolders(sortorder);
                refreshFolders();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Opens PlayerActivity; it takes a View in the form a click handler uses, and the no-animation
     * flag matches the zero transition set in onPause.
     */
    public void bottomClicked(View v) {
        try {
            intent = new Intent(getApplicationContext(), PlayerActivity.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } catch (Exception e) {

            }
            startActivity(intent);
        } catch (Exception e) {

        }
    }

    /**
     * Reads the FolderRow stored as the clicked view's tag and opens FolderSongs with that
     * folder's directory in the "folderpath" extra; a view without such a tag throws, and the
     * catch drops the click.
     */
    public void folderclicked(View v) {
        try {
            FolderRow row = (FolderRow) v.getTag();
            String path = row.path;
            intent = new Intent(getApplicationContext(), FolderSongs.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } catch (Exception e) {

            }
            intent.putExtra("folderpath", path);
            startActivity(intent);
        } catch (Exception e) {

        }
    }
    /**
     * Scroll position captured before the adapter is swapped and restored after, so a re-sort or
     * reconnect does not jump back to the top.
     */
    Parcelable listState=null;
    /**
     * Rebuilds the whole folder list from the service's songs, then replaces the adapter and
     * updates the header count.
     */
    public void refreshFolders() {
        try {
            listState = listView.onSaveInstanceState();
        } catch (Exception e) {

        }
        try {
            songs = service.getSongs();
            // Sorting songs by upper-cased title first means each folder receives its songs in
            // that title order, and a folder's id is taken from its first song in this order.
            Collections.sort(songs, new Comparator<Song>() {
                @Override
                public int compare(Song a, Song b) {
                    return a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase());
                }
            });
        } catch (Exception e) {

        }
        try {
            folders = new ArrayList<Folder>();
            // Groups by a linear scan of the folders found so far, so the cost grows with songs
            // times folders. For example, /music/a/x.mp3 and /music/a/y.mp3 give one Folder for
            // /music/a holding two songs.
            for (int x = 0; x < songs.size(); x++) {
                boolean added = false;
                // A path with no parent yields null here, and the equals call below then throws
                // into the outer catch, leaving the folders built up to that point.
                String parentpath = new File(songs.get(x).getPath()).getParent();
                for (int y = 0; y < folders.size(); y++) {
                    if (parentpath.equals(folders.get(y).getPath())) {
                        added = true;
                        folders.get(y).addSong(songs.get(x));
                        break;
                    }
                }
                if (added == false) {
                    String foldername = new File(parentpath).getName();
                    // New folder is named after the last path component and takes the id of the
                    // song that created it.
                    Folder f = new Folder(songs.get(x).getId(), foldername, parentpath);
                    folders.add(f);
                    folders.get(folders.size() - 1).addSong(songs.get(x));
                }
            }
            // Name order is always applied first; with Collections.sort being stable, a later
            // count sort keeps name order among folders with equal counts.
            Collections.sort(folders, new Comparator<Folder>() {
                @Override
                public int compare(Folder f1, Folder f2) {
                    return f1.getName().toUpperCase().compareTo(f2.getName().toUpperCase());
                }
            });
            // Starts empty so that a failed service call leaves the name order in place.
            String sortfolderby = "";
            try {
                sortfolderby = service.getSortFolders();
            } catch (Exception e) {

            }
            if (sortfolderby.equals("songscount") == true) {
                // Descending count order. Folders A(3), B(5) and C(3), already in name order,
                // become B, A, C.
                Collections.sort(folders, new Comparator<Folder>() {
                    @Override
                    public int compare(Folder f1, Folder f2) {
                        // Subtraction is used as the comparison result; song counts are
                        // non-negative ints, so it does not overflow.
                        return f2.getSongCount() - f1.getSongCount();
                    }
                });

            }
        } catch (Exception e) {

        }
        try {
            // A new adapter is built on every refresh instead of updating the old one.
            adapter = new FolderAdapter2(this, folders);
            listView.setAdapter(adapter);
        } catch (Exception e) {

        }
        try {
            // Header shows the localized label plus the number of folders, for example "Folders :
            // 12".
            headerText.setText(getResources().getString(R.string.folders) + " : " + Integer.toString(folders.size()));
        } catch (Exception e) {

        }
        try {
            listView.onRestoreInstanceState(listState);
        } catch (Exception e) {

        }

    }

    /**
     * Inflates the sort layout as a RadioGroup whose first child is taken as the name option and
     * second as the count option.
     */
    public void showSortDialog() {
        try {
            RadioGroup rg = (RadioGroup) LayoutInflater.from(this).inflate(R.layout.sortfolders, null);

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.sortfolders));
            builder.setView(rg);

            final android.support.v7.app.AlertDialog dialog = builder.show();
            String sortfolderby = "";
            try {
                sortfolderby = service.getSortFolders();
            } catch (Exception e) {

            }
            // The current choice is checked before the listener is attached, so this preselection
            // does not call applySort.
            try {
                if (sortfolderby.equals("name") == true) {
                    RadioButton rb = (RadioButton) rg.getChildAt(0);
                    rb.setChecked(true);
                } else if (sortfolderby.equals("songscount") == true) {
                    RadioButton rb = (RadioButton) rg.getChildAt(1);
                    rb.setChecked(true);
                }
            } catch (Exception e) {

            }
            // Any tap applies that order and closes the dialog; tapping the option already checked
            // fires no change, so the dialog stays open.
            rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup rg, int id) {
                    try {
                        if (id == R.id.name) {

                            applySort("name");

                        } else if (id == R.id.songscount) {
                            applySort("songscount");
                        }
                        dialog.cancel();
                    } catch (Exception e) {

                    }
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Only acts while bound. When a sleep duration is already set, it asks first; Yes opens the
     * input dialog, which starts a new timer through the service.
     */
    public void onSleepTimerClicked() {
        try {
            if (serviceBound == true) {
                if (service.getSleepDuration() != 0) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                    builder.setTitle(getResources().getString(R.string.timeralreadyset));
                    builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int x) {
                            showSleepTimerInput();
                            di.cancel();
                        }
                    });
                    builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int x) {
                            di.cancel();

                        }
                    });
                    builder.show();
                } else {
                    showSleepTimerInput();
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Asks for a number of minutes restricted to a numeric keyboard; OK converts it to
     * milliseconds and passes it to the service.
     */
    public void showSleepTimerInput() {
        try {
            final EditText input = new EditText(this);
            input.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            try {
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
            } catch (Exception e) {

            }
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.sleeptimer) + " (Minutes)");
            builder.setView(input);


            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Non-numeric or empty input makes parseLong throw, leaving 0, so nothing
                    // starts and no toast is shown.
                    long duration = 0;
                    try {

                        duration = Long.parseLong(input.getText().toString());
                        // Values outside 1 to 600 only show a warning; the check below then skips
                        // starting the timer.
                        if (duration < 1 || duration > 600) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.enterbetween), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {

                    }
                    if (duration > 0 && duration <= 600 && serviceBound == true) {
                        // Minutes to milliseconds: 15 becomes 15 * 60000 = 900000; the 600-minute
                        // limit caps this at 36000000.
                        service.startSleepTimer(duration * 60000);
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.musicwillstopafter) + " " + Long.toString(duration) + " " + getResources().getString(R.string.minutes), Toast.LENGTH_SHORT).show();
                    }

                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
        } catch (Exception e) {

        }
    }

    /**
     * Chooses the root background from the "theme" preference, defaulting to "five" when unset;
     * any unmatched value, including "first" and "third", falls through to the z1bk drawable.
     */
    public void applyTheme() {
        try {
            theme = themePrefs.getString("theme", "five");
            if (theme.equals("second") == true) {
                rootLayout.setBackground(getResources().getDrawable(R.drawable.z2bk));
            }
            else if (theme.equals("fourth") == true) {
                // The custom theme loads an image from external storage; if the file is missing
                // the background is left as it was.
                File customthemefile = new File(Environment.getExternalStorageDirectory().toString()+"/.elite/customwall.png");
                if(customthemefile.exists()==true){
                    Bitmap themebitmap = BitmapFactory.decodeFile(customthemefile.getAbsolutePath());
                    rootLayout.setBackground(new BitmapDrawable(themebitmap));
                }
            }
            else if (theme.equals("five") == true) {
                rootLayout.setBackground(getResources().getDrawable(R.drawable.z5bk));
            } else if (theme.equals("six") == true) {
                rootLayout.setBackground(getResources().getDrawable(R.drawable.z6bk));
            } else if (theme.equals("seven") == true) {
                rootLayout.setBackground(getResources().getDrawable(R.drawable.z7bk));
            } else if (theme.equals("eight") == true) {
                rootLayout.setBackground(getResources().getDrawable(R.drawable.z8bk));
            } else if (theme.equals("nine") == true) {
                rootLayout.setBackground(getResources().getDrawable(R.drawable.z9bk));
            } else if (theme.equals("ten") == true) {
                rootLayout.setBackground(getResources().getDrawable(R.drawable.z10bk));
            } else {
                rootLayout.setBackground(getResources().getDrawable(R.drawable.z1bk));
            }
        } catch (Exception e) {

        }
    }

    /**
     * Only calls the superclass, so Back finishes the activity as usual.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views, preferences and button listeners are set up here, and the polling timer starts at
        // the end; service calls wait for binding in onStart.
        setContentView(R.layout.activity_folders);
        try {
            currentSongUri = Uri.parse("one://one");
        } catch (Exception e) {
        }
        rootLayout = (LinearLayout) findViewById(R.id.root);
        headerLayout = (LinearLayout) findViewById(R.id.header);
        bottomLayout = (LinearLayout) findViewById(R.id.bottom);
        listView=(ListView) findViewById(R.id.list);
        try {
            themePrefs = getApplicationContext().getSharedPreferences("themesettings", Context.MODE_PRIVATE);
            settingsPrefs = getApplicationContext().getSharedPreferences("mysettings", Context.MODE_PRIVATE);
            settingsEditor = settingsPrefs.edit();
            // Read from the same "mysettings" preferences; when true the window flag keeps the
            // screen awake while this activity is shown.
            keepScreenOn = settingsPrefs.getBoolean("keepscreenon", false);

        } catch (Exception e) {

        }

        try {
            if (keepScreenOn == true) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e) {

        }

        prevButton = (ImageView) findViewById(R.id.prev);
        playPauseButton = (ImageView) findViewById(R.id.playpause);
        nextButton = (ImageView) findViewById(R.id.next);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (serviceBound == true) {
                        service.playPrevious();
                    }
                } catch (Exception e) {

                }
            }
        });
        // Updates the icon and isPlaying before the service call so the button responds at once.
        // Resume replays the service's current song id instead of a separate resume call.
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (serviceBound == true) {

                        if (isPlaying == true) {
                            isPlaying = false;
                            playPauseButton.setImageResource(R.drawable.playselector);
                            service.pause();
                        } else {
                            isPlaying = true;
                            playPauseButton.setImageResource(R.drawable.pauseselector);
                            service.playSong(service.getCurrentSongId());
                        }

                    }
                } catch (Exception e) {

                }
            }
        });


        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (serviceBound == true) {
                        service.playNext();
                    }
                } catch (Exception e) {

                }
            }
        });
        dotsButton = (ImageView) findViewById(R.id.dots);
        // Builds the overflow menu on each tap; the item handler returns false, and every branch
        // opens a dialog or another activity.
        dotsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    PopupMenu popup = new PopupMenu(Folders.this, view);
                    getMenuInflater().inflate(R.menu.popupmenu11, popup.getMenu());
                    popup.show();
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            try {
                                if (item.getItemId() == R.id.sortfolders) {
                                    showSortDialog();
                                } else if (item.getItemId() == R.id.sleeptimer) {
                                    onSleepTimerClicked();
                                } else if (item.getItemId() == R.id.equalizer) {
                                    try {
                                        // An eq setting of 2 sends the system audio-effect panel
                                        // intent, with a toast when no app can handle it; any
                                        // other value opens the in-app Equalizer.
                                        if (service.getEqToUse() == 2) {
                                            intent = new Intent(android.media.audiofx.AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
                                            try {
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                            } catch (Exception e) {

                                            }
                                            if (intent.resolveActivity(getPackageManager()) != null) {
                                                startActivity(intent);
                                            } else {
                                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.eqnotfound), Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            intent = new Intent(getApplicationContext(), Equalizer.class);
                                            try {
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                            } catch (Exception e) {

                                            }
                                            startActivity(intent);
                                        }
                                    } catch (Exception e) {

                                    }
                                } else if (item.getItemId() == R.id.settings) {
                                    try {
                                        intent = new Intent(getApplicationContext(), Settings.class);
                                        try {
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        } catch (Exception e) {

                                        }
                                        startActivity(intent);
                                    } catch (Exception e) {

                                    }
                                } else if (item.getItemId() == R.id.theme) {
                                    try {
                                        intent = new Intent(getApplicationContext(), Themes.class);
                                        try {
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        } catch (Exception e) {

                                        }
                                        startActivity(intent);
                                    } catch (Exception e) {

                                    }
                                } else if (item.getItemId() == R.id.about) {
                                    try {
                                        intent = new Intent(getApplicationContext(), About.class);
                                        try {
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        } catch (Exception e) {

                                        }
                                        startActivity(intent);
                                    } catch (Exception e) {

                                    }
                                }
                            } catch (Exception e) {

                            }
                            return false;
                        }
                    });
                } catch (Exception e) {

                }
            }
        });
        headerText = (TextView) findViewById(R.id.headertxt);
        albumArt = (ImageView) findViewById(R.id.albumart);
        songNameText = (TextView) findViewById(R.id.songname);
        artistNameText = (TextView) findViewById(R.id.artistname);
        // TimerTask runs on the Timer's own thread, so all view work is posted to this Handler,
        // created on the main thread in onCreate.
        timer = new Timer();
        handler = new Handler();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Each tick does work only while bound, and reloads artwork only when the
                        // song changes, not every 100 ms.
                        if (serviceBound == true) {
                            try {
                                if (isPlaying != service.isPlaying()) {
                                    isPlaying = service.isPlaying();
                                    if (isPlaying == true) {
                                        playPauseButton.setImageResource(R.drawable.pauseselector);
                                    } else {
                                        playPauseButton.setImageResource(R.drawable.playselector);
                                    }
                                }
                            } catch (Exception e) {

                            }
                            try {
                                // A change is detected when either the song id or the stream URI
                                // text differs from the cached pair; both caches are then updated
                                // before the views.
                                if (currentSongId != service.getCurrentSongId() || currentSongUri.toString().equals(service.getStreamUri().toString()) == false) {
                                    artLoaded = false;
                                    currentSongId = service.getCurrentSongId();
                                    currentSongUri = service.getStreamUri();
                                    playingStream = service.isPlayingStream();
                                    songNameText.setText(service.getCurrentTitle());
                                    artistNameText.setText(service.getCurrentArtist());

                                    // The marker string means the service reports no stream URI,
                                    // so art is looked up by getAlbumArtId instead of by scheme.
                                    if (currentSongUri.toString().equals("one://one") == false) {
                                        if (currentSongUri.getScheme().equals("content")) {
                                            Uri sArtworkUri = Uri
                                                    .parse("content://media/external/audio/albumart");

                                            ContentResolver res = getContentResolver();
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            // A sample size of 2 decodes at half width and half
                                            // height, a quarter of the pixels, which is enough for
                                            // the small thumbnail.
                                            options.inSampleSize = 2;


                                            // Builds the album art content URI from the album id,
                                            // for example id 42 becomes .../albumart/42; a missing
                                            // entry makes openInputStream throw, and the default
                                            // image is shown.
                                            Uri uri = ContentUris.withAppendedId(
                                                    sArtworkUri, service.getAlbumId());
                                            try {
                                                InputStream in = res.openInputStream(uri);
                                                albumBitmap = BitmapFactory
                                                        .decodeStream(in, null, options);
                                                in.close();
                                            } catch (Exception e) {
                                                albumBitmap = null;
                                            }
                                            if (albumBitmap == null) {
                                                albumArt.setImageDrawable(getResources()
                                                        .getDrawable(R.drawable.albumart2));
                                            } else {

                                                albumArt.setImageBitmap(albumBitmap);
                                            }
                                        } else if (currentSongUri.getScheme().equals("file")) {
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            options.inSampleSize = 2;
                                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                            try {
                                                retriever.setDataSource(currentSongUri.getPath());
                                            } catch (Exception e) {

                                            }
                                            byte[] rawArt;
                                            // With no embedded picture this is null, and
                                            // rawArt.length throws into the catch below, so the
                                            // default art is used.
                                            rawArt = retriever.getEmbeddedPicture();
                                            retriever.release();
                                            try {
                                                albumBitmap = BitmapFactory.decodeByteArray(rawArt, 0, rawArt.length, options);
                                            } catch (Exception e) {
                                                albumBitmap = null;
                                            }
                                            if (albumBitmap == null) {
                                                albumArt.setImageDrawable(getResources()
                                                        .getDrawable(R.drawable.albumart2));
                                            } else {

                                                albumArt.setImageBitmap(albumBitmap);
                                            }
                                        } else {
                                            albumArt.setImageDrawable(getResources()
                                                    .getDrawable(R.drawable.albumart2));
                                        }
                                    } else {

                                        Uri sArtworkUri = Uri
                                                .parse("content://media/external/audio/albumart");

                                        ContentResolver res = getContentResolver();
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.inSampleSize = 2;


                                        Uri uri = ContentUris.withAppendedId(
                                                sArtworkUri, service.getAlbumArtId());
                                        try {
                                            InputStream in = res.openInputStream(uri);
                                            albumBitmap = BitmapFactory
                                                    .decodeStream(in, null, options);
                                            in.close();
                                        } catch (Exception e) {
                                            albumBitmap = null;
                                        }
                                        if (albumBitmap == null) {
                                            albumArt.setImageDrawable(getResources()
                                                    .getDrawable(R.drawable.albumart2));
                                        } else {

                                            albumArt.setImageBitmap(albumBitmap);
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
        // First run is immediate and then every 100 ms, until timer.cancel in onDestroy.
        timer.schedule(timerTask, 0, 100);
    }

    ImageView albumArt;
    TextView songNameText;
    TextView artistNameText;
    ImageView dotsButton;Bitmap albumBitmap;
    boolean artLoaded = false;
    int retryCount = 0;

    /**
     * Cancelling the Timer stops the polling task so it does not keep posting updates for a
     * destroyed activity.
     */
    @Override
    public void onDestroy() {
        try {
            timer.cancel();
        } catch (Exception e) {

        }
        super.onDestroy();
    }

    /**
     * Zero transition resources turn off the animation for leaving or covering this screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            overridePendingTransition(0, 0);
        } catch (Exception e) {

        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    boolean keepScreenOn = false;
    /**
     * Theme is reapplied on each resume so a choice made in the Themes screen shows when returning
     * here.
     */
    @Override
    public void onResume() {
        applyTheme();
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);
    }

    /**
     * startService keeps the service running independently of this binding, so playback can
     * continue after onStop unbinds.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            serviceIntent = new Intent(this, MainService.class);
            startService(serviceIntent);
            if (serviceBound == false) {
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {

        }

    }

    /**
     * Unbinding clears serviceBound, so the polling task and button handlers stop calling the
     * service until onStart binds again.
     */
    @Override
    public void onStop() {
        try {
            unbindService(serviceConnection);
            serviceBound = false;
        } catch (Exception e) {

        }
        super.onStop();
    }


}
