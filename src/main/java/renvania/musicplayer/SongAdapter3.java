/*
 * Only the row layout differs from SongAdapter. It is set after super() returns and before any row
 * is inflated.
 */
package renvania.musicplayer;

import android.content.Context;

import java.util.ArrayList;

import renvania.elite.music.R;

/**
 * SongAdapter's rows for Favorites, whose rows call favsongclicked.
 */
public class SongAdapter3 extends SongAdapter {
    public SongAdapter3(Context context, ArrayList<Song> theSongs) {
        super(context, theSongs);
        layout = R.layout.favsonglayout;
    }
}
