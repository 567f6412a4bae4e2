/*
 * Shows a four-page search screen over the music library, with pages for songs, albums, artists
 * and genres. It plays, queues, shares and otherwise manages songs through a bound MainService.
 * Binding the service in onStart leads to onServiceConnected, which calls loadLibrary. loadLibrary
 * reads and sorts songs from the service, groups them into albums and artists, drops empty genres
 * and then calls search to fill the four page adapters. Typing only sets query and queryChanged,
 * and a 300 ms timer runs search on the main thread. A 100 ms timer polls the service for the
 * current song or stream and decodes its artwork into the artwork field.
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
import android.graphics.drawable.Drawable;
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
import android.provider.MediaStore.Audio.Media;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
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

public class SearchActivity extends AppCompatActivity {
     MainService service;
     Intent serviceIntent;
     ViewPager viewPager;
     SearchPagerAdapter pagerAdapter;
     LayoutInflater inflater;
     ListView songList;
     ListView artistList;
     ListView genreList;
     GridView albumGrid;
     /**
      * Every song read from the service, sorted by title in loadLibrary; search filters this list
      * and never changes it.
      */
     ArrayList<Song> songs;
     ArrayList<Album> albums;
     ArrayList<Artist> artists;
     ArrayList<Genre> genres;
     /**
      * Set to true only after loadLibrary has run in onServiceConnected, and set back to false in
      * onStop or on disconnect. The action methods check it before touching service.
      */
     boolean serviceBound=false;
     SongAdapter songAdapter;
     AlbumAdapter albumAdapter;
     ArtistAdapter artistAdapter;
     GenreAdapter genreAdapter;
     ImageView dotsImage;
     /**
      * Last value of service.isPlaying() seen by the artwork poll; playSong and songclicked use it
      * to decide whether to restart playback.
      */
     boolean playing=false;
     /**
      * Copied from service.isPlayingStream() whenever the artwork poll sees a new song id or
      * stream URI.
      */
     boolean playingStream=false;
     /**
      * Last song id seen by the artwork poll; -1 makes the first poll with any real song id count
      * as a change.
      */
     long currentSongId=-1;
     Uri currentUri;
     LinearLayout root;
     LinearLayout header;
     LinearLayout bottomBar;
     Bitmap artwork;
     boolean artworkLoaded=false;
     int pageIndex=0;
     SearchView searchBox;
     /**
      * Holds the raw text from the SearchView until search runs, and then the trimmed, lowercased
      * text that search worked on.
      */
     String query="";
     /**
      * Results of the last search; the adapters are built from these four lists, and
      * isSongInResults and isAlbumInResults scan them to skip duplicates.
      */
     ArrayList<Song> filteredSongs;
     ArrayList<Album> filteredAlbums;
     ArrayList<Artist> filteredArtists;
     ArrayList<Genre> filteredGenres;
     Timer searchTimer;
     Handler searchHandler;
     TimerTask searchTask;
     /**
      * Set by the query listener and cleared by the 300 ms search task, so several keystrokes
      * within one tick lead to one search.
      */
     boolean queryChanged=false;
     SharedPreferences themeSettings,mySettings;
     SharedPreferences.Editor themeEditor,settingsEditor;
     Intent intent;
     Timer artworkTimer;
     Handler artworkHandler;
     TimerTask artworkTask;
     String theme="first";
     /**
      * Ids of every song in sorted title order, rebuilt in each loadLibrary; it is the queue given
      * to the service when the source is "Songs".
      */
     long[] songIds;
     boolean keepScreenOn=false;

    /**
     * Serves the four prebuilt views from onCreate as pages rather than inflating new ones. The
     * page object is the view itself, which is why isViewFromObject compares by identity.
     */
    public class SearchPagerAdapter extends PagerAdapter {
        @Override public int getCount() {
            // Fixed at four pages: songs, albums, artists, genres.
            return 4;
        }
        /**
         * Adds the already inflated view for this position to the pager and returns that same view
         * as the page key.
         */
        @Override public Object instantiateItem(ViewGroup container,int position) {
            View pageView=getPageView(position);
            ((ViewPager)container).addView(pageView,0);
            return pageView;
        }
        // removes the page view from the pager
        @Override public void destroyItem(ViewGroup container,int position,Object object) {
            ((ViewPager)container).removeView((View)object);
        }
        @Override public boolean isViewFromObject(View view,Object object) {
            return view==((View)object);
        }
        /**
         * Maps position 1 to the album grid, 2 to the artists list and 3 to the genres list; 0 and
         * any other position give the songs list.
         */
        public View getPageView(int pos) {
            View view;
            if (pos==1) {
                view=albumGrid;
            }
            else if (pos==2) {
                view=artistList;
            }
            else if (pos==3) {
                view=genreList;
            }
            else {
                view=songList;
            }
            return view;
        }
    }
    /**
     * Builds the MediaStore content URI for the song id and makes it the system's default
     * ringtone. It shows a toast only if that call does not throw.
     */
    public void setRingtone(long songid) {
        try {
            RingtoneManager.setActualDefaultRingtoneUri(this,RingtoneManager.TYPE_RINGTONE,ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI,songid));
            Toast.makeText(getApplicationContext(),this.getResources().getString(R.string.ringtoneset),Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            // When setting fails on API 23 or later and the app cannot write system settings, it
            // explains why and opens the write-settings screen for this package. Other failures,
            // or older APIs, end silently.
            try {
                if (Build.VERSION.SDK_INT>=23) {
                    if (!Settings.System.canWrite(this)) {
                        Toast.makeText(getApplicationContext(),this.getResources().getString(R.string.writesettingspermissionrequired),Toast.LENGTH_LONG).show();
                        Intent intent1=new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent1.setData(Uri.parse("package:"+"renvania.elite.music"));
                        this.startActivity(intent1);
                    }
                }
            } catch (Exception ex1) {
            }
        }
    }
    public void shareSong(long songid) {
        try {
            Uri songUri=ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI,songid);
            Intent intent1=new Intent(android.content.Intent.ACTION_SEND);
            intent1.setType("audio/*");
            intent1.putExtra(android.content.Intent.EXTRA_STREAM,songUri);
            startActivity(Intent.createChooser(intent1,this.getResources().getString(R.string.sharesong)));
        } catch (Exception ex) {
        }
    }
    /**
     * source "Songs" always replaces the service queue with songIds, the whole sorted library
     * rather than only the filtered results. Any other source leaves the queue as it is. Nothing
     * happens while unbound.
     */
    public void playSong(long songid,String source) {
        try {
            if (serviceBound) {
                if (source.equals("Songs")) {
                    service.setQueue(songIds);
                    service.setSourceName("Songs");
                }
                // Playback restarts only if a different song was chosen, nothing is playing, or a
                // stream is active (playingStream). Picking the song already playing just opens the
                // player.
                if (service.getCurrentSongId()!=songid||playing==false||playingStream==true) {
                    service.playSong(songid);
                }
                // Reached whether or not playback was restarted, so choosing the song that is
                // already playing still brings up the player.
                openPlayer();
            }
        } catch (Exception ex) {
        }
    }
    /**
     * Asks the service to play this song after the current one; the toast is shown only if the
     * call did not throw.
     */
    public void playNext(long songid) {
        try {
            if (serviceBound) {
                service.setPendingSong(songid);
                Toast.makeText(getApplicationContext(),this.getResources().getString(R.string.willbeplayednext),Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
        }
    }
    
    /**
     * Adds the song to favourites through the service; nothing happens while unbound.
     */
    public void addToFavorites(long songid) {
        try {
            if (serviceBound) {
                service.addFavourite(songid);
                Toast.makeText(getApplicationContext(),this.getResources().getString(R.string.addedtofav),Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
        }
    }
    
    /**
     * playlist is a position in service.getPlaylists(), not a playlist id; it is turned into the
     * id here. An index out of range throws inside the try, so no song is added and no toast
     * appears.
     */
    public void addToPlaylist(long songid,int playlist) {
        try {
            if (serviceBound) {
                service.addSongToPlaylist(songid,service.getPlaylists().get(playlist).getId());
                Toast.makeText(getApplicationContext(),this.getResources().getString(R.string.addedtoplaylist),Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Shows the add-to-playlist submenu anchored on view, made of popupmenu7 plus one entry per
     * playlist from the service.
     */
    public void showSongMenu(final long id,View view) {
        try {
            PopupMenu popup=new PopupMenu(this,view);
            MenuInflater inflater=getMenuInflater();
            inflater.inflate(R.menu.popupmenu7,popup.getMenu());
            try {
                if (serviceBound) {
                    // Each playlist gets item id i (its list index) in group 1 with order i+1. For
                    // example, with playlists A and B, the items are ids 0 and 1, read "Add to A"
                    // and "Add to B". A click hands that id straight to addToPlaylist.
                    int i=0;
                    while(i<service.getPlaylists().size()) {
                        int order=i+1;
                        popup.getMenu().add(1,i,order,this.getResources().getString(R.string.addto)+" "+service.getPlaylists().get(i).getName());
                        i++;
                    }
                }
            } catch (Exception ex) {
            }
            popup.show();
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        // makeplaylist is the only fixed item; any other id is taken to be a
                        // playlist index.
                        if (item.getItemId()==R.id.makeplaylist) {
                            showCreatePlaylistDialog();
                        }
                        else {
                            addToPlaylist(id,item.getItemId());
                        }
                    } catch (Exception ex) {
                    }
                    return false;
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Asks for a playlist name in a dialog with one EditText. OK creates the playlist only if the
     * service is bound and the name is not exactly "", so a name of spaces is still accepted.
     */
    public void showCreatePlaylistDialog() {
        try {
            AlertDialog.Builder builder=new AlertDialog.Builder(this);
            final EditText et=new EditText(this);
            et.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
            builder.setTitle(getResources().getString(R.string.createplaylist));
            builder.setView(et);
            builder.setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                    String name=et.getText().toString();
                    if (serviceBound) {
                        if (!name.equals("")) {
                            service.createPlaylist(name);
                        }
                    }
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                    dialog.cancel();
                }
            });
            builder.show();
        } catch (Exception ex) {
        }

    }

    /**
     * Rebuilds every library list from the service. It is called on each service connection and
     * after a delete. Each stage has its own try, so a failure in one still lets the later stages
     * run on whatever lists exist.
     */
    public void loadLibrary() {
        try {
            songs=service.getSongs();
            // Sorts in place by uppercased title, so "apple" and "Banana" keep alphabetical order
            // regardless of case.
            Collections.sort(songs,new Comparator<Song>() {
                @Override
                public int compare(Song first,Song second) {
                    return first.getTitle().toUpperCase().compareTo(second.getTitle().toUpperCase());
                }
            });
        } catch (Exception ex) {
        }
        try {
            // Taken after sorting, so songIds[k] is the id of the k-th song shown in title order.
            songIds=new long[songs.size()];
            int i=0;
            while(i<songs.size()) {
                songIds[i]=songs.get(i).getId();
                i++;
            }
        } catch (Exception ex) {
        }
        try {
            // Groups songs by exact album name with a linear scan of the albums found so far. For
            // songs with albums "X", "Y", "X", this gives two albums: X with two songs and Y with
            // one.
            albums=new ArrayList<Album>();
            int i=0;
            boolean flag=false;
            while(i<songs.size()) {
                flag=false;
                int j=0;
                while(j<albums.size()) {
                    if (songs.get(i).getAlbum().equals(albums.get(j).getName())) {
                        albums.get(j).addSong(songs.get(i));
                        flag=true;
                        break;
                    }
                    j++;
                }
                if (!flag) {
                    // A new album takes its id and artist from the first song seen with that name;
                    // later songs with the same name join it even if their album id differs.
                    Album album=new Album(songs.get(i).getAlbumId(),songs.get(i).getAlbum(),songs.get(i).getArtist());
                    albums.add(album);
                    albums.get(albums.size()-1).addSong(songs.get(i));
                }
                i++;
            }
            Collections.sort(albums,new Comparator<Album>() {
                @Override
                public int compare(Album first,Album second) {
                    return first.getName().toUpperCase().compareTo(second.getName().toUpperCase());
                }
            });
        } catch (Exception ex) {
        }
        try {
            // Groups songs by exact artist name in the same way as albums. Each artist is created
            // with the album id of its first song.
            artists=new ArrayList<Artist>();
            int i=0;
            boolean flag=false;
            while(i<songs.size()) {
                flag=false;
                int j=0;
                while(j<artists.size()) {
                    if (songs.get(i).getArtist().equals(artists.get(j).getName())) {
                        artists.get(j).addSong(songs.get(i));
                        flag=true;
                        break;
                    }
                    j++;
                }
                if (!flag) {
                    Artist artist=new Artist(songs.get(i).getAlbumId(),songs.get(i).getArtist());
                    artists.add(artist);
                    artists.get(artists.size()-1).addSong(songs.get(i));
                }
                i++;
            }
            Collections.sort(artists,new Comparator<Artist>() {
                @Override
                public int compare(Artist first,Artist second) {
                    return first.getName().toUpperCase().compareTo(second.getName().toUpperCase());
                }
            });
        } catch (Exception ex) {
        }
        try {
            // Keeps only genres with a song count above zero.
            genres=service.getGenres();
            int i=0;
            while(i<genres.size()) {
                if (genres.get(i).getSongCount()<=0) {
                    genres.remove(i);
                    // Steps back after a removal so the next i++ checks the element that has moved
                    // into index i.
                    i--;
                }
                i++;
            }
            Collections.sort(genres,new Comparator<Genre>() {
                @Override
                public int compare(Genre first,Genre second) {
                    return first.getName().toUpperCase().compareTo(second.getName().toUpperCase());
                }
            });
        } catch (Exception ex) {
        }
        // Re-applies the current query to the new lists, so a reload or delete keeps the visible
        // results filtered.
        search(query);
        try {
            // If the service is already playing from "Songs", its queue is replaced with the new
            // songIds so it matches the rebuilt library.
            if (service.getSourceName().equals("Songs")) {
                service.setQueue(songIds);
            }
        } catch (Exception ex) {
        }
    }
    
    /**
     * Filters all four lists by text and rebuilds the page adapters. It keeps each page's scroll
     * position and may move the pager to a page that has results.
     */
    public void search(String text) {
        try {
            // Trims only spaces from both ends. For example, "  beat it " becomes "beat it", and
            // then "beat it" after lowercasing.
            while (text.length()>0&&text.charAt(0)==' ') {
                text=text.substring(1);
            }
            while (text.length()>0&&text.charAt(text.length()-1)==' ') {
                text=text.substring(0,text.length()-1);
            }
        } catch (Exception ex) {
        }
        // Only this trimmed, lowercased form is matched; the query itself is never passed through
        // normalizeText.
        text=text.toLowerCase();
        query=text;
        // The scroll state of each page is saved before the adapters are replaced and restored at
        // the end, so the lists do not jump to the top on every keystroke.
        try {
            songListState=songList.onSaveInstanceState();
            gridState=albumGrid.onSaveInstanceState();
            artistListState=artistList.onSaveInstanceState();
            genreListState=genreList.onSaveInstanceState();
        } catch (Exception ex) {
        }
        filteredSongs=new ArrayList<Song>();
        filteredAlbums=new ArrayList<Album>();
        filteredArtists=new ArrayList<Artist>();
        filteredGenres=new ArrayList<Genre>();
        // Queries shorter than two characters, and empty ones, leave all four result lists empty.
        if (!query.equals("")&&query.length()>=2) {
            try {
                int i=0;
                while(i<songs.size()) {
                    // A song matches if its lowercased title or its normalized title contains the
                    // query. For example, the query "rocking" matches the title "Rockin'" because
                    // normalizeText gives "rocking".
                    if (songs.get(i).getTitle().toLowerCase().contains(query)||normalizeText(songs.get(i).getTitle()).contains(query)) {
                        filteredSongs.add(songs.get(i));
                    }
                    i++;
                }
                // Songs matched by album and then by artist are appended after the title matches,
                // and isSongInResults skips ids already present. Title hits therefore come first,
                // and no song is listed twice.
                i=0;
                while(i<songs.size()) {
                    if (songs.get(i).getAlbum().toLowerCase().contains(query)||normalizeText(songs.get(i).getAlbum()).contains(query)) {
                        if (!isSongInResults(songs.get(i).getId())) {
                            filteredSongs.add(songs.get(i));
                        }
                    }
                    i++;
                }
                i=0;
                while(i<songs.size()) {
                    if (songs.get(i).getArtist().toLowerCase().contains(query)||normalizeText(songs.get(i).getArtist()).contains(query)) {
                        if (!isSongInResults(songs.get(i).getId())) {
                            filteredSongs.add(songs.get(i));
                        }
                    }
                    i++;
                }
                // Albums match by name first and then by artist; the artist pass skips ids already
                // listed.
                i=0;
                while(i<albums.size()) {
                    if (albums.get(i).getName().toLowerCase().contains(query)||normalizeText(albums.get(i).getName()).contains(query)) {
                        filteredAlbums.add(albums.get(i));
                    }
                    i++;
                }
                i=0;
                while(i<albums.size()) {
                    if (albums.get(i).getArtist().toLowerCase().contains(query)||normalizeText(albums.get(i).getArtist()).contains(query)) {
                        if (!isAlbumInResults(albums.get(i).getId())) {
                            filteredAlbums.add(albums.get(i));
                        }
                    }
                    i++;
                }
                // Artists and genres match on their name only.
                i=0;
                while(i<artists.size()) {
                    if (artists.get(i).getName().toLowerCase().contains(query)||normalizeText(artists.get(i).getName()).contains(query)) {
                        filteredArtists.add(artists.get(i));
                    }
                    i++;
                }
                i=0;
                while(i<genres.size()) {
                    if (genres.get(i).getName().toLowerCase().contains(query)||normalizeText(genres.get(i).getName()).contains(query)) {
                        filteredGenres.add(genres.get(i));
                    }
                    i++;
                }
            } catch (Exception ex) {
            }
        }
        try {
            // With no song results but some genre results, the pager moves to the genres page.
            // Landing on the genres page when it has no results sends the pager back to songs.
            if (filteredSongs.size()==0&&filteredGenres.size()>0) {
                viewPager.setCurrentItem(3);
            }
            if (filteredGenres.size()==0&&viewPager.getCurrentItem()==3) {
                viewPager.setCurrentItem(0);
            }
        } catch (Exception ex) {
        }
        // Creates new adapters over the new result lists instead of changing the old ones.
        try {
            songAdapter=new SongAdapter(this,filteredSongs);
            albumAdapter=new AlbumAdapter(this,filteredAlbums);
            artistAdapter=new ArtistAdapter(this,filteredArtists);
            genreAdapter=new GenreAdapter(this,filteredGenres);
            songList.setAdapter(songAdapter);
            albumGrid.setAdapter(albumAdapter);
            artistList.setAdapter(artistAdapter);
            genreList.setAdapter(genreAdapter);
        } catch (Exception ex) {
        }
        try {
            // Updates the page indicator here as well, since setCurrentItem above may have changed
            // the page.
            if (viewPager.getCurrentItem()==0) {
                dotsImage.setImageResource(R.drawable.dots41);
            }
            else if (viewPager.getCurrentItem()==1) {
                dotsImage.setImageResource(R.drawable.dots42);
            }
            else if (viewPager.getCurrentItem()==2) {
                dotsImage.setImageResource(R.drawable.dots43);
            }
            else if (viewPager.getCurrentItem()==3) {
                dotsImage.setImageResource(R.drawable.dots44);
            }
        } catch (Exception ex) {
        }
        // Puts back the scroll positions saved before filtering.
        try {
            songList.onRestoreInstanceState(songListState);
            genreList.onRestoreInstanceState(genreListState);
            albumGrid.onRestoreInstanceState(gridState);
            artistList.onRestoreInstanceState(artistListState);
        } catch (Exception ex) {
        }
    }
    
    // lowercases, trims separators, turns - _ . into spaces, collapses double spaces and maps "in'" to "ing"
    public String normalizeText(String str) {
        // If str is null, the lowercase step throws and text stays null. Each later step then
        // throws inside its own try, and null is returned.
        String text=str;
        try {
            text=str.toLowerCase();
        } catch (Exception ex) {
        }
        try {
            // Strips spaces, '-', '_' and '.' from both ends. For example, "-_Hello World."
            // becomes "hello world".
            while (text.length()>0&&(text.charAt(0)==' '||text.charAt(0)=='-'||text.charAt(0)=='_'||text.charAt(0)=='.')) {
                text=text.substring(1);
            }
            while (text.length()>0&&(text.charAt(text.length()-1)==' '||text.charAt(text.length()-1)=='-'||text.charAt(text.length()-1)=='_'||text.charAt(text.length()-1)=='.')) {
                text=text.substring(0,text.length()-1);
            }
        } catch (Exception ex) {
        }
        try {
            // Each replacement swaps one character for another, so the length stays the same and i
            // needs no adjustment.
            for (int i=0;i<text.length();i++) {
                if (text.charAt(i)=='-'||text.charAt(i)=='_'||text.charAt(i)=='.') {
                    text=text.substring(0,i)+" "+text.substring(i+1);
                }
            }
        } catch (Exception ex) {
        }
        try {
            // Removes the first space of each adjacent pair, then looks at the same place again, so
            // "a  b" and "a   b" both become "a b".
            for (int i=1;i<text.length();i++) {
                if (text.charAt(i)==' '&&text.charAt(i-1)==' ') {
                    text=text.substring(0,i-1)+text.substring(i);
                    i--;
                }
            }
        } catch (Exception ex) {
        }
        try {
            // Starts at 2 so the two characters before the apostrophe always exist. Only the
            // apostrophe is replaced: "rockin' on" becomes "rocking on".
            for (int i=2;i<text.length();i++) {
                if (text.charAt(i)=='\''&&text.charAt(i-1)=='n'&&text.charAt(i-2)=='i') {
                    text=text.substring(0,i)+"g"+text.substring(i+1);
                }
            }
        } catch (Exception ex) {
        }
        return text;
    }

    /**
     * Linear scan of filteredSongs by id; search uses it to keep a song from being added twice.
     */
    public boolean isSongInResults(long id) {
        boolean found=false;
        int i=0;
        while(i<filteredSongs.size()) {
            if (filteredSongs.get(i).getId()==id) {
                found=true;
                break;
            }
            i++;
        }
        return found;
    }
    
    /**
     * Linear scan of filteredAlbums by id for the same purpose as isSongInResults.
     */
    public boolean isAlbumInResults(long id) {
        boolean found=false;
        int i=0;
        while(i<filteredAlbums.size()) {
            if (filteredAlbums.get(i).getId()==id) {
                found=true;
                break;
            }
            i++;
        }
        return found;
    }
    
    /**
     * Asks before deleting the song. On OK, and only while bound, it asks the service to delete it
     * and then reloads and re-filters the whole library.
     */
    public void confirmDelete(final long id) {
        try {
            AlertDialog.Builder builder=new AlertDialog.Builder(this);
            builder.setTitle(this.getResources().getString(R.string.deletesong));
            builder.setPositiveButton(this.getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
                // The click parameter is named id1 so that the captured song id stays visible
                // inside the listener.
                public void onClick(DialogInterface dialog,int id1) {
                    if (serviceBound) {
                        service.deleteSong(id);
                        loadLibrary();
                    }
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(this.getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id1) {
                    dialog.cancel();
                }
            });
            builder.show();
        } catch (Exception ex) {
        }
    }
    
    /**
     * Finds the song in the full library by id and shows its details in a dialog; an id not in
     * songs returns without a dialog.
     */
    public void showDetails(long id) {
        try {
            Song song=null;
            int i=0;
            boolean flag=false;
            while(i<songs.size()) {
                if (songs.get(i).getId()==id) {
                    flag=true;
                    song=songs.get(i);
                    break;
                }
                i++;
            }
            if (!flag) {
                return;
            }
            LinearLayout layout=(LinearLayout)LayoutInflater.from(this).inflate(R.layout.detailslayout,null);
            TextView name=(TextView)layout.findViewById(R.id.name);
            TextView album=(TextView)layout.findViewById(R.id.album);
            TextView artist=(TextView)layout.findViewById(R.id.artist);
            TextView dur=(TextView)layout.findViewById(R.id.dur);
            TextView sampleRate=(TextView)layout.findViewById(R.id.samplerate);
            TextView chnls=(TextView)layout.findViewById(R.id.chnls);
            TextView bitrate=(TextView)layout.findViewById(R.id.bitrate);
            TextView file=(TextView)layout.findViewById(R.id.file);
            TextView dir=(TextView)layout.findViewById(R.id.dir);
            TextView size=(TextView)layout.findViewById(R.id.size);
            // Duration in milliseconds becomes m:ss. For example, 185000 ms gives sec 185, then
            // min 3 and sec 5, shown as "3:05".
            long sec=(song.getDuration()/1000);
            long min=(sec/60);
            sec=(sec%60);
            String ds="";
            if (sec<10) {
                ds=Long.toString(min)+":0"+Long.toString(sec);
            }
            else {
                ds=Long.toString(min)+":"+Long.toString(sec);
            }
            name.setText(song.getTitle());
            album.setText(song.getAlbum());
            artist.setText(song.getArtist());
            dur.setText(ds);
            File f=new File(song.getPath());
            long sz=f.length();
            // Integer division by 104857 (about a tenth of a MiB), then division by 10, leaves one
            // decimal. For example, 5242880 bytes gives 50, then 5.0 MB.
            float fsz=(float)((int)(sz/104857))/10;
            String s=Float.toString(fsz)+" MB";
            file.setText(f.getName());
            dir.setText(f.getParent());
            size.setText(s);
            // Reads the format of the first track only. If the data source cannot be set,
            // getTrackFormat fails and mf stays null. The sample rate and channel reads then throw
            // and are caught, and both show 0.
            MediaExtractor mex=new MediaExtractor();
            try {
                mex.setDataSource(song.getPath());
            } catch (Exception ex) {
            }
            MediaFormat mf = null;
            try { mf = mex.getTrackFormat(0); } catch (Exception e) {}
            mex.release();
            int bitr=0;
            int sr=0;
            int ch=0;
            try {
                sr=mf.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            } catch (Exception ex) {
            }
            try {
                ch=mf.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            } catch (Exception ex) {
            }
            try {
                // Average bitrate from file size and duration. For example, 5242880 bytes over
                // 320000 ms gives 41943040000 / 327680000 = 128 kbps. A zero duration throws an
                // ArithmeticException, so 0 is shown.
                bitr=(int)((sz*8000)/((song.getDuration())*1024));
            } catch (Exception ex) {
            }
            sampleRate.setText(Integer.toString(sr)+" Hz");
            bitrate.setText(Integer.toString(bitr)+" kbps");
            chnls.setText(Integer.toString(ch));
            AlertDialog.Builder builder=new AlertDialog.Builder(this);
            builder.setTitle(this.getResources().getString(R.string.details));
            builder.setView(layout);
            builder.show();
        } catch (Exception ex) {
        }
    }
    
    /**
     * Plays the song in the tapped row, whose tag holds a SongViewHolder. Unlike playSong, it
     * replaces the queue only when the source is not already "Songs", then applies the same
     * restart test and always opens the player.
     */
    public void songclicked(View view) {
        try {
            if (serviceBound) {
                try {
                    if (!service.getSourceName().equals("Songs")) {
                        service.setQueue(songIds);
                        service.setSourceName("Songs");
                    }
                } catch (Exception ex) {
                }
                try {
                    if (service.getCurrentSongId()!=((SongViewHolder)view.getTag()).songId||playing==false||playingStream==true) {
                        service.playSong(((SongViewHolder)view.getTag()).songId);
                    }
                } catch (Exception ex) {
                }
                openPlayer();
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onBackPressed() {
        // Back first returns to the songs page, and only from there leaves the activity.
        try {
            if (viewPager.getCurrentItem()!=0) {
                viewPager.setCurrentItem(0);
            }
            else {
                super.onBackPressed();
            }
        } catch (Exception ex) {
            super.onBackPressed();
        }
    }

    public void backClicked(View view) {
        finish();
    }
    
    /**
     * Opens the player screen without a transition animation.
     */
    public void bottomClicked(View view) {
        try {
            intent=new Intent(getApplicationContext(),PlayerActivity.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } catch (Exception exc) {
            }
            startActivity(intent);
        } catch (Exception ex) {
        }
    }
    
    /**
     * Starts PlayerActivity without animation; it is reused by playSong and songclicked.
     */
    public void openPlayer() {
        try {
            intent=new Intent(getApplicationContext(),PlayerActivity.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } catch (Exception exc) {
            }
            startActivity(intent);
        } catch (Exception ex) {
        }
    }
    
    /**
     * Opens AlbumSongs for the album id stored in the tapped cell's AlbumHolder tag, passed as
     * "albumid".
     */
    public void albumclicked(View view) {
        try {
            long albumid=((AlbumHolder)view.getTag()).albumId;
            intent=new Intent(getApplicationContext(),AlbumSongs.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } catch (Exception exc) {
            }
            intent.putExtra("albumid",albumid);
            startActivity(intent);
        } catch (Exception ex) {
        }
    }
    
    /**
     * Opens Albums filtered by the artist name in the row's SongViewHolder tag, passed as
     * "artistname".
     */
    public void artistclicked(View view) {
        try {
            String artist=((SongViewHolder)view.getTag()).artistName;
            intent=new Intent(getApplicationContext(),Albums.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } catch (Exception exc) {
            }
            intent.putExtra("artistname",artist);
            startActivity(intent);
        } catch (Exception ex) {
        }
    }
    
    /**
     * Opens Albums with the genre id from the row's FolderRow tag, passed as "genreid".
     */
    public void genreclicked(View view) {
        try {
            long genreid=((FolderRow)view.getTag()).genreId;
            intent=new Intent(getApplicationContext(),Albums.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } catch (Exception exc) {
            }
            intent.putExtra("genreid",genreid);
            startActivity(intent);
        } catch (Exception ex) {
        }
    }

    /**
     * Shows the song action menu for a button inside a song row.
     */
    public void openMenu(final View view) {
        try {
            PopupMenu popup=new PopupMenu(this,view);
            MenuInflater inflater=getMenuInflater();
            inflater.inflate(R.menu.popupmenu1,popup.getMenu());
            popup.show();
            // The song id comes from the tag of the button's parent, so the button must be a
            // direct child of a row tagged with a SongViewHolder.
            final long id=((SongViewHolder)((View)view.getParent()).getTag()).songId;
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId()==R.id.play) {
                            playSong(id,"Songs");
                        }
                        else if (item.getItemId()==R.id.playnext) {
                            playNext(id);
                        }
                        else if (item.getItemId()==R.id.addtofav) {
                            addToFavorites(id);
                        }
                        else if (item.getItemId()==R.id.addtoplaylist) {
                            showSongMenu(id,view);
                        }
                        else if (item.getItemId()==R.id.setring) {
                            setRingtone(id);
                        }
                        else if (item.getItemId()==R.id.share) {
                            shareSong(id);
                        }
                        else if (item.getItemId()==R.id.details) {
                            showDetails(id);
                        }
                        else if (item.getItemId()==R.id.delete) {
                            confirmDelete(id);
                        }
                    } catch (Exception ex) {
                    }
                    return false;
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Sets the root background from the "theme" value in themesettings; a missing value counts as
     * "five", and any value without its own branch gets z1bk.
     */
    public void applyTheme() {
        try {
            theme=themeSettings.getString("theme","five");
            if (theme.equals("second")) {
                root.setBackground(getResources().getDrawable(R.drawable.z2bk));
            }
            else if (theme.equals("fourth")) {
                // The "fourth" theme decodes a custom image from a fixed path on external storage.
                // If the file is missing, the background is left as it was.
                File f=new File(Environment.getExternalStorageDirectory().toString()+"/.elite/customwall.png");
                if (f.exists()) {
                    Bitmap myBitmap=BitmapFactory.decodeFile(f.getAbsolutePath());
                    Drawable d=new BitmapDrawable(myBitmap);
                    root.setBackground(d);
                }
            }
            else if (theme.equals("five")) {
                root.setBackground(getResources().getDrawable(R.drawable.z5bk));
            }
            else if (theme.equals("six")) {
                root.setBackground(getResources().getDrawable(R.drawable.z6bk));
            }
            else if (theme.equals("seven")) {
                root.setBackground(getResources().getDrawable(R.drawable.z7bk));
            }
            else if (theme.equals("eight")) {
                root.setBackground(getResources().getDrawable(R.drawable.z8bk));
            }
            else if (theme.equals("nine")) {
                root.setBackground(getResources().getDrawable(R.drawable.z9bk));
            }
            else if (theme.equals("ten")) {
                root.setBackground(getResources().getDrawable(R.drawable.z10bk));
            }
            else {
                root.setBackground(getResources().getDrawable(R.drawable.z1bk));
            }
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Layout and preferences are set up first, then the query listener, pager, page views,
        // long-click menu and the two polling timers. The service is bound later, in onStart.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        try {
            currentUri=Uri.parse("one://one");
        } catch (Exception ex) {
        }
        searchBox=(SearchView)findViewById(R.id.searchbox);
        root=(LinearLayout)findViewById(R.id.root);
        header=(LinearLayout)findViewById(R.id.header);
        bottomBar=(LinearLayout)findViewById(R.id.bottom);
        viewPager=(ViewPager)findViewById(R.id.viewpager);
        try {
            // keepscreenon from mysettings decides whether the window keeps the screen on while
            // this activity is shown.
            themeSettings=getApplicationContext().getSharedPreferences("themesettings",Context.MODE_PRIVATE);
            themeEditor=themeSettings.edit();
            mySettings=getApplicationContext().getSharedPreferences("mysettings",Context.MODE_PRIVATE);
            settingsEditor=mySettings.edit();
            keepScreenOn=mySettings.getBoolean("keepscreenon",false);
        } catch (Exception ex) {
        }
        try {
            if (keepScreenOn) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception ex) {
        }
    
        // Both listeners only record the text and set queryChanged; searching happens in the timer
        // task. Returning false leaves the SearchView's own handling in place.
        searchBox.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                query=newText;
                queryChanged=true;
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String newText) {
                query=newText;
                queryChanged=true;
                return false;
            }
        });
        
        dotsImage=(ImageView)findViewById(R.id.dots4);
        dotsImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Toast.makeText(getApplicationContext(),SearchActivity.this.getResources().getString(R.string.swipeleftright),Toast.LENGTH_LONG).show();
                } catch (Exception ex) {
                }
            }
        });
        
        // PageTransformer animates page changes; the adapter supplies the four page views.
        viewPager.setPageTransformer(true,new PageTransformer());
        pagerAdapter=new SearchPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            // updates the page indicator for the shown page
            @Override
            public void onPageSelected(int i) {
                try {
                    // The indicator changes only while bound; search sets it again on each run.
                    if (serviceBound) {
                        if (i==0) {
                            dotsImage.setImageResource(R.drawable.dots41);
                        }
                        else if (i==1) {
                            dotsImage.setImageResource(R.drawable.dots42);
                        }
                        else if (i==2) {
                            dotsImage.setImageResource(R.drawable.dots43);
                        }
                        else if (i==3) {
                            dotsImage.setImageResource(R.drawable.dots44);
                        }
                    }
                } catch (Exception ex) {
                }
            }
        });
        try {
            // A limit of 3 keeps all four pages attached, so destroyItem does not run during
            // normal swiping.
            viewPager.setOffscreenPageLimit(3);
        } catch (Exception ex) {
        }
        
        inflater=LayoutInflater.from(this);
        // The page views are inflated once with no parent and reused for the life of the activity;
        // three share the listview2 layout.
        songList=(ListView)inflater.inflate(R.layout.listview2,null);
        genreList=(ListView)inflater.inflate(R.layout.listview2,null);
        albumGrid=(GridView)inflater.inflate(R.layout.gridview,null);
        artistList=(ListView)inflater.inflate(R.layout.listview2,null);
        
        
        // A long press on a song row opens the same action menu as openMenu, but takes the id from
        // the pressed row's own tag.
        songList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override public boolean onItemLongClick(AdapterView<?> parent,View view,int position,long id) {
                try {
                    PopupMenu popup=new PopupMenu(SearchActivity.this,view);
                    MenuInflater inflater=getMenuInflater();
                    inflater.inflate(R.menu.popupmenu1,popup.getMenu());
                    popup.show();
                    final View view1=view;
                    final long songId=((SongViewHolder)view.getTag()).songId;
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override public boolean onMenuItemClick(MenuItem item) {
                            try {
                                if (item.getItemId()==R.id.play) {
                                    playSong(songId,"Songs");
                                }
                                else if (item.getItemId()==R.id.playnext) {
                                    playNext(songId);
                                }
                                else if (item.getItemId()==R.id.addtofav) {
                                    addToFavorites(songId);
                                }
                                else if (item.getItemId()==R.id.addtoplaylist) {
                                    showSongMenu(songId,view1);
                                }
                                else if (item.getItemId()==R.id.setring) {
                                    setRingtone(songId);
                                }
                                else if (item.getItemId()==R.id.share) {
                                    shareSong(songId);
                                }
                                else if (item.getItemId()==R.id.details) {
                                    showDetails(songId);
                                }
                                else if (item.getItemId()==R.id.delete) {
                                    confirmDelete(songId);
                                }
                            } catch (Exception ex) {
                            }
                            return false;
                        }
                    });
                } catch (Exception ex) {
                }
                // Returning false means the long press is not reported as consumed.
                return false;
            }
        });
        // searchHandler is created on the main thread, so posting to it makes search touch views
        // on the UI thread rather than on the Timer thread.
        searchTimer=new Timer();
        searchHandler=new Handler();
        searchTask=new TimerTask() {
            @Override
            public void run() {
                SearchActivity.this.searchHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // queryChanged is cleared before searching, so text typed during the
                            // search is picked up on the next tick.
                            if (queryChanged) {
                                queryChanged=false;
                                search(query);
                            }
                        } catch (Exception ex) {
                        }
                    }
                });
            }
        };
        // First run at once, then every 300 ms until onDestroy cancels the timer.
        searchTimer.schedule(searchTask,0,300);
        artworkTimer=new Timer();
        artworkHandler=new Handler();
        // Polls the service every 100 ms on the main thread and does nothing while unbound, for
        // example between onStop and onDestroy.
        artworkTask=new TimerTask() {
            @Override
            public void run() {
                SearchActivity.this.artworkHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (serviceBound) {
                            try {
                                if (playing!=service.isPlaying()) {
                                    playing=service.isPlaying();
                                    if (playing) {
                                    }
                                    else {
                                    }
                                }
                            } catch (Exception ex) {
                            }
                            try {
                                // Runs when the song id or the stream URI differs from the last
                                // seen value, so a new stream with the same song id still triggers
                                // a reload. playingStream is set here from isPlayingStream(), and
                                // playSong and songclicked then restart playback even for the same
                                // id.
                                if (currentSongId!=service.getCurrentSongId()||!currentUri.toString().equals(service.getStreamUri().toString())) {
                                    artworkLoaded=false;
                                    currentSongId=service.getCurrentSongId();
                                    currentUri=service.getStreamUri();
                                    playingStream=service.isPlayingStream();
                                    if (currentUri.toString().equals("one://one")) {
                                        try {
                                            final Uri sArtworkUri=Uri.parse("content://media/external/audio/albumart");
                                            ContentResolver res=getContentResolver();
                                            BitmapFactory.Options options=null;
                                            // inSampleSize 2 decodes at half width and half
                                            // height, a quarter of the pixels. A stream that fails
                                            // to open or decode sets artwork to null.
                                            int inSampleSize=2;
                                            options=new BitmapFactory.Options();
                                            options.inSampleSize=inSampleSize;
                                            try {
                                                Uri uri=ContentUris.withAppendedId(sArtworkUri,service.getAlbumArtId());
                                                InputStream in=null;
                                                try {
                                                    in=res.openInputStream(uri);
                                                    artwork=BitmapFactory.decodeStream(in,null,options);
                                                    in.close();
                                                } catch (Exception ex) {
                                                    artwork=null;
                                                }
                                            } catch (Exception ex) {
                                            }
                                        } catch (Exception ex) {
                                        }
                                    }
                                    else if (currentUri.getScheme().equals("content")) {
                                        try {
                                            final Uri sArtworkUri=Uri.parse("content://media/external/audio/albumart");
                                            ContentResolver res=getContentResolver();
                                            BitmapFactory.Options options=null;
                                            int inSampleSize=2;
                                            options=new BitmapFactory.Options();
                                            options.inSampleSize=inSampleSize;
                                            try {
                                                Uri uri=ContentUris.withAppendedId(sArtworkUri,service.getAlbumId());
                                                InputStream in=null;
                                                try {
                                                    in=res.openInputStream(uri);
                                                    artwork=BitmapFactory.decodeStream(in,null,options);
                                                    in.close();
                                                } catch (Exception ex) {
                                                    artwork=null;
                                                }
                                            } catch (Exception ex) {
                                            }
                                        } catch (Exception ex) {
                                        }
                                    }
                                    else if (currentUri.getScheme().equals(ContentResolver.SCHEME_FILE)) {
                                        BitmapFactory.Options options=null;
                                        int inSampleSize=2;
                                        options=new BitmapFactory.Options();
                                        options.inSampleSize=inSampleSize;
                                        MediaMetadataRetriever retriever=new MediaMetadataRetriever();
                                        try {
                                            retriever.setDataSource(currentUri.getPath());
                                        } catch (Exception ex) {
                                        }
                                        byte[] art=retriever.getEmbeddedPicture();
                                        retriever.release();
                                        try {
                                            artwork=BitmapFactory.decodeByteArray(art,0,art.length,options);
                                        } catch (Exception ex) {
                                            artwork=null;
                                        }
                                    }
                                }
                                else {
                                }
                            } catch (Exception ex) {
                            }
                        }
                    }
                });
            }
        };
        // First poll at once, then every 100 ms.
        artworkTimer.schedule(artworkTask,0,100);
    }
    
    @Override
    public void onDestroy() {
        try {
            artworkTimer.cancel();
        } catch (Exception ex) {
        }
        try {
            searchTimer.cancel();
        } catch (Exception ex) {
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Turns off the transition animation when this activity is paused.
            overridePendingTransition(0,0);
        } catch (Exception ex) {
        }
    }

    /**
     * Scroll states that search saves before rebuilding the adapters and restores afterwards.
     */
    Parcelable songListState=null,artistListState=null,genreListState=null,gridState=null;
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public void onResume() {
        // The theme is applied on every resume, so a theme changed on another screen shows here on
        // return.
        applyTheme();
        super.onResume();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onStart() {
        // startService comes before bindService, so the service keeps running after onStop
        // unbinds. Each start binds again, which leads to a fresh loadLibrary.
        super.onStart();
        try {
            serviceIntent=new Intent(this,MainService.class);
            startService(serviceIntent);
            if (!serviceBound) {
                bindService(serviceIntent,serviceConnection,Context.BIND_AUTO_CREATE);
            }
        } catch (Exception ex) {
        }
        try {
            // Expands the search box 200 ms after start, once the view can take the action.
            searchBox.postDelayed(new Runnable() {
                @Override
                public void run() {
                    searchBox.onActionViewExpanded();
                }
            },200);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onStop() {
        try {
            // Unbinds on every stop; if no binding exists the exception is caught, and
            // serviceBound is then left unchanged.
            unbindService(serviceConnection);
            serviceBound=false;
        } catch (Exception ex) {
        }
        super.onStop();
    }

    /**
     * On connect it takes the service from the local binder and builds the library, and only then
     * marks it bound. loadLibrary therefore runs with serviceBound still false.
     */
    private ServiceConnection serviceConnection=new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name,IBinder binder) {
            try {
                MainService.LocalBinder lbinder=(MainService.LocalBinder)binder;
                service=lbinder.getService();
            } catch (Exception ex) {
            }
            loadLibrary();
            serviceBound=true;
        }
        @Override public void onServiceDisconnected(ComponentName name) {
            serviceBound=false;
        }
    };

}
