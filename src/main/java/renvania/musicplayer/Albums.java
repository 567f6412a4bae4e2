/*
 * Shows a grid of albums for one artist or one genre, built from the song list that the bound
 * MainService provides. onStart starts and binds the service, and the connection callback reads
 * the intent extras and then calls loadAlbums. loadAlbums groups songs into albums by name and
 * artist, sorts them, filters them and fills the grid and header. A timer polls the service every
 * 100 ms on the main thread, tracking play state and decoding album art into albumBitmap whenever
 * the current song or stream changes. Tapping an album opens AlbumSongs with its id, and the
 * bottom bar opens PlayerActivity.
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
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

import renvania.elite.music.R;

public class Albums extends AppCompatActivity {

    /**
     * Drives the polling task built in onCreate; it is cancelled in onDestroy.
     */
    Timer timer;
    Handler handler;
    TimerTask timerTask;

    /**
     * songs holds the service's song list sorted by title, albums holds every album grouped from
     * it, and filteredAlbums holds the subset whose artist matches artistName.
     */
    ArrayList<Song> songs;
    ArrayList<Album> albums;
    ArrayList<Album> filteredAlbums;
    GridView gridView;
    AlbumAdapter adapter;

    TextView headerText;
    Bitmap albumBitmap;

    LinearLayout rootLayout, headerLayout, bottomLayout;

    SharedPreferences themePrefs;
    SharedPreferences settingsPrefs;
    SharedPreferences.Editor settingsEditor;

    Typeface typeface;

    MainService service;
    Intent serviceIntent;
    Intent intent;

    /**
     * Starts as the same marker value that the poll compares against, so the marker branch is used
     * until the service reports another stream uri.
     */
    Uri currentUri;

    ArrayList<Genre> genres;
    ArrayList<Album> genreAlbums;
    Genre genre;

    /**
     * Set true only after loadAlbums has run in onServiceConnected, and false on unbind or
     * disconnect; the poll skips all service calls while it is false.
     */
    boolean bound = false;
    boolean playing = false;
    boolean playingStream = false;
    /**
     * Starts at -1, so the first poll reloads art unless the service also reports -1 together with
     * the marker uri.
     */
    long currentSongId = -1;
    String artistName = "";
    String theme = "first";
    /**
     * -1 means the screen filters by artistName; any other value selects the genre with that id.
     */
    long genreId = -1;

    /**
     * Grid scroll state saved before the adapter is replaced and restored afterwards, so a reload
     * keeps the user's position.
     */
    Parcelable listState = null;

    boolean artLoaded = false;

    int lastIndex = 0;

    boolean keepScreenOn = false;

	/**
	 * Linear scan of the selected genre's song ids; returns false when genre is still null or any
	 * step throws.
	 */
	public boolean isSongInGenre(long songid){
		try{
			ArrayList<Long> ids = genre.getSongIds();
			for(int x=0;x<ids.size();x++){
				// ids.get(x) is a Long that is unboxed for the comparison, so values are compared,
				// not object references.
				if(songid==ids.get(x)){
					return true;
				}
			}
		}catch(Exception e){
		}
		return false;
	}

    /**
     * Matches by album name and artist, as the albums are grouped.
     */
    public boolean hasGenreAlbum(String albumName, String artist){
        // Returns false when genreAlbums is null, or when a name or artist is null, because the
        // exception is swallowed.
        try{
            for(int x=0;x<genreAlbums.size();x++){
                if(genreAlbums.get(x).getName().equals(albumName) && genreAlbums.get(x).getArtist().equals(artist)){
                    return true;
                }
            }
        }catch (Exception e){
        }
        return false;
    }

    public void albumclicked(View v){
        try {
            // The tag on each grid cell must be an AlbumHolder; otherwise the cast throws and the
            // tap is silently ignored.
            long albumId = ((AlbumHolder) v.getTag()).albumId;
            intent = new Intent(getApplicationContext(), AlbumSongs.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } catch (Exception e) {
            }
            // Passes only the album id under the key "albumid"; the target activity has to rebuild
            // the album from that.
            intent.putExtra("albumid", albumId);
            startActivity(intent);
        }catch (Exception e){}
    }

    public void backClicked(View v){
        Albums.this.finish();
    }

    public void bottomClicked(View v){
        try {
            // Opens the full player screen without a transition animation.
            intent = new Intent(getApplicationContext(), PlayerActivity.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } catch (Exception e) {
            }
            startActivity(intent);
        }catch (Exception e){
        }
    }

    public void loadAlbums(){

        try {
            // setAdapter resets the grid's scroll position, so it is captured here and restored at
            // the end of this method.
            listState = gridView.onSaveInstanceState();
        }catch (Exception e){}

        try{

            // If the service is not yet set, this throws and songs keeps its earlier value,
            // possibly null, which the grouping try below then absorbs.
            songs = service.getSongs();
            Collections.sort(songs, new Comparator<Song>() {
                public int compare(final Song h1, final Song h2) {
                    // Upper-casing both titles gives a case-insensitive order, so "abc" and "ABC"
                    // compare equal.
                    return h1.getTitle().toUpperCase().compareTo(h2.getTitle().toUpperCase());
                }
            });

        }catch (Exception e){
        }

        try {

            albums = new ArrayList<Album>();
            boolean placed = false;

            // Groups songs by the pair of album name and artist using a linear search, so the cost
            // grows with songs times albums. Example: two songs on album "A", one by X and one by
            // Y, give two separate albums.
            for (int x = 0; x < songs.size(); x++) {

                placed = false;

                for (int y = 0; y < albums.size(); y++) {

                    if (songs.get(x).getAlbum().equals(albums.get(y).getName()) && songs.get(x).getArtist().equals(albums.get(y).getArtist())) {
                        albums.get(y).addSong(songs.get(x));
                        placed = true;
                        break;
                    }
                }

                if (!placed) {
                    // The album id comes from the first song placed in it, which is the first by
                    // title because songs were sorted above.
                    Album album = new Album(songs.get(x).getAlbumId(), songs.get(x).getAlbum(), songs.get(x).getArtist());
                    albums.add(album);
                    albums.get(albums.size() - 1).addSong(songs.get(x));
                }
            }

            // Default order: album names compared case-insensitively.
            Collections.sort(albums, new Comparator<Album>() {
                public int compare(final Album a1, final Album a2) {
                    return a1.getName().toUpperCase().compareTo(a2.getName().toUpperCase());
                }
            });

            //sort albums according to params
            String sorting = "";

            try {
                // If the service call fails, sorting stays "" and the name order above is kept.
                sorting = service.getSortAlbums();
            } catch (Exception ex) {
            }

            // "date" re-sorts newest first by the date added of each album's first song. Example:
            // dates 100 and 200 give 200 - 100 = 100 > 0, so the album dated 200 comes first.
            // Collections.sort is stable, so albums with equal dates keep their name order.
            if (sorting.equals("date")) {
                Collections.sort(albums, new Comparator<Album>() {
                    @Override
                    public int compare(Album album, Album album2) {
                        return (int) (album2.getSong(0).getDateAdded() - album.getSong(0).getDateAdded());
                    }
                });
            }

        }catch (Exception e){
        }


        // A genre id takes precedence over the artist filter; this branch is outside any try, so a
        // failure here ends loadAlbums.
        if(genreId!=-1) {
            genres = service.getGenres();
            // If no genre matches the id, genre stays as it was, null the first time, and
            // isSongInGenre then rejects every song, giving an empty list.
            for (int x = 0; x < genres.size(); x++) {
                if (genreId == genres.get(x).getId()) {
                    genre = genres.get(x);
                    break;
                }
            }
            //collect the albums that contain songs of the genre
            genreAlbums = new ArrayList<Album>();
            for (int x = 0; x < albums.size(); x++) {
                for (int y = 0; y < albums.get(x).getSongCount(); y++) {
                    // The scan continues after a match. hasGenreAlbum stops the same album, by
                    // name and artist, from being added twice.
                    if (isSongInGenre(albums.get(x).getSong(y).getId())) {
                        if(!hasGenreAlbum(albums.get(x).getName(), albums.get(x).getArtist())){
                            genreAlbums.add(albums.get(x));
                        }
                    }
                }
            }
        }else{
            // Exact, case-sensitive artist match; if artistName is null because the extra was
            // missing, no album matches and the list is empty.
            try {
                filteredAlbums = new ArrayList<Album>();
                for (int x = 0; x < albums.size(); x++) {
                    if (albums.get(x).getArtist().equals(artistName)) {
                        filteredAlbums.add(albums.get(x));
                    }
                }
            }catch (Exception ec){
            }
        }

        try {
            if (genreId == -1){
                // The adapter gets the filtered list that matches the mode chosen by genreId.
                adapter = new AlbumAdapter(Albums.this, filteredAlbums);
            }else{
                adapter = new AlbumAdapter(Albums.this, genreAlbums);
            }
            gridView.setAdapter(adapter);
        }catch (Exception e){
        }

        try {
            if(genreId==-1) {
                // The header reads as the artist or genre name, a colon, the count, then the
                // singular album string only when the count is exactly 1; 0 and 2 both use the
                // plural string.
                String albumtitle = Integer.toString(filteredAlbums.size());
                if (filteredAlbums.size() == 1) {
                    albumtitle = albumtitle + " " + getResources().getString(R.string.album);
                } else {
                    albumtitle = albumtitle + " " + getResources().getString(R.string.albums);
                }
                headerText.setText(artistName + " : " + albumtitle);
            }else{
                String albumtitle = Integer.toString(genreAlbums.size());
                if (genreAlbums.size() == 1) {
                    albumtitle = albumtitle + " " + getResources().getString(R.string.album);
                } else {
                    albumtitle = albumtitle + " " + getResources().getString(R.string.albums);
                }
                headerText.setText(genre.getName() + " : " + albumtitle);
            }
        }catch (Exception e){
        }

        try {
            // Restores the scroll state saved at the start; when listState is null the call throws
            // and the grid stays at the top.
            gridView.onRestoreInstanceState(listState);
        }catch (Exception e){}
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            try {
                MainService.LocalBinder b = (MainService.LocalBinder) binder;
                service = b.getService();

            }catch (Exception e){}


            try{
                // The extras are read only here, so every rebind reloads the same artist or genre;
                // "artistname" is read only when "genreid" is absent.
                genreId = getIntent().getLongExtra("genreid", -1);
                if(genreId==-1){
                    artistName = getIntent().getStringExtra("artistname");
                }
            }catch (Exception e){
            }

            // loadAlbums runs before bound is set, so the poll does not touch the service until
            // the grid has been built.
            loadAlbums();
            bound = true;
        }
        public void onServiceDisconnected(ComponentName arg0) {
        // Stops the poll from calling the service until the next successful bind.
        bound = false;
        }
    };

    public void applyTheme(){
        try {
            // When no theme has been saved the default is "five", not the field's initial "first";
            // "first" and any unknown key fall through to the last branch.
            theme = themePrefs.getString("theme", "five");
            if (theme.equals("second")) {
                rootLayout.setBackground(getResources().getDrawable(R.drawable.z2bk));
            } else if (theme.equals("fourth")) {
                //load custom wallpaper
                File cf = new File(Environment.getExternalStorageDirectory().toString() + "/.elite/customwall.png");
                // The custom wallpaper is used only if the file exists on external storage;
                // otherwise the background is left as it was.
                if (cf.exists()) {
                    Bitmap b = BitmapFactory.decodeFile(cf.getAbsolutePath());
                    Drawable background = new BitmapDrawable(b);
                    rootLayout.setBackground(background);
                }
            } else if (theme.equals("five")) {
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
        }catch (Exception e){}
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_albums);

        try{
            // Seeds the marker uri that the poll treats as the media-store album-art case.
            currentUri = Uri.parse("one://one");
        }catch (Exception e){}

        rootLayout = (LinearLayout)findViewById(R.id.root);
        headerLayout = (LinearLayout)findViewById(R.id.header);

        bottomLayout = (LinearLayout)findViewById(R.id.bottom);
        gridView = (GridView)findViewById(R.id.grid);

        try {
            themePrefs = getApplicationContext().getSharedPreferences("themesettings", MODE_PRIVATE);
            settingsPrefs = getApplicationContext().getSharedPreferences("mysettings", MODE_PRIVATE);
            settingsEditor = settingsPrefs.edit();

            // Read once per creation, so a changed setting applies only to screens created
            // afterwards.
            keepScreenOn = settingsPrefs.getBoolean("keepscreenon", false);
        }catch (Exception e){}

        try {
            if (keepScreenOn)
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }catch (Exception e){}

        headerText = (TextView)findViewById(R.id.headertxt);

        try {
            typeface = Typeface.createFromAsset(getAssets(), "fonts/ubuntu.ttf");
            headerText.setTypeface(typeface);
        }catch (Exception e){}


        timer = new Timer();
        // Created on the main thread, so runnables posted from the timer thread run on the UI
        // thread, where views and activity fields can be used.
        handler = new Handler();

        timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (bound) {

                            try {
                                // Keeps a local copy of the play state and updates it only when
                                // the service reports a different value.
                                if (playing != service.isPlaying()) {
                                    playing = service.isPlaying();
                                    if (playing) {
                                    } else {
                                    }
                                }
                            } catch (Exception e) {
                            }

                            try {

                                // Art is decoded only when the song id or stream uri changes;
                                // returning here ends just this tick.
                                if (currentSongId == service.getCurrentSongId() && currentUri.toString().equals(service.getStreamUri().toString())) {
                                    return;
                                } else {
                                    artLoaded = false;
                                    currentSongId = service.getCurrentSongId();
                                    currentUri = service.getStreamUri();

                                    playingStream = service.isPlayingStream();

                                    // With the marker uri, art is looked up in the media store by
                                    // the service's album-art id; a null result ends the tick.
                                    if (currentUri.toString().equals("one://one")) {

                                        try {
                                            Uri artworkUri = Uri.parse("content://media/external/audio/albumart");
                                            ContentResolver res = getContentResolver();
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            // A sample size of 2 halves the width and height, so
                                            // the bitmap uses about a quarter of the memory.
                                            options.inSampleSize = 2;
                                            Uri uri = ContentUris.withAppendedId(artworkUri, service.getAlbumArtId());
                                            InputStream in = null;
                                            try {
                                                in = res.openInputStream(uri);
                                                albumBitmap = BitmapFactory.decodeStream(in, null, options);
                                                in.close();
                                            } catch (Exception e) {
                                                albumBitmap = null;
                                            }
                                            if (albumBitmap == null) {
                                                return;
                                            }
                                        } catch (Exception e) {
                                            return;
                                        }

                                    } else if (currentUri.getScheme().equals("content")) {

                                        //get album art from the media store
                                        try {
                                            // For content uris the media-store art is looked up by
                                            // the service's album id instead of the album-art id.
                                            Uri artworkUri = Uri.parse("content://media/external/audio/albumart");
                                            ContentResolver res = getContentResolver();
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            options.inSampleSize = 2;
                                            Uri uri = ContentUris.withAppendedId(artworkUri, service.getAlbumId());
                                            InputStream in = null;
                                            try {
                                                in = res.openInputStream(uri);
                                                albumBitmap = BitmapFactory.decodeStream(in, null, options);
                                                in.close();
                                            } catch (Exception e) {
                                                albumBitmap = null;
                                            }
                                        } catch (Exception e) {
                                        }

                                    } else if (currentUri.getScheme().equals("file")) {

                                        //read the album art embedded in the file
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.inSampleSize = 2;
                                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                        try {
                                            // If the data source cannot be set, the exception is
                                            // swallowed and the code goes on, so no embedded
                                            // picture is found.
                                            retriever.setDataSource(currentUri.getPath());
                                        } catch (Exception ec) {
                                        }
                                        byte[] artwork;
                                        // Returns null when the file has no embedded art;
                                        // artwork.length then throws inside the try and
                                        // albumBitmap becomes null.
                                        artwork = retriever.getEmbeddedPicture();
                                        retriever.release();
                                        try {
                                            albumBitmap = BitmapFactory.decodeByteArray(artwork, 0, artwork.length, options);
                                        } catch (Exception e) {
                                            albumBitmap = null;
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

        // Runs immediately, then every 100 ms until onDestroy cancels the timer.
        timer.schedule(timerTask, 0, 100);

    }

    @Override
    public void onDestroy() {
        try{
            // Stops further ticks; without this the timer thread would keep posting work after the
            // activity is gone.
            timer.cancel();
        }catch (Exception e){}
        super.onDestroy();

    }

    @Override
    public void onPause() {
        super.onPause();
        try{
            // Disables the exit transition, matching the no-animation flag used when starting
            // other screens.
            overridePendingTransition(0, 0);
        }catch (Exception e){}
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        // Runs on every resume, so a theme chosen on another screen shows when the user returns
        // here.
        applyTheme();
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        try{
            serviceIntent = new Intent(this, MainService.class);
            startService(serviceIntent);
            // The service is also started, so it outlives this binding.
            if(!bound)
                bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        }catch(Exception e){
        }
    }

    @Override
    public void onStop() {
        try {
            // Unbinding on stop and clearing bound lets onStart bind again, which calls loadAlbums
            // once more through onServiceConnected; if the service was never bound, the exception
            // is swallowed.
            unbindService(serviceConnection);
            bound = false;
        }catch (Exception e){}

        super.onStop();
    }
}
