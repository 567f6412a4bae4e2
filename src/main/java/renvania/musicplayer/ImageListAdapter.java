/*
 * Feeds a list of AppItem rows to an Android list view, inflating one row layout and reusing it
 * through an AppInfo holder stored as the view's tag. Each row shows the item's label in a font
 * loaded once from assets, beside the item's icon resource.
 */
package renvania.musicplayer;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import renvania.elite.music.R;

public class ImageListAdapter extends BaseAdapter {
    ArrayList<AppItem> items;
    Context context;
    LayoutInflater inflater;
    Typeface typeface;

    public ImageListAdapter(Context context, ArrayList<AppItem> theItems) {
        items = theItems;
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        typeface = Typeface.createFromAsset(this.context.getAssets(), "fonts/ubuntu.ttf");
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        // The row id is the item's icon resource id, so two items with the same icon share an id;
        // positions outside the list give -1.
        if (arg0 >= 0 && arg0 < items.size())
            return items.get(arg0).getIconRes();
        else
            return -1;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        AppInfo viewHolder;
        // A null view means no recycled row is offered, so one is inflated and its holder
        // attached; otherwise the holder kept in the tag is reused, which avoids repeating the
        // view lookups.
        if (view == null) {
            view = inflater.inflate(R.layout.my_app_layout, null);
            viewHolder = new AppInfo();
            viewHolder.label = (TextView) view.findViewById(R.id.txt1);
            viewHolder.icon = (ImageView) view.findViewById(R.id.img1);
            view.setTag(viewHolder);
        } else {
            viewHolder = (AppInfo) view.getTag();
        }
        AppItem item = items.get(position);
        // A failure while filling the row is swallowed, and the row is returned filled only as far
        // as the fill got.
        try {
            viewHolder.label.setText(item.getLabel());
            viewHolder.iconRes = item.getIconRes();
            viewHolder.packageName = item.getPackageName();
            viewHolder.label.setTypeface(typeface);
            viewHolder.icon.setImageResource(item.getIconRes());
        } catch (Exception e) {
        }
        return view;
    }
}
