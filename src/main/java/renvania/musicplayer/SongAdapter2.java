/*
 * Shows a list of Song objects as rows of title, artist and duration in m:ss, in a font loaded
 * once from assets. A recycled row keeps its FolderRow tag, and every bind rewrites that tag's
 * songId, so a click handler reads the song of the row it was given.
 */
package renvania.musicplayer;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import renvania.elite.music.R;

/**
 * AlbumSongs' song rows: title, artist and duration, tagged with a FolderRow holding the song id.
 */
public class SongAdapter2 extends BaseAdapter {
    ArrayList<Song> songs;
    LayoutInflater inflater;
    Typeface typeface;

    public SongAdapter2(Context context, ArrayList<Song> theSongs) {
        songs = theSongs;
        inflater = LayoutInflater.from(context);
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/ubuntu.ttf");
    }

    @Override
    public int getCount() {
        return songs.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the songs' MediaStore ids.
        return songs.get(position).getId();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.albumsonglayout, null);
            // Song rows here use FolderRow as their tag, not SongViewHolder, and set only its
            // songId.
            view.setTag(new FolderRow());
        }
        Song song = songs.get(position);
        TextView title = (TextView) view.findViewById(R.id.txt1);
        TextView artist = (TextView) view.findViewById(R.id.txt2);
        TextView duration = (TextView) view.findViewById(R.id.txt4);
        title.setText(song.getTitle());
        artist.setText(song.getArtist());
        // Whole seconds as m:ss, e.g. 125000 ms shows 2:05.
        long seconds = song.getDuration() / 1000;
        // Fractional seconds are dropped rather than rounded, so 59999 ms shows 0:59. Minutes are
        // not capped, so a 75-minute track shows 75:00.
        duration.setText(seconds / 60 + (seconds % 60 < 10 ? ":0" : ":") + seconds % 60);
        title.setTypeface(typeface);
        artist.setTypeface(typeface);
        duration.setTypeface(typeface);
        ((FolderRow) view.getTag()).songId = song.getId();
        return view;
    }
}
