/*
 * Collects one artist's songs and keeps a running count of the distinct albums among them, updated
 * on each addSong call.
 */
package renvania.musicplayer;

import java.util.ArrayList;

public class Artist {
    private long id;
    private String name;
    private ArrayList<Song> songs;
    private int albumCount;

    public Artist(long id, String name) {
        this.id = id;
        this.name = name;
        songs = new ArrayList<Song>();
        this.albumCount = 0;
    }

    public long getId() {
        return id;
    }

    public void addSong(Song s) {
        // Before s is stored, the songs already held are searched for one whose getAlbum() equals
        // that of s, so only a first song from an album raises the count: adding songs from albums
        // A, A, B gives two.
        boolean containsAlbum = false;
        for (int i = 0; i < songs.size(); i++) {
            if (s.getAlbum().equals(songs.get(i).getAlbum())) {
                containsAlbum = true;
                break;
            }
        }
        songs.add(s);
        if (!containsAlbum)
            albumCount++;
    }

    public String getName() {
        return name;
    }

    public int getSongCount() {
        return songs.size();
    }

    public int getAlbumCount() {
        return albumCount;
    }
}
