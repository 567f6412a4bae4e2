/*
 * Shows a list of Album objects as grid cells, each with the album's name and artist in a font
 * read from the app's assets. Cells are recycled. A new cell gets an AlbumHolder tag once, and
 * every bind rewrites that tag's album id, so a click handler can learn the album from the view
 * alone.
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
 * Album grid cells: name and artist, tagged with an AlbumHolder holding the album id.
 */
public class AlbumAdapter extends BaseAdapter {
    ArrayList<Album> albums;
    LayoutInflater inflater;
    Typeface typeface;

    public AlbumAdapter(Context context, ArrayList<Album> theAlbums) {
        albums = theAlbums;
        inflater = LayoutInflater.from(context);
        // The font file is read once per adapter and then shared by every cell, rather than read
        // again on each getView.
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/ubuntu.ttf");
    }

    @Override
    public int getCount() {
        return albums.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the albums' own ids, so the id a list click listener receives names the
        // album directly.
        return albums.get(position).getId();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.albumlayout, null);
            // A recycled view keeps the holder it got here, so the bind below must overwrite
            // albumId every time or the cell would report the previous album.
            view.setTag(new AlbumHolder());
        }
        Album album = albums.get(position);
        TextView name = (TextView) view.findViewById(R.id.txt1);
        TextView artist = (TextView) view.findViewById(R.id.txt2);
        name.setText(album.getName());
        artist.setText(album.getArtist());
        name.setTypeface(typeface);
        artist.setTypeface(typeface);
        ((AlbumHolder) view.getTag()).albumId = album.getId();
        return view;
    }
}
