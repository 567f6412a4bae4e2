/*
 * Fields that a recycled app cell carries: its two views, the icon resource and the app's package
 * name.
 */
package renvania.musicplayer;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Tag of a cell of the About screen's app grid (ImageListAdapter).
 */
class AppInfo {
    TextView label;
    ImageView icon;
    int iconRes;
    String packageName;
}
