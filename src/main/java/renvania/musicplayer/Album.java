/*
 * Groups songs under one album id, title and artist. Songs are kept in the order addSong is called
 * and read back by index, and the count is the list size.
 */
package renvania.musicplayer;

import java.util.ArrayList;

public class Album {
    private String name, artist;
    private ArrayList<Song> songs;
    private long id;

    public Album(long albumID, String albumTitle, String albumArtist) {
        id = albumID;
        name = albumTitle;
        artist = albumArtist;
        songs = new ArrayList<Song>();
    }

    public long getId() {
        return id;
    }

    public Song getSong(int index) {
        // Any index outside the list, negative included, gives null instead of throwing; with
        // three songs, index 3 returns null.
        if (index >= 0 && index < songs.size())
            return songs.get(index);
        else
            return null;
    }

    public void addSong(Song s) {
        songs.add(s);
    }

    public String getName() {
        return name;
    }

    public String getArtist() {
        return artist;
    }

    public int getSongCount() {
        return songs.size();
    }
}
