/*
 * Holds a folder's id, name and path with the songs added to it; the count is the list size, so
 * adding the same song twice counts it twice.
 */
package renvania.musicplayer;

import java.util.ArrayList;

public class Folder {
    private String name, path;
    private ArrayList<Song> songs;
    private long id;

    public Folder(long folderID, String folderName, String folderPath) {
        id = folderID;
        name = folderName;
        path = folderPath;
        songs = new ArrayList<Song>();
    }

    public long getId() {
        return id;
    }

    public void addSong(Song s) {
        songs.add(s);
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public int getSongCount() {
        return songs.size();
    }
}
