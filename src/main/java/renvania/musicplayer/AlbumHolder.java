/*
 * Holds the id of the album that a recycled cell currently shows, rewritten on each bind.
 */
package renvania.musicplayer;

/**
 * Tag of an album grid cell (AlbumAdapter).
 */
class AlbumHolder {
    long albumId;
}
