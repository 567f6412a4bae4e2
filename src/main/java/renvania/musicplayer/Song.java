/*
 * An immutable value for one track. The constructor sets every field, and the getters only read
 * them.
 */
package renvania.musicplayer;

/**
 * One audio row of the MediaStore, as MainService.loadSongs reads it. The duration is in
 * milliseconds, and the album id also names the album's art.
 */
public class Song {
    private long id, albumId, duration, dateAdded;
    private String title, artist, album, path;
    private int track;

    /**
     * The arguments run id, title, artist, album, albumId, duration, path, dateAdded, track, which
     * is not the order the fields are declared in. Swapping two of the longs, such as albumId and
     * duration, would still compile.
     */
    public Song(long id, String title, String artist, String album, long albumId, long duration, String path, long dateAdded, int track) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.albumId = albumId;
        this.duration = duration;
        this.path = path;
        this.dateAdded = dateAdded;
        this.track = track;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public long getAlbumId() {
        return albumId;
    }

    public long getDuration() {
        return duration;
    }

    public String getPath() {
        return path;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public int getTrack() {
        return track;
    }

    /**
     * The song's place in its album, which is its track number.
     */
    public int getPosition() {
        // Returns the same field as getTrack, so the two always agree.
        return track;
    }
}
