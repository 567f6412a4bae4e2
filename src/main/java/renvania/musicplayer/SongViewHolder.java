/*
 * Each adapter fills only the fields its rows need, and the others keep their zero or null
 * defaults.
 */
package renvania.musicplayer;

import android.widget.TextView;

/**
 * Tag of song rows (the song adapters) and of artist rows (ArtistAdapter, artistName).
 */
class SongViewHolder {
    TextView title, artist, duration;
    long songId, albumId;
    int position;
    String artistName;
}
