/*
 * Shows the user's favourite songs as a list and lets each one be played, queued, shared, deleted,
 * added to a playlist or set as the ringtone through a bound MainService. onStart starts and binds
 * the service. Once it is connected, refreshList pulls all songs and favourite ids from it, builds
 * the sorted favourites list and the parallel songIds array, fills the adapter, and re-sends the
 * queue when the service is playing from "Favorites". Row taps and the two popup menus route to
 * methods that check bound before calling the service. A 100 ms timer polls the service on the
 * main thread for play state and track changes, and decodes album art when the track changes.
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
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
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

/**
 * Most steps sit in their own try block that swallows exceptions, so a failed step leaves the
 * screen as it was and later independent steps still run.
 */
public class Favorites extends android.support.v7.app.AppCompatActivity {
    //service
    MainService service;
    Intent serviceIntent;
    /**
     * Set after the first refreshList on connection, and cleared on disconnect and in onStop; the
     * click handlers and the poll return early while it is false.
     */
    boolean bound = false;

    Intent playerIntent;

    /**
     * Last play state read by the poll; playSong and favsongclicked use it with playingStream to
     * avoid restarting the song already playing.
     */
    boolean playing = false;
    boolean playingStream = false;
    Uri currentUri;
    long currentSongId = -1;

    /**
     * All songs from the service, sorted by upper-cased title; showDetails searches it by id.
     */
    ArrayList<Song> allSongs;
    /**
     * Favourites resolved against allSongs and then ordered by the service's sort mode; this is
     * what the adapter shows.
     */
    ArrayList<Song> favSongs;
    ArrayList<Long> favIds;
    /**
     * Ids of favSongs in the same order, handed to the service as the play queue.
     */
    long[] songIds;

    Timer timer;
    TimerTask pollTask;

    Handler handler;
    Bitmap albumArt;

    TextView headerText;
    ListView songList;
    SongAdapter3 songAdapter;
    Typeface typeface;
    SharedPreferences themePrefs;
    LinearLayout rootLayout;
    LinearLayout headerLayout;
    LinearLayout bottomLayout;

    SharedPreferences settingsPrefs;
    SharedPreferences.Editor settingsEditor;
    String themeName = "first";
    /**
     * Scroll state saved at the start of refreshList and restored at its end, so replacing the
     * adapter keeps the list where the user left it.
     */
    Parcelable listState = null;
    boolean albumArtLoaded = false;
    int sortMode = 0;
    boolean keepScreenOn = false;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                MainService.LocalBinder binder = (MainService.LocalBinder)service;
                Favorites.this.service = binder.getService();
            }catch (Exception e){}
            // refreshList does not check bound, so it can run here before the flag is set; if the
            // cast above threw, service stays null and each step in refreshList fails into its own
            // catch.
            refreshList();
            bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bound = false;
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);
        // Seeds the URI the poll compares with the service's stream URI.
        try{currentUri = Uri.parse("one://one");}catch (Exception e){}
        rootLayout = (LinearLayout) findViewById(R.id.root);
        headerLayout = (LinearLayout) findViewById(R.id.header);
        bottomLayout = (LinearLayout) findViewById(R.id.bottom);
        songList = (ListView) findViewById(R.id.list);

        try{
            // Both preference files belong to the application context; themePrefs is read again in
            // applyTheme on every resume.
            themePrefs = getApplicationContext().getSharedPreferences("themesettings", MODE_PRIVATE);
            settingsPrefs = getApplicationContext().getSharedPreferences("mysettings", MODE_PRIVATE);
            settingsEditor = settingsPrefs.edit();
            keepScreenOn = settingsPrefs.getBoolean("keepscreenon", false);
        }catch (Exception e){}
        try{
            // With the keepscreenon setting on, the display stays awake only while this window is
            // showing.
            if (keepScreenOn){
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }catch (Exception e){}
        headerText = (TextView) findViewById(R.id.headertxt);
        try{
            typeface = Typeface.createFromAsset(getAssets(), "fonts/ubuntu.ttf");
            headerText.setTypeface(typeface);
        }catch (Exception e){}

        // Long-pressing a row opens the same action menu as openMenu. The song id comes from the
        // SongViewHolder stored as the row view's tag, and the row view is passed on so the
        // playlist submenu anchors to it.
        songList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, final View view, int i, long l) {
                final long songId;
                try{
                    PopupMenu popup = new PopupMenu(Favorites.this, view);
                    getMenuInflater().inflate(R.menu.popupmenu2, popup.getMenu());
                    popup.show();
                    // The id is read after show(); if the tag is not a SongViewHolder, the cast
                    // throws, the catch ends the handler and the menu stays open with no listener.
                    songId = ((SongViewHolder)view.getTag()).songId;
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            try{
                                if (menuItem.getItemId() == R.id.play){
                                    playSong(songId);
                                }else if(menuItem.getItemId() == R.id.playnext){
                                    playNext(songId);
                                }else if(menuItem.getItemId() == R.id.removefav){
                                    removeFavorite(songId);
                                }else if(menuItem.getItemId() == R.id.addtoplaylist){
                                    showAddToPlaylistMenu(songId, view);
                                }else if(menuItem.getItemId() == R.id.setring){
                                    setAsRingtone(songId);
                                }else if(menuItem.getItemId() == R.id.share){
                                    shareSong(songId);
                                }else if(menuItem.getItemId() == R.id.details){
                                    showDetails(songId);
                                }else if(menuItem.getItemId() == R.id.delete){
                                    confirmDelete(songId);
                                }
                            }catch (Exception e){}
                            return false;
                        }
                    });
                }catch (Exception e){}
                return false;
            }
        });
        // poll the service for playback state and album art
        timer = new Timer();
        handler = new Handler();
        // The task runs on the timer's thread but only posts to handler, which was created on the
        // UI thread here, so the service calls and the bitmap decoding below run on the main
        // thread every 100 ms.
        pollTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        // Skips the whole tick while no service is bound, so service is never
                        // called here when it is not connected.
                        if (!bound)
                            return;
                        try{
                            // Keeps playing in step with the service.
                            if(playing != service.isPlaying()){
                                playing = service.isPlaying();
                                if (playing){

                                }else{

                                }
                            }
                        }catch (Exception exc){}
                        try{
                            // A change in either the song id or the stream URI counts as a new
                            // track. The fields are updated before decoding, so the art is loaded
                            // once per change, even when decoding fails.
                            if (currentSongId != service.getCurrentSongId() ||
                                    !currentUri.toString().equals(service.getStreamUri().toString())){
                                albumArtLoaded = false;
                                currentSongId = service.getCurrentSongId();
                                currentUri = service.getStreamUri();
                                playingStream = service.isPlayingStream();
                                if (currentUri.toString().equals("one://one")){
                                    Uri mediaContentUri = Uri.parse("content://media/external/audio/albumart");
                                    ContentResolver res = getContentResolver();
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    // A sample size of 2 halves width and height, so the decoded
                                    // bitmap holds about a quarter of the pixels.
                                    options.inSampleSize = 2;
                                    Uri mediaUri = ContentUris.withAppendedId(mediaContentUri, service.getAlbumArtId());
                                    try{
                                        InputStream in = res.openInputStream(mediaUri);
                                        albumArt = BitmapFactory.decodeStream(in, null, options);
                                        in.close();
                                    }catch (Exception e){
                                        albumArt = null;
                                    }
                                    return;
                                }
                                // For content URIs the same album-art table is used, but keyed by
                                // getAlbumId; any failure leaves albumArt null.
                                if (currentUri.getScheme().equals("content")){
                                    try{
                                        Uri mediaContentUri = Uri.parse("content://media/external/audio/albumart");
                                        ContentResolver res = getContentResolver();
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.inSampleSize = 2;
                                        Uri mediaUri = ContentUris.withAppendedId(mediaContentUri, service.getAlbumId());
                                        try{
                                            InputStream in = res.openInputStream(mediaUri);
                                            albumArt = BitmapFactory.decodeStream(in, null, options);
                                            in.close();
                                        }catch (Exception e){
                                            albumArt = null;
                                        }
                                    }catch (Exception e){}
                                }else if(currentUri.getScheme().equals("file")){
                                    // load embedded album art
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    options.inSampleSize = 2;
                                    android.media.MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever();
                                    try{retriever.setDataSource(currentUri.getPath());
                                    }catch (Exception e){}
                                    // When the file has no embedded picture, getEmbeddedPicture
                                    // returns null, data.length then throws, and the catch sets
                                    // albumArt to null.
                                    byte [] data  = retriever.getEmbeddedPicture();
                                    retriever.release();
                                    try{
                                        albumArt = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                                    }catch (Exception e){
                                        albumArt = null;
                                    }
                                }
                            }
                        }catch (Exception e){}
                    }
                });
            }
        };
        // Starts at once and repeats every 100 ms until onDestroy cancels the timer.
        timer.schedule(pollTask, 0, 100);
    }

    /**
     * Asks before deleting. On OK, the song is deleted and the list rebuilt only if the service is
     * bound; otherwise the dialog just closes.
     */
    public void confirmDelete(final long songId){
        try{
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Favorites.this);
            builder.setTitle(getResources().getString(R.string.deletesong));
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (bound){
                        service.deleteSong(songId);
                        refreshList();
                    }
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
        }catch (Exception e){}
    }

    /**
     * index is a position in the service's playlist list, as built by showAddToPlaylistMenu. An
     * out-of-range index throws before the toast, so nothing is shown.
     */
    public void addSongToPlaylist(long songId, int index){
        try{
            if (bound){
                service.addSongToPlaylist(songId, service.getPlaylists().get(index).getId());
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.addedtoplaylist),
                        Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e){}
    }

    /**
     * Builds a menu whose fixed entry comes from popupmenu7, followed by one entry per playlist of
     * the bound service.
     */
    public void showAddToPlaylistMenu(final long songId, final View view){
        try{
            // inflate menu
            PopupMenu popup = new PopupMenu(this, view);
            getMenuInflater().inflate(R.menu.popupmenu7, popup.getMenu());
            try{
                if (bound){
                    for (int i=0; i<service.getPlaylists().size(); i++){
                        // Each playlist entry uses its list index as the item id and index + 1 as
                        // its order, so the click handler can pass the id straight to
                        // addSongToPlaylist.
                        popup.getMenu().add(1, i, i + 1, getResources()
                                .getString(R.string.addto) + " " + service.getPlaylists().get(i).getName());
                    }
                }
            }catch (Exception e){}
            popup.show();
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    try{
                        // The fixed create-playlist entry opens the naming dialog, and the new
                        // playlist does not receive this song. Every other id is treated as a
                        // playlist index.
                        if (item.getItemId() == R.id.makeplaylist){
                            showCreatePlaylistDialog();
                        }else{
                            addSongToPlaylist(songId, item.getItemId());
                        }
                    }catch (Exception e){}
                    return false;
                }
            });
        }catch (Exception e){}
    }

    /**
     * Finds the song by a linear search of allSongs and returns silently if it is missing, for
     * example before the first refreshList has filled the list.
     */
    public void showDetails(long songId){
        try{
            Song selectedSong = null;
            boolean found = false;
            for (int i=0; i<allSongs.size(); i++){
                if (allSongs.get(i).getId() == songId){
                    selectedSong = allSongs.get(i);
                    found = true;
                    break;
                }
            }
            if (!found)
                return;
            LinearLayout layout = (LinearLayout) LayoutInflater.from(Favorites.this)
                    .inflate(R.layout.detailslayout, null);
            TextView name = (TextView) layout.findViewById(R.id.name);
            TextView album = (TextView) layout.findViewById(R.id.album);
            TextView artist = (TextView) layout.findViewById(R.id.artist);
            TextView dur = (TextView) layout.findViewById(R.id.dur);
            TextView samplerate = (TextView) layout.findViewById(R.id.samplerate);
            TextView channel = (TextView) layout.findViewById(R.id.chnls);
            TextView bitrate = (TextView) layout.findViewById(R.id.bitrate);
            TextView filename = (TextView) layout.findViewById(R.id.file);
            TextView dirname = (TextView) layout.findViewById(R.id.dir);
            TextView size = (TextView) layout.findViewById(R.id.size);
            // Duration is in milliseconds, for example 185000 gives 185 whole seconds, which is
            // minutes 3 and seconds 5, and the zero pad below makes "3:05".
            long seconds = (selectedSong.getDuration() / 1000) % 60;
            long minutes = (selectedSong.getDuration() / (1000*60));
            String durTime;
            if (seconds < 10){
                durTime = Long.toString(minutes) + ":0" + Long.toString(seconds);
            }else durTime = Long.toString(minutes) + ":" + Long.toString(seconds);
            name.setText(selectedSong.getTitle());
            album.setText(selectedSong.getAlbum());
            artist.setText(selectedSong.getArtist());
            dur.setText(durTime);
            File f = new File(selectedSong.getPath());
            long fileSize = f.length();
            // Integer division by 104857 gives tenths of a megabyte, and dividing by 10 gives one
            // decimal place, for example 5242880 bytes gives 50 and then "5.0 MB".
            int sizeFloat = (int)(fileSize / 104857);
            String rightsize = Float.toString(((float)sizeFloat) / 10) + " MB";
            filename.setText(f.getName());
            dirname.setText(f.getParent());
            size.setText(rightsize);
            android.media.MediaExtractor ext = new 	android.media.MediaExtractor();
            try{ext.setDataSource(selectedSong.getPath());
            }catch (Exception e){}
            // Reads only the first track's format. If setDataSource failed, fm stays null and the
            // values below stay 0.
            android.media.MediaFormat fm = null;
            try { fm = ext.getTrackFormat(0); } catch (Exception e) {}
            ext.release();
            int samplerateInt = 0, chnlsInt = 0, bitrateInt = 0;
            try{
                samplerateInt = fm.getInteger(android.media.MediaFormat.KEY_SAMPLE_RATE);
            }catch (Exception e){}
            try{
                chnlsInt = fm.getInteger(android.media.MediaFormat.KEY_CHANNEL_COUNT);
            }catch (Exception e){}
            // Bytes times 8000 over milliseconds times 1024 gives kilobits per second, for example
            // 5242880 bytes over 185000 ms gives 221. A zero duration throws and leaves 0.
            try{bitrateInt = (int)((fileSize * 8000)/(selectedSong.getDuration() * 1024));
            }catch (Exception e){}
            samplerate.setText(Integer.toString(samplerateInt) + " Hz");
            bitrate.setText(Integer.toString(bitrateInt) + " kbps");
            channel.setText(Integer.toString(chnlsInt));
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Favorites.this);
            builder.setTitle(getResources().getString(R.string.details));
            builder.setView(layout);
            builder.show();
        }catch (Exception e){}
    }

    public void backClicked(View view){
        finish();
    }

    public void bottomClicked(View view){
        try{
            playerIntent = new Intent(getApplicationContext(), PlayerActivity.class);
            try{
                playerIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }catch (Exception e){}
            startActivity(playerIntent);
        }catch (Exception e){}
    }

    /**
     * Used by the Play menu entry. It always replaces the queue with the favourites and marks the
     * source, then opens the player even when the song is not restarted.
     */
    public void playSong(long songId){
        try{
            if (bound){
                service.setQueue(songIds);
                service.setSourceName("Favorites");
                // The song already playing from local storage is left running, not restarted; any
                // other case starts it.
                if (service.getCurrentSongId() == songId && playing && !playingStream){
                }else{
                    service.playSong(songId);
                }
                openPlayer();
            }
        }catch (Exception e){}
    }

    /**
     * Points the system ringtone at the song's MediaStore entry.
     */
    public void setAsRingtone(final long songId){
        try{
            //set as ringtone
            RingtoneManager.setActualDefaultRingtoneUri(Favorites.this,
                    RingtoneManager.TYPE_RINGTONE, ContentUris.withAppendedId(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId));
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.ringtoneset),
                    Toast.LENGTH_SHORT).show();
        }catch (Exception e){
            // If setting the ringtone throws on API 23 or later and this app may not write system
            // settings, the user is told and sent to the screen that grants that permission for
            // the app's package.
            try{
                if (Build.VERSION.SDK_INT >= 23){
                    if (!Settings.System.canWrite(this)){
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.writesettingspermissionrequired),
                                Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "renvania.elite.music"));
                        startActivity(intent);
                    }
                }
            }catch (Exception exc){}
        }
    }

    public void shareSong(final long songId){
        try{
            long currSongId = songId;
            Uri trackUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, currSongId);
            Intent shareIt = new Intent(Intent.ACTION_SEND);
            shareIt.setType("audio/*");
            shareIt.putExtra(Intent.EXTRA_STREAM, trackUri);
            startActivity(Intent.createChooser(shareIt, getResources().getString(R.string.sharesong)));
        }catch (Exception e){}
    }

    /**
     * Needs a bound service; the toast appears only after the id has been handed over.
     */
    public void playNext(long songId){
        try{
            if (bound){
                // Only records the pending song.
                service.setPendingSong(songId);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.willbeplayednext), Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e){}

    }

    /**
     * Row tap handler. It reads the song id from the tapped view's SongViewHolder tag, so the view
     * must be the row that carries that tag.
     */
    public void favsongclicked(View view){
        try{
            if (bound){
                try{
                    // The queue is replaced only when another source is active; while Favorites is
                    // the source, refreshList keeps the queue in sync.
                    if (!service.getSourceName().equals("Favorites")){
                        service.setQueue(songIds);
                        service.setSourceName("Favorites");
                    }
                }catch (Exception e){}
                try{
                    if (service.getCurrentSongId() == ((SongViewHolder)view.getTag()).songId && playing && !playingStream){
                        //do nothing
                    }else{
                        service.playSong(((SongViewHolder)view.getTag()).songId);
                    }
                }catch (Exception e){}
                // Opens the player whether or not the song was restarted, as long as the service
                // is bound.
                openPlayer();
            }
        }catch (Exception e){}
    }

    /**
     * Removes the id from the service's favourites and rebuilds the list; if Favorites is the
     * active source, the rebuilt songIds become the queue, so the removed song drops out.
     */
    public void removeFavorite(long songId){
        try{
            if (bound){
                service.removeFavourite(songId);
                refreshList();
                if (service.getSourceName().equals("Favorites")){
                    service.setQueue(songIds);
                }
            }
        }catch (Exception e){}
    }

    /**
     * Rebuilds everything shown from the service in a fixed order: save scroll, load songs,
     * resolve favourites, sort, build ids, set a new adapter, resync the queue, update the header,
     * restore scroll. Each step has its own catch, so a failure leaves the earlier results in
     * place.
     */
    public void refreshList(){
        try{
            listState = songList.onSaveInstanceState();
        }catch (Exception e){}
        try{
            allSongs = service.getSongs();
            // Sorting by upper-cased title makes the order case-insensitive, for example "apple"
            // comes before "Banana".
            Collections.sort(allSongs, new Comparator<Song>() {
                public int compare(Song a, Song b) {
                    return a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase());
                }
            });
        }catch (Exception e){}
        try{
            // A new list is built even if the service call below fails, so the adapter and header
            // then show zero songs.
            favSongs = new ArrayList<Song>();
            favIds = service.getFavourites();
            // Keeps the service's favourite order, with one pass over allSongs per favourite id.
            // Ids with no matching song are dropped, and the break stops after the first match.
            for (int i=0; i<favIds.size(); i++){
                for (int j=0; j<allSongs.size(); j++){
                    if (favIds.get(i) == allSongs.get(j).getId()){
                        favSongs.add(allSongs.get(j));
                        break;
                    }
                }
            }
            //now sort
            String type = "";
            // If the service cannot give a mode, type stays empty and none of the branches match,
            // so the favourites keep the service's order.
            try{type = service.getSortFavourites();
            }catch (Exception e){}
            if (type.equals("name")){
                Collections.sort(favSongs, new Comparator<Song>() {
                    public int compare(Song a, Song b) {
                        return a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase());
                    }
                });
            }else if(type.equals("date")){
                Collections.sort(favSongs, new Comparator<Song>() {
                    public int compare(Song a, Song b) {
                        // Larger date values come first, so the most recently added songs lead the
                        // list.
                        return (int)(b.getDateAdded() - a.getDateAdded());
                    }
                });
            }else if(type.equals("album")){
                Collections.sort(favSongs, new Comparator<Song>() {
                    public int compare(Song a, Song b) {
                        return a.getAlbum().toUpperCase().compareTo(b.getAlbum().toUpperCase());
                    }
                });
            }else if(type.equals("artist")){
                Collections.sort(favSongs, new Comparator<Song>() {
                    public int compare(Song a, Song b) {
                        return a.getArtist().toUpperCase().compareTo(b.getArtist().toUpperCase());
                    }
                });
            }
        }catch (Exception e){}
        try{
            //create songids
            songIds = new long[favSongs.size()];
            for (int i=0; i<favSongs.size(); i++){
                songIds[i] = favSongs.get(i).getId();
            }
        }catch (Exception e){}
        try{
            // A new adapter is created on every refresh, which resets the list position; the
            // restore at the end puts it back.
            songAdapter = new SongAdapter3(this, favSongs);
            songList.setAdapter(songAdapter);
        }catch (Exception e){}
        try{
            // Keeps the playing queue equal to the shown list while playback comes from this
            // screen; playback from other sources is left alone.
            if (service.getSourceName().equals("Favorites")){
                service.setQueue(songIds);
            }
        }catch (Exception e){}
        try{
            String countTxt = Integer.toString(favSongs.size());
            // Exactly one song uses the singular string, and zero or several use the plural, for
            // example "Favorites : 0 songs".
            if (favSongs.size() == 1){
                countTxt = countTxt + " " + getResources().getString(R.string.song);
            }else countTxt = countTxt + " " + getResources().getString(R.string.songs);
            headerText.setText(getResources().getString(R.string.favorites) + " : " + countTxt);
        }catch (Exception e){}
        try{
            // Restores the state saved at the top. If saving failed, listState keeps its previous
            // value, and a null leads into the catch.
            songList.onRestoreInstanceState(listState);
        }catch (Exception e){}
    }

    /**
     * Asks for a playlist name in a full-size text field.
     */
    public void showCreatePlaylistDialog(){
        try{
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Favorites.this);
            final EditText input = new EditText(this);
            input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.FILL_PARENT));
            builder.setTitle(getResources().getString(R.string.createplaylist));
            builder.setView(input);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String value = input.getText().toString();
                    // Blank names are ignored, and the playlist is created only while the service
                    // is bound; the dialog closes either way.
                    if (bound && !value.equals("")){
                        service.createPlaylist(value);
                    }
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
        }catch (Exception e){}
    }


    /**
     * Starts PlayerActivity without the window animation. bottomClicked does the same for a click
     * on the bottom bar.
     */
    public void openPlayer(){
        try{
            playerIntent = new Intent(getApplicationContext(), PlayerActivity.class);
            try{
                playerIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }catch (Exception e){}
            startActivity(playerIntent);
        }catch (Exception e){}
    }

    /**
     * Stops the poll so that no more runnables are posted to handler after the activity is gone.
     */
    @Override
    public void onDestroy() {
        try{
            timer.cancel();
        }catch (Exception e){}
        super.onDestroy();
    }
    @Override
    public void onPause() {
        // Drops the exit transition when the screen is left.
        super.onPause();
        try{
            overridePendingTransition(0, 0);
        }catch (Exception e){}
    }
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    public void onResume() {
        // Re-applies the theme on each resume, so a change made on another screen shows when the
        // user returns.
        applyTheme();
        super.onResume();
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    public void applyTheme(){
        try{
            // "five" is the default when no theme has been saved.
            themeName = themePrefs.getString("theme", "five");
            if (themeName.equals("second")){
                rootLayout.setBackground(getResources().getDrawable(R.drawable.z2bk));
            }else if(themeName.equals("fourth")){
                // The custom theme loads a wallpaper from a fixed path on external storage. If the
                // file is missing, the current background is left unchanged.
                File wallImage = new File(Environment.getExternalStorageDirectory().toString() + "/.elite/customwall.png");
                if (wallImage.exists()){
                    Bitmap wallBitmap = BitmapFactory.decodeFile(wallImage.getAbsolutePath());
                    rootLayout.setBackground(new BitmapDrawable(wallBitmap));
                }
            }else if(themeName.equals("five")){
                rootLayout.setBackground(getResources().getDrawable(R.drawable.z5bk));
            }else if(themeName.equals("six")){
                rootLayout.setBackground(getResources().getDrawable(R.drawable.z6bk));
            }else if(themeName.equals("seven")){
                rootLayout.setBackground(getResources().getDrawable(R.drawable.z7bk));
            }else if(themeName.equals("eight")){
                rootLayout.setBackground(getResources().getDrawable(R.drawable.z8bk));
            }else if(themeName.equals("nine")){
                rootLayout.setBackground(getResources().getDrawable(R.drawable.z9bk));
            }else if(themeName.equals("ten")){
                rootLayout.setBackground(getResources().getDrawable(R.drawable.z10bk));
            }
            else{
                // Any other name, including "first", falls back to the first background.
                rootLayout.setBackground(getResources().getDrawable(R.drawable.z1bk));
            }
        }catch (Exception e){}
    }

    /**
     * Starts the service as well as binding it, so it keeps running after onStop unbinds.
     */
    @Override
    public void onStart() {
        super.onStart();
        try{
            serviceIntent = new Intent(this, MainService.class);
            startService(serviceIntent);
            // Binding only when not bound prevents a second bind with the same connection.
            if(!bound) bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }catch (Exception e){}
    }
    @Override
    public void onStop() {
        try{
            // Unbinding and clearing bound here makes the click handlers and the poll stop using
            // the service until onStart binds again.
            unbindService(serviceConnection);
            bound = false;
        }catch (Exception e){}
        super.onStop();
    }

    /**
     * Handler for a row's menu button. It shows the same actions as the long-press menu, anchored
     * to the button.
     */
    public void openMenu(View view){
        try{
            PopupMenu popup = new PopupMenu(this, view);
            getMenuInflater().inflate(R.menu.popupmenu2, popup.getMenu());
            popup.show();
            // The song id is read from the tag of the button's parent, the row, so the button must
            // sit directly inside the row view that holds the SongViewHolder.
            final long songId = ((SongViewHolder)((View) view.getParent()).getTag()).songId;
            final View view2 = view;
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    try{
                        if (menuItem.getItemId() == R.id.play){
                            playSong(songId);
                        }else if(menuItem.getItemId() == R.id.playnext){
                            playNext(songId);
                        }else if(menuItem.getItemId() == R.id.removefav){
                            removeFavorite(songId);
                        }else if(menuItem.getItemId() == R.id.addtoplaylist){
                            showAddToPlaylistMenu(songId, view2);
                        }else if(menuItem.getItemId() == R.id.setring){
                            setAsRingtone(songId);
                        }else if(menuItem.getItemId() == R.id.share){
                            shareSong(songId);
                        }else if(menuItem.getItemId() == R.id.details){
                            showDetails(songId);
                        }else if(menuItem.getItemId() == R.id.delete){
                            confirmDelete(songId);
                        }
                    }catch (Exception e){}
                    return false;
                }
            });
        }catch (Exception e){}
    }

}
