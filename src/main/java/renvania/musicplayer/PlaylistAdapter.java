/*
 * Shows a list of Playlist objects as rows, each with the playlist name and a song count such as
 * "1" or "12" followed by the song or songs string. getView inflates playlistlayout only when no
 * recycled row is passed in, keeps its two text views in a PlaylistViewHolder stored as the row's
 * tag, then refills them for the given position. The typeface is loaded from assets once in the
 * constructor and shared by every row.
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

public class PlaylistAdapter extends BaseAdapter{
	 
	 Context context;
	 ArrayList<Playlist> playlists; 
     LayoutInflater inflater;
     Typeface typeface;
	 
	 
	 public PlaylistAdapter (Context c, ArrayList<Playlist>s){
		 playlists = s;
		 context = c;
		 inflater = LayoutInflater.from(context);
		 typeface = Typeface.createFromAsset(context.getAssets(), "fonts/ubuntu.ttf");
	 }
	 
	@Override
	public int getCount() {
		return playlists.size();
		
	}

	@Override
	public Object getItem(int position) {
		
		return null;
	}

	@Override
	public long getItemId(int id) {
		// Positions outside the list give -1 instead of throwing, e.g. position 3 in a list of
		// three playlists.
		if (id>=0&&id<playlists.size())
	     {return playlists.get(id).getId();}
	   else return -1;
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		  PlaylistViewHolder viewHolder;
		  
		  // A non-null convertView is a recycled row whose tag already holds the holder made here,
		  // so lookups happen once per row.
		  if (convertView == null) {
			convertView= inflater.inflate(R.layout.playlistlayout,null);
			viewHolder = new PlaylistViewHolder();
			viewHolder.nameView = (TextView)convertView.findViewById(R.id.txt1);
				viewHolder.countView = (TextView)convertView.findViewById(R.id.txt2);
					
					
			convertView.setTag(viewHolder);
		  } else{
			  viewHolder = (PlaylistViewHolder) convertView.getTag();
		  }
		  
		  Playlist current = playlists.get(position);
		  // Any exception while filling the text is swallowed, so a recycled row can keep its
		  // previous text.
		  try {
			  viewHolder.nameView.setText(current.getName());
			  
			  String pCount = Integer.toString(current.getSongCount());
			  
			  // Exactly one song picks the singular string, and every other count, zero included,
			  // takes the plural one.
			  if (current.getSongCount()==1)
				  pCount+=" "+context.getResources().getString(R.string.song)+"";
			  else 
				  pCount+=" "+context.getResources().getString(R.string.songs)+""; 
			  
			  viewHolder.countView.setText(pCount );
			  
			   //Setting the fonts 
			  viewHolder.nameView.setTypeface(typeface);
			  viewHolder.countView.setTypeface(typeface);
			  
		  }
		  catch (Exception ex)
		  {  }
		  
		  // Set outside the try so the holder always gets this row's id and art id, even if filling
		  // the text fails.
		  viewHolder.playlistId = current.getId();
		  viewHolder.artId =current.getArtId();
		  
		  return convertView;
	 }

}
