/*
 * Adapts a song list to rows that show title and artist with a checkbox, whose checked state is
 * asked of the hosting context, cast to MultiSelect, by song id. Rows are recycled through a
 * SongViewHolder kept in the view's tag, and each bound row records its song and album ids in that
 * holder.
 */
package renvania.musicplayer;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

import renvania.elite.music.R;

public class SelectableSongAdapter extends BaseAdapter {
    ArrayList<Song> songs;
    Context context;
    LayoutInflater inflater;
    Typeface typeface;

    public SelectableSongAdapter(Context context, ArrayList<Song> theSongs) {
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
            view = inflater.inflate(R.layout.songlayout11, null);
            holder = new SongViewHolder();
            holder.title = (TextView) view.findViewById(R.id.txt1);
            holder.artist = (TextView) view.findViewById(R.id.txt2);
            view.setTag(holder);
        } else {
            holder = (SongViewHolder) view.getTag();
        }
        Song song = songs.get(position);
        try {
            holder.title.setText(song.getTitle());
            holder.artist.setText(song.getArtist());
            holder.title.setTypeface(typeface);
            holder.artist.setTypeface(typeface);
        } catch (Exception e) {
        }
        // The checkbox is looked up on every bind instead of being cached. If the context is not a
        // MultiSelect, the cast fails and the checkbox keeps whatever state the recycled row had.
        try {
            ((CheckBox) view.findViewById(R.id.checkbox)).setChecked((((MultiSelect) context).isSelected(song.getId())));
        } catch (Exception e) {
        }
        // The ids are set outside the try blocks, so they match the bound song even when the text
        // or checkbox setup failed.
        holder.songId = song.getId();
        holder.albumId = song.getAlbumId();
        return view;
    }
}
