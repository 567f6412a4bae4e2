/*
 * Shows Folder objects as rows, each with the folder's name and a count such as "1 song", in a
 * font loaded once from assets. Each row is tagged with a FolderRow, and only its path field is
 * written, again on every bind, so a click handler reads the folder of the row it was given even
 * after the row has been recycled.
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
 * Rows of the folders that hold songs: name and song count, tagged with a FolderRow holding the
 * folder's path.
 */
public class FolderAdapter2 extends BaseAdapter {
    ArrayList<Folder> folders;
    Context context;
    LayoutInflater inflater;
    Typeface typeface;

    public FolderAdapter2(Context context, ArrayList<Folder> theFolders) {
        folders = theFolders;
        this.context = context;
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
        // Row ids come from the folders' own ids, not from their positions in the list.
        return folders.get(position).getId();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.folderlayout, null);
            // A reused row keeps this FolderRow, so the path must be rewritten on each bind below.
            view.setTag(new FolderRow());
        }
        Folder folder = folders.get(position);
        TextView name = (TextView) view.findViewById(R.id.txt1);
        TextView count = (TextView) view.findViewById(R.id.txt2);
        name.setText(folder.getName());
        // Exactly 1 uses the singular string and any other count, 0 included, the plural: 1 song,
        // 5 songs.
        count.setText(folder.getSongCount() + " " + context.getResources().getString(folder.getSongCount() == 1 ? R.string.song : R.string.songs));
        name.setTypeface(typeface);
        count.setTypeface(typeface);
        ((FolderRow) view.getTag()).path = folder.getPath();
        return view;
    }
}
