package renvania.musicplayer;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import renvania.elite.music.R;

/**
 * Rows of the folders inside the one being browsed: the folder's name, the row tagged with a
 * FolderRow holding its full path.
 */
public class FolderAdapter extends BaseAdapter {
    ArrayList<String> folderPaths;
    LayoutInflater inflater;
    Typeface typeface;

    public FolderAdapter(Context context, ArrayList<String> theFolderPaths) {
        folderPaths = theFolderPaths;
        inflater = LayoutInflater.from(context);
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/ubuntu.ttf");
    }

    @Override
    public int getCount() {
        return folderPaths.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.dirlayout, null);
            view.setTag(new FolderRow());
        }
        TextView name = (TextView) view.findViewById(R.id.txt1);
        name.setText(new File(folderPaths.get(position)).getName());
        name.setTypeface(typeface);
        ((FolderRow) view.getTag()).path = folderPaths.get(position);
        return view;
    }
}
