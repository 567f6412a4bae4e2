/*
 * Adapts a song list to rows of title, artist and a minutes:seconds duration, recycling rows
 * through a SongViewHolder kept in the view's tag. The layout field is read only when a row is
 * inflated, so any other value must be set before the first row is built.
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

public class SongAdapter extends BaseAdapter {
    ArrayList<Song> songs;
    Context context;
    LayoutInflater inflater;
    Typeface typeface;
    /**
     * The row layout; subclasses give rows whose tap goes to their own screen's handler.
     */
    int layout = R.layout.songlayout;

    public SongAdapter(Context context, ArrayList<Song> theSongs) {
        songs = theSongs;
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        typeface = Typeface.createFromAsset(this.context.getAssets(), "fonts/ubuntu.ttf");
    }

    @Override
    public int getCount() {
        return songs.size();
    }

    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        // The row id is the song id; positions outside the list give -1.
        if (arg0 >= 0 && arg0 < songs.size())
            return songs.get(arg0).getId();
        else
            return -1;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        SongViewHolder holder;
        if (view == null) {
            view = inflater.inflate(layout, null);
            holder = new SongViewHolder();
            holder.title = (TextView) view.findViewById(R.id.txt1);
            holder.artist = (TextView) view.findViewById(R.id.txt2);
            holder.duration = (TextView) view.findViewById(R.id.txt4);
            view.setTag(holder);
        } else {
            holder = (SongViewHolder) view.getTag();
        }
        Song song = songs.get(position);
        try {
            holder.title.setText(song.getTitle());
            holder.artist.setText(song.getArtist());
            String duration = "";
            // Duration is taken in milliseconds: whole seconds first, then the minute part, so
            // 185000 ms gives 185 s and (185 - 5) / 60 = 3 minutes.
            long dur = song.getDuration() / 1000;
            dur = (dur - (dur % 60)) / 60;
            duration += Long.toString(dur);
            // Seconds are worked out again from the raw duration and padded to two digits, so
            // 185000 ms shows 3:05, and 3725000 ms shows 62:05 because there is no hour field.
            dur = song.getDuration() / 1000;
            dur = dur % 60;
            if (dur < 10)
                duration += ":" + "0" + Long.toString(dur);
            else
                duration += ":" + Long.toString(dur);
            holder.duration.setText(duration);
            holder.title.setTypeface(typeface);
            holder.artist.setTypeface(typeface);
            holder.duration.setTypeface(typeface);
        } catch (Exception e) {
        }
        // The ids are stored after the try, so a failed text bind still leaves the holder pointing
        // at this song.
        holder.songId = song.getId();
        holder.albumId = song.getAlbumId();
        return view;
    }
}
