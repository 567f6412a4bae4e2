/*
 * artId is a boxed Long and so can be null, unlike the primitive playlistId.
 */
package renvania.musicplayer;

import android.widget.TextView;

/**
 * Tag of a playlist row (PlaylistAdapter).
 */
class PlaylistViewHolder {
    TextView nameView, countView;
    long playlistId;
    Long artId;
}
