/*
 * Shows Genre objects as rows, each with the genre's name and its number of songs, in a font
 * loaded once from assets. Each row carries a FolderRow tag whose genreId is rewritten on every
 * bind, so a click handler can look the genre up from a recycled row without reading a stale one.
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
 * Genre rows: name and song count, tagged with a FolderRow holding the genre id.
 */
public class GenreAdapter extends BaseAdapter {
    ArrayList<Genre> genres;
    Context context;
    LayoutInflater inflater;
    Typeface typeface;

    public GenreAdapter(Context context, ArrayList<Genre> theGenres) {
        genres = theGenres;
        this.context = context;
        inflater = LayoutInflater.from(context);
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/ubuntu.ttf");
    }

    @Override
    public int getCount() {
        return genres.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the genres' ids, so a click listener's id argument names the genre.
        return genres.get(position).getId();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.genrelayout, null);
            // Genre rows reuse the FolderRow tag and set only its genreId field.
            view.setTag(new FolderRow());
        }
        Genre genre = genres.get(position);
        TextView name = (TextView) view.findViewById(R.id.txt1);
        TextView count = (TextView) view.findViewById(R.id.txt2);
        name.setText(genre.getName());
        // The count is the size of the genre's song id list. Exactly 1 shows the singular word,
        // and anything else, 0 included, the plural.
        count.setText(genre.getSongCount() + " " + context.getResources().getString(genre.getSongCount() == 1 ? R.string.song : R.string.songs));
        name.setTypeface(typeface);
        count.setTypeface(typeface);
        ((FolderRow) view.getTag()).genreId = genre.getId();
        return view;
    }
}
