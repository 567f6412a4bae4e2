/*
 * Main library screen of the player: it binds to MainService, pulls songs, genres and playlists
 * from it, derives albums, artists and folders from the song list, and shows the six lists as
 * pages of a ViewPager. The expected order is: permission granted, then onStart starts and binds
 * the service, then onServiceConnected plays any opening URI and calls refreshLibrary, which
 * rebuilds every list from the service using the sort keys the service stores. A 100 ms timer
 * posts to the UI thread to mirror the service's play state, title, artist and album art in the
 * bottom bar. Most service calls are gated by serviceBound, and nearly every step sits in its own
 * try block, so a failure skips only that step. Popup menus and dialogs handle sorting, playlists,
 * the sleep timer, song details, ringtones, sharing, ads, the rate prompt and an update check run
 * on a background thread.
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
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.jsoup.Jsoup;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Runs refreshTask every 100 ms from onCreate until onDestroy cancels it; its thread is not
     * the UI thread, which is why refreshTask posts through uiHandler.
     */
    Timer timer;
    /**
     * Created on the main thread in onCreate, so runnables posted to it from the timer thread run
     * on the UI thread and may touch views.
     */
    Handler uiHandler;
    /**
     * Posts the delayed reset of exitPending 2000 ms after the first back press of a double-press
     * exit.
     */
    Handler exitHandler;
    /**
     * Polling task scheduled on timer; it only posts work to uiHandler and does none of the view
     * updates itself.
     */
    TimerTask refreshTask;

    /**
     * Songs in the order the Songs page shows; refreshLibrary replaces it and then derives
     * songIds, albums, artists and folders from it, and showSongDetails searches it by id.
     */
    ArrayList<Song> songs;
    /**
     * Built by refreshLibrary by grouping songs on their album title string, one entry per
     * distinct title.
     */
    ArrayList<Album> albums;
    /**
     * Built by refreshLibrary by grouping songs on their artist string, one entry per distinct
     * string.
     */
    ArrayList<Artist> artists;
    /**
     * Taken from the service by refreshLibrary, with entries whose song count is zero or less
     * removed.
     */
    ArrayList<Genre> genres;
    /**
     * Taken from the service by refreshLibrary; findPlaylist searches this copy, so it reflects
     * the last refresh.
     */
    ArrayList<Playlist> playlists;
    /**
     * Built by refreshLibrary by grouping songs on the full path of their parent directory.
     */
    ArrayList<Folder> folders;

    /**
     * The six page views are inflated without a parent in onCreate and handed to the pager by
     * viewForPage; the same instances live for the whole activity.
     */
    ListView songList;
    ListView artistList;
    ListView genreList;
    ListView playlistList;
    ListView folderList;
    GridView albumGrid;

    /**
     * Adapters are recreated on each refreshLibrary call and set on the lists, replacing the
     * previous ones.
     */
    SongAdapter songAdapter;
    AlbumAdapter albumAdapter;
    ArtistAdapter artistAdapter;
    GenreAdapter genreAdapter;
    PlaylistAdapter playlistAdapter;
    FolderAdapter2 folderAdapter;
    /**
     * Main-thread handler the update-check thread posts its result through, so showUpdateDialog
     * runs on the UI thread.
     */
    Handler workerHandler;

    /**
     * Holds six pages indexed 0 songs, 1 albums, 2 artists, 3 genres, 4 playlists, 5 folders;
     * navigation, sort menus and back handling all rely on this numbering.
     */
    ViewPager pager;
    TabPagerAdapter pagerAdapter;
    Typeface typeface;

    /**
     * Loaded once in onCreate and shown from onBackPressed when a back press arrives on the first
     * page while it reports loaded.
     */
    InterstitialAd interstitialAd;
    /**
     * Banner that is made visible only when its ad listener reports a load.
     */
    AdView adView;

    ImageView prevButton;
    ImageView playPauseButton;
    ImageView nextButton;
    /**
     * Bottom-bar album art, filled by refreshTask when the current song or stream changes.
     */
    ImageView albumArtView;
    TextView songNameView;
    TextView artistNameView;
    ImageView dotsButton;
    /**
     * Page indicator whose image is switched to one of six drawables matching the current page
     * index.
     */
    ImageView pageDots;

    LinearLayout headerLayout;
    LinearLayout bottomLayout;
    /**
     * Scroll states captured at the start of refreshLibrary and restored at its end, so swapping
     * adapters does not move each list back to the top.
     */
    Parcelable listStateSongs;
    Parcelable listStateAlbums;
    Parcelable listStateArtists;
    Parcelable listStateGenres;
    Parcelable listStatePlaylists;
    Parcelable listStateFolders;

    LinearLayout rootLayout;
    NavigationView navigationView;
    DrawerLayout drawerLayout;
    /**
     * themePrefs holds the chosen theme; settingsPrefs holds start-up page, keep-screen-on, rating
     * state and the two launch counters.
     */
    SharedPreferences themePrefs;
    SharedPreferences settingsPrefs;
    SharedPreferences.Editor themeEditor;
    SharedPreferences.Editor settingsEditor;
    LayoutInflater inflater;

    /**
     * Set in onServiceConnected; stays null until the first connection, so calls made before then
     * throw and land in the surrounding catch blocks.
     */
    MainService service;
    Intent serviceIntent;
    /**
     * Shared by the navigation methods and dialogs; each one overwrites it just before its own
     * startActivity call.
     */
    Intent intent;
    Uri currentUri;
    /**
     * Most recent decoded cover; null means the default drawable is shown instead.
     */
    Bitmap albumArt;

    /**
     * Song ids at the same indexes as songs; passed to service.setQueue so the play queue follows
     * the Songs page order.
     */
    long[] songIds;

    /**
     * onStart starts and binds the service only while this is true; onRequestPermissionsResult
     * sets it once read access is granted.
     */
    boolean storageGranted = false;
    /**
     * Stops the data URI the activity was opened with from being played again on each rebind or
     * after recreation; it is saved and restored with the instance state.
     */
    boolean intentPlayed = false;
    /**
     * True between onServiceConnected and onStop or a disconnect; most actions do nothing while it
     * is false.
     */
    boolean serviceBound = false;
    /**
     * Local mirror of service.isPlaying; the play/pause button flips it at once and refreshTask
     * corrects it when the two differ.
     */
    boolean playing = false;
    boolean playingStream = false;
    /**
     * Starts at -1; refreshTask reloads the title, artist and art whenever the service reports a
     * different current id.
     */
    long currentSongId = -1;
    /**
     * Read from and written to settingsPrefs under rateapp; once true the rate prompt in
     * onBackPressed is skipped.
     */
    boolean rated = false;

    /**
     * Launch counter stored under getprocount that drives when the rate prompt appears.
     */
    int ratePromptCount = 0;
    /**
     * Launch counter stored under appstartcount; onCreate increments and saves it.
     */
    int appStartCount = 0;
    String themeName = "second";
    String installedVersion = "";
    boolean artLoaded = false;
    /**
     * Page index refreshLibrary moves the pager to; it starts from the startupscreen setting and
     * follows the page the user swipes to while bound.
     */
    int startPage = 0;
    /**
     * True during the 2000 ms after the first back press that shows the press-again toast; a
     * second press in that window exits.
     */
    boolean exitPending = false;

    String startupScreen = "songs";
    boolean keepScreenOn = false;

    //service connection
    private ServiceConnection serviceConnection = new ServiceConnection(){
        // Runs on each bind. It takes the service from the local binder, plays the activity's data
        // URI once as a stream and opens the player, then rebuilds the library. serviceBound
        // becomes true only at the end, so refreshLibrary runs before the flag is set; it uses
        // service directly and does not check the flag.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder ) {
            // If the cast fails, service keeps its earlier value and the following steps rely on
            // their own catch blocks.
            try{
                //get service
                MainService.LocalBinder localBinder = (MainService.LocalBinder)binder;
                service = localBinder.getService();
            }
            catch(Exception e){
            }
            try{
                // Only a launch carrying data, such as opening an audio file from another app,
                // takes this path; intentPlayed keeps each later onStart rebind from replaying it.
                if (MainActivity.this.getIntent().getData() != null && intentPlayed == false)
                {
                    Uri tmpuri = MainActivity.this.getIntent().getData();

                    service.playStream(tmpuri);
                    intentPlayed = true;

                    //open player
                    openPlayer();
                }
            }
            catch(Exception e){
            }
            // Loading the lists here means they fill as soon as the service is available,
            // including after every rebind in onStart.
            refreshLibrary();
            serviceBound = true;
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only clears the flag; service keeps its reference but later actions are skipped
            // until a new connection.
            serviceBound = false;
        }
    };

    /**
     * Asks the service to add the song to favourites; the toast appears only if that call returns
     * without throwing. Nothing happens while unbound.
     */
    public void addToFavorites(long songId) {
        try{
            if(serviceBound) {
                service.addFavourite(songId);

                android.widget.Toast.makeText(
                        getApplicationContext()
                        , getResources().getString(renvania.elite.music.R.string.addedtofav)
                        , android.widget.Toast.LENGTH_SHORT
                ).show();
            }
        }
        catch(Exception e){
        }
    }

    /**
     * pos is the menu item id that showSongMenu assigned, which is an index into
     * service.getPlaylists(). The list is fetched again here, so it must be in the same order as
     * when the menu was built for the right playlist to receive the song.
     */
    public void addToPlaylist( long songId, int pos ){
        try{
            if(serviceBound) {
                // Example: with playlists [Rock, Chill], choosing the item with id 1 adds the song
                // to Chill's id.
                service.addSongToPlaylist(songId, service.getPlaylists().get(pos).getId());

                android.widget.Toast.makeText(
                        getApplicationContext()
                        , getResources().getString(renvania.elite.music.R.string.addedtoplaylist)
                        , android.widget.Toast.LENGTH_SHORT
                ).show();
            }
        }
        catch(Exception e){
        }
    }

    /**
     * Popup anchored on v that offers making a new playlist plus one add-to item per playlist.
     * Items are added only while bound, so an unbound menu shows just the entries from the menu
     * resource.
     */
    public void showSongMenu( final long songId, final View v ){
        try{
            //1.instantiate PopupMenu
            PopupMenu popup = new PopupMenu(this, v);

            //2.inflate menu file
            getMenuInflater().inflate(renvania.elite.music.R.menu.popupmenu7, popup.getMenu());

            try{
                if(serviceBound) {
                    // Each playlist item gets group 1, item id i and order i+1; e.g. three
                    // playlists produce ids 0, 1, 2 labelled with the addto string and the
                    // playlist name.
                    for (int i = 0; i < service.getPlaylists().size(); i++)
                    {
                        popup.getMenu().add(
                                1, i, i + 1
                                , getResources().getString(renvania.elite.music.R.string.addto) + " " + service.getPlaylists().get(i).getName()
                        );
                    }
                }
            }
            catch(Exception e){
            }

            //show popupmenu
            popup.show();

            //call back if one of the item clicked
            popup.setOnMenuItemClickListener(new android.widget.PopupMenu.OnMenuItemClickListener() {

                public boolean onMenuItemClick(android.view.MenuItem item) {
                    try{
                        // The make-playlist resource id is tested first; any other id is treated
                        // as a playlist index and passed to addToPlaylist.
                        if (item.getItemId() == renvania.elite.music.R.id.makeplaylist) {
                            promptNewPlaylist();
                        } else {
                            addToPlaylist(songId, item.getItemId());
                        }
                    }
                    catch(Exception e){
                    }
                    // Returning false reports the click as not consumed; the popup still closes
                    // after a selection.
                    return false;
                }
            });
        }
        catch(Exception e){
        }
    }

    /**
     * Starts a song from a list and opens the player. Only source Songs replaces the service queue
     * with songIds and marks the source, so next and previous follow the Songs page order. While
     * unbound nothing happens, not even opening the player.
     */
    public void playSongFrom(long songId, String source){
        try {
            if (serviceBound) {
                if (source.equals("Songs")) {
                    service.setQueue(songIds);
                    service.setSourceName("Songs");
                }
                // Skipping playSong when the tapped song is already playing avoids restarting it
                // from the beginning. A playing stream forces a restart even for the same id.
                if (service.getCurrentSongId() != songId || playing == false || playingStream == true) {
                    service.playSong(songId);
                }
                // The player opens whether or not playback was restarted above.
                openPlayer();
            }
        }
        catch(Exception e){
        }
    }

    /**
     * Sets the root background for a theme name and saves the name under theme. The names second
     * and five through ten map to bundled drawables, fourth loads a user image from external
     * storage, and any other name, including first, gets z1bk.
     */
    public void applyTheme(String theme){
        try{
            themeName = theme;
            if(themeName.equals("second")){
                //set second background
                rootLayout.setBackground(getResources().getDrawable(renvania.elite.music.R.drawable.z2bk));
            }
            else if (themeName.equals("fourth"))
            {
                // The custom wallpaper is read from a fixed path under the external storage root;
                // if that file is missing, the background is left as it was.
                java.io.File tmpfile = new java.io.File(android.os.Environment.getExternalStorageDirectory().toString() + "/.elite/customwall.png");

                if(tmpfile.exists())
                {
                    // decodeFile returns the full-size image here, since no sampling options are
                    // passed.
                    android.graphics.Bitmap myBitmap = android.graphics.BitmapFactory.decodeFile(tmpfile.getAbsolutePath());
                    rootLayout.setBackground(new android.graphics.drawable.BitmapDrawable(myBitmap));
                }
            }
            else if (themeName.equals("five"))
            {
                rootLayout.setBackground(getResources().getDrawable(renvania.elite.music.R.drawable.z5bk));
            }
            else if (themeName.equals("six"))
            {
                rootLayout.setBackground(getResources().getDrawable(renvania.elite.music.R.drawable.z6bk));
            }
            else if (themeName.equals("seven"))
            {
                rootLayout.setBackground(getResources().getDrawable(renvania.elite.music.R.drawable.z7bk));
            }
            else if (themeName.equals("eight"))
            {
                rootLayout.setBackground(getResources().getDrawable(renvania.elite.music.R.drawable.z8bk));
            }
            else if (themeName.equals("nine"))
            {
                rootLayout.setBackground(getResources().getDrawable(renvania.elite.music.R.drawable.z9bk));
            }
            else if (themeName.equals("ten"))
            {
                rootLayout.setBackground(getResources().getDrawable(renvania.elite.music.R.drawable.z10bk));
            }
            else
            {
                rootLayout.setBackground(getResources().getDrawable(renvania.elite.music.R.drawable.z1bk));
            }

            // The name is saved even when it was not one of the known values, so it comes back
            // unchanged on the next onResume.
            themeEditor.putString("theme", themeName);
            // commit writes synchronously, so the value is on disk before applyTheme returns.
            themeEditor.commit();
        }
        catch(Exception e){
        }
    }

    /**
     * Dialog offering an update, showing the version and change text fetched by the update check.
     * setCancelable(false) keeps it open until a button is pressed.
     */
    public void showUpdateDialog( final String version, final String whatsnew )
    {
        try{
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

            builder.setTitle(getResources().getString(renvania.elite.music.R.string.updateavailable));
            builder.setMessage(
                    getResources().getString(renvania.elite.music.R.string.newversion) + " : " + version + "\n\n" +
                            getResources().getString(renvania.elite.music.R.string.whatsnew) + " : " + "\n\n" +
                            whatsnew
            );
            builder.setCancelable(false);

            builder.setPositiveButton(getResources().getString(renvania.elite.music.R.string.update),
                    new android.content.DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface dialog, int which)
                        {
                            // The view intent targets this app's store page; setPackage limits it
                            // to the store app, so startActivity throws when that app is absent
                            // and the toast below is shown instead.
                            intent = new android.content.Intent(android.content.Intent.ACTION_VIEW);
                            intent.setData(android.net.Uri.parse("market://details?id=renvania.elite.music"));
                            intent.setPackage("com.android.vending");

                            try
                            {
                                startActivity(intent);
                            }
                            catch (Exception e)
                            {
                                android.widget.Toast.makeText(
                                        getApplicationContext()
                                        , getResources().getString(renvania.elite.music.R.string.playstorenotinstalled)
                                        , android.widget.Toast.LENGTH_LONG
                                ).show();
                            }

                            //cancel dialog
                            dialog.cancel();
                        }
                    }
            );

            builder.setNegativeButton( getResources().getString(renvania.elite.music.R.string.notnow),
                    new android.content.DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface dialog, int which)
                        {
                            //cancel dialog
                            dialog.cancel();
                        }
                    }
            );

            //show dialog
            builder.show();
        }
        catch(Exception e){
        }
    }

    /**
     * Drawer item handler. The drawer closes first, list items switch pager pages, and favorites
     * and get-pro start other screens. Returning true marks the item as handled and selected.
     */
    @Override
    public boolean onNavigationItemSelected(android.view.MenuItem menuItem) {
        try{
            drawerLayout.closeDrawer(android.view.Gravity.START);

            if(menuItem.getItemId() == renvania.elite.music.R.id.nav_songs){
                pager.setCurrentItem(0);
            }
            else if(menuItem.getItemId() == renvania.elite.music.R.id.nav_albums){
                pager.setCurrentItem(1);
            }
            else if(menuItem.getItemId() == renvania.elite.music.R.id.nav_artists){
                pager.setCurrentItem(2);
            }
            else if(menuItem.getItemId() == renvania.elite.music.R.id.nav_genres){
                pager.setCurrentItem(3);
            }
            else if(menuItem.getItemId() == renvania.elite.music.R.id.nav_folders){
                // Folders are page 5 and playlists page 4, matching viewForPage, even though the
                // menu items appear in a different order in this chain.
                pager.setCurrentItem(5);
            }
            else if(menuItem.getItemId() == renvania.elite.music.R.id.nav_playlists){
                pager.setCurrentItem(4);
            }
            else if(menuItem.getItemId() == renvania.elite.music.R.id.nav_favorites){
                try{
                    intent = new android.content.Intent(getApplicationContext(), Favorites.class);
                    try
                    {
                        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    }
                    catch (Exception e)
                    {
                    }
                    startActivity(intent);
                }
                catch(Exception e){
                }
            }
            else if(menuItem.getItemId() == renvania.elite.music.R.id.nav_getpro){
                // Opens another package's store page; as with the update dialog, a missing store
                // app produces the toast instead.
                try{
                    android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW);
                    intent.setData(android.net.Uri.parse("market://details?id=power.amp.musicplayer.pi.audioplayer"));
                    intent.setPackage("com.android.vending");

                    try{
                        startActivity(intent);
                    }
                    catch(Exception e){
                        android.widget.Toast.makeText(
                                getApplicationContext()
                                , getResources().getString(renvania.elite.music.R.string.playstorenotinstalled)
                                , android.widget.Toast.LENGTH_LONG
                        ).show();
                    }
                }
                catch(Exception e){
                }
            }
        }
        catch(Exception e){
        }
        return true;
    }

    /**
     * Pager adapter over the six prebuilt list views. instantiateItem adds the field view for a
     * position and returns it as the page key, and destroyItem removes it. Because the views are
     * reused instances, a page removed and later re-added shows the same list with its adapter
     * intact.
     */
    public class TabPagerAdapter extends PagerAdapter {

        public TabPagerAdapter() {
        }

        @Override
        public int getCount() {
            // Must stay equal to the number of indexes viewForPage handles (0 to 5); a larger
            // count would show the songs list again for the extra pages.
            return 6;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The view comes from the activity's fields, so the adapter keeps no state of its own.
            View view = createPage(position);

            ((ViewPager) container).addView(view, 0);

            // The view itself is the key object; isViewFromObject below matches it by identity.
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

        public View createPage(int number) {
            return viewForPage(number);
        }

    }

    /**
     * Album tile click: the album id is read from the AlbumHolder the adapter set as the tile's
     * tag and sent to AlbumSongs under the albumid extra.
     */
    public void albumclicked(View v) {
        try{
            long albumid = ((AlbumHolder) v.getTag()).albumId;

            intent = new Intent(getApplicationContext(), AlbumSongs.class);
            try
            {
                intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }
            catch (Exception e)
            {
            }
            intent.putExtra("albumid", albumid);
            startActivity(intent);
        }
        catch(Exception e){
        }
    }

    /**
     * Artist row click: the row tag is read as a SongViewHolder and its artistName is passed to
     * Albums under the artistname extra.
     */
    public void artistclicked(View v) {
        try{
            String artistname = ((SongViewHolder) v.getTag()).artistName;

            intent = new Intent(getApplicationContext(), Albums.class);
            try
            {
                intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }
            catch (Exception e)
            {
            }
            intent.putExtra("artistname", artistname);
            startActivity(intent);
        }
        catch(Exception e){
        }
    }

    /**
     * Maps a page index to its list: 0 songs, 1 albums grid, 2 artists, 3 genres, 4 playlists, 5
     * folders. Any other index returns the songs list.
     */
    public View viewForPage(int page) {

        if(page == 0){
            return songList;
        }
        else if(page == 1){
            return albumGrid;
        }
        else if(page == 2){
            return artistList;
        }
        else if(page == 3){
            return genreList;
        }
        else if(page == 4){
            return playlistList;
        }
        else if(page == 5){
            return folderList;
        }
        else{
            return songList;
        }
    }

    /**
     * Confirmation dialog. OK deletes the song through the service and rebuilds the library; while
     * unbound OK only closes the dialog.
     */
    public void confirmDeleteSong(final long id){

        try{
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

            builder.setTitle(getResources().getString(renvania.elite.music.R.string.deletesong));

            builder.setPositiveButton(getResources().getString(renvania.elite.music.R.string.ok),
                    new android.content.DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface dialog, int which)
                        {
                            if (serviceBound) {
                                service.deleteSong(id);

                                // The rebuild removes the deleted song from every derived list
                                // and, when the queue source is Songs, from the queue as well.
                                refreshLibrary();
                            }
                            //cancel dialog
                            dialog.cancel();
                        }
                    }
            );

            builder.setNegativeButton( getResources().getString(renvania.elite.music.R.string.cancel),
                    new android.content.DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface dialog, int which)
                        {
                            //cancel dialog
                            dialog.cancel();
                        }
                    }
            );

            //show dialog
            builder.show();
        }
        catch(Exception e){
        }
    }

    /**
     * Stores the song sort key in the service and rebuilds, so refreshLibrary reads the new key
     * back through getSortSongs.
     */
    public void setSongSort( String sort )
    {
        try{
            if (serviceBound)
            {
                service.setSortSongs( sort );
                refreshLibrary();
            }
        }
        catch(Exception e){
        }
    }

    /**
     * Bottom bar click; opens the player without touching playback, as openPlayer does.
     */
    public void bottomClicked(View v) {

        try{
            intent = new Intent(getApplicationContext(), PlayerActivity.class);
            try
            {
                intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }
            catch (Exception e)
            {
            }
            startActivity(intent);
        }
        catch(Exception e){
        }
    }

    /**
     * Song details dialog. The song is found in songs by id; if it is absent, nothing is shown.
     * The dialog shows the tags, a m:ss duration, file name, directory, size in MB, sample rate
     * and channel count from the first track's format, and a bitrate estimated from file size and
     * duration.
     */
    public void showSongDetails( long id )
    {
        try
        {
            // found acts as a flag, 1 once the id matches; the loop stops at the first match.
            int found = 0;
            Song tmpsong = null;

            for (int i = 0; i < songs.size(); i++)
            {
                if (songs.get(i).getId() == id)
                {
                    found = 1;
                    tmpsong = songs.get(i);
                    break;
                }
            }

            if (found == 0)
            {
                return;
            }

            LinearLayout scrollLayout = (LinearLayout) LayoutInflater.from(this)
                    .inflate(renvania.elite.music.R.layout.detailslayout, null);

            TextView name = (TextView)scrollLayout.findViewById(renvania.elite.music.R.id.name);
            TextView album = (TextView)scrollLayout.findViewById(renvania.elite.music.R.id.album);
            TextView artist = (TextView)scrollLayout.findViewById(renvania.elite.music.R.id.artist);
            TextView dur = (TextView)scrollLayout.findViewById(renvania.elite.music.R.id.dur);
            TextView samplerate = (TextView)scrollLayout.findViewById(renvania.elite.music.R.id.samplerate);
            TextView chnls = (TextView)scrollLayout.findViewById(renvania.elite.music.R.id.chnls);
            TextView bitrate = (TextView)scrollLayout.findViewById(renvania.elite.music.R.id.bitrate);
            TextView file = (TextView)scrollLayout.findViewById(renvania.elite.music.R.id.file);
            TextView dir = (TextView)scrollLayout.findViewById(renvania.elite.music.R.id.dir);
            TextView size = (TextView)scrollLayout.findViewById(renvania.elite.music.R.id.size);

            // getDuration is in milliseconds; dividing by 1000 drops the fraction of a second.
            long duration =  tmpsong.getDuration()/1000;
            String durtext = "";
            // secs receives the whole minutes and remsecs the leftover seconds; e.g. 245000 ms
            // gives 245 s, 245/60 = 4 and 245%60 = 5, and the padding branch yields 4:05.
            long secs = duration/60;
            long remsecs = duration%60;
            if(remsecs<10){
                durtext = Long.toString(secs) + ":0" + Long.toString(remsecs);
            }
            else{
                durtext = Long.toString(secs) + ":" + Long.toString(remsecs);
            }

            name.setText(tmpsong.getTitle());
            album.setText(tmpsong.getAlbum());
            artist.setText(tmpsong.getArtist());
            dur.setText(durtext);

            java.io.File tmpfile = new java.io.File(tmpsong.getPath());
            // length() on the file at the song's path gives the byte count used for both the size
            // and the bitrate below.
            long flen = tmpfile.length();

            String sizetext = "";
            // Integer division by 104857 (about a tenth of 1048576) gives tenths of a MB, then
            // /10f restores one decimal, truncated. E.g. 5,000,000 bytes: 5000000/104857 = 47,
            // shown as 4.7 MB.
            sizetext = Float.toString((int)(flen / 104857) / 10f) + " MB";

            file.setText(tmpfile.getName());
            dir.setText(tmpfile.getParent());
            size.setText(sizetext);

            // MediaExtractor reads the container's track formats; the values below stay 0 if it
            // cannot open the path.
            MediaExtractor extractor = new MediaExtractor();
            int channels = 0;
            int sRate = 0;
            int bRate = 0;

            try
            {
                extractor.setDataSource(tmpsong.getPath());
            }
            catch (Exception e)
            {
            }

            // Track 0 is read. If setDataSource failed above, format stays null and the values
            // below stay 0.
            MediaFormat format = null;
            try { format = extractor.getTrackFormat(0); } catch (Exception e) {}
            // Released right after reading the format, since only the format object is needed
            // afterwards.
            extractor.release();

            try
            {
                // Each key is read in its own try, so a format lacking one key still fills the
                // other.
                sRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            }
            catch (Exception e)
            {
            }

            try
            {
                channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            }
            catch (Exception e)
            {
            }

            // bytes × 8 × 1000, so that dividing by the duration in milliseconds gives bits per
            // second, and the extra ×1024 divisor turns that into kbps.
            long bitsize = flen * 8000;

            try
            {
                // E.g. 5,000,000 bytes over 250000 ms: 40,000,000,000 / 256,000,000 = 156 kbps. A
                // zero duration throws ArithmeticException here and leaves 0.
                bRate = (int) (bitsize / (tmpsong.getDuration() * 1024));
            }
            catch (Exception e)
            {
            }

            // Zeros are shown as-is when a value could not be read.
            samplerate.setText(Integer.toString(sRate) + " Hz");
            bitrate.setText(Integer.toString(bRate) + " kbps");
            chnls.setText(Integer.toString(channels));

            android.support.v7.app.AlertDialog.Builder builderSingle = new android.support.v7.app.AlertDialog.Builder(this);
            builderSingle.setTitle(getResources().getString(renvania.elite.music.R.string.details));
            builderSingle.setView(scrollLayout);

            // show dialog
            builderSingle.show();
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Same pattern as setSongSort, for the album sort key.
     */
    public void setAlbumSort( String sort)
    {
        try{
            if (serviceBound)
            {
                service.setSortAlbums(sort);
                refreshLibrary();
            }
        }
        catch(Exception e){
        }
    }

    /**
     * Makes the song the system default ringtone through its MediaStore content URI. If that
     * throws on API 23 or newer and the app cannot write system settings, a toast explains why and
     * the system screen for granting that access is opened for this package.
     */
    public void setAsRingtone(long sid){
        try{
            android.media.RingtoneManager.setActualDefaultRingtoneUri(
                    this
                    , android.media.RingtoneManager.TYPE_RINGTONE
                    , android.content.ContentUris.withAppendedId(
                            android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                            , sid
                    )
            );

            // The success toast appears only when setActualDefaultRingtoneUri returns without
            // throwing.
            android.widget.Toast.makeText(
                    getApplicationContext()
                    , getResources().getString(renvania.elite.music.R.string.ringtoneset)
                    , android.widget.Toast.LENGTH_SHORT
            ).show();
        }
        catch(Exception e){
            try{
                if (android.os.Build.VERSION.SDK_INT >= 23)
                {
                    if (android.provider.Settings.System.canWrite(this) == false)
                    {
                        android.widget.Toast.makeText(
                                getApplicationContext()
                                , getResources().getString(renvania.elite.music.R.string.writesettingspermissionrequired)
                                , android.widget.Toast.LENGTH_LONG
                        ).show();

                        // ACTION_MANAGE_WRITE_SETTINGS with a package: URI opens the settings page
                        // for that one package.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(android.net.Uri.parse("package:renvania.elite.music"));
                        startActivity(intent);
                    }
                }
            }
            catch(Exception e1){
            }
        }
    }

    /**
     * Same pattern as setSongSort, for the artist sort key.
     */
    public void setArtistSort( String sort)
    {
        try
        {
            if (serviceBound)
            {
                service.setSortArtists( sort );
                refreshLibrary();
            }
        }
        catch(Exception e){
        }
    }

    public void shareSong( long sid)
    {
        try
        {
            Uri uri = ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    , sid
            );
            android.content.Intent share = new android.content.Intent(android.content.Intent.ACTION_SEND);
            share.setType("audio/*");
            share.putExtra(android.content.Intent.EXTRA_STREAM, uri);
            startActivity(
                    android.content.Intent.createChooser(
                            share, getResources().getString(renvania.elite.music.R.string.sharesong)
                    )
            );
        }
        catch(Exception e){
        }
    }

    /**
     * Same pattern as setSongSort, for the genre sort key.
     */
    public void setGenreSort( String sort)
    {
        try
        {
            if (serviceBound)
            {
                service.setSortGenres( sort );
                refreshLibrary();
            }
        }
        catch(Exception e){
        }
    }

    /**
     * Hands the song id to the service as its pending song; the toast confirms only when bound and
     * the call does not throw.
     */
    public void playNext(long id)
    {
        try
        {
            if (serviceBound)
            {
                service.setPendingSong( id );

                android.widget.Toast.makeText(
                        getApplicationContext()
                        , getResources().getString(renvania.elite.music.R.string.willbeplayednext)
                        , android.widget.Toast.LENGTH_SHORT
                ).show();
            }
        }
        catch(Exception e){
        }
    }

    /**
     * Same pattern as setSongSort, for the folder sort key.
     */
    public void setFolderSort( String sort)
    {
        try
        {
            if (serviceBound)
            {
                service.setSortFolders( sort );
                refreshLibrary();
            }
        }
        catch(Exception e){
        }
    }

    /**
     * Folder row click: the folder's full path from the FolderRow tag is sent to FolderSongs under
     * the folderpath extra.
     */
    public void folderclicked(View v) {
        try{
            //folder path
            String path = ((FolderRow) v.getTag()).path;

            //open folder songs activity
            intent = new Intent(getApplicationContext(), FolderSongs.class);
            try
            {
                intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }
            catch (Exception e)
            {
            }
            intent.putExtra("folderpath", path);
            startActivity(intent);
        }
        catch(Exception e){
        }
    }

    //find selected playlist
    public Playlist findPlaylist( long id )
    {
        // Linear search over playlists as of the last refresh; returns null when no id matches or
        // when the list itself is null and the loop throws.
        Playlist result = null;
        try
        {
            for (int i = 0; i < playlists.size(); i++)
            {
                if (id == playlists.get(i).getId())
                {
                    return playlists.get(i);
                }
            }
        }
        catch (Exception e)
        {

        }
        return result;
    }

    /**
     * Genre rows use the FolderRow holder as their tag; its genreId is sent to Albums under the
     * genreid extra.
     */
    public void genreclicked(View v) {
        try{
            long id = ((FolderRow) v.getTag()).genreId;

            intent = new Intent(getApplicationContext(), Albums.class);
            try
            {
                intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }
            catch (Exception e)
            {
            }
            intent.putExtra("genreid", id);
            startActivity(intent);
        }
        catch(Exception e){
        }
    }

    /**
     * Confirmation dialog; OK deletes the playlist through the service and rebuilds the library,
     * while unbound it only closes.
     */
    public void confirmDeletePlaylist(final long id){
        try{

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

            builder.setTitle(getResources().getString(renvania.elite.music.R.string.deleteplaylist));

            builder.setPositiveButton(getResources().getString(renvania.elite.music.R.string.ok),
                    new android.content.DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface dialog, int which)
                        {
                            if (serviceBound)
                            {
                                service.deletePlaylist(id);
                                refreshLibrary();
                            }

                            //cancel dialog
                            dialog.cancel();
                        }
                    }
            );
            builder.setNegativeButton( getResources().getString(renvania.elite.music.R.string.cancel),
                    new android.content.DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface dialog, int which)
                        {
                            //cancel dialog
                            dialog.cancel();
                        }
                    }
            );

            //show dialog
            builder.show();
        }
        catch(Exception e){
        }
    }

    /**
     * Rename dialog with an EditText prefilled with the playlist's current name, fully selected so
     * typing replaces it. If the playlist is not found, the field starts empty.
     */
    public void renamePlaylist( final long id )
    {
        try{
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

            final EditText input = new EditText(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            input.setLayoutParams(lp);

            try
            {
                Playlist pl = findPlaylist( id );
                input.setText(pl.getName());
                input.selectAll();
            }
            catch (Exception e)
            {

            }

            builder.setTitle(getResources().getString(renvania.elite.music.R.string.renameplaylist));
            builder.setView(input);

            builder.setPositiveButton(getResources().getString(renvania.elite.music.R.string.ok),
                    new android.content.DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface dialog, int which)
                        {
                            String newname = input.getText().toString();

                            // An empty name is ignored, and so is any input while unbound; the
                            // dialog closes in every case.
                            if (serviceBound && !newname.equals(""))
                            {
                                service.renamePlaylist(id, newname);

                                refreshLibrary();
                            }
                            //cancel dialog
                            dialog.cancel();
                        }
                    }
            );

            builder.setNegativeButton( getResources().getString(renvania.elite.music.R.string.cancel),
                    new android.content.DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface dialog, int which)
                        {
                            //cancel dialog
                            dialog.cancel();
                        }
                    }
            );

            builder.show();
        }
        catch(Exception e){
        }
    }

    /**
     * Rebuilds the whole library from the service. It saves scroll states, loads and sorts songs,
     * derives ids, albums, artists and folders, loads genres and playlists, swaps in new adapters,
     * moves to startPage, re-queues the Songs page if it is the queue source, and restores scroll
     * states. Each stage has its own catch, so a failure leaves that stage's list as it was or
     * partly built, and the later stages still run.
     */
    public void refreshLibrary(){

        //save list view state
        try{
            // Captured before setAdapter below, which would reset each list to the top.
            listStateSongs = songList.onSaveInstanceState();
            listStateAlbums = albumGrid.onSaveInstanceState();
            listStateArtists = artistList.onSaveInstanceState();
            listStateGenres = genreList.onSaveInstanceState();
            listStatePlaylists = playlistList.onSaveInstanceState();
            listStateFolders = folderList.onSaveInstanceState();
        }
        catch(Exception e){
        }

        //load songs
        try{

            //retrieve songlist
            songs = service.getSongs();

            // Title order is applied first. Collections.sort is stable, so any later sort by date,
            // album or artist keeps titles as the tie-breaker; e.g. with the album sort, songs
            // within one album stay in title order.
            java.util.Collections.sort(songs, new java.util.Comparator<Song>(){

                public int compare(Song a, Song b) {
                    // toUpperCase makes the comparison case-insensitive, so apple and Banana sort
                    // as APPLE and BANANA.
                    return a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase());
                }

            });

            // An empty or unknown key, including name, keeps the title order from above.
            String sort = "";

            try
            {
                sort = service.getSortSongs();
            }
            catch (Exception e)
            {

            }

            if (sort.equals("date"))
            {
                java.util.Collections.sort(songs, new java.util.Comparator<Song>(){

                    public int compare(Song a, Song b) {
                        // b before a puts the newest date-added first.
                        return (int)(b.getDateAdded() - a.getDateAdded());
                    }

                });

            }
            else if (sort.equals("album"))
            {
                java.util.Collections.sort(songs, new java.util.Comparator<Song>(){

                    public int compare(Song a, Song b) {
                        return a.getAlbum().toUpperCase().compareTo(b.getAlbum().toUpperCase());
                    }

                });

            }
            else if (sort.equals("artist"))
            {
                java.util.Collections.sort(songs, new java.util.Comparator<Song>(){

                    public int compare(Song a, Song b) {
                        return a.getArtist().toUpperCase().compareTo(b.getArtist().toUpperCase());
                    }

                });

            }

        }
        catch(Exception e){
        }

        // get song ids
        try
        {
            // Each songIds[i] is the id of songs.get(i); this parallel array is what setQueue
            // receives.
            songIds = new long[songs.size()];
            for (int i = 0; i < songs.size(); i++)
            {
                songIds[i] = songs.get(i).getId();
            }
        }
        catch (Exception e)
        {

        }

        //load albums
        try{
            // Grouping is a linear scan of albums for each song, matching on the album title
            // string alone; the first song with a new title creates the album with its album id
            // and artist.
            albums = new ArrayList<Album>();

            //collect albums from songs
            for(int index=0; index<songs.size(); index++){

                boolean exists = false;

                for(int i=0; i<albums.size(); i++){

                    if(songs.get(index).getAlbum().equals(albums.get(i).getName()))
                    {
                        albums.get(i).addSong(songs.get(index));

                        exists = true;
                        break;
                    }
                }

                if(exists == false){

                    Album anAlbum =
                            new Album(
                                    songs.get(index).getAlbumId()
                                    , songs.get(index).getAlbum()
                                    , songs.get(index).getArtist()
                            );

                    albums.add(anAlbum);
                    // The new album is the last element, so the song is added to the entry just
                    // appended.
                    albums.get(albums.size() - 1).addSong(songs.get(index));
                }

            }

            // sort by album name
            java.util.Collections.sort(albums, new java.util.Comparator<Album>(){

                // Albums are first ordered by name; the sorts below keep that order among ties
                // because the sort is stable.
                public int compare(Album a, Album b) {
                    return a.getName().toUpperCase().compareTo(b.getName().toUpperCase());
                }

            });

            String sort = "";

            try
            {
                sort = service.getSortAlbums();
            }
            catch (Exception e)
            {

            }

            if (sort.equals("date"))
            {
                java.util.Collections.sort(albums, new java.util.Comparator<Album>(){

                    public int compare(Album a, Album b) {
                        // Compares the getSong(0) of each album, which is the first song added
                        // during grouping and so depends on the Songs sort order; newest comes
                        // first.
                        return (int)(b.getSong(0).getDateAdded() - a.getSong(0).getDateAdded());
                    }

                });

            }
            else if (sort.equals("artist"))
            {
                java.util.Collections.sort(albums, new java.util.Comparator<Album>(){

                    public int compare(Album a, Album b) {
                        return a.getArtist().toUpperCase().compareTo(b.getArtist().toUpperCase());
                    }

                });

            }
            else if (sort.equals("songscount"))
            {
                java.util.Collections.sort(albums, new java.util.Comparator<Album>(){

                    public int compare(Album a, Album b) {
                        // b minus a gives descending order, so albums with more songs come first.
                        return b.getSongCount() - a.getSongCount();
                    }

                });

            }
        }
        catch(Exception e){
        }

        //load artists
        try{

            // Same grouping as albums, keyed on the artist string; each new Artist takes the album
            // id of its first song.
            artists = new ArrayList<Artist>();

            //collect arists from songs
            for(int index=0; index<songs.size(); index++){

                boolean exists = false;

                for(int i=0; i<artists.size(); i++){

                    if(songs.get(index).getArtist().equals(artists.get(i).getName())){

                        artists.get(i).addSong(songs.get(index));

                        exists = true;

                        break;
                    }

                }

                if(exists==false){

                    //create and add artist
                    Artist anArtist = new Artist(songs.get(index).getAlbumId(), songs.get(index).getArtist());

                    artists.add(anArtist);
                    artists.get(artists.size()-1).addSong(songs.get(index));
                }

            }

            // sort by artist name
            java.util.Collections.sort(artists, new java.util.Comparator<Artist>(){

                public int compare(Artist a, Artist b) {
                    return a.getName().toUpperCase().compareTo(b.getName().toUpperCase());
                }

            });

            String sort = "";

            try
            {
                sort = service.getSortArtists();
            }
            catch (Exception e)
            {

            }

            if (sort.equals("songscount"))
            {
                java.util.Collections.sort(artists, new java.util.Comparator<Artist>(){

                    public int compare(Artist a, Artist b) {
                        // Descending by song count, with ties left in name order.
                        return b.getSongCount() - a.getSongCount();
                    }

                });

            }
            else if (sort.equals("albumscount"))
            {
                java.util.Collections.sort(artists, new java.util.Comparator<Artist>(){

                    public int compare(Artist a, Artist b) {
                        // Descending by album count, with ties left in name order.
                        return b.getAlbumCount() - a.getAlbumCount();
                    }

                });

            }

        }
        catch(Exception e){
        }

        //load genres
        try{

            //retrieve genres
            genres = service.getGenres();

            // Removes genres with no songs. After a removal i is stepped back, so the element that
            // shifted into slot i is tested next; e.g. [A(0), B(0), C(3)] removes A, tests B at
            // index 0 again, removes it, and keeps C.
            for( int i = 0; i< genres.size(); i++ )
            {
                if ( genres.get( i ).getSongCount() <= 0 )
                {
                    genres.remove( i );
                    i--;
                }
            }

            // Name order first; the tracks sort below keeps it among ties.
            java.util.Collections.sort(genres, new java.util.Comparator<Genre>(){

                public int compare(Genre a, Genre b) {
                    return a.getName().toUpperCase().compareTo(b.getName().toUpperCase());
                }

            });

            String sort = "";

            try
            {
                sort = service.getSortGenres();
            }
            catch (Exception e)
            {

            }

            // tracks orders genres by song count, most first; other keys keep name order.
            if (sort.equals("tracks"))
            {
                java.util.Collections.sort(genres, new java.util.Comparator<Genre>(){

                    public int compare(Genre a, Genre b) {
                        return b.getSongCount() - a.getSongCount();
                    }

                });

            }

        }
        catch(Exception e){
        }

        //load playlists
        try{

            //retrieve playlist
            playlists = service.getPlaylists();

        }
        catch(Exception e){
        }

        //load folders
        try
        {
            // Folders are keyed by the full parent path, so two directories with the same name in
            // different places stay separate entries that share a display name.
            folders = new ArrayList<Folder>();

            //collect folders from songs
            for(int index=0; index<songs.size(); index++){

                //get parent
                String parent = new java.io.File(songs.get(index).getPath()).getParent();

                //exists check
                boolean exists = false;

                for(int i=0; i<folders.size(); i++){

                    // If a song's path has no parent, getParent returns null, this call throws,
                    // and the catch leaves folders with only the entries built so far.
                    if(parent.equals(folders.get(i).getPath())){
                        folders.get(i).addSong(songs.get(index));
                        exists = true;
                        break;
                    }
                }

                if(exists == false){

                    //folder name
                    String foldername = new java.io.File(parent).getName();

                    //collect folder
                    Folder aFolder =
                            new Folder(
                                    songs.get(index).getAlbumId()
                                    , foldername
                                    , parent
                            );

                    // Each folder takes the album id of its first song, as albums and artists do.
                    folders.add(aFolder);
                    folders.get(folders.size() - 1).addSong(songs.get(index));
                }
            }

            // sort by folder name
            java.util.Collections.sort(folders, new java.util.Comparator<Folder>(){

                public int compare(Folder a, Folder b) {
                    return a.getName().toUpperCase().compareTo(b.getName().toUpperCase());
                }

            });

            String sort = "";
            try
            {
                sort = service.getSortFolders();
            }
            catch (Exception e)
            {

            }

            if (sort.equals("songscount"))
            {
                // Descending by song count; other keys leave name order.
                java.util.Collections.sort(folders, new java.util.Comparator<Folder>(){

                    public int compare(Folder a, Folder b) {
                        return b.getSongCount() - a.getSongCount();
                    }

                });

            }
        }
        catch(Exception e){
        }

        //create adapters and add to listviews
        try{

            // New adapters are built on the lists just computed; a list whose stage failed is
            // passed as it stands.
            songAdapter = new SongAdapter(this, songs);
            albumAdapter = new AlbumAdapter(this, albums);
            artistAdapter = new ArtistAdapter(this, artists);
            genreAdapter = new GenreAdapter(this, genres);
            playlistAdapter = new PlaylistAdapter(this, playlists);
            folderAdapter = new FolderAdapter2(this, folders);

            songList.setAdapter(songAdapter);
            albumGrid.setAdapter(albumAdapter);
            artistList.setAdapter(artistAdapter);
            genreList.setAdapter(genreAdapter);
            playlistList.setAdapter(playlistAdapter);
            folderList.setAdapter(folderAdapter);
        }
        catch(Exception e){
        }

        try
        {
            // For values 0 to 5 this amounts to setCurrentItem(startPage); any other value leaves
            // the pager where it is.
            if (startPage == 0)
            {
                pager.setCurrentItem(0);
            }
            else if (startPage == 1)
            {
                pager.setCurrentItem(1);
            }
            else if (startPage == 2)
            {
                pager.setCurrentItem(2);
            }
            else if (startPage == 3)
            {
                pager.setCurrentItem(3);
            }
            else if (startPage == 4)
            {
                pager.setCurrentItem(4);
            }
            else if (startPage == 5)
            {
                pager.setCurrentItem(5);
            }
            // The dot image is chosen from the page actually shown, after the move above.
            if(pager.getCurrentItem()==0){
                pageDots.setImageResource(renvania.elite.music.R.drawable.dots61);
            }
            else if(pager.getCurrentItem()==1){
                pageDots.setImageResource(renvania.elite.music.R.drawable.dots62);
            }
            else if(pager.getCurrentItem()==2){
                pageDots.setImageResource(renvania.elite.music.R.drawable.dots63);
            }
            else if(pager.getCurrentItem()==3){
                pageDots.setImageResource(renvania.elite.music.R.drawable.dots64);
            }
            else if(pager.getCurrentItem()==4){
                pageDots.setImageResource(renvania.elite.music.R.drawable.dots65);
            }
            else if(pager.getCurrentItem()==5){
                pageDots.setImageResource(renvania.elite.music.R.drawable.dots66);
            }
        }
        catch (Exception e)
        {

        }

        try
        {
            // When the current queue came from the Songs page, it is replaced with the new songIds
            // so a changed sort, deletion or reload is reflected in next and previous.
            if (service.getSourceName().equals("Songs"))
            {
                service.setQueue(songIds);
            }
        }
        catch (Exception e)
        {

        }

        //restore list view state
        try{
            // Restored after the new adapters are set, so each list returns to where it was
            // scrolled before the refresh.
            songList.onRestoreInstanceState(listStateSongs);
            genreList.onRestoreInstanceState(listStateGenres);
            albumGrid.onRestoreInstanceState(listStateAlbums);
            artistList.onRestoreInstanceState(listStateArtists);
            playlistList.onRestoreInstanceState(listStatePlaylists);
            folderList.onRestoreInstanceState(listStateFolders);
        }
        catch(Exception e){
        }

    }

    /**
     * Entry point of the sleep timer. If the service reports a nonzero sleep duration, a yes/no
     * dialog asks before promptSleepMinutes replaces it; otherwise the prompt opens directly.
     * Nothing happens while unbound.
     */
    public void showSleepTimerDialog(){
        try{
            if (serviceBound)
            {
                if (service.getSleepDuration() != 0)
                {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                    builder.setTitle(getResources().getString(renvania.elite.music.R.string.timeralreadyset));

                    builder.setPositiveButton(getResources().getString(renvania.elite.music.R.string.yes),
                            new android.content.DialogInterface.OnClickListener() {
                                public void onClick(android.content.DialogInterface dialog, int which)
                                {
                                    promptSleepMinutes();
                                    dialog.cancel();
                                }
                            }
                    );
                    builder.setNegativeButton( getResources().getString(renvania.elite.music.R.string.no),
                            new android.content.DialogInterface.OnClickListener() {
                                public void onClick(android.content.DialogInterface dialog, int which)
                                {
                                    //cancel dialog
                                    dialog.cancel();
                                }
                            }
                    );

                    builder.show();
                }
                else
                {
                    promptSleepMinutes();
                }
            }
        }
        catch(Exception e){
        }
    }

    //prompt for sleep timer minutes
    public void promptSleepMinutes()
    {
        //build dialog
        try{
            // Number-only input for the minute count, shown in a dialog whose title has (Minutes)
            // appended.
            final EditText input = new EditText(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);

            input.setLayoutParams(lp);

            try
            {
                input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);

            }
            catch (Exception e)
            {

            }

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(renvania.elite.music.R.string.sleeptimer) + " (Minutes)");
            builder.setView(input);

            builder.setPositiveButton(getResources().getString(renvania.elite.music.R.string.ok),
                    new android.content.DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface dialog, int which)
                        {
                            long mins = 0;
                            try
                            {
                                // Input that is not a number throws here and leaves mins at 0, so
                                // no timer is set and no toast appears.
                                mins = Long.parseLong(input.getText().toString());

                                // Values outside 1 to 600 get the enter-between toast and are
                                // rejected by the test below.
                                if (mins < 1 || mins > 600)
                                {
                                    android.widget.Toast.makeText(
                                            getApplicationContext()
                                            , getResources().getString(renvania.elite.music.R.string.enterbetween)
                                            , android.widget.Toast.LENGTH_SHORT
                                    ).show();
                                }
                            }
                            catch (Exception e)
                            {
                            }
                            // Accepts 1 to 600 minutes. The service receives milliseconds, mins ×
                            // 60000; e.g. 45 minutes becomes 2,700,000 ms.
                            if (mins > 0 && mins <= 600)
                            {
                                if (serviceBound)
                                {
                                    //set sleep timer
                                    service.startSleepTimer(1 * 60000 * mins);

                                    android.widget.Toast.makeText(
                                            getApplicationContext()
                                            , getResources().getString(renvania.elite.music.R.string.musicwillstopafter)
                                                    + " " + Long.toString(mins) + " " + getResources().getString(renvania.elite.music.R.string.minutes)
                                            , android.widget.Toast.LENGTH_SHORT
                                    ).show();
                                }
                            }

                            //cancel dialog
                            dialog.cancel();
                        }
                    }
            );
            builder.setNegativeButton( getResources().getString(renvania.elite.music.R.string.cancel),
                    new android.content.DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface dialog, int which)
                        {
                            //cancel dialog
                            dialog.cancel();
                        }
                    }
            );
            builder.show();
        }
        catch(Exception e){
        }
    }

    /**
     * Song sort dialog built from a radio group whose child order is name, date, album, artist.
     * The current key is checked before the listener is attached, so that initial check does not
     * fire a sort. Any later choice applies the sort and closes the dialog.
     */
    public void showSongSortDialog(){
        try{
            RadioGroup sortGroup = (RadioGroup) LayoutInflater.from(this)
                    .inflate(renvania.elite.music.R.layout.sortsongs, null);

            android.support.v7.app.AlertDialog.Builder builderSingle = new android.support.v7.app.AlertDialog.Builder(this);

            builderSingle.setTitle(getResources().getString(renvania.elite.music.R.string.sortsongs));
            builderSingle.setView(sortGroup);

            final android.support.v7.app.AlertDialog sortDialog;
            // show() returns the dialog, which the listener keeps so it can close it after a
            // choice.
            sortDialog = builderSingle.show();

            String current = "";

            try
            {
                // While service is null this throws and current stays empty, so no button starts
                // checked.
                current = service.getSortSongs();
            }
            catch (Exception e)
            {

            }

            //init
            try
            {
                if (current.equals("name"))
                {
                    ((RadioButton)sortGroup.getChildAt(0)).setChecked(true);
                }
                else if (current.equals("date"))
                {
                    ((RadioButton)sortGroup.getChildAt(1)).setChecked(true);
                }
                else if (current.equals("album"))
                {
                    ((RadioButton)sortGroup.getChildAt(2)).setChecked(true);
                }
                else if (current.equals("artist"))
                {
                    ((RadioButton)sortGroup.getChildAt(3)).setChecked(true);
                }
            }
            catch (Exception e)
            {

            }

            // radion selected
            sortGroup.setOnCheckedChangeListener(new android.widget.RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(android.widget.RadioGroup group, int checkedId)
                {
                    try
                    {
                        if ( checkedId == renvania.elite.music.R.id.name )
                        {
                            //set sort name
                            setSongSort("name");
                        }
                        else if ( checkedId == renvania.elite.music.R.id.date )
                        {
                            //set sort date
                            setSongSort("date");
                        }
                        else if ( checkedId == renvania.elite.music.R.id.album )
                        {
                            //set sort album
                            setSongSort("album");
                        }
                        else if ( checkedId == renvania.elite.music.R.id.artist )
                        {
                            //set sort artist
                            setSongSort("artist");
                        }

                        // Closes the dialog after each choice, so each opening of the dialog
                        // applies at most one sort.
                        sortDialog.cancel();
                    }
                    catch (Exception e)
                    {
                    }
                }
            });
        }
        catch(Exception e){
        }
    }

    /**
     * Album sort dialog; child order is name, date, artist, songscount, and it works like the song
     * sort dialog.
     */
    public void showAlbumSortDialog(){
        try{
            RadioGroup sortGroup = (RadioGroup) LayoutInflater.from(this)
                    .inflate(renvania.elite.music.R.layout.sortalbums, null);

            android.support.v7.app.AlertDialog.Builder builderSingle = new android.support.v7.app.AlertDialog.Builder(this);

            builderSingle.setTitle(getResources().getString(renvania.elite.music.R.string.sortalbums));
            builderSingle.setView(sortGroup);

            final android.support.v7.app.AlertDialog sortDialog;
            sortDialog = builderSingle.show();

            String current = "";

            try
            {
                current = service.getSortAlbums();
            }
            catch (Exception e)
            {

            }

            //init
            try
            {
                if (current.equals("name"))
                {
                    ((RadioButton)sortGroup.getChildAt(0)).setChecked(true);
                }
                else if (current.equals("date"))
                {
                    ((RadioButton)sortGroup.getChildAt(1)).setChecked(true);
                }
                else if (current.equals("artist"))
                {
                    ((RadioButton)sortGroup.getChildAt(2)).setChecked(true);
                }
                else if (current.equals("songscount"))
                {
                    ((RadioButton)sortGroup.getChildAt(3)).setChecked(true);
                }
            }
            catch (Exception e)
            {

            }

            // radion selected
            sortGroup.setOnCheckedChangeListener(new android.widget.RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(android.widget.RadioGroup group, int checkedId)
                {
                    try
                    {
                        if ( checkedId == renvania.elite.music.R.id.name )
                        {
                            //set sort name
                            setAlbumSort("name");
                        }
                        else if ( checkedId == renvania.elite.music.R.id.date )
                        {
                            //set sort date
                            setAlbumSort("date");
                        }
                        else if ( checkedId == renvania.elite.music.R.id.artist )
                        {
                            //set sort artist
                            setAlbumSort("artist");
                        }
                        else if ( checkedId == renvania.elite.music.R.id.songscount)
                        {
                            //set sort songs count
                            setAlbumSort("songscount");
                        }
                        sortDialog.cancel();
                    }
                    catch (Exception e)
                    {
                    }
                }
            });
        }
        catch(Exception e){
        }
    }

    /**
     * Layout click handler for the multi-select button, which onPageSelected shows only on the
     * songs page.
     */
    public void multiClicked(View v){
        openMultiSelect();
    }

    /**
     * Artist sort dialog; child order is name, songscount, albumscount, and it works like the song
     * sort dialog.
     */
    public void showArtistSortDialog(){
        try{
            RadioGroup sortGroup = (RadioGroup) LayoutInflater.from(this)
                    .inflate(renvania.elite.music.R.layout.sortartists, null);

            android.support.v7.app.AlertDialog.Builder builderSingle = new android.support.v7.app.AlertDialog.Builder(this);

            builderSingle.setTitle(getResources().getString(renvania.elite.music.R.string.sortartists));
            builderSingle.setView(sortGroup);

            final android.support.v7.app.AlertDialog sortDialog;
            sortDialog = builderSingle.show();

            String current = "";

            try
            {
                current = service.getSortArtists();
            }
            catch (Exception e)
            {

            }

            //init
            try
            {
                if (current.equals("name"))
                {
                    ((RadioButton)sortGroup.getChildAt(0)).setChecked(true);
                }
                else if (current.equals("songscount"))
                {
                    ((RadioButton)sortGroup.getChildAt(1)).setChecked(true);
                }
                else if (current.equals("albumscount"))
                {
                    ((RadioButton)sortGroup.getChildAt(2)).setChecked(true);
                }
            }
            catch (Exception e)
            {

            }

            // radion selected
            sortGroup.setOnCheckedChangeListener(new android.widget.RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(android.widget.RadioGroup group, int checkedId)
                {
                    try
                    {
                        if ( checkedId == renvania.elite.music.R.id.name )
                        {
                            //set sort name
                            setArtistSort("name");
                        }
                        else if ( checkedId == renvania.elite.music.R.id.songscount )
                        {
                            //set sort songs count
                            setArtistSort("songscount");
                        }
                        else if ( checkedId == renvania.elite.music.R.id.albumscount )
                        {
                            //set sort albums count
                            setArtistSort("albumscount");
                        }
                        sortDialog.cancel();
                    }
                    catch (Exception e)
                    {
                    }
                }
            });
        }
        catch(Exception e){
        }
    }

    /**
     * Toggles the drawer on the start edge from the header's navigation button.
     */
    public void navButtonClicked(View v){
        try{
            if (drawerLayout.isDrawerOpen(android.view.Gravity.START))
            {
                drawerLayout.closeDrawer(android.view.Gravity.START);
            }
            else
            {
                drawerLayout.openDrawer(android.view.Gravity.START);
            }
        }
        catch(Exception e){
        }
    }

    /**
     * Back press handling, first match wins: close an open drawer, return to the songs page, show
     * a loaded interstitial, show the rate prompt when due, else require a second press within
     * 2000 ms to leave. Any exception falls back to the default back action.
     */
    @Override
    public void onBackPressed()
    {
        try{
            if (drawerLayout.isDrawerOpen(android.view.Gravity.START))
            {
                drawerLayout.closeDrawer(android.view.Gravity.START);
                return;
            }

            if (pager.getCurrentItem() != 0)
            {
                pager.setCurrentItem(0);
                return;
            }

            //check if interstitial ready or not
            if (interstitialAd.isLoaded() == true)
            {
                //show ad
                interstitialAd.show();
                // The press ends after the ad is shown; the activity stays open.
                return;
            }

            // ratePromptCount rises by one on each onCreate and is stored in settings; the prompt
            // appears only when it is exactly 20. Raising it to 21 here stops further presses in
            // this session from showing the prompt again. The next launch sees 21, fails the "<
            // 20" test and resets the count to 0.
            if (!rated && ratePromptCount == 20)
            {
                try
                {
                    // Raised before the dialog is built, so a failure while building still counts
                    // as having prompted.
                    ratePromptCount++;

                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                    builder.setTitle(getResources().getString(renvania.elite.music.R.string.rateelite));
                    builder.setMessage(getResources().getString(renvania.elite.music.R.string.rateelitediscription));

                    builder.setPositiveButton(getResources().getString(renvania.elite.music.R.string.ok),
                            new android.content.DialogInterface.OnClickListener() {
                                public void onClick(android.content.DialogInterface dialog, int which)
                                {
                                    intent = new android.content.Intent(android.content.Intent.ACTION_VIEW);
                                    intent.setData(android.net.Uri.parse("market://details?id=renvania.elite.music"));
                                    intent.setPackage("com.android.vending");

                                    try
                                    {
                                        startActivity(intent);
                                        // rated is set and saved only after startActivity returns;
                                        // if the store app is missing the toast shows and the
                                        // prompt can return on a later cycle.
                                        rated = true;
                                        settingsEditor.putBoolean("rateapp", rated);
                                        settingsEditor.commit();
                                    }
                                    catch (Exception e)
                                    {
                                        android.widget.Toast.makeText(
                                                getApplicationContext()
                                                , getResources().getString(renvania.elite.music.R.string.playstorenotinstalled)
                                                , android.widget.Toast.LENGTH_LONG
                                        ).show();
                                    }

                                    //cancel dialog
                                    dialog.cancel();
                                }
                            }
                    );

                    builder.setNegativeButton( getResources().getString(renvania.elite.music.R.string.notnow),
                            new android.content.DialogInterface.OnClickListener() {
                                public void onClick(android.content.DialogInterface dialog, int which)
                                {
                                    //cancel dialog
                                    dialog.cancel();
                                    try
                                    {
                                        // Not now also completes the back press by calling the
                                        // superclass directly, bypassing the checks in this
                                        // override.
                                        MainActivity.super.onBackPressed();
                                    }
                                    catch (Exception e)
                                    {
                                    }
                                }
                            }
                    );

                    //show dialog
                    builder.show();
                }
                catch (Exception e)
                {
                }
            }
            else
            {
                // The first press arms exitPending and shows the toast; the runnable posted below
                // disarms it after 2000 ms, so only a second press inside that window reaches
                // super.onBackPressed.
                if (!exitPending)
                {
                    exitPending = true;
                    android.widget.Toast.makeText(
                            getApplicationContext()
                            , getResources().getString(renvania.elite.music.R.string.pressagaintoexit)
                            , android.widget.Toast.LENGTH_SHORT
                    ).show();

                    exitHandler = new android.os.Handler();
                    exitHandler.postDelayed(
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    exitPending = false;
                                }
                            }
                            , 2000
                    );
                }
                else
                {
                    super.onBackPressed();
                }
            }
        }
        catch(Exception e){
            // Falls back to the standard back behaviour when any step above throws.
            super.onBackPressed();
        }
    }

    /**
     * Sets up the screen in order: layout, ads, drawer and preferences, launch counters,
     * keep-screen-on, storage permission, bottom-bar buttons, pages and pager, long-press menus,
     * the update check thread and the refresh timer. The service is not bound here; onStart or the
     * permission result does that.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){

        //state
        super.onCreate(savedInstanceState);

        //view
        setContentView(renvania.elite.music.R.layout.activity_main);

        try{
            // Initial value that refreshTask compares the service's stream URI against.
            currentUri = Uri.parse("one://one");
        }
        catch(Exception e){
        }

        try
        {
            //interstitial ad
            interstitialAd = new InterstitialAd(this);
            // The ad unit id comes from the string resource adunit_1.
            interstitialAd.setAdUnitId(getResources().getString(renvania.elite.music.R.string.adunit_1));

            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            interstitialAd.loadAd(adRequest);
        }
        catch (Exception e)
        {

        }

        try
        {
            adView = (AdView) findViewById(renvania.elite.music.R.id.adview);

            AdRequest adRequest = new AdRequest.Builder()
                    .build();

            adView.loadAd(adRequest);
            // The listener is attached after loadAd is called; when a load completes, the banner
            // is made visible.
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adView.setVisibility(View.VISIBLE);
                }
            });
        }
        catch (Exception e)
        {

        }

        //root layout and header
        drawerLayout = (DrawerLayout) findViewById(renvania.elite.music.R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(renvania.elite.music.R.id.nav_view);

        // The activity itself handles drawer item selections through onNavigationItemSelected.
        navigationView.setNavigationItemSelectedListener(this);

        rootLayout = (LinearLayout)findViewById(renvania.elite.music.R.id.root);
        headerLayout = (LinearLayout)findViewById(renvania.elite.music.R.id.header);
        bottomLayout = (LinearLayout)findViewById(renvania.elite.music.R.id.bottom);

        try{
            themePrefs = getApplicationContext().getSharedPreferences("themesettings", MODE_PRIVATE);
            themeEditor = themePrefs.edit();
        }
        catch(Exception e){
        }

        try{
            //settings
            settingsPrefs = getApplicationContext().getSharedPreferences("mysettings", MODE_PRIVATE);
            settingsEditor = settingsPrefs.edit();

            // keepscreenon, startupscreen and rateapp are read with defaults false, songs and
            // false when missing.
            keepScreenOn = settingsPrefs.getBoolean("keepscreenon", false);

            startupScreen = settingsPrefs.getString("startupscreen", "songs");

            rated = settingsPrefs.getBoolean("rateapp", false);
            appStartCount = settingsPrefs.getInt("appstartcount", 0);
            ratePromptCount = settingsPrefs.getInt("getprocount", 0);

            // Maps the start-up setting to a page index; unknown names, including songs, give page
            // 0.
            if (startupScreen.equals("albums"))
            {
                startPage = 1;
            }
            else if (startupScreen.equals("artists"))
            {
                startPage = 2;
            }
            else if (startupScreen.equals("genres"))
            {
                startPage = 3;
            }
            else if (startupScreen.equals("playlists"))
            {
                startPage = 4;
            }
            else if (startupScreen.equals("folders"))
            {
                startPage = 5;
            }
            else
            {
                startPage = 0;
            }

            // A negative stored value is reset to 0 instead of being incremented.
            if (appStartCount < 0)
            {
                appStartCount = 0;
            }
            else
            {
                appStartCount++;
            }

            // ratePromptCount cycles 0, 1, ..., 20 and then back to 0. Values 0 to 19 step up; 20
            // or any out-of-range value resets to 0. For example, a stored 19 becomes 20, which is
            // the value onBackPressed waits for.
            if (ratePromptCount < 20 && ratePromptCount >= 0)
            {
                ratePromptCount++;
            }
            else
            {
                ratePromptCount = 0;
            }

            // Both counters are written back on every launch; commit writes synchronously.
            settingsEditor.putInt("appstartcount", appStartCount);
            settingsEditor.putInt("getprocount", ratePromptCount);
            settingsEditor.commit();

        }
        catch(Exception e){
        }

        //keep screen on
        try
        {
            if (keepScreenOn)
            {
                // The flag keeps the screen on while this window is visible.
                getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
        catch(Exception e){
        }

        //access storage state
        try{
            // API 23 and newer need a runtime grant for reading storage. When it is missing,
            // request 1234 is sent and storageGranted stays false, so onStart does not start the
            // service and the start is left to onRequestPermissionsResult.
            if(android.os.Build.VERSION.SDK_INT>=23){
                if(checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)== android.content.pm.PackageManager.PERMISSION_GRANTED){
                    storageGranted = true;

                } else{
                    storageGranted = false;
                    requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},1234);
                }
            } else {
                // Below API 23 the permission is granted at install, so the service can start in
                // onStart.
                storageGranted = true;
            }
        }
        catch(Exception e){
            // If the check itself throws, the code proceeds as if granted.
            storageGranted = true;
        }
        
        //bottom layout
        prevButton = (ImageView)this.findViewById(renvania.elite.music.R.id.prev);
        playPauseButton = (ImageView)this.findViewById(renvania.elite.music.R.id.playpause);
        nextButton = (ImageView)this.findViewById(renvania.elite.music.R.id.next);

        // Previous and next go straight to the service; refreshTask then picks up the new title
        // and art.
        prevButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                try{
                    if(serviceBound){
                        service.playPrevious();
                    }
                }
                catch(Exception e){
                }

            }
        });

        // The icon and local playing flag change at once, before the service confirms; refreshTask
        // resets them on the next tick if the service disagrees.
        playPauseButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                try{
                    if(serviceBound){
                        if(playing == true){
                            playing = false;
                            playPauseButton.setImageResource(renvania.elite.music.R.drawable.playselector);
                            service.pause();
                        }
                        else{
                            playing = true;
                            playPauseButton.setImageResource(renvania.elite.music.R.drawable.pauseselector);
                            // Resumes by playing the current id again; whether that continues from
                            // the same position depends on the service.
                            service.playSong(service.getCurrentSongId());
                        }
                    }
                }
                catch(Exception e){
                }

            }
        });

        nextButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                try{
                    if(serviceBound){
                        service.playNext();
                    }
                }
                catch(Exception e){
                }

            }
        });

        dotsButton = (ImageView)this.findViewById(renvania.elite.music.R.id.dots);
        // Overflow menu whose items depend on the page: the playlists page (4) loses the sort item
        // and every other page loses make-playlist.
        dotsButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                try{

                    //1.instantiate PopupMenu
                    android.widget.PopupMenu popup = new android.widget.PopupMenu(MainActivity.this, v);

                    //2.inflate menu file
                    getMenuInflater().inflate(renvania.elite.music.R.menu.popupmenu5, popup.getMenu());

                    //playlist tab has no sort, other tabs have no new playlist
                    try{
                        if(pager.getCurrentItem() == 4){
                            popup.getMenu().removeItem(renvania.elite.music.R.id.sort);
                        }
                        else{
                            popup.getMenu().removeItem(renvania.elite.music.R.id.makeplaylist);
                        }
                    }
                    catch(Exception e){
                    }

                    //show popupmenu
                    popup.show();

                    //call back if one of the item clicked
                    popup.setOnMenuItemClickListener(new android.widget.PopupMenu.OnMenuItemClickListener() {

                        public boolean onMenuItemClick(android.view.MenuItem item) {
                            try{
                                if(item.getItemId()==renvania.elite.music.R.id.sort){
                                    // Sort opens the dialog for the current page; page 4 has no
                                    // sort item, so it needs no branch.
                                    if ( pager.getCurrentItem() == 0 )
                                    {
                                        showSongSortDialog();
                                    }
                                    else if ( pager.getCurrentItem() == 1 )
                                    {
                                        showAlbumSortDialog();
                                    }
                                    else if ( pager.getCurrentItem() == 2 )
                                    {
                                        showArtistSortDialog();
                                    }
                                    else if ( pager.getCurrentItem() == 3 )
                                    {
                                        showGenreSortDialog();
                                    }
                                    else if ( pager.getCurrentItem() == 5 )
                                    {
                                        showFolderSortDialog();
                                    }
                                }
                                else if(item.getItemId()==renvania.elite.music.R.id.makeplaylist){
                                    promptNewPlaylist();
                                }
                                else if(item.getItemId()==renvania.elite.music.R.id.sleeptimer){
                                    showSleepTimerDialog();
                                }
                                else if(item.getItemId()==renvania.elite.music.R.id.equalizer){
                                    try{
                                        // When the service's equalizer choice is 2, the system
                                        // audio effect panel is used if some app resolves it,
                                        // otherwise a toast says none was found; other values open
                                        // the in-app Equalizer.
                                        if (service.getEqToUse() == 2)
                                        {
                                            // intent
                                            intent = new android.content.Intent(android.media.audiofx.AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);

                                            try
                                            {
                                                intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                            }
                                            catch (Exception e)
                                            {

                                            }

                                            //check if app is present
                                            if (intent.resolveActivity(getPackageManager()) != null)
                                            {
                                                startActivity(intent);
                                            }
                                            else
                                            {
                                                android.widget.Toast.makeText(
                                                        getApplicationContext()
                                                        , getResources().getString(renvania.elite.music.R.string.eqnotfound)
                                                        , android.widget.Toast.LENGTH_SHORT
                                                ).show();
                                            }
                                        }
                                        else{
                                            intent = new android.content.Intent(getApplicationContext(), Equalizer.class);
                                            try
                                            {
                                                intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                            }
                                            catch (Exception e)
                                            {

                                            }
                                            startActivity(intent);
                                        }
                                    }
                                    catch(Exception e){
                                    }
                                }
                                else if(item.getItemId()==renvania.elite.music.R.id.settings){
                                    try{
                                        intent = new android.content.Intent(getApplicationContext(), Settings.class);
                                        try
                                        {
                                            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        }
                                        catch (Exception e)
                                        {

                                        }
                                        startActivity(intent);
                                    }
                                    catch(Exception e){
                                    }
                                }
                                else if(item.getItemId()==renvania.elite.music.R.id.about){
                                    try{
                                        intent = new android.content.Intent(getApplicationContext(), About.class);
                                        try
                                        {
                                            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        }
                                        catch (Exception e)
                                        {

                                        }
                                        startActivity(intent);
                                    }
                                    catch(Exception e){
                                    }
                                }
                                else if(item.getItemId()==renvania.elite.music.R.id.theme){
                                    try{
                                        intent = new android.content.Intent(getApplicationContext(), Themes.class);
                                        try
                                        {
                                            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        }
                                        catch (Exception e)
                                        {

                                        }
                                        startActivity(intent);
                                    }
                                    catch(Exception e){
                                    }
                                }
                            }
                            catch(Exception e){
                            }
                            return false;
                        }
                    });
                }
                catch(Exception e){
                }
            }
        });

        albumArtView = (ImageView)this.findViewById(renvania.elite.music.R.id.albumart);
        songNameView = (TextView)this.findViewById(renvania.elite.music.R.id.songname);
        artistNameView = (TextView)this.findViewById(renvania.elite.music.R.id.artistname);

        //fonts
        try{
            // Font loaded from assets/fonts and applied to the two bottom-bar texts.
            typeface = Typeface.createFromAsset(getAssets(), "fonts/ubuntu.ttf");

            songNameView.setTypeface(typeface);
            artistNameView.setTypeface(typeface);
        }
        catch(Exception e){
        }

        inflater = LayoutInflater.from(this);

        //song, genre, album, artist, playlist and folder lists
        songList = (ListView)inflater.inflate(renvania.elite.music.R.layout.listview2, null);
        // Inflated with a null parent; the pager attaches each one through
        // TabPagerAdapter.instantiateItem.
        genreList = (ListView)inflater.inflate(renvania.elite.music.R.layout.listview2 ,null);
        albumGrid = (GridView)inflater.inflate(renvania.elite.music.R.layout.gridview ,null);
        artistList = (ListView)inflater.inflate(renvania.elite.music.R.layout.listview2,null);
        playlistList = (ListView) inflater.inflate(renvania.elite.music.R.layout.listview2, null);
        folderList = (ListView) inflater.inflate(renvania.elite.music.R.layout.listview2, null);

        pager = (ViewPager)this.findViewById(renvania.elite.music.R.id.viewpager);
        // true draws pages in reverse order while the PageTransformer animates them.
        pager.setPageTransformer(true, new PageTransformer());
        pageDots = (ImageView) findViewById(renvania.elite.music.R.id.dots4);
        pageDots.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                try{
                    android.widget.Toast.makeText(
                            getApplicationContext()
                            , "Swipe left-right to switch between Songs, Albums, Artists and Genres"
                            , android.widget.Toast.LENGTH_LONG
                    ).show();
                }
                catch(Exception e){
                }
            }
        });
        pagerAdapter = new TabPagerAdapter();
        pager.setAdapter(pagerAdapter);
        // On each page change startPage follows the page while bound, so a later refreshLibrary
        // stays on it, and the dot image is updated. The multi-select button is shown on page 0
        // only.
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int page) {

                try{
                    if(serviceBound){

                        if(page==0){
                            startPage = 0;
                            pageDots.setImageResource(renvania.elite.music.R.drawable.dots61);
                        }
                        else if(page==1){
                            startPage = 1;
                            pageDots.setImageResource(renvania.elite.music.R.drawable.dots62);
                        }
                        else if(page==2){
                            startPage = 2;
                            pageDots.setImageResource(renvania.elite.music.R.drawable.dots63);
                        }
                        else if(page==3){
                            startPage = 3;
                            pageDots.setImageResource(renvania.elite.music.R.drawable.dots64);
                        }
                        else if(page==4){
                            startPage = 4;
                            pageDots.setImageResource(renvania.elite.music.R.drawable.dots65);
                        }
                        else if(page==5){
                            startPage = 5;
                            pageDots.setImageResource(renvania.elite.music.R.drawable.dots66);
                        }

                    }

                    //setup multi select button visibility

                    if ( page == 0 )
                    {
                        // Multi-select works on the songs list, so the button is shown only on
                        // page 0.
                        findViewById(renvania.elite.music.R.id.multi_select).setVisibility( android.view.View.VISIBLE );
                    }
                    else
                    {
                        findViewById(renvania.elite.music.R.id.multi_select).setVisibility( android.view.View.GONE );
                    }
                }
                catch(Exception e){
                }
            }
        });

        try
        {
            // A limit of 5 keeps all six pages attached around any current page, so the list views
            // are not removed and their scroll states survive swipes.
            pager.setOffscreenPageLimit(5);
        }
        catch (Exception e)
        {

        }
        // Sets the dots for the initial page; refreshLibrary sets them again after moving to
        // startPage.
        try{
            if(pager.getCurrentItem()==0){
                pageDots.setImageResource(renvania.elite.music.R.drawable.dots61);
            }
            else if(pager.getCurrentItem()==1){
                pageDots.setImageResource(renvania.elite.music.R.drawable.dots62);
            }
            else if(pager.getCurrentItem()==2){
                pageDots.setImageResource(renvania.elite.music.R.drawable.dots63);
            }
            else if(pager.getCurrentItem()==3){
                pageDots.setImageResource(renvania.elite.music.R.drawable.dots64);
            }
            else if(pager.getCurrentItem()==4){
                pageDots.setImageResource(renvania.elite.music.R.drawable.dots65);
            }
            else if(pager.getCurrentItem()==5){
                pageDots.setImageResource(renvania.elite.music.R.drawable.dots66);
            }
        }
        catch(Exception e){
        }

        // on long clicks
        songList.setOnItemLongClickListener(new android.widget.AdapterView.OnItemLongClickListener(){
            // Long press on a song row shows the song menu. The song id is read from the row's
            // SongViewHolder tag before the click listener is attached, and each item dispatches
            // to the matching method.
            @Override
            public boolean onItemLongClick(android.widget.AdapterView<?> parent, View v, int pos, long id) {
                try{
                    //1.instantiate PopupMenu
                    android.widget.PopupMenu popup = new android.widget.PopupMenu(MainActivity.this, v);

                    //2.inflate menu file
                    getMenuInflater().inflate(renvania.elite.music.R.menu.popupmenu1, popup.getMenu());

                    //show popupmenu
                    popup.show();

                    //find song id
                    final long songId = ((SongViewHolder)v.getTag()).songId;

                    //call back if one of the item clicked
                    popup.setOnMenuItemClickListener(new android.widget.PopupMenu.OnMenuItemClickListener() {

                        public boolean onMenuItemClick(android.view.MenuItem item) {
                            try{

                                if(item.getItemId()==renvania.elite.music.R.id.play){

                                    playSongFrom(songId, "Songs");
                                }
                                else if(item.getItemId()==renvania.elite.music.R.id.playnext){

                                    playNext(songId);
                                }
                                else if(item.getItemId()==renvania.elite.music.R.id.addtofav){

                                    addToFavorites(songId);
                                }
                                else if(item.getItemId()==renvania.elite.music.R.id.addtoplaylist){
                                    // The long-pressed row is passed as the anchor for the
                                    // playlist menu.
                                    showSongMenu(songId, v);
                                }
                                else if(item.getItemId()==renvania.elite.music.R.id.setring){

                                    setAsRingtone(songId);
                                }
                                else if(item.getItemId()==renvania.elite.music.R.id.share){
                                    shareSong(songId);
                                }
                                else if(item.getItemId()==renvania.elite.music.R.id.details){
                                    showSongDetails(songId);
                                }
                                else if(item.getItemId()==renvania.elite.music.R.id.delete){
                                    confirmDeleteSong(songId);
                                }
                            }
                            catch(Exception e){
                            }
                            return false;
                        }
                    });
                }
                catch(Exception e){
                }

                // Returning false leaves the long press unconsumed.
                return false;
            }});

        // Long press on a playlist row offers rename and delete for the playlist id from the row's
        // PlaylistViewHolder tag.
        playlistList.setOnItemLongClickListener(new android.widget.AdapterView.OnItemLongClickListener(){
            @Override
            public boolean onItemLongClick(android.widget.AdapterView<?> parent, View v, int pos, long id) {
                try{
                    //1.instantiate PopupMenu
                    android.widget.PopupMenu popup = new android.widget.PopupMenu(MainActivity.this, v);

                    //2.inflate menu file
                    getMenuInflater().inflate(renvania.elite.music.R.menu.popupmenu3, popup.getMenu());

                    //show popupmenu
                    popup.show();

                    //find playlist id
                    final long playlistId = ((PlaylistViewHolder)v.getTag()).playlistId;

                    //call back if one of the item clicked
                    popup.setOnMenuItemClickListener(new android.widget.PopupMenu.OnMenuItemClickListener() {

                        public boolean onMenuItemClick(android.view.MenuItem item) {
                            try{

                                if(item.getItemId()==renvania.elite.music.R.id.rename){

                                    renamePlaylist(playlistId);
                                }
                                else if(item.getItemId()==renvania.elite.music.R.id.delete){

                                    confirmDeletePlaylist(playlistId);
                                }
                            }
                            catch(Exception e){
                            }
                            return false;
                        }
                    });
                }
                catch(Exception e){
                }

                return false;
            }});

        //check for new version
        try{
            //handler
            workerHandler = new Handler();

            // thread
            Thread updateCheck = new Thread() {

                // Runs off the UI thread. It fetches the app's store page with jsoup (30 s
                // timeout, fixed user agent and referrer), reads the version text and joins the
                // recent-change entries with newlines. Any failure leaves both strings empty,
                // which the check on the UI thread treats as no update.
                public void run() {

                    String latestVersion = "";
                    String whatsNew = "";

                    try {
                        String userAgent = "Mozilla/5.0";

                        // connect and parse html
                        org.jsoup.nodes.Document doc = Jsoup.connect("https://play.google.com/store/apps/details?id=renvania.elite.music&hl=en").timeout(30000).userAgent(userAgent)
                                .referrer("http://www.google.com").get();

                        // select the version and
                        // show its text
                        latestVersion = doc.select("div[itemprop=softwareVersion]").first().text().trim();

                        // Each matching block is one entry of the change list.
                        org.jsoup.select.Elements changes = doc.select("div[class=recent-change]");

                        // A newline is placed between entries but not after the last; e.g. entries
                        // a, b, c give a\nb\nc.
                        for (int i = 0; i < changes.size(); i++) {

                            whatsNew += changes.get(i).text().trim();

                            if (i != changes.size() - 1) {
                                whatsNew += "\n";
                            }

                        }
                    } catch (Exception e) {
                    }

                    //post result to ui thread
                    workerHandler.post(new StringPairRunnable(latestVersion, whatsNew) {

                        // Runs on the UI thread through workerHandler. It reads the installed
                        // versionName and shows the update dialog only when the fetched version is
                        // non-empty, differs from it, and does not contain 007.
                        @Override
                        public void run() {
                            //installed version
                            try {
                                // If this lookup throws, installedVersion keeps its earlier value,
                                // initially the empty string.
                                installedVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                            } catch (Exception e) {
                            }

                            //check if update available
                            if(version != null && !version.equals("") && !version.equals(installedVersion) && !version.contains("007")){
                                showUpdateDialog( version, whatsNew );
                            }
                        }
                    });

                }
            };
            // The thread is started once per onCreate.
            updateCheck.start();

        }
        catch(Exception e){
        }

        //timer and ui handler
        timer= new Timer();
        uiHandler = new Handler();

        // Timer callback that posts one UI-thread update per tick. While bound, the update syncs
        // the play/pause icon with service.isPlaying and, when the current song id or stream URI
        // changes, reloads title, artist and album art.
        refreshTask = new TimerTask() {
            @Override
            public void run() {

                uiHandler.post(new Runnable(){
                    @Override
                    public void run() {
                        if(serviceBound){
                            try {
                                // The icon is set only when the state changes, not on every 100 ms
                                // tick.
                                if(playing != service.isPlaying()){

                                    playing = service.isPlaying();
                                    if (playing)
                                    {
                                        playPauseButton.setImageResource(renvania.elite.music.R.drawable.pauseselector);
                                    }
                                    else
                                    {
                                        playPauseButton.setImageResource(renvania.elite.music.R.drawable.playselector);
                                    }
                                }
                            } catch (Exception e) {
                            }

                            //current song info
                            try{
                                // Comparing the URI string as well as the id means a new stream is
                                // noticed even when the song id is unchanged.
                                if(currentSongId != service.getCurrentSongId() || !currentUri.toString().equals(service.getStreamUri().toString())) {

                                    artLoaded = false;

                                    currentSongId = service.getCurrentSongId();
                                    currentUri = service.getStreamUri();

                                    // playingStream mirrors isPlayingStream. songclicked and
                                    // playSongFrom restart playback whenever it is true, even for
                                    // the song id already current.
                                    playingStream = service.isPlayingStream();

                                    //set other info
                                    songNameView.setText(service.getCurrentTitle());
                                    artistNameView.setText(service.getCurrentArtist());

                                    if(!currentUri.toString().equals("one://one")){

                                        // For content URIs the cover comes from the MediaStore
                                        // albumart table, addressed by the service's getAlbumId.
                                        if (currentUri.getScheme().equals("content"))
                                        {
                                            //album art URI and path
                                            Uri albumartUri = Uri.parse("content://media/external/audio/albumart");

                                            ContentResolver resolver = getContentResolver();

                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            // inSampleSize 2 halves each dimension, a quarter of
                                            // the pixels; e.g. a 600×600 cover decodes as 300×300.
                                            options.inSampleSize = 2;

                                            Uri albumuri = ContentUris.withAppendedId(
                                                    albumartUri, service.getAlbumId()
                                            );

                                            try
                                            {
                                                // A missing cover makes openInputStream throw, which
                                                // sets albumArt to null and shows the default image.
                                                InputStream in = resolver.openInputStream(albumuri);
                                                albumArt = BitmapFactory.decodeStream(in, null, options);

                                                in.close();
                                            }
                                            catch (Exception e)
                                            {
                                                albumArt = null;
                                            }

                                            if (albumArt == null)
                                            {
                                                albumArtView.setImageDrawable(
                                                        getResources().getDrawable(renvania.elite.music.R.drawable.albumart2)
                                                );
                                            }
                                            else
                                            {
                                                albumArtView.setImageBitmap(albumArt);
                                            }
                                        }
                                        else if (currentUri.getScheme().equals("file"))
                                        {
                                            // For file URIs the cover is the picture embedded in
                                            // the file's tags.
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            options.inSampleSize = 2;

                                            android.media.MediaMetadataRetriever retr = new android.media.MediaMetadataRetriever();

                                            // set data source
                                            try {
                                                retr.setDataSource(currentUri.getPath());
                                            } catch (Exception e) {
                                            }

                                            // getEmbeddedPicture returns null when the file has
                                            // none; art.length then throws, which is caught and
                                            // leads to the default image.
                                            byte[] art = retr.getEmbeddedPicture();
                                            retr.release();

                                            try
                                            {
                                                albumArt = BitmapFactory.decodeByteArray(art, 0, art.length, options);
                                            }
                                            catch (Exception e)
                                            {
                                                albumArt = null;
                                            }

                                            if (albumArt == null)
                                            {
                                                albumArtView.setImageDrawable(
                                                        getResources().getDrawable(renvania.elite.music.R.drawable.albumart2)
                                                );
                                            }
                                            else
                                            {
                                                albumArtView.setImageBitmap(albumArt);
                                            }
                                        }
                                        else
                                        {
                                            // Schemes other than content and file get the default
                                            // art.
                                            albumArtView.setImageDrawable(
                                                    getResources().getDrawable(renvania.elite.music.R.drawable.albumart2)
                                            );
                                        }
                                    }
                                    else{
                                        //album art URI and path
                                        Uri albumartUri = Uri.parse("content://media/external/audio/albumart");

                                        ContentResolver resolver = getContentResolver();

                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.inSampleSize = 2;

                                        // Library songs use the service's getAlbumArtId in the
                                        // same albumart table.
                                        Uri albumuri = ContentUris.withAppendedId(
                                                albumartUri, service.getAlbumArtId()
                                        );

                                        try{
                                            InputStream in = resolver.openInputStream(albumuri);
                                            albumArt = BitmapFactory.decodeStream(in, null, options);

                                            in.close();
                                        }
                                        catch(Exception e){
                                            albumArt = null;
                                        }

                                        if(albumArt==null){
                                            albumArtView.setImageDrawable(getResources().getDrawable(renvania.elite.music.R.drawable.albumart2));
                                        }
                                        else{
                                            albumArtView.setImageBitmap(albumArt);
                                        }
                                    }
                                }
                            }
                            catch(Exception e){
                            }
                        }
                    }});
            }
        };
        // First run at once, then every 100 ms.
        timer.schedule(refreshTask, 0, 100);
    }

    /**
     * Cancels the timer so no more ticks are queued; the superclass is called last.
     */
    @Override
    public void onDestroy(){
        //cancel timer
        try
        {
            timer.cancel();
        }
        catch (Exception e)
        {

        }

        //after everything
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Handles request 1234 (read) and 1235 (write). A read grant starts and binds the service, the
     * step onStart skipped, then asks for write access if it is not held. Denials only show a
     * toast, and the service then waits for a later onStart with storageGranted true.
     */
    @Override
    public void onRequestPermissionsResult(int request, String permissions[], int[] grantResults) {
        //main
        try{
            switch (request) {
                case 1234: {

                    if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {

                        //read external storage granted
                        storageGranted = true;

                        //start service with intent from Main activity
                        serviceIntent = new Intent(this, MainService.class);
                        // Started as well as bound, so the service keeps running after onStop
                        // unbinds.
                        startService(serviceIntent);

                        //bint to activity
                        if(!serviceBound){
                            bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
                        }

                        if (android.os.Build.VERSION.SDK_INT >= 23)
                        {
                            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    != android.content.pm.PackageManager.PERMISSION_GRANTED)
                            {
                                //request write external storage permission
                                requestPermissions(new String[]{
                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                }, 1235);
                            }
                        }
                    }
                    else
                    {
                        android.widget.Toast.makeText(
                                getApplicationContext(),
                                getResources().getString(renvania.elite.music.R.string.grantmediapermission),
                                android.widget.Toast.LENGTH_LONG
                        ).show();
                    }

                    break;
                }
                case 1235:
                {
                    // An empty result array, as on a cancelled request, is treated as a denial.
                    if (grantResults.length <= 0 || grantResults[0] != android.content.pm.PackageManager.PERMISSION_GRANTED)
                    {
                        android.widget.Toast.makeText(
                                getApplicationContext(),
                                getResources().getString(renvania.elite.music.R.string.grantstoragepermission),
                                android.widget.Toast.LENGTH_LONG
                        ).show();
                    }
                }
            }
        }
        catch(Exception e){
        }
    }


    //handle restore state
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);

        //intent played
        try{
            // Restores the flag so a recreated activity does not replay the URI it was opened
            // with.
            intentPlayed = savedInstanceState.getBoolean("intentplayed", false);
        }
        catch(Exception e){
        }
    }

    @Override
    public void onResume(){
        //theme
        try{
            // Missing setting defaults to first, which applyTheme handles with its default
            // background.
            themeName = themePrefs.getString("theme", "first");
            applyTheme(themeName);
        }
        catch(Exception e){
        }

        // The theme is applied before super.onResume.
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        //intent played
        try{
            // Saved before super.onSaveInstanceState; onRestoreInstanceState reads it under the
            // same key.
            savedInstanceState.putBoolean("intentplayed", intentPlayed);
        }
        catch(Exception e){
        }

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Each start starts the service and binds if not already bound, which triggers
     * onServiceConnected and a full library refresh. Nothing happens until storage access is
     * granted.
     */
    @Override
    public void onStart(){

        super.onStart();
        try{
            if(storageGranted){
                //start service with intent from Main activity
                serviceIntent = new Intent(this, MainService.class);
                startService(serviceIntent);

                //bint to activity
                if(!serviceBound){
                    bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
                }
            }
        }
        catch(Exception e){
        }
    }

    /**
     * Unbinds on each stop and clears the flag; if there was no binding, unbindService throws, the
     * flag stays as it was, and the catch swallows it.
     */
    @Override
    public void onStop() {
        //unbind
        try{
            unbindService(serviceConnection);
            serviceBound = false;
        }
        catch(Exception e){
        }
        super.onStop();
    }

    /**
     * Song menu for a row's overflow button, with the same items as the long-press menu. The song
     * id comes from the tag of v's parent, the row view. Errors are shown as a toast with the
     * exception message.
     */
    public void openMenu( final View v )
    {
        try
        {
            //1.instantiate PopupMenu
            android.widget.PopupMenu popup = new android.widget.PopupMenu( this, v );

            //2.inflate menu file
            getMenuInflater().inflate(renvania.elite.music.R.menu.popupmenu1, popup.getMenu());

            //show popupmenu
            popup.show();

            //find song id
            final long sid = ((SongViewHolder)((View)v.getParent()).getTag()).songId;

            //call back if one of the item clicked
            popup.setOnMenuItemClickListener(new android.widget.PopupMenu.OnMenuItemClickListener() {

                public boolean onMenuItemClick(android.view.MenuItem item) {
                    try
                    {

                        if (item.getItemId() == renvania.elite.music.R.id.play) {

                            playSongFrom(sid, "Songs");
                        } else if (item.getItemId() == renvania.elite.music.R.id.playnext) {

                            playNext(sid);
                        }
                        else if(item.getItemId()==renvania.elite.music.R.id.addtofav){

                            addToFavorites(sid);
                        }
                        else if (item.getItemId() == renvania.elite.music.R.id.addtoplaylist) {
                            showSongMenu(sid, v);
                        } else if (item.getItemId() == renvania.elite.music.R.id.setring) {

                            setAsRingtone(sid);
                        } else if (item.getItemId() == renvania.elite.music.R.id.share) {
                            shareSong(sid);
                        } else if (item.getItemId() == renvania.elite.music.R.id.details) {
                            showSongDetails(sid);
                        } else if (item.getItemId() == renvania.elite.music.R.id.delete) {
                            confirmDeleteSong(sid);
                        }
                    }
                    catch (Exception e)
                    {
                    }

                    return false;
                }

            });

        }
        catch (Exception e)
        {
            android.widget.Toast.makeText(this, e.getMessage(), android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Genre sort dialog; child order is name, tracks, and it works like the song sort dialog.
     */
    public void showGenreSortDialog()
    {

        try
        {
            RadioGroup sortGroup = (RadioGroup) LayoutInflater.from(this)
                    .inflate(renvania.elite.music.R.layout.sortgenre, null);

            android.support.v7.app.AlertDialog.Builder builderSingle = new android.support.v7.app.AlertDialog.Builder(this);

            builderSingle.setTitle(getResources().getString(renvania.elite.music.R.string.sortgenres));
            builderSingle.setView(sortGroup);

            final android.support.v7.app.AlertDialog sortDialog;

            sortDialog = builderSingle.show();

            String current = "";

            try
            {
                current = service.getSortGenres();
            }
            catch (Exception e)
            {

            }

            //init
            try
            {
                if (current.equals("name"))
                {
                    ((RadioButton)sortGroup.getChildAt(0)).setChecked(true);
                }
                else if (current.equals("tracks"))
                {
                    ((RadioButton)sortGroup.getChildAt(1)).setChecked(true);
                }
            }
            catch (Exception e)
            {

            }

            // radion selected
            sortGroup.setOnCheckedChangeListener(new android.widget.RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(android.widget.RadioGroup group, int checkedId)
                {

                    try
                    {
                        if ( checkedId == renvania.elite.music.R.id.name )
                        {
                            //set sort name
                            setGenreSort("name");
                        }
                        else if ( checkedId == renvania.elite.music.R.id.tracks )
                        {
                            //set sort tracks
                            setGenreSort("tracks");
                        }
                        sortDialog.cancel();
                    }
                    catch (Exception e)
                    {
                    }
                }
            });
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Playlist row click: the id from the PlaylistViewHolder tag is sent to Playlists2 under the
     * playlistid extra.
     */
    public void playlistclicked(View v) {
        try{
            long pid= ((PlaylistViewHolder) v.getTag()).playlistId;

            intent = new Intent(getApplicationContext(), Playlists2.class);
            try
            {
                intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }
            catch (Exception e)
            {
            }
            intent.putExtra("playlistid", pid);
            startActivity(intent);
        }
        catch(Exception e){
        }
    }

    /**
     * Dialog that creates a playlist from the typed name and rebuilds the library; an empty name
     * or an unbound service leaves things unchanged.
     */
    public void promptNewPlaylist()
    {
        try{
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

            final EditText input = new EditText(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);

            input.setLayoutParams(lp);
            builder.setTitle(getResources().getString(renvania.elite.music.R.string.createplaylist));
            builder.setView(input);

            builder.setPositiveButton(getResources().getString(renvania.elite.music.R.string.ok),
                    new android.content.DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface dialog, int which)
                        {
                            String name = input.getText().toString();
                            if (serviceBound && !name.equals(""))
                            {
                                service.createPlaylist(
                                        name
                                );

                                refreshLibrary();
                            }
                            //cancel dialog
                            dialog.cancel();
                        }
                    }
            );

            builder.setNegativeButton( getResources().getString(renvania.elite.music.R.string.cancel),
                    new android.content.DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface dialog, int which)
                        {
                            //cancel dialog
                            dialog.cancel();
                        }
                    }
            );
            builder.show();
        }
        catch(Exception e){
        }
    }

    /**
     * Folder sort dialog; child order is name, songscount, and it works like the song sort dialog.
     */
    public void showFolderSortDialog(){
        try{
            RadioGroup sortGroup = (RadioGroup) LayoutInflater.from(this)
                    .inflate(renvania.elite.music.R.layout.sortfolders, null);

            android.support.v7.app.AlertDialog.Builder builderSingle = new android.support.v7.app.AlertDialog.Builder(this);

            builderSingle.setTitle(getResources().getString(renvania.elite.music.R.string.sortfolders));
            builderSingle.setView(sortGroup);

            final android.support.v7.app.AlertDialog sortDialog;
            sortDialog = builderSingle.show();

            String current = "";

            try
            {
                current = service.getSortFolders();
            }
            catch (Exception e)
            {

            }

            //init
            try
            {
                if (current.equals("name"))
                {
                    ((RadioButton)sortGroup.getChildAt(0)).setChecked(true);
                }
                else if (current.equals("songscount"))
                {
                    ((RadioButton)sortGroup.getChildAt(1)).setChecked(true);
                }
            }
            catch (Exception e)
            {

            }

            // radion selected
            sortGroup.setOnCheckedChangeListener(new android.widget.RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(android.widget.RadioGroup group, int checkedId)
                {
                    try
                    {
                        if ( checkedId == renvania.elite.music.R.id.name )
                        {
                            //set sort Name
                            setFolderSort("name");
                        }
                        else if ( checkedId == renvania.elite.music.R.id.songscount )
                        {
                            //set sort songs count
                            setFolderSort("songscount");
                        }
                        sortDialog.cancel();
                    }
                    catch (Exception e)
                    {
                    }
                }
            });
        }
        catch(Exception e){
        }
    }

    /**
     * Asks the service to reload songs, playlists and genres, then rebuilds the lists;
     * refreshLibrary runs even while unbound and then shows what the service held before.
     */
    public void refreshClicked(View v){
        try{
            if(serviceBound){
                service.loadSongs();
                service.loadPlaylists();
                service.loadGenres();
            }
            refreshLibrary();
        }
        catch(Exception e){
        }
    }

    //open multi select
    public void openMultiSelect(){
        // Opens MultiSelect with the songs list's scroll position: the first visible index as tmp1
        // and that row's top offset in pixels as tmp2, plus the source name. With an empty list
        // getChildAt(0) is null, the call throws, and nothing opens.
        try{
            //store current list view position and top
            int firstVisibleElement = songList.getFirstVisiblePosition();
            int top = songList.getChildAt(0).getTop();

            //open multi select activity
            intent = new Intent(getApplicationContext(), MultiSelect.class);
            try
            {
                intent.putExtra("tmp1", firstVisibleElement);
                intent.putExtra("tmp2", top);
                intent.putExtra("intentextra", "Songs");
                intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }
            catch (Exception e)
            {
            }
            startActivity(intent);
        }
        catch(Exception e){
        }
    }

    public void searchClicked(View v){
        try{
            intent = new Intent(getApplicationContext(), SearchActivity.class);
            try
            {
                intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }
            catch (Exception e)
            {
            }
            startActivity(intent);
        }
        catch(Exception e){
        }
    }

    /**
     * Song row click. The queue is replaced with songIds only when the current source is not
     * Songs; a source already set to Songs keeps its queue, which refreshLibrary keeps up to date.
     * Then the song plays or continues, and the player opens.
     */
    public void songclicked(View v) {

        try{
            if(serviceBound){

                //check source of the song list
                try
                {
                    if (!service.getSourceName().equals("Songs"))
                    {
                        //set queue and source
                        service.setQueue(songIds);
                        service.setSourceName("Songs");
                    }
                }
                catch(Exception e){
                }


                try{
                    // The tapped id comes from the row's SongViewHolder tag.
                    if(service.getCurrentSongId() != ((SongViewHolder) v.getTag()).songId || playing == false || playingStream == true)
                    {
                        service.playSong(((SongViewHolder) v.getTag()).songId);
                    }
                }
                catch(Exception e){
                }
                //open player activity
                openPlayer();
            }
        }
        catch(Exception e){
        }
    }

    /**
     * Opens PlayerActivity without a transition animation; playback is not touched here.
     */
    public void openPlayer(){
        try{
            intent = new Intent(getApplicationContext(), PlayerActivity.class);

            try
            {
                intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }
            catch (Exception e)
            {
            }
            startActivity(intent);
        }
        catch(Exception e){
        }
    }

}
