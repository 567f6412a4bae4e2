/*
 * Shows folder path strings as rows with a font loaded once from assets, each row tagged with a
 * FolderRow holding the raw path. Subclasses change what the rows look like by setting the layout
 * field in their constructor and by overriding label(). Folders have no ids, so rows are
 * identified by position.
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
 * Rows of the ignored folders: the path and a remove button, the row tagged with a FolderRow
 * holding the path.
 */
public class IgnoreFolderAdapter extends BaseAdapter {
    ArrayList<String> folders;
    LayoutInflater inflater;
    Typeface typeface;
    /**
     * The row layout; FolderAdapter gives rows that open the folder instead.
     */
    int layout = R.layout.ignorefolderlayout;

    public IgnoreFolderAdapter(Context context, ArrayList<String> theFolders) {
        folders = theFolders;
        inflater = LayoutInflater.from(context);
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/ubuntu.ttf");
    }

    @Override
    public int getCount() {
        return folders.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // With no id of its own, a path's row id is its position, which stays tied to that folder
        // only while the list is left unchanged.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            // The layout field is read when a row is first inflated, so a value a subclass set in
            // its constructor is the one used.
            view = inflater.inflate(layout, null);
            view.setTag(new FolderRow());
        }
        TextView path = (TextView) view.findViewById(R.id.txt1);
        // The visible text goes through label(), which subclasses may shorten, while the tag
        // always receives the unaltered path.
        path.setText(label(folders.get(position)));
        path.setTypeface(typeface);
        ((FolderRow) view.getTag()).path = folders.get(position);
        return view;
    }

    /**
     * The text a row shows for a folder: its whole path.
     */
    String label(String path) {
        return path;
    }
}
