/*
 * Shows a list of Song objects as rows with title, artist and a minutes:seconds duration. getView
 * inflates songlayout5 only for a new row, caches three text views in a SongViewHolder set as the
 * row's tag, and refills them per position. Song id and position are copied into the holder after
 * the text, and getItemId maps a position to the song's id. The typeface is loaded from assets
 * once in the constructor and shared by every row.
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

public class SongAdapter4 extends BaseAdapter{
	 
	 //member variables
	 ArrayList<Song> songs; 
	 Context context;
     LayoutInflater inflater;
     Typeface typeface;
	
	 public SongAdapter4 (Context c, ArrayList<Song>s){
		 songs = s;
		 context = c;
		 inflater = LayoutInflater.from(context);
		 typeface = Typeface.createFromAsset(context.getAssets(), "fonts/ubuntu.ttf");
	 }
	 
	@Override
	public int getCount() {
		return songs.size();
		
	}

	@Override
	public Object getItem(int position) {
		
		return null;
	}

	@Override
	public long getItemId(int id) {
	     // Positions outside the list return -1 rather than throwing.
	     if (id>=0&&id<songs.size())
	     {return songs.get(id).getId();}
	   else return -1;
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		  SongViewHolder viewHolder;
		  
		  if (convertView == null) {
			convertView= inflater.inflate(R.layout.songlayout5,null);
			viewHolder = new SongViewHolder();
				viewHolder.title = (TextView)convertView.findViewById(R.id.txt1);
				viewHolder.artist = (TextView)convertView.findViewById(R.id.txt2);
				
				viewHolder.duration = (TextView)convertView.findViewById(R.id.txt4);
			
					
			convertView.setTag(viewHolder);
		  } else{
			  viewHolder = (SongViewHolder) convertView.getTag();
		  }
		  
		  Song current = songs.get(position);
		  try {
			  
			  viewHolder.title.setText(current.getTitle());  viewHolder.artist.setText(current.getArtist());
			  
			  //FORMATED DURATION
			  
			  long duration =  (current.getDuration()/1000L); 
			  long minute = duration/60;
			  long sec = duration%60;
			  String d;
			  
			  // Seconds below ten get a leading zero, so 3 and 5 give "3:05" rather than "3:5",
			  // while minutes stay unpadded.
			  if (sec<10)
			  { d=Long.toString(minute)+":"+"0"+Long.toString(sec);}
			  else 
			  { d=Long.toString(minute)+":"+Long.toString(sec);}
			  viewHolder.duration.setText(d);
			  
			       //Setting the fonts 
					  viewHolder.title.setTypeface(typeface);
					  viewHolder.artist.setTypeface(typeface);
					   viewHolder.duration.setTypeface(typeface);
					 
		  }
		 
		  catch (Exception ex)
		  {  }
		  
		  // These lines run outside the try, so the holder gets this song's id even when setting
		  // the text fails.
		  viewHolder.songId = current.getId();
		  // The value comes from the Song itself, not from the adapter position passed in.
		  viewHolder.position = current.getPosition();
		  
		  return convertView;
		  
	 }
}
