/*
 * One tag type shared by three kinds of row. Each adapter sets only its own field and leaves the
 * others at their defaults.
 */
package renvania.musicplayer;

/**
 * Tag of folder rows (path), genre rows (genreId) and SongAdapter2's song rows (songId).
 */
class FolderRow {
    long songId;
    String path;
    long genreId;
}
