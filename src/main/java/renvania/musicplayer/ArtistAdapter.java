/*
 * Shows a list of Artist objects as rows, each with the artist's name and a count such as "3
 * songs", in a font loaded once from assets. A recycled row keeps its SongViewHolder tag, and
 * every bind overwrites that tag's artistName, so a click handler reads the artist from the row
 * and never sees a previous one.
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
 * Artist rows: name and song count, tagged with a SongViewHolder holding the artist's name.
 */
public class ArtistAdapter extends BaseAdapter {
    ArrayList<Artist> artists;
    Context context;
    LayoutInflater inflater;
    Typeface typeface;

    public ArtistAdapter(Context context, ArrayList<Artist> theArtists) {
        artists = theArtists;
        this.context = context;
        inflater = LayoutInflater.from(context);
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/ubuntu.ttf");
    }

    @Override
    public int getCount() {
        return artists.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the artists' ids, not positions.
        return artists.get(position).getId();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.artistlayout, null);
            // Only a newly inflated row gets a holder; a reused row keeps its old holder, which is
            // why the name is written to it on every bind.
            view.setTag(new SongViewHolder());
        }
        Artist artist = artists.get(position);
        TextView name = (TextView) view.findViewById(R.id.txt1);
        TextView count = (TextView) view.findViewById(R.id.txt2);
        name.setText(artist.getName());
        // The word is chosen by count. Exactly 1 takes the singular string and every other count,
        // 0 included, takes the plural: 1 song, 0 songs, 12 songs.
        count.setText(artist.getSongCount() + " " + context.getResources().getString(artist.getSongCount() == 1 ? R.string.song : R.string.songs));
        name.setTypeface(typeface);
        count.setTypeface(typeface);
        ((SongViewHolder) view.getTag()).artistName = artist.getName();
        return view;
    }
}
