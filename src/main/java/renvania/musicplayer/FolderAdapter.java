/*
 * Reuses IgnoreFolderAdapter's row building and path tag, changing only the layout and showing
 * just the last segment of each path.
 */
package renvania.musicplayer;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

import renvania.elite.music.R;

/**
 * Rows of the folders inside the one being browsed: the folder's name, the row tagged with a
 * FolderRow holding its full path and opening the folder when tapped.
 */
public class FolderAdapter extends IgnoreFolderAdapter {
    public FolderAdapter(Context context, ArrayList<String> theFolderPaths) {
        super(context, theFolderPaths);
        // This runs after super() and before any getView, so every row is inflated from this
        // layout.
        layout = R.layout.dirlayout;
    }

    @Override
    String label(String path) {
        // For example, /storage/Music/Zed shows as Zed, while the row's tag still holds the full
        // path.
        return new File(path).getName();
    }
}
