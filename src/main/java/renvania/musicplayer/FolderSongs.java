/*
 * Shows the songs that sit directly in one folder as a single-page list and lets the user play
 * them or act on one through a popup menu. The activity binds to MainService in onStart. Once
 * connected, it reads the folder path from the launching intent, and loadSongs filters and sorts
 * the service's songs, builds the id array used as the playback queue, and fills the list and
 * header. A 100 ms timer posts to the main thread to copy the service's playing flag, current song
 * id and stream URI into fields that playSong and flsongclicked check, and it decodes album art
 * when the track changes. Service-backed actions other than loadSongs check serviceBound first,
 * and almost every step swallows its own exceptions.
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
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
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

public class FolderSongs extends android.support.v7.app.AppCompatActivity {
    /**
     * Assigned in onServiceConnected and still set after unbinding, so code should use it only
     * while serviceBound is true.
     */
    MainService service;
    /**
     * Becomes true only after loadSongs has run in onServiceConnected, and goes false in
     * onServiceDisconnected and onStop; most service calls below check it first.
     */
    boolean serviceBound = false;
    Intent serviceIntent,playerIntent;
    /**
     * playing, playingStream and currentSongId are copies of service state, refreshed by the timer
     * task in onCreate, so they can lag the service by up to one 100 ms tick.
     */
    boolean playing = false;
    boolean playingStream = false;
    long currentSongId = -1;
    int pageIndex;
    Uri currentUri;
    boolean keepScreenOn = false;
    SharedPreferences.Editor settingsEditor;
    String folderPath;
    /**
     * Ids of folderSongs in on-screen order; handed to the service as the queue, so queue order
     * matches list order.
     */
    long[] songIds;
    ViewPager viewPager;
    FolderPagerAdapter pagerAdapter;
    LayoutInflater inflater;
    Timer refreshTimer;
    TimerTask refreshTask;
    Handler handler;
    ListView songListView;
    /**
     * allSongs holds every song from the service, sorted by title; folderSongs is the subset whose
     * parent directory equals folderPath, re-sorted by the folder sort setting.
     */
    ArrayList<Song> allSongs,folderSongs;
    TextView headerText;
    Typeface typeface;
    SongListAdapter songAdapter;
    LinearLayout rootLayout,headerLayout,bottomLayout;
    SharedPreferences themePrefs,settingsPrefs;
    String themeName = "first";
    /**
     * Filled by the timer task when the track changes; artLoaded is reset to false at that point.
     */
    Bitmap albumArt;
    boolean artLoaded;
    Parcelable listState = null; //to hold the scroll position of the Songlist View
    /**
     * Pager adapter with one page that always shows songListView, which is created in onCreate and
     * not attached to any parent until instantiateItem adds it.
     */
    public class FolderPagerAdapter extends android.support.v4.view.PagerAdapter {
        @Override
        public int getCount() {
            // One page only, so the pager never asks for position 1 or higher.
            return 1;
        }
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Adds the shared list view to the pager and returns it as the page key;
            // isViewFromObject relies on this by comparing the view with the key by identity.
            View view = getPageView(position);
            ((ViewPager) container).addView(view, 0);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((View) object);
        }

        public View getPageView(int position) {
            return FolderSongs.this.getPageView(position);
        }

    }

    /**
     * Every position maps to the same list view; the default branch makes an unexpected position
     * return the list instead of null.
     */
    public View getPageView(int position) {
        switch (position) {
            case 0:
                return songListView;
            default:
                return songListView;
        }
    }

    /**
     * Binding flow: onStart binds, this callback stores the service, reads the folder, loads the
     * list and only then marks the connection usable. Each rebind after onStop runs it again, so
     * the list is rebuilt whenever the activity becomes visible.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder iservice) {
            try{
                // If the binder is not a MainService.LocalBinder the cast fails, service stays
                // unset, and the exception is swallowed.
                MainService.LocalBinder binder = (MainService.LocalBinder) iservice;
                service = binder.getService();
            }catch (Exception e){

            }
            try {
                // The folder comes from the "folderpath" extra; loadSongs compares it exactly with
                // each song file's parent directory.
                folderPath = getIntent().getStringExtra("folderpath");
            }catch (Exception e){

            }

            // loadSongs runs before serviceBound is set, and it calls the service without checking
            // the flag.
            loadSongs();
            serviceBound = true;
        }
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Bound from the layout; closes this screen.
     */
    public void backClicked(View v){
        finish();
    }

    /**
     * Does the same as openPlayer, opening PlayerActivity without a transition animation.
     */
    public void bottomClicked(View v){
        try{
            playerIntent = new Intent(getApplicationContext(), PlayerActivity.class);
            try{
                playerIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }catch (Exception e){

            }
            startActivity(playerIntent);
        }catch (Exception e){

        }
    }


    /**
     * Used by the popup menu's Play item. Unlike flsongclicked, it always replaces the service
     * queue with this folder's songs, then opens the player.
     */
    public void playSong(final long id){
        try{
            if(serviceBound) {
                // The queue and source name are set before playSong, so the service plays the
                // chosen id within this folder's list.
                service.setQueue(songIds);
                service.setSourceName(folderPath + " (Folder)");
                // Playback restarts only when the chosen song differs from the current one,
                // nothing is playing, or a stream is playing. Otherwise tapping the current song
                // just opens the player without restarting it.
                if (service.getCurrentSongId() != id || !playing || playingStream) {
                    service.playSong(id);
                }
                // The player opens even when playback was not restarted.
                openPlayer();

            }
        }catch (Exception e){

        }
    }




    /**
     * Points the system default ringtone at the MediaStore audio URI for this id and shows a
     * confirmation toast.
     */
    public void setAsRingtone(long id){
        try {

            RingtoneManager.setActualDefaultRingtoneUri(this,
                    RingtoneManager.TYPE_RINGTONE,
                    ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id)
            );
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.ringtoneset),Toast.LENGTH_SHORT).show();
        }catch (Exception e){
            // Reached when setting the ringtone throws. On Android 6.0 and above, if the app lacks
            // write-settings access, the user is sent to the system screen that grants it; nothing
            // retries the ringtone afterwards, so the user must choose the menu item again.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.System.canWrite(this)) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.writesettingspermissionrequired), Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:renvania.elite.music"));
                        startActivity(intent);
                    }
                }

            }catch (Exception ex){

            }
        }
    }

    public void shareSong(long id){
        try {
            Uri songfile = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
            Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
            sendIntent.setType("audio/*");
            sendIntent.putExtra(Intent.EXTRA_STREAM, songfile);

            startActivity(Intent.createChooser(sendIntent,getResources().getString(R.string.sharesong)));
        }catch (Exception e){

        }
    }

    /**
     * Asks the service to play this id after the current song; the current queue and playback are
     * left as they are.
     */
    public void playNext(long id){
        try{
            if(serviceBound) {
                service.setPendingSong(id);
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.willbeplayednext),Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e){

        }
    }

    /**
     * Row click handler bound from the row layout. The row's SongViewHolder tag supplies the song
     * id.
     */
    public void flsongclicked(View v){
        try{
            if(serviceBound) {
                try {
                    // The queue is replaced only when the service's source is not already this
                    // folder, so tapping inside the current folder keeps the service's queue as it
                    // is.
                    if (!service.getSourceName().equals(folderPath + " (Folder)")) {
                        service.setQueue(songIds);
                        service.setSourceName(folderPath + " (Folder)");
                    }
                } catch (Exception e) {

                }
                try {
                    // Same restart rule as playSong: a different song, paused playback or a
                    // playing stream starts the tapped song, and otherwise only the player opens.
                    if (service.getCurrentSongId() != ((SongViewHolder) v.getTag()).songId || !playing || playingStream) {
                        service.playSong(((SongViewHolder) v.getTag()).songId);
                    }
                } catch (Exception e) {

                }
                openPlayer();
            }
        }catch (Exception e){

        }
    }

    /**
     * Asks the service to mark the song as a favourite and confirms with a toast.
     */
    public void addToFavorites(long id){
        try{
            if(serviceBound) {
                service.addFavourite(id);
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.addedtofav),Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e){

        }
    }

    /**
     * Rebuilds the list in these steps: save scroll, get and title-sort all songs, filter to the
     * folder, apply the folder sort, rebuild songIds, set a new adapter, refresh the queue if this
     * folder is the source, update the header, restore scroll. Each step has its own try, so a
     * failure in one still lets the later steps run.
     */
    public void loadSongs(){
        try {
            // The scroll position is saved before setAdapter resets it and restored at the end; if
            // songListView has no adapter yet, the saved state simply restores nothing useful.
            listState = songListView.onSaveInstanceState();
        } catch (Exception e) {

        }
        try {
            allSongs = service.getSongs();

            // Comparison uses upper-cased titles, so "abc" and "ABC" compare equal and case does
            // not affect order.
            Collections.sort(allSongs, new Comparator<Song>() {
                public int compare(Song o1, Song o2) {
                    return o1.getTitle().toUpperCase().compareTo(o2.getTitle().toUpperCase());
                }
            });
        }catch (Exception e){

        }

        try {
            folderSongs = new ArrayList<>();
            // Only direct children match. For example, with folderPath "/sdcard/Music",
            // "/sdcard/Music/a.mp3" has parent "/sdcard/Music" and is kept, while
            // "/sdcard/Music/Rock/b.mp3" has parent "/sdcard/Music/Rock" and is skipped.
            for (int x = 0; x < allSongs.size(); x++) {
                File f = new File(allSongs.get(x).getPath());
                if(f.getParent().equals(folderPath))
                    folderSongs.add(allSongs.get(x));
            }


            // Stays "" when the service call throws, which matches none of the branches below and
            // leaves the folder list in title order.
            String currentsort = "";

            try {
                currentsort = service.getSortFolderSongs();
            } catch (Exception e) {

            }

            // Collections.sort is stable, so songs with the same date, album or artist keep the
            // title order from the first sort.
            if (currentsort.equals("date")) {
                Collections.sort(folderSongs, new Comparator<Song>() {
                    public int compare(Song o1, Song o2) {
                        // o2 minus o1 puts the most recently added songs first.
                        long a = o2.getDateAdded() - o1.getDateAdded();
                        return (int) a;
                    }
                });
            } else if (currentsort.equals("album")) {
                Collections.sort(folderSongs, new Comparator<Song>() {
                    public int compare(Song o1, Song o2) {
                        return o1.getAlbum().toUpperCase().compareTo(o2.getAlbum().toUpperCase());
                    }
                });
            } else if (currentsort.equals("artist")) {
                Collections.sort(folderSongs, new Comparator<Song>() {
                    public int compare(Song o1, Song o2) {
                        return o1.getArtist().toUpperCase().compareTo(o2.getArtist().toUpperCase());
                    }
                });
            }

        } catch(Exception e){

        }

        try {

            // Built after sorting so that index i in songIds is the song shown in row i.
            songIds = new long[folderSongs.size()];
            for (int i = 0; i < folderSongs.size(); i++) {
                songIds[i] = folderSongs.get(i).getId();
            }

        }catch (Exception e){

        }

        try {
            songAdapter = new SongListAdapter(this, folderSongs);
            songListView.setAdapter(songAdapter);
        }catch (Exception e){

        }
        // The queue is updated only when the service is already playing from this folder, so a
        // song deleted here also leaves the live queue; a queue from another source is left alone.
        try {
            if (service.getSourceName().equals(folderPath + " (Folder)")) {
                service.setQueue(songIds);
            }
        } catch (Exception e) {

        }

        try {

            // Any count other than 1, including 0, uses the plural string; for example 3 songs in
            // "/sdcard/Music" give the folder name "Music", then " (", the folder label, ") : 3 "
            // and the plural word.
            String count = Integer.toString(folderSongs.size());

                 if (folderSongs.size() == 1) {
                count = count + " " + getResources().getString(R.string.song);
                     } else {
                count = count + " " + getResources().getString(R.string.songs);
                     }

            File folder = new File(folderPath);
            String foldername = folder.getName();
            headerText.setText(foldername + " (" + getResources().getString(R.string.folder) + ") : " + count);
        } catch (Exception e) {

        }

        try {
            songListView.onRestoreInstanceState(listState);
        } catch (Exception e) {

        }
    }

    /**
     * Asks for a new playlist name; an empty name, or a service that is not bound, creates
     * nothing, and the dialog closes in every case.
     */
    public void showCreatePlaylistDialog(){
        try{
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            final EditText input = new EditText(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            input.setLayoutParams(lp);
            builder.setTitle(getResources().getString(R.string.createplaylist));
            builder.setView(input);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id){
                    String a = input.getText().toString();
                    if(serviceBound) {
                        if (!a.equals("")) {
                            service.createPlaylist(a);
                        }
                    }
                    dialog.cancel();
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id){
                    dialog.cancel();
                }
            });

            builder.show();

        }catch (Exception e){

        }
    }



    /**
     * Opens PlayerActivity without animation; onPause also suppresses the transition out of this
     * screen.
     */
    public void openPlayer(){
        try{
            playerIntent = new Intent(getApplicationContext(), PlayerActivity.class);
            try{
                playerIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }catch (Exception e){

            }
            startActivity(playerIntent);
        }catch (Exception e){

        }
    }

    /**
     * Called from onResume so a theme chosen in another screen shows when the user returns. With
     * no saved theme the default is "five"; any name not listed, including "first", falls to the
     * z1bk background.
     */
    public void applyTheme(){
        try {
            themeName = themePrefs.getString("theme", "five");

            if (themeName.equals("second")) {
                rootLayout.setBackground(getResources().getDrawable(R.drawable.z2bk));
            } else if (themeName.equals("fourth")) {
                // The "fourth" theme uses a wallpaper file in external storage; if the file is
                // missing, the background is left as it was.
                File custom = new File(Environment.getExternalStorageDirectory().toString() + "/.elite/customwall.png");
                if (custom.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(custom.getAbsolutePath());
                    BitmapDrawable background = new BitmapDrawable(bitmap);
                    rootLayout.setBackground(background);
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
        }catch (Exception e){

        }
    }

    /**
     * Setup order matters: the detached list view must exist before the pager adapter is set,
     * since instantiateItem returns it. Listeners and the refresh timer are set up last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folder_songs);

        try{
            // The same literal the timer task compares against; starting with it makes the first
            // tick count as a change unless the service reports the same id and this URI.
            currentUri = Uri.parse("one://one");
        }catch (Exception e){

        }

        rootLayout = (LinearLayout)findViewById(R.id.root);
        headerLayout = (LinearLayout)findViewById(R.id.header);
        bottomLayout = (LinearLayout)findViewById(R.id.bottom);
        inflater = LayoutInflater.from(this);
        // Inflated with no parent because FolderPagerAdapter adds it to the pager later.
        songListView = (ListView) inflater.inflate(R.layout.listview, null);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setPageTransformer(true, new PageTransformer());
        pagerAdapter = new FolderSongs.FolderPagerAdapter();
        viewPager.setAdapter(pagerAdapter);

        try {
            themePrefs = getApplicationContext().getSharedPreferences("themesettings", Context.MODE_PRIVATE);
            settingsPrefs = getApplicationContext().getSharedPreferences("mysettings", Context.MODE_PRIVATE);
            settingsEditor = settingsPrefs.edit();
            // keepscreenon defaults to false; when set, the flag below keeps the screen on only
            // while this window is shown.
            keepScreenOn = settingsPrefs.getBoolean("keepscreenon", false);
        } catch (Exception e) {

        }


        try {
            if (keepScreenOn == true) {
                Window window = FolderSongs.this.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e) {

        }

        headerText = (TextView)findViewById(R.id.headertxt);
        try{
            typeface = Typeface.createFromAsset(getAssets(), "fonts/ubuntu.ttf");
            headerText.setTypeface(typeface);
        }catch (Exception e){

        }

        // Long press on a row opens the same song menu as openMenu, reading the id from the row
        // view's SongViewHolder tag.
        songListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapter, final View v, int position, long id) {
                try {
                    PopupMenu popup = new PopupMenu(FolderSongs.this, v);
                    MenuInflater inflater = getMenuInflater();
                    inflater.inflate(R.menu.popupmenu1, popup.getMenu());
                    popup.show();
                    // The id is captured once when the menu opens, so a later list rebuild does
                    // not change which song the menu acts on.
                    final long songId = ((SongViewHolder)v.getTag()).songId;
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            try {
                                if (item.getItemId() == R.id.play) {
                                    playSong(songId);
                                } else if (item.getItemId() == R.id.playnext) {
                                    playNext(songId);
                                } else if (item.getItemId() == R.id.addtofav) {
                                    addToFavorites(songId);
                                } else if (item.getItemId() == R.id.addtoplaylist) {
                                    showAddToPlaylistMenu(songId,v);
                                } else if (item.getItemId() == R.id.setring) {
                                    setAsRingtone(songId);
                                }else if (item.getItemId() == R.id.share) {
                                    shareSong(songId);
                                }else if (item.getItemId() == R.id.details) {
                                    showDetails(songId);
                                }else if (item.getItemId() == R.id.delete) {
                                    deleteSong(songId);
                                }
                            } catch (Exception e) {

                            }
                            return false;
                        }
                    });
                }catch (Exception e){

                }

                return false;
            }
        });

        refreshTimer = new Timer();
        handler = new Handler();
        // Timer runs on its own thread, so each tick posts to the Handler created on the main
        // thread; service calls and field updates then happen on the UI thread, along with the
        // views they affect.
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (serviceBound) {
                            try {
                                // Only the cached playing flag is updated here; playSong and
                                // flsongclicked read it.
                                if (playing != service.isPlaying()) {
                                    playing = service.isPlaying();
                                    boolean playingNow = playing;
                                }
                            } catch (Exception e) {

                            }

                            try {
                                // A track change is detected when either the song id or the stream
                                // URI differs from the cached values; both are then cached again
                                // so the art is decoded once per track rather than every tick.
                                if (currentSongId == service.getCurrentSongId() && currentUri.toString().equals(service.getStreamUri().toString())) {
                                } else {
                                    artLoaded = false;
                                    currentSongId = service.getCurrentSongId();
                                    currentUri = service.getStreamUri();
                                    // playingStream takes the value of isPlayingStream(). While it is
                                    // true, playSong and flsongclicked always call
                                    // service.playSong, even for the current song.
                                    playingStream = service.isPlayingStream();

                                    // Three art sources depend on the URI: the initial literal
                                    // uses the service's album-art id, a content URI uses its
                                    // album id, and both are read from the MediaStore album-art
                                    // table. A file URI uses the picture embedded in the file.
                                    if (currentUri.toString().equals("one://one")) {
                                        final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                        ContentResolver res = getContentResolver();
                                        BitmapFactory.Options opt = new BitmapFactory.Options();
                                        // inSampleSize 2 decodes at half width and half height, a
                                        // quarter of the pixels.
                                        opt.inSampleSize = 2;
                                        InputStream in = null;
                                        Uri songAlbumArtUri = ContentUris.withAppendedId(
                                                sArtworkUri, service.getAlbumArtId());
                                        try {
                                            in = res.openInputStream(songAlbumArtUri);
                                            albumArt = BitmapFactory.decodeStream(in, null, opt);
                                            in.close();
                                            in = null;
                                        } catch (Exception e) {
                                            albumArt = null;
                                        }
                                        if (albumArt == null) {
                                            // Returning ends only this tick's Runnable; the cached
                                            // id and URI are already updated, so the missing art
                                            // is not retried until the track changes.
                                            return;
                                        }
                                    } else if (currentUri.getScheme().equals("content")) {
                                        try {
                                            final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                            ContentResolver res = getContentResolver();
                                            BitmapFactory.Options opt = new BitmapFactory.Options();
                                            opt.inSampleSize = 2;
                                            InputStream in = null;
                                            Uri songAlbumArtUri = ContentUris.withAppendedId(
                                                    sArtworkUri, service.getAlbumId());
                                            try {
                                                in = res.openInputStream(songAlbumArtUri);
                                                albumArt = BitmapFactory.decodeStream(in, null, opt);
                                                in.close();
                                                in = null;
                                            } catch (Exception e) {
                                                albumArt = null;
                                            }
                                            if (albumArt == null) {
                                                return;
                                            }
                                        } catch (Exception e) {

                                        }
                                    } else if (currentUri.getScheme().equals("file")) {
                                        BitmapFactory.Options opt = new BitmapFactory.Options();
                                        opt.inSampleSize = 2;

                                        // When setDataSource fails, getEmbeddedPicture is still
                                        // called and then null art makes decodeByteArray throw,
                                        // which leaves albumArt null.
                                        MediaMetadataRetriever musicRetriever = new MediaMetadataRetriever();
                                        try {
                                            musicRetriever.setDataSource(currentUri.getPath());
                                        } catch (Exception e) {

                                        }
                                        byte[] art = musicRetriever.getEmbeddedPicture();
                                        musicRetriever.release();

                                        try {
                                            albumArt = BitmapFactory.decodeByteArray(art, 0, art.length, opt);
                                        } catch (Exception e) {
                                            albumArt = null;
                                        }
                                        if (albumArt == null) {
                                            return;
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

        // First run immediately, then every 100 ms until onDestroy cancels the timer.
        refreshTimer.schedule(refreshTask, 0, 100);


    }

    /**
     * Builds a submenu: the static items from popupmenu7, including the create-playlist entry,
     * plus one "add to" item per service playlist.
     */
    public void showAddToPlaylistMenu(final long songId,View v){
        try{
            PopupMenu popup = new PopupMenu(this, v);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.popupmenu7, popup.getMenu());
            try{
                if(serviceBound) {
                    for (int i = 0; i < service.getPlaylists().size(); i++) {
                        // Each added item's id is its playlist index. For example, playlists [A,
                        // B] give ids 0 and 1, and tapping the second calls addToPlaylist(songId,
                        // 1).
                        popup.getMenu().add(1, i, i + 1, getResources().getString(R.string.addto) + " " + service.getPlaylists().get(i).getName());
                    }
                }
            }catch (Exception e){

            }

            popup.show();
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                            // The create-playlist check comes first; any other item id is treated
                            // as a playlist index.
                            if (item.getItemId() == R.id.makeplaylist) {
                                showCreatePlaylistDialog();
                            }else{
                                addToPlaylist(songId,item.getItemId());
                            }
                    } catch (Exception e) {

                    }
                    return false;
                }
            });

        }catch (Exception e){

        }
    }

    /**
     * Looks up the playlist by its index in service.getPlaylists() and adds the song by that
     * playlist's id; an index out of range throws and is swallowed, so no toast appears.
     */
    public void addToPlaylist(long songId, int playlistIndex){
        try{
            if(serviceBound) {
                service.addSongToPlaylist(songId,service.getPlaylists().get(playlistIndex).getId());
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.addedtoplaylist), Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e){

        }
    }

    /**
     * Builds a details dialog from the Song fields, the file on disk and the first media track. It
     * searches allSongs rather than folderSongs and returns silently when the id is not found.
     */
    public void showDetails(long id){
        try {
            boolean found = false;
            Song musicSong = null;
            for(int i=0;i<allSongs.size();i++){
                if(allSongs.get(i).getId() == id){
                    musicSong = allSongs.get(i);
                    found = true;
                    break;
                }
            }

            if(found == false){
                return;
            }
            LinearLayout detailsLayout = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.detailslayout, null);

            TextView nameTextView = (TextView)detailsLayout.findViewById(R.id.name);
            TextView albumTextView = (TextView)detailsLayout.findViewById(R.id.album);
            TextView artistTextView = (TextView)detailsLayout.findViewById(R.id.artist);
            TextView durationTextView = (TextView)detailsLayout.findViewById(R.id.dur);
            TextView sampleRateTextView = (TextView)detailsLayout.findViewById(R.id.samplerate);
            TextView channelTextView = (TextView)detailsLayout.findViewById(R.id.chnls);
            TextView bitrateTextView = (TextView)detailsLayout.findViewById(R.id.bitrate);
            TextView nameFileTextView = (TextView)detailsLayout.findViewById(R.id.file);
            TextView directoryTextView = (TextView)detailsLayout.findViewById(R.id.dir);
            TextView sizeTextView = (TextView)detailsLayout.findViewById(R.id.size);

            // Milliseconds to m:ss; for example 185000 ms gives 185 s, which is 3 min 5 s and
            // shows as "3:05" because seconds below 10 get a leading zero.
            long dura = musicSong.getDuration()/1000;
            long minute = dura/60;
            long seconds = dura % 60;
            String durationStr = "";
            if(seconds < 10){
                durationStr = Long.toString(minute) + ":0"+Long.toString(seconds);
            }else{
                durationStr = Long.toString(minute) + ":"+Long.toString(seconds);
            }

            nameTextView.setText(musicSong.getTitle());
            albumTextView.setText(musicSong.getAlbum());
            artistTextView.setText(musicSong.getArtist());
            durationTextView.setText(durationStr);

            File fil = new File(musicSong.getPath());
            // For example, 5,242,880 bytes gives 5,242,880 / 104857 = 50, and 50 / 10.0 = 5.0 MB.
            long size = fil.length();
            // size in MB, rounded down to one decimal place
            float megabytes = (int) (size / 104857) / 10.0F;
            String size_str = Float.toString(megabytes) + " MB";

            nameFileTextView.setText(fil.getName());
            directoryTextView.setText(fil.getParent());
            sizeTextView.setText(size_str);

            MediaExtractor mex = new MediaExtractor();
            try {
                mex.setDataSource(musicSong.getPath());// the address location of the sound on sdcard.
            } catch (Exception e) {

            }

            MediaFormat mf = null;
            // If the file cannot be opened or has no tracks, mf stays null, both getInteger calls
            // below throw, and the dialog shows 0 Hz and 0 channels.
            try { mf = mex.getTrackFormat(0); } catch (Exception e) {}
            mex.release();

            int sampleRate = 0;
            try {
                sampleRate = mf.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            } catch (Exception e) {

            }

            int channelCount = 0;
            try {
                channelCount = mf.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            } catch (Exception e) {

            }

            // bits per millisecond scaled to kbps
            long size_whole = size * 8000;
            int bitRate = 0;
            try {
                // Size in bits divided by duration in ms times 1024. For example, 4,096,000 bytes
                // over 256,000 ms gives 32,768,000,000 / 262,144,000 = 125 kbps. A zero duration
                // throws ArithmeticException, which leaves 0.
                bitRate = (int) (size_whole / (musicSong.getDuration() * 1024));
            } catch (Exception e) {

            }

            sampleRateTextView.setText(Integer.toString(sampleRate) + " Hz");
            bitrateTextView.setText(Integer.toString(bitRate) + " kbps");
            channelTextView.setText(Integer.toString(channelCount));

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.details));
            builder.setView(detailsLayout);
            builder.show();

        }catch (Exception e){

        }
    }

    /**
     * Confirms, then deletes through the service and calls loadSongs so the list, header count and
     * queue (when this folder is the source) drop the song. If the service is not bound, OK only
     * closes the dialog.
     */
    public void deleteSong(final long songId){
        try{
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.deletesong));
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if(serviceBound){
                        service.deleteSong(songId);
                        loadSongs();
                    }

                    dialog.cancel();
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id){
                    dialog.cancel();
                }
            });


            builder.show();

        }catch (Exception e){

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            serviceIntent = new Intent(this, MainService.class);
            startService(serviceIntent);
            // startService keeps the service running beyond this binding; bindService is skipped
            // when already bound, and the connection callback then reloads the list.
            if(!serviceBound)  bindService(serviceIntent, serviceConnection,BIND_AUTO_CREATE);
        } catch (Exception e) {

        }

    }

    @Override
    public void onStop() {
        try {
            // Unbinding every time the activity stops is why onServiceConnected, and so loadSongs,
            // runs again on each return.
            unbindService(serviceConnection);
            serviceBound = false;
        } catch (Exception e) {

        }

        super.onStop();
    }

    @Override
    public void onResume() {
        // Applied before super.onResume so the background is set each time the screen returns to
        // the foreground.
        applyTheme();
        super.onResume();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onPause() {
        super.onPause();
        try{
            // Turns off the exit transition, matching the no-animation flag used when opening the
            // player.
            overridePendingTransition(0, 0);
        }catch(Exception e){

        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onDestroy() {
        try {
            // Stops future ticks so the timer thread no longer posts work for a destroyed
            // activity.
            refreshTimer.cancel();
        } catch (Exception e) {

        }
        super.onDestroy();
    }

    /**
     * Handler for a button inside a song row; it shows the same menu and actions as a long press.
     */
    public void openMenu(final View v){
        try {
            PopupMenu popup = new PopupMenu(this, v);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.popupmenu1, popup.getMenu());
            popup.show();
            // The button's direct parent is the row view, whose tag is the SongViewHolder holding
            // the song id.
            final long songId = ((SongViewHolder)((View)v.getParent()).getTag()).songId;
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.play) {
                            playSong(songId);
                        } else if (item.getItemId() == R.id.playnext) {
                            playNext(songId);
                        } else if (item.getItemId() == R.id.addtofav) {
                            addToFavorites(songId);
                        } else if (item.getItemId() == R.id.addtoplaylist) {
                            showAddToPlaylistMenu(songId,v);
                        } else if (item.getItemId() == R.id.setring) {
                            setAsRingtone(songId);
                        }else if (item.getItemId() == R.id.share) {
                            shareSong(songId);
                        }else if (item.getItemId() == R.id.details) {
                            showDetails(songId);
                        }else if (item.getItemId() == R.id.delete) {
                            deleteSong(songId);
                        }
                    } catch (Exception e) {

                    }
                    return false;
                }
            });
        }catch (Exception e){

        }
    }

}
