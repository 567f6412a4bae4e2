/*
 * Shows a multi-select list of the service's songs with a mini player strip, then applies a bulk
 * action to the chosen songs. Once the activity binds to MainService, the song list is fetched,
 * sorted and shown through a one-page ViewPager. Taps build up selectedIds, and the popup menus
 * run play, favourite, playlist, share or delete actions on them, most of which finish the
 * activity. A 100 ms timer polls the bound service on the main thread to keep the play/pause icon,
 * title, artist and album art in step.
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
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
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
 * Holds all state in fields shared by the lifecycle methods, the service callback, the menu
 * listeners and the polling task, so any action that touches mainService first needs serviceBound
 * or a caught exception to guard it.
 */
public class MultiSelect extends android.support.v7.app.AppCompatActivity {

    LinearLayout rootLayout, headerLayout, bottomLayout;
    ListView listView;
    ViewPager viewPager;
    PageAdapter pagerAdapter;
    /**
     * Ids of the songs the user has picked, kept in the order they were added; loadList replaces
     * it with a new empty list each time the service connects.
     */
    ArrayList<Long> selectedIds;
    Intent playerIntent, serviceIntent;
    LayoutInflater inflater;
    MainService mainService;
    ArrayList<Song> songs;
    /**
     * playing mirrors the service's play state as last seen by the poll or the play/pause button,
     * and allSelected only records the last select-all toggle; single taps never change it.
     */
    boolean serviceBound = false, allSelected = false, playing = false, playingStream = false,
            artLoaded;
    String themeName = "first", listType = "Songs";
    /**
     * Starts at -1 so that the first poll sees a different id from the service and loads the title
     * and art at once.
     */
    long currentSongId = -1;
    int counter = 0;
    Typeface typeface;
    ImageView prevButton, playPauseButton, nextButton, dotsButton, albumArtView;
    TextView songNameView, artistNameView;
    Bitmap albumBitmap;
    Timer timer;
    Handler handler;
    TimerTask pollTask;
    Uri currentUri;
    SelectableSongAdapter songAdapter;
    SharedPreferences themePrefs, settingsPrefs;
    SharedPreferences.Editor settingsEditor;
    boolean keepScreenOn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_select);

        try {
            // Seeds currentUri with the same literal that the poll compares against, so the first
            // comparison has a non-null Uri to call toString on.
            currentUri = Uri.parse("one://one");
        } catch (Exception e) {
        }

        rootLayout = (LinearLayout) findViewById(R.id.root);
        headerLayout = (LinearLayout) findViewById(R.id.header);
        bottomLayout = (LinearLayout) findViewById(R.id.bottom);

        inflater = LayoutInflater.from(this);
        // The list is inflated without a parent because it is handed to the ViewPager later by
        // PageAdapter rather than placed in this layout directly.
        listView = (ListView) inflater.inflate(R.layout.listview, null);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setPageTransformer(true, new PageTransformer());
        pagerAdapter = new PageAdapter();
        viewPager.setAdapter(pagerAdapter);

        try {
            // If any of these lookups throws, themePrefs may stay null, and applyTheme's own catch
            // then leaves the default background in place.
            themePrefs = getApplicationContext().getSharedPreferences("themesettings", MODE_PRIVATE);
            settingsPrefs = getApplicationContext().getSharedPreferences("mysettings", MODE_PRIVATE);
            settingsEditor = settingsPrefs.edit();
            keepScreenOn = settingsPrefs.getBoolean("keepscreenon", false);
        } catch (Exception e) {
        }

        try {
            // Applied once at creation, so a change to the keepscreenon setting only takes effect
            // the next time this activity is created.
            if (keepScreenOn)
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
        }

        albumArtView = (ImageView) findViewById(R.id.albumart);
        songNameView = (TextView) findViewById(R.id.songname);
        artistNameView = (TextView) findViewById(R.id.artistname);

        try {
            typeface = Typeface.createFromAsset(getAssets(), "fonts/ubuntu.ttf");
            songNameView.setTypeface(typeface);
            artistNameView.setTypeface(typeface);
        } catch (Exception e) {
        }

        prevButton = (ImageView) findViewById(R.id.prev);
        playPauseButton = (ImageView) findViewById(R.id.playpause);
        nextButton = (ImageView) findViewById(R.id.next);

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (serviceBound) {
                        mainService.playPrevious();
                    }
                } catch (Exception e) {
                }
            }
        });

        // Updates the local flag and icon before calling the service, so the icon changes at once
        // instead of waiting for the next poll. Resuming replays the service's current song id
        // instead of calling a separate resume method.
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (serviceBound) {
                        if (playing) {
                            playing = false;
                            playPauseButton.setImageResource(R.drawable.playselector);
                            mainService.pause();
                        } else {
                            playing = true;
                            playPauseButton.setImageResource(R.drawable.pauseselector);
                            mainService.playSong(mainService.getCurrentSongId());
                        }
                    }
                } catch (Exception e) {
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (serviceBound) {
                        mainService.playNext();
                    }
                } catch (Exception e) {
                }
            }
        });

        dotsButton = (ImageView) findViewById(R.id.dots);

        dotsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    // The popup is built fresh on each click so the first item's title can reflect
                    // allSelected at that moment. This menu never retitles the favourites item, so
                    // it always adds to favourites.
                    PopupMenu popupMenu = new PopupMenu(MultiSelect.this, v);
                    getMenuInflater().inflate(R.menu.popupmenu6, popupMenu.getMenu());
                    try {
                        if (allSelected)
                            popupMenu.getMenu().getItem(0).setTitle(
                                    getResources().getString(R.string.deselectall));
                        else
                            popupMenu.getMenu().getItem(0).setTitle(
                                    getResources().getString(R.string.selectall));
                    } catch (Exception e) {
                    }
                    popupMenu.show();
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            try {
                                if (item.getItemId() == R.id.selectall) {
                                    toggleSelectAll();
                                } else if (item.getItemId() == R.id.playselected) {
                                    playSelected();
                                } else if (item.getItemId() == R.id.addtofav) {
                                    addSelectedToFavorites();
                                } else if (item.getItemId() == R.id.addtoplaylist) {
                                    openPlaylistChooser(v);
                                } else if (item.getItemId() == R.id.share) {
                                    shareSelected();
                                } else if (item.getItemId() == R.id.delete) {
                                    deleteSelected();
                                }
                            } catch (Exception e) {
                            }
                            // Returning false means the click is not reported as consumed.
                            return false;
                        }});
                } catch (Exception e) {
                }
            }
        });

        timer = new Timer();
        handler = new Handler();
        // Timer runs on its own thread, so each tick posts to a Handler created in onCreate on the
        // main thread, where touching views is allowed.
        pollTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        if (serviceBound) {
                            try {
                                // The icon is swapped only when the service's state differs from
                                // the cached flag, so unchanged ticks do no view work.
                                if (playing != mainService.isPlaying()) {
                                    playing = mainService.isPlaying();
                                    if (playing) {
                                        playPauseButton.setImageResource(R.drawable.pauseselector);
                                    } else {
                                        playPauseButton.setImageResource(R.drawable.playselector);
                                    }
                                }
                            } catch (Exception e) {
                            }
                            try {
                                // A new song or a new stream Uri triggers a full refresh of title,
                                // artist and art. Comparing the Uri strings as well lets a change
                                // of stream be noticed even when the song id stays the same.
                                if (currentSongId != mainService.getCurrentSongId()
                                        || !currentUri.toString().equals(mainService.getStreamUri().toString())) {
                                    artLoaded = false;
                                    currentSongId = mainService.getCurrentSongId();
                                    currentUri = mainService.getStreamUri();
                                    playingStream = mainService.isPlayingStream();
                                    songNameView.setText(mainService.getCurrentTitle());
                                    artistNameView.setText(mainService.getCurrentArtist());
                                    // Picks the art source from the Uri: a content Uri looks up
                                    // MediaStore album art by album id, a file Uri reads the
                                    // picture embedded in the file, any other scheme shows the
                                    // default image, and the seed literal falls back to art looked
                                    // up by getAlbumArtId.
                                    if (!currentUri.toString().equals("one://one")) {
                                        if (currentUri.getScheme().equals("content")) {
                                            Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                            ContentResolver res = getContentResolver();
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            // A sample size of 2 halves each dimension, so a
                                            // 600x600 cover decodes as 300x300 and uses a quarter
                                            // of the memory.
                                            options.inSampleSize = 2;
                                            Uri uri = ContentUris.withAppendedId(sArtworkUri, mainService.getAlbumId());
                                            try {
                                                // A missing album-art entry makes openInputStream
                                                // throw, which the catch turns into a null bitmap
                                                // and so the default image.
                                                InputStream in = res.openInputStream(uri);
                                                albumBitmap = BitmapFactory.decodeStream(in, null, options);
                                                in.close();
                                            } catch (Exception e) {
                                                albumBitmap = null;
                                            }
                                            if (albumBitmap == null) {
                                                albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                            } else {
                                                albumArtView.setImageBitmap(albumBitmap);
                                            }
                                        } else if (currentUri.getScheme().equals("file")) {
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            options.inSampleSize = 2;
                                            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                                            try {
                                                mmr.setDataSource(currentUri.getPath());
                                            } catch (Exception e) {
                                            }
                                            // When the file has no embedded picture, art is null
                                            // and art.length throws inside the next try, so
                                            // albumBitmap becomes null and the default image is
                                            // shown.
                                            byte [] art = mmr.getEmbeddedPicture();
                                            mmr.release();
                                            try {
                                                albumBitmap = BitmapFactory.decodeByteArray(art, 0, art.length, options);
                                            } catch (Exception e) {
                                                albumBitmap = null;
                                            }
                                            if (albumBitmap == null) {
                                                albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                            } else {
                                                albumArtView.setImageBitmap(albumBitmap);
                                            }
                                        } else {
                                            albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                        }
                                    } else {
                                        Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                        ContentResolver res = getContentResolver();
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.inSampleSize = 2;
                                        Uri uri = ContentUris.withAppendedId(sArtworkUri, mainService.getAlbumArtId());
                                        try {
                                            InputStream in = res.openInputStream(uri);
                                            albumBitmap = BitmapFactory.decodeStream(in, null, options);
                                            in.close();
                                        } catch (Exception e) {
                                            albumBitmap = null;
                                        }
                                        if (albumBitmap == null) {
                                            albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                        } else {
                                            albumArtView.setImageBitmap(albumBitmap);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    }});
            }};
        // First tick runs at once, then every 100 ms until onDestroy cancels the timer.
        timer.schedule(pollTask, 0, 100);
    }

    @Override
    public void onDestroy() {
        try {
            // Cancelling stops further ticks; without it the timer thread would keep posting work
            // that refers to this destroyed activity.
            timer.cancel();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Passing 0 for both animations turns off the transition when leaving this screen.
            overridePendingTransition(0, 0);
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        // Runs on every resume so a theme chosen in another screen shows up when the user comes
        // back.
        applyTheme();
        super.onResume();
    }

    @Override
    public void onStart(){
        super.onStart();
        try {
            // Starting the service as well as binding keeps it running after onStop unbinds, so
            // playback continues while this screen is hidden.
            serviceIntent = new Intent(this, MainService.class);
            startService(serviceIntent);
            // The serviceBound check skips a second bind when onStart runs again before an unbind
            // has happened.
            if (!serviceBound)
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
        }
    }

    @Override
    public void onStop() {
        try {
            // serviceBound is cleared here as well as in onServiceDisconnected, because an
            // explicit unbind does not trigger that callback.
            unbindService(serviceConnection);
            serviceBound = false;
        } catch (Exception e) {
        }
        super.onStop();
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // The binder cast only succeeds for MainService's in-process LocalBinder; after the
        // service is obtained, the list is built and the saved scroll position applied before
        // serviceBound is set, so the poll and the buttons only see the service once the list
        // exists.
        public void onServiceConnected(ComponentName className, IBinder service) {
            try {
                MainService.LocalBinder binder = (MainService.LocalBinder) service;
                mainService = binder.getService();
            } catch (Exception e) {
            }
            try {
                // The extra decides which actions the list allows: only "Songs" lets taps toggle
                // selection, and only "Songs" or "Favorites" gets the long-press menu. A missing
                // extra leaves listType null, and the later equals calls then throw into their
                // catches.
                listType = getIntent().getStringExtra("intentextra");
            } catch (Exception e) {
            }
            loadList();
            try {
                // Both extras default to 0, which puts the first row at the top when the caller
                // passed no position.
                int firstVisible = getIntent().getIntExtra("tmp1", 0);
                int top = getIntent().getIntExtra("tmp2", 0);
                listView.setSelectionFromTop(firstVisible, top);
            } catch (Exception e) {
            }
            serviceBound = true;
        }
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    public void loadList(){
        try {
            // A new list is made on each call, so reconnecting to the service clears any earlier
            // selection.
            selectedIds = new ArrayList<Long>();
        } catch (Exception e) {
        }
        try {
            songs = mainService.getSongs();
            // Sorts the returned list in place by title first. Collections.sort is stable, so the
            // later sorts by date, album or artist keep songs with equal keys in title order; for
            // example, two songs from the same album stay A-to-Z by title.
            Collections.sort(songs, new Comparator<Song>() {
                public int compare(Song a, Song b) {
                    return a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase());
                }
            });
            String sortOrder = "";
            try {
                // If the service call throws, sortOrder stays empty and the list stays in title
                // order.
                sortOrder = mainService.getSortSongs();
            } catch (Exception e) {
            }
            if (sortOrder.equals("date")) {
                Collections.sort(songs, new Comparator<Song>() {
                    public int compare(Song a, Song b) {
                        // Newest first: for b added at 200 and a at 100 the result is 100, which
                        // is positive, so a is placed after b.
                        return (int)(b.getDateAdded() - a.getDateAdded());
                    }
                });
            } else if (sortOrder.equals("album")) {
                Collections.sort(songs, new Comparator<Song>() {
                    public int compare(Song a, Song b) {
                        return a.getAlbum().toUpperCase().compareTo(b.getAlbum().toUpperCase());
                    }
                });
            } else if (sortOrder.equals("artist")) {
                Collections.sort(songs, new Comparator<Song>() {
                    public int compare(Song a, Song b) {
                        return a.getArtist().toUpperCase().compareTo(b.getArtist().toUpperCase());
                    }
                });
            }
        } catch (Exception e) {
        }
        try {
            songAdapter = new SelectableSongAdapter(this, songs);
            listView.setAdapter(songAdapter);
        } catch (Exception e) {
        }
        try {
            // Long-press opens the action menu only for these two list types; other types get
            // plain taps only.
            if (listType.equals("Songs") || listType.equals("Favorites")){
                listView.setOnItemLongClickListener(new android.widget.AdapterView.OnItemLongClickListener(){
                    @Override
                    public boolean onItemLongClick(AdapterView<?> items, final View view, int position, long id) {
                        try {
                            PopupMenu popupMenu = new PopupMenu(MultiSelect.this, view);
                            getMenuInflater().inflate(R.menu.popupmenu6, popupMenu.getMenu());
                            try {
                                if (allSelected)
                                    popupMenu.getMenu().getItem(0).setTitle(
                                            getResources().getString(R.string.deselectall));
                                else
                                    popupMenu.getMenu().getItem(0).setTitle(
                                            getResources().getString(R.string.selectall));
                            } catch (Exception e){
                            }
                            try {
                                // Index 2 of popupmenu6 must stay the favourites entry. On the
                                // Favorites list it reads, and does, remove from favourites.
                                if (listType.equals("Favorites")) {
                                    popupMenu.getMenu().getItem(2).setTitle(
                                            getResources().getString(R.string.removefromfav));
                                } else {
                                    popupMenu.getMenu().getItem(2).setTitle(
                                            getResources().getString(R.string.addtofav));
                                }
                            } catch (Exception e){
                            }
                            popupMenu.show();
                            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                public boolean onMenuItemClick(MenuItem item) {
                                    try {
                                        if (item.getItemId() == R.id.selectall) {
                                            toggleSelectAll();
                                        } else if (item.getItemId() == R.id.playselected) {
                                            playSelected();
                                        } else if (item.getItemId() == R.id.addtofav) {
                                            // On the Favorites list the favourites entry removes
                                            // the selected songs instead of adding them.
                                            if (listType.equals("Favorites")) removeSelectedFromFavorites();
                                            else addSelectedToFavorites();
                                        } else if (item.getItemId() == R.id.addtoplaylist) {
                                            openPlaylistChooser(view);
                                        } else if (item.getItemId() == R.id.share) {
                                            shareSelected();
                                        } else if (item.getItemId() == R.id.delete) {
                                            deleteSelected();
                                        }
                                    } catch (Exception e) {
                                    }
                                    return false;
                                }});
                        } catch (Exception e) {
                        }
                        // False lets the list also handle the long press as a normal click where
                        // the view does so.
                        return false;
                    }});
            }
        } catch (Exception e) {
        }
    }

    /**
     * Both branches clear first so select-all never adds an id twice, then notifyDataSetChanged
     * redraws the rows so their check boxes follow selectedIds.
     */
    public void toggleSelectAll (){
        try {
            if (allSelected){
                selectedIds.clear();
                songAdapter.notifyDataSetChanged();
                allSelected = false;
            } else {
                selectedIds.clear();
                // Fills the selection in displayed list order, which is also the queue order
                // playSelected later uses.
                for (int i = 0; i < songs.size(); i++) {
                    selectedIds.add(songs.get(i).getId());
                }
                songAdapter.notifyDataSetChanged();
                allSelected = true;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Copies the selection into a long array in the order it was built, such as tap order. The
     * service then plays the first id, for example 42 from {42, 7, 19}, and the whole array
     * becomes the queue named "Custom".
     */
    public void playSelected() {
        try {
            if (selectedIds.size() > 0) {
                long[] songIds = new long[selectedIds.size()];
                for (int i = 0; i < selectedIds.size(); i++) {
                    songIds[i] = selectedIds.get(i);
                }
                // Shuffle and repeat are switched off first, so playback follows the selection's
                // order exactly.
                mainService.setShuffle(false);
                mainService.setRepeat(false);
                mainService.playSong(songIds[0]);
                mainService.setQueue(songIds);
                mainService.setSourceName("Custom");
                // finish is called before openPlayer, so Back from the player does not return to
                // this screen.
                finish();
                openPlayer();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.nosongselected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    public void addSelectedToFavorites() {
        try {
            if (selectedIds.size() > 0) {
                // Passes the whole list in one call; the activity closes only when the selection
                // was not empty.
                mainService.addSongsToFavourites(selectedIds);
                finish();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.nosongselected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    public void removeSelectedFromFavorites() {
        try {
            if (selectedIds.size() > 0) {
                // Removes one favourite per call, in selection order, and then closes the
                // activity.
                for (int i = 0; i < selectedIds.size(); i++) {
                    mainService.removeFavourite(selectedIds.get(i));
                }
                finish();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.nosongselected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Click handler for a row; the row's tag is expected to be a SongViewHolder carrying the song
     * id. It flips that id in or out of selectedIds and sets the row's check box to match. Only
     * the "Songs" list reacts to taps.
     */
    public void multiselect(View view) {
        try {
            if (listType.equals("Songs")) {
                if (isSelected(((SongViewHolder) view.getTag()).songId)){
                    // Boxing with Long.valueOf picks remove(Object), which removes the id; a plain
                    // long would not match that overload and the call would not remove by value.
                    selectedIds.remove(Long.valueOf(((SongViewHolder) view.getTag()).songId));
                    CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
                    checkBox.setChecked(false);
                } else {
                    selectedIds.add(((SongViewHolder) view.getTag()).songId);
                    CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
                    checkBox.setChecked(true);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Linear scan of the selection. Comparing the long parameter with the stored Long unboxes it,
     * so values are compared rather than object identity. An exception or a null list gives false.
     */
    public boolean isSelected(long id) {
        try {
            for (int i = 0; i < selectedIds.size(); i++) {
                if (id == selectedIds.get(i)) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    public void shareSelected() {
        try {
            if (selectedIds.size() > 0) {
                ArrayList<Uri> uris = new ArrayList<Uri>();
                for (int i = 0; i < selectedIds.size(); i++) {
                    // Each id is appended to MediaStore's external audio Uri to form the content
                    // Uri handed to the receiving app.
                    uris.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selectedIds.get(i)));
                }
                Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("audio/*");
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                // The chooser lets the user pick the target app; the activity is finished right
                // after starting it.
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.sharesongs)));
                finish();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.nosongselected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Only shows a confirmation dialog; the actual deletion happens in deleteSongs when OK is
     * pressed and the service is still bound.
     */
    public void deleteSelected() {
        try {
            if (selectedIds.size() > 0) {
                android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this);
                alert.setTitle(getResources().getString(R.string.deletesongs));
                alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (serviceBound)
                            deleteSongs();
                        dialog.cancel();
                    }});
                alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }});
                alert.show();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.nosongselected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    public void backClicked(View view) {
        finish();
    }

    /**
     * Tapping the bottom player strip closes this screen and opens the full player in its place.
     */
    public void bottomClicked(View view) {
        try {
            finish();
            openPlayer();
        } catch (Exception e) {
        }
    }

    /**
     * Same action menu as the long press, opened from a view's click; it retitles item 0 for
     * select-all state and item 2 for the Favorites list, so the order of items in popupmenu6 must
     * keep those positions.
     */
    public void openMenu (final View view) {
        try {
            PopupMenu popupMenu = new PopupMenu(this, view);
            getMenuInflater().inflate(R.menu.popupmenu6, popupMenu.getMenu());
            try {
                if (allSelected)
                    popupMenu.getMenu().getItem(0).setTitle(
                            getResources().getString(R.string.deselectall));
                else
                    popupMenu.getMenu().getItem(0).setTitle(
                            getResources().getString(R.string.selectall));
            }catch (Exception e){
            }
            try {
                if (listType.equals("Favorites")) {
                    popupMenu.getMenu().getItem(2).setTitle(
                            getResources().getString(R.string.removefromfav));
                } else {
                    popupMenu.getMenu().getItem(2).setTitle(
                            getResources().getString(R.string.addtofav));
                }
            } catch (Exception e){
            }

            popupMenu.show();
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.selectall) {
                            toggleSelectAll();
                        } else if (item.getItemId() == R.id.playselected) {
                            playSelected();
                        } else if (item.getItemId() == R.id.addtofav) {
                            if (listType.equals("Favorites")) removeSelectedFromFavorites();
                            else addSelectedToFavorites();
                        } else if (item.getItemId() == R.id.addtoplaylist) {
                            openPlaylistChooser(view);
                        } else if (item.getItemId() == R.id.share) {
                            shareSelected();
                        } else if (item.getItemId() == R.id.delete) {
                            deleteSelected();
                        }
                    } catch (Exception e) {
                    }
                    return false;
                }});
        } catch (Exception e) {
        }
    }

    /**
     * Builds the playlist menu from popupmenu7 and then appends one item per service playlist.
     * Each item's id is its index in getPlaylists and its order is the index plus one, so playlist
     * 0 gets id 0 and order 1.
     */
    public void openPlaylistChooser (View view) {
        try {
            if (selectedIds.size() > 0) {
                PopupMenu popupMenu = new PopupMenu(this, view);
                getMenuInflater().inflate(R.menu.popupmenu7, popupMenu.getMenu());
                try {
                    if (serviceBound) {
                        // Without a bound service no playlist items are added, and only the static
                        // entries from the menu resource appear.
                        for (int i = 0; i < mainService.getPlaylists().size(); i++) {
                            popupMenu.getMenu().add(1, i, i + 1, getResources().getString(
                                    R.string.addto) + " " + mainService.getPlaylists().get(i).getName());
                        }
                    }
                } catch (Exception e) {
                }
                popupMenu.show();
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        try {
                            if (item.getItemId() == R.id.makeplaylist) {
                                createPlaylist();
                            } else {
                                // Any item other than makeplaylist is taken as a playlist index,
                                // so getPlaylists must still return the same list when the click
                                // arrives.
                                addSelectedToPlaylist(item.getItemId());
                            }
                        } catch (Exception e) {
                        }
                        return false;
                    }});
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.nosongselected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    public void addSelectedToPlaylist (int itemId) {
        try {
            // Looks up the playlist by the menu item's index and passes its own id to the service
            // together with the whole selection.
            mainService.addSongsToPlaylist(selectedIds, mainService.getPlaylists().get(itemId).getId());
            finish();
        } catch (Exception e) {
        }
    }

    public void deleteSongs() {
        try {
            // Deletion of the selected ids is left to the service; the activity closes afterwards
            // whether or not the list changed.
            mainService.deleteSongs(selectedIds);
            finish();
        } catch (Exception e){
        }
    }

    /**
     * Asks for a name in a dialog with one text field. An empty name creates nothing, and the new
     * playlist gets no songs from here; the selection stays as it is and the activity stays open.
     */
    public void createPlaylist(){
        try {
            android.support.v7.app.AlertDialog.Builder playlistDialog = new android.support.v7.app.AlertDialog.Builder(this);
            final EditText editText =  new EditText(this);
            editText.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            playlistDialog.setTitle(getResources().getString(R.string.createplaylist));
            playlistDialog.setView(editText);
            playlistDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String playlistName = editText.getText().toString();
                    if (serviceBound && !playlistName.equals("")) {
                        mainService.createPlaylist(playlistName);
                    }
                    dialog.cancel();
                }});
            playlistDialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }});
            playlistDialog.show();
        } catch (Exception e) {
        }
    }

    public void openPlayer(){
        try {
            playerIntent = new Intent(getApplicationContext(), PlayerActivity.class);
            try {
                // No-animation matches the zero transition set in onPause, so switching to the
                // player is instant.
                playerIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } catch (Exception e) {
            }
            startActivity(playerIntent);
        } catch (Exception e) {
        }
    }

    /**
     * Single-page adapter whose only page is the shared listView; it exists to host the list in
     * the ViewPager.
     */
    public class PageAdapter extends android.support.v4.view.PagerAdapter {

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = getItemView(position);
            ((ViewPager) container).addView(view, 0);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem returns the page view itself as
            // its key object.
            return view == (View)object;
        }

        public View getItemView(int position) {
            return getPageView(position);
        }
    }

    /**
     * Every position, including 0, gets the one listView.
     */
    public View getPageView(int position){
        if (position == 0) {
            return listView;
        } else {
            return listView;
        }
    }

    /**
     * Reads the saved theme name, defaulting to "five", and sets the matching background on the
     * root layout. Names not listed, "first" among them, get the z1bk background.
     */
    public void applyTheme() {
        try {
            themeName = themePrefs.getString("theme", "five");
            if (themeName.equals("second")) {
                rootLayout.setBackground(getResources().getDrawable(R.drawable.z2bk));
            } else if (themeName.equals("fourth")) {
                // The "fourth" theme uses a PNG from external storage; if that file is missing,
                // the background is left as it was.
                final File file = new File(Environment.getExternalStorageDirectory().toString()+"/.elite/customwall"+".png");
                if (file.exists()){
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    BitmapDrawable drawable = new BitmapDrawable(bitmap);
                    rootLayout.setBackground(drawable);
                }
            } else if (themeName.equals("five")){
                rootLayout.setBackground(getResources().getDrawable(R.drawable.z5bk));
            } else if (themeName.equals("six")){
                rootLayout.setBackground(getResources().getDrawable(R.drawable.z6bk));
            } else if (themeName.equals("seven")){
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
}
