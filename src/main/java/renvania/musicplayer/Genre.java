/*
 * A value object for a genre. Its song count is the size of the id list it holds, so any change to
 * that list changes the count too.
 */
package renvania.musicplayer;

import java.util.ArrayList;

/**
 * A MediaStore genre with the ids of its member songs.
 */
public class Genre {
    private long id;
    private String name;
    private ArrayList<Long> songIds;

    public Genre(long id, String name, ArrayList<Long> songIds) {
        this.id = id;
        this.name = name;
        this.songIds = songIds;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the held list itself, so a change a caller makes to it changes this genre's songs
     * and count.
     */
    public ArrayList<Long> getSongIds() {
        return songIds;
    }

    public int getSongCount() {
        return songIds.size();
    }
}
