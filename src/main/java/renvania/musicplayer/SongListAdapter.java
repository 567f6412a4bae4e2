/*
 * Differs from SongAdapter only in its row layout, which is assigned after super() and before the
 * first row is inflated.
 */
package renvania.musicplayer;

import android.content.Context;

import java.util.ArrayList;

import renvania.elite.music.R;

/**
 * SongAdapter's rows for FolderSongs, whose rows call flsongclicked.
 */
public class SongListAdapter extends SongAdapter {
    public SongListAdapter(Context context, ArrayList<Song> theSongs) {
        super(context, theSongs);
        layout = R.layout.foldersonglayout;
    }
}
