/*
 * Holds one playlist's id, name, art id, a list of song positions and a list of song ids. The
 * largest position and the song count are worked out once, at construction.
 */
package renvania.musicplayer;

import java.util.ArrayList;

public class Playlist {
    private String name;
    private ArrayList<Integer> positions;
    private ArrayList<Long> songIds;
    private long artId;
    private long id;
    private int maxPosition;
    private int songCount;

    public Playlist(long id, String name, ArrayList<Integer> songPos, ArrayList<Long> songIds, long artId) {
        this.id = id;
        this.name = name;
        positions = songPos;
        this.songIds = songIds;
        this.artId = artId;
        // maxPosition starts at 0, so an empty or all-negative position list reports 0; for
        // positions 3, 7, 5 it ends at 7.
        maxPosition = 0;
        for (int i = 0; i < positions.size(); i++)
            if (positions.get(i) > maxPosition)
                maxPosition = positions.get(i);
        // The count is fixed here, and the getters return the stored lists themselves, so later
        // changes made through them update neither songCount nor maxPosition.
        songCount = songIds.size();
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getMaxPosition() {
        return maxPosition;
    }

    public ArrayList<Long> getSongIds() {
        return songIds;
    }

    public int getSongCount() {
        return songCount;
    }

    public Long getArtId() {
        return artId;
    }

    public ArrayList<Integer> getPositions() {
        return positions;
    }

}
