/*
 * Shows the songs of one playlist in a one-page ViewPager, using the bound MainService for all
 * data and playback. onStart starts and binds the service. Once it connects, the "playlistid"
 * intent extra picks the playlist, its art fills the header image, and refreshSongList builds the
 * list from the service's full library, orders it by the service's playlist sort preference, and
 * gives the id array back to the service when this playlist is the current play source. Row taps,
 * the row menu button and long presses all lead to shared helpers for play, play next, remove,
 * favourite, ringtone, share, details and delete. A 100 ms timer polls the service on the main
 * thread to follow play state and the current track's art.
 */
package renvania.musicplayer;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

import renvania.elite.music.R;

public class Playlists2 extends android.support.v7.app.AppCompatActivity{
	LayoutInflater inflater;
	/**
	 * Inflated in onCreate, not found in the activity layout. It is the pager's only page, and
	 * refreshSongList gives it a new adapter on each refresh.
	 */
	ListView listView;
	TextView headerText;
	LinearLayout rootLayout;
	SongAdapter4 songAdapter;
	/**
	 * Scheduled every 100 ms on timer. It only posts work to handler, so the service and views are
	 * used on the main thread.
	 */
	TimerTask refreshTask;
	/**
	 * Art that the timer decodes for the current track at half size, or null when nothing decodes.
	 */
	Bitmap albumArt;
	Playlist playlist;

	ViewPager viewPager;
	PlaylistPagerAdapter pagerAdapter;

	/**
	 * playlistTitle is the playlist name plus " (Playlist)". It is the service source name that
	 * shows whether this playlist already feeds the queue. It stays null until the first refresh.
	 * applyTheme overwrites themeName before any use.
	 */
	String playlistTitle, themeName = "first";
	/**
	 * Stays -1 until the service connects and reads the "playlistid" extra, whose own default is
	 * also -1.
	 */
	long playlistId = -1;
	/**
	 * allSongs is the whole library in title order. playlistSongs is the subset in this playlist,
	 * in display order.
	 */
	ArrayList<Song> allSongs, playlistSongs;
	/**
	 * One entry per song added to playlistSongs: that song's stored playlist position. Only the
	 * default position sort uses it.
	 */
	ArrayList<Integer> songOrder;
	/**
	 * Ids of playlistSongs in display order. This array becomes the service queue, so playback
	 * follows the on-screen order.
	 */
	long[] playlistSongIds;
	SharedPreferences themePrefs,settingsPrefs;
	SharedPreferences.Editor prefsEditor;

	MainService service;
	/**
	 * Set true only after onServiceConnected has loaded the art and the list. Cleared on
	 * disconnect and in onStop. Actions that need the service check it first.
	 */
	boolean serviceBound = false;
	Intent serviceIntent,playerIntent;
	Timer timer;
	Handler handler;
	/**
	 * The timer keeps these values up to date. playSong and plsongclicked also use isPlaying and
	 * playingStream to decide whether a tapped song must be restarted.
	 */
	boolean isPlaying = false;
	boolean playingStream=false;
	long currentSongId = -1;
	Uri currentUri;
	/**
	 * Holds the list's scroll state while refreshSongList swaps adapters.
	 */
	Parcelable listScrollState = null;
	ImageView artImageView;
	boolean artLoaded = false;
	int sortIndex=0;
	/**
	 * Read from the "keepscreenon" entry in mysettings, default false.
	 */
	boolean keepScreenOn=false;


	//Sets interface for service
	private ServiceConnection serviceConnection = new ServiceConnection() {

		// Once bound, reads the playlist id passed in the intent, loads full-size art keyed by the
		// playlist's art id (an album id of one of its songs), and falls back to albumart1 when
		// nothing decodes.
		@Override
		public void onServiceConnected(ComponentName name, IBinder arg1) {
			// Binds to service
			try{
				// If this cast or anything after it fails, the exception is swallowed. Each later
				// use of service sits in its own try block.
				MainService.LocalBinder binder = (MainService.LocalBinder) arg1;
				service =  binder.getService();
			}catch(Exception e){}
			try{
				playlistId = getIntent().getLongExtra("playlistid",-1);
			}catch(Exception e){}
			try{
				// Any exception here, including one from the playlist lookup, reaches the outer
				// catch and leaves the image as the layout set it.
				Uri ART_CONTENT_URI = Uri.parse("content://media/external/audio/albumart");
				ContentResolver res = getContentResolver();
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 1;
				Uri artUri = ContentUris.withAppendedId(ART_CONTENT_URI, service.findPlaylist(playlistId).getArtId());
				InputStream inputStream = null;
				Bitmap B=null;

				try {
					inputStream = res.openInputStream(artUri);
					B = BitmapFactory.decodeStream(inputStream, null, options);
					inputStream.close();
				}catch (Exception f){
					B = null;
				}

				if(B == null)
					artImageView.setImageDrawable(getResources().getDrawable(R.drawable.albumart1));
				else
					artImageView.setImageBitmap(B);
			}catch(Exception e){}

			// The list is built before serviceBound turns true, so the bound-checked menu actions
			// are still ignored during this first refresh.
			refreshSongList();
			serviceBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// service keeps its last reference. Callers check serviceBound instead.
			serviceBound = false;
		}

	};





	/**
	 * Takes a View so it can act as a click handler. Otherwise it does the same as openPlayer.
	 */
	public void bottomClicked(View v){
		try{
			playerIntent = new Intent(getApplicationContext(), PlayerActivity.class);
			try{
				playerIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			}catch (Exception e){}
			startActivity(playerIntent);
		}catch(Exception e){}
	}

	public void openPlayer() {
		//opens player activity
		try{
			playerIntent = new Intent(getApplicationContext(), PlayerActivity.class);
			try{
				// No launch animation, to match the zero-transition exit set in onPause.
				playerIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			}catch (Exception e){}
			startActivity(playerIntent);
		}catch(Exception e){}
	}

	/**
	 * Expects v to sit directly inside a row view whose tag is a SongViewHolder. The long-press
	 * handler in onCreate reads the tag from the row itself.
	 */
	public void openMenu(View v){
		//opens the menu in each list item
		try{
			PopupMenu popupMenu = new PopupMenu(Playlists2.this,v);
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.popupmenu4, popupMenu.getMenu());
			popupMenu.show();
			SongViewHolder viewHolder=(SongViewHolder) ((View) v.getParent()).getTag();
			// Captured as final so the listener acts on this row's song whatever happens to the
			// row view later.
			final long songId = viewHolder.songId;

			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					try{
						if(item.getItemId() == R.id.play){
							playSong(songId);
						}else if(item.getItemId() == R.id.playnext){
							playNext(songId);
						}else if(item.getItemId() == R.id.remfromplaylist){
							// Only removal and favourites check serviceBound here. deleteSong
							// checks it when confirmed, and ringtone, share and details need no
							// service.
							if(serviceBound) {
								service.removeSongFromPlaylist(songId,playlistId);
								refreshSongList();
							}
						}else if(item.getItemId() == R.id.addtofav){
							if(serviceBound)
								service.addFavourite(songId);
							Toast.makeText(getApplicationContext(),getResources().getString(R.string.addedtofav),Toast.LENGTH_SHORT).show();
						}else if(item.getItemId() == R.id.setring){
							setAsRingtone(songId);
						}else if(item.getItemId() == R.id.share){
							shareSong(songId);
						}else if(item.getItemId() == R.id.details){
							showSongDetails(songId);
						}else if(item.getItemId() == R.id.delete){
							deleteSong(songId);
						}
					}catch(Exception e){}
					// Returning false reports the item as not consumed by this listener.
					return false;
				}
			});
		}catch(Exception e){}
	}

	/**
	 * The tag of the tapped row must be a SongViewHolder. The queue is replaced only when the
	 * service's source name differs from playlistTitle, so tapping inside the playlist that is
	 * already the source keeps the service's queue as it is.
	 */
	public void plsongclicked(View v){
		//plays the clicked playlist song
		try{
			if(serviceBound){

				try{
					if(!service.getSourceName().equals(playlistTitle)){
						service.setQueue(playlistSongIds);
						service.setSourceName(playlistTitle);
					}
				}catch(Exception e){}
				try{
					// Playback restarts unless that same library song is already playing. For
					// example, tapping the current song while it is paused calls playSong again.
					if(service.getCurrentSongId() != ((SongViewHolder)v.getTag()).songId || !isPlaying || playingStream){
						service.playSong(((SongViewHolder)v.getTag()).songId);
					}
				}catch(Exception e){}
				openPlayer();
			}
		}catch(Exception e){}
	}

	/**
	 * Hands the song to the service as the pending song. The toast appears only while bound.
	 */
	public void playNext(long songId){
		//tells music service to play song next
		try{
			if(serviceBound){
				service.setPendingSong(songId);
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.willbeplayednext), Toast.LENGTH_SHORT).show();
			}
		}catch(Exception e){}
	}

	/**
	 * Unlike plsongclicked, this always replaces the queue and source name with this playlist's,
	 * even when it is already the source.
	 */
	public void playSong(long songId){
		//plays the clicked on song
		try{
			if(serviceBound){
				service.setQueue(playlistSongIds);
				service.setSourceName(playlistTitle);
				if(service.getCurrentSongId() != songId || !isPlaying || playingStream){
					service.playSong(songId);
				}
				openPlayer();
			}
		}catch(Exception e){}
	}

	public void setAsRingtone(long songId){
		//sets the clicked on song as ringtone
		try{
			// The song is named by its MediaStore content URI, built from its id.
			RingtoneManager.setActualDefaultRingtoneUri(Playlists2.this, RingtoneManager.TYPE_RINGTONE,
					ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId));
			Toast.makeText(getApplicationContext(),getResources().getString(R.string.ringtoneset), Toast.LENGTH_SHORT).show();
		}catch(Exception e){
			// On API 23 and up, writing system settings needs a permission the user grants on a
			// settings screen. When it is missing, that screen opens for this package. Below 23,
			// or when the permission is already granted, the failure is ignored.
			try{
				if (Build.VERSION.SDK_INT >= 23){
					if (Settings.System.canWrite(this)){}
					else{
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.writesettingspermissionrequired),
								Toast.LENGTH_LONG).show();
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:renvania.elite.music"));
						startActivity(intent);
					}
				}
			}catch(Exception f){}
		}
	}

	public void shareSong(long songId){
		//shares the clicked on song
		try{
			Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);

			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.setType("audio/*");
			shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
			startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.sharesong)));
		}catch(Exception e){}
	}

	/**
	 * Finds the song by id in allSongs, so it does nothing if the list is not loaded or the song
	 * is gone. Otherwise it fills detailslayout with tag, file and format values and shows it in a
	 * dialog.
	 */
	public void showSongDetails(long songId){
		try{
			Song currentSong = null;
			boolean sFound = false;
			for(int i=0;i<allSongs.size();i++){
				if(allSongs.get(i).getId() == songId){
					sFound = true;
					currentSong = allSongs.get(i);
					break;
				}
			}
			if(!sFound)
				return;

			LinearLayout InflatedLayout = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.detailslayout, null);
			TextView SName, SAlbum, SArtist, SDur, SRate, SChnls, SBrate, SFname, SDir, SSize;
			SName = (TextView)InflatedLayout.findViewById(R.id.name);
			SAlbum = (TextView)InflatedLayout.findViewById(R.id.album);
			SArtist = (TextView)InflatedLayout.findViewById(R.id.artist);
			SDur = (TextView)InflatedLayout.findViewById(R.id.dur);
			SRate = (TextView)InflatedLayout.findViewById(R.id.samplerate);
			SChnls = (TextView)InflatedLayout.findViewById(R.id.chnls);
			SBrate = (TextView)InflatedLayout.findViewById(R.id.bitrate);
			SFname = (TextView)InflatedLayout.findViewById(R.id.file);
			SDir = (TextView)InflatedLayout.findViewById(R.id.dir);
			SSize = (TextView)InflatedLayout.findViewById(R.id.size);

			// Duration is in milliseconds. For example, 185000 ms gives 185 s, that is 3 min 5 s,
			// shown as 3:05 because seconds under 10 get a leading zero.
			long currSec = currentSong.getDuration()/1000;
			long currMin = currSec/60;
			currSec = currSec % 60;
			String songDuration = "";
			if(currSec < 10)
				songDuration = Long.toString(currMin) + ":0" + Long.toString(currSec);
			else
				songDuration = Long.toString(currMin) + ":" + Long.toString(currSec);

			SName.setText(currentSong.getTitle());
			SAlbum.setText(currentSong.getAlbum());
			SArtist.setText(currentSong.getArtist());
			SDur.setText(songDuration);

			File f = new File(currentSong.getPath());
			long size = f.length();
			// Size in MB with one decimal, truncated, since 104_857 bytes is about a tenth of
			// 1048576. For example, 5,000,000 bytes gives 47 tenths, shown as 4.7 MB.
			String songSize = Float.toString(((int) (size / 104_857) / 10f)) + " MB";
			SFname.setText(f.getName());
			SDir.setText(f.getParent());
			SSize.setText(songSize);

			MediaExtractor mex = new MediaExtractor();
			String path = currentSong.getPath();
			try {
				// If setDataSource fails, getTrackFormat below throws too and mf stays null. Each
				// getInteger then fails in its own try, leaving 0.
				mex.setDataSource(path);
			} catch (Exception exc) {}
			MediaFormat mf = null;
			// Only track 0 is read for the sample rate and channel count.
			try { mf = mex.getTrackFormat(0); } catch (Exception e) {}
			mex.release();
			int bitRate = 0, sampleRate=0,chnls=0;
			try{
				sampleRate = mf.getInteger(MediaFormat.KEY_SAMPLE_RATE);
			}catch(Exception e){}
			try{
				chnls = mf.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
			}catch(Exception e){}
			try{
				// Average bit rate from file size and duration: bytes times 8, divided by seconds,
				// divided by 1024. For example, 5,000,000 bytes over 185000 ms gives
				// 40,000,000,000 / 189,440,000 = 211 kbps. A zero duration throws
				// ArithmeticException and leaves 0.
				bitRate = (int) ((8000 * size) / (currentSong.getDuration() * 1024));
			}catch(Exception e){}

			SRate.setText(Integer.toString(sampleRate) + " Hz");
			SBrate.setText(Integer.toString(bitRate)+" kbps");
			SChnls.setText(Integer.toString(chnls));

			android.support.v7.app.AlertDialog.Builder alert= new android.support.v7.app.AlertDialog.Builder(this);
			alert.setTitle(getResources().getString(R.string.details));
			alert.setView(InflatedLayout);
			alert.show();
		}catch(Exception e){}
	}

	/**
	 * Nothing is deleted until the positive button is pressed while bound. The list is then
	 * rebuilt from the service.
	 */
	public void deleteSong(final long songId){
		//deletes the selected song
		try{
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.deletesong));
			builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if(serviceBound){
						service.deleteSong(songId);
						refreshSongList();
					}
					// cancel closes the dialog in both buttons.
					dialog.cancel();
				}
			});
			builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			builder.show();
		}catch(Exception e){}
	}

	/**
	 * Rebuilds all derived state in this order: library, playlist subset, sort, id array, adapter,
	 * service queue, header. Each stage has its own try, so a later stage works with whatever the
	 * earlier ones left, which may be values from the previous refresh.
	 */
	public void refreshSongList(){
		try{
			// Saved before the adapter is replaced, because a new adapter resets the scroll
			// position. It is restored at the end.
			listScrollState = listView.onSaveInstanceState();
		}catch(Exception e){}

		try{
			//gets all songs from music service and sort by title
			allSongs = service.getSongs();

			Collections.sort(allSongs, new Comparator<Song>() {

				@Override
				public int compare(Song a, Song b) {
					// Title order, made case-insensitive by comparing upper-cased strings.
					return a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase());
				}
			});
		}catch(Exception e){}

		try{
			//gets playlist from music service
			playlist = service.findPlaylist(playlistId);

			songOrder = new ArrayList<Integer>();

			//creates an arraylist from selected playlist
			playlistSongs = new ArrayList<Song>();
			// Keeps the playlist's own id order. Ids with no match in allSongs are dropped with
			// their positions, and a repeated id adds the song once per occurrence.
			for(int i=0;i<playlist.getSongIds().size();i++){
				for(int k=0;k<allSongs.size();k++){
					if(playlist.getSongIds().get(i) == allSongs.get(k).getId()){
						playlistSongs.add(allSongs.get(k));
						// songOrder grows only together with playlistSongs, so both lists share
						// indexes. The value comes from the playlist's index i, not from this
						// list's index.
						songOrder.add(playlist.getPositions().get(i));
						break;
					}
				}
			}

			//Sorts playlist by the service's sort preference
			String sortPreference="";
			try{
				// If this call fails, sortPreference stays empty and the default position sort
				// runs.
				sortPreference=service.getSortPlaylistSongs();
			}catch(Exception e){}
			if(sortPreference.equals("name")){
				//sort by name
				Collections.sort(playlistSongs, new Comparator<Song>() {
					@Override
					public int compare(Song a, Song b) {
						return a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase());
					}
				});
			}else if(sortPreference.equals("date")){
				//sort by date
				Collections.sort(playlistSongs, new Comparator<Song>() {
					@Override
					public int compare(Song a, Song b) {
						// Newest first: the result is positive when b was added later than a.
						return (int)(b.getDateAdded() - a.getDateAdded());
					}
				});
			}else if(sortPreference.equals("album")){
				//sort by album
				Collections.sort(playlistSongs, new Comparator<Song>() {
					@Override
					public int compare(Song a, Song b) {
						return a.getAlbum().toUpperCase().compareTo(b.getAlbum().toUpperCase());
					}
				});
			}else if(sortPreference.equals("artist")){
				//sort by artist
				Collections.sort(playlistSongs, new Comparator<Song>() {
					@Override
					public int compare(Song a, Song b) {
						return a.getArtist().toUpperCase().compareTo(b.getArtist().toUpperCase());
					}
				});
			}else{
				//sort by positions
				int positions[] = new int[songOrder.size()];
				for(int l=0;l<songOrder.size();l++){
					positions[l] = songOrder.get(l);
				}
				// The bubble sort swaps positions and playlistSongs in step, so each position
				// stays paired with the song at the same index.
				for(int a=0;a<playlistSongs.size();a++){
					// Each outer pass carries the largest remaining position to the end, and n
					// passes are enough for n songs. For example, positions [2,0,1] become [0,1,2]
					// in the first pass, and the songs move with them.
					for(int b=0;b<playlistSongs.size()-1;b++){
						if(positions[b] > positions[b+1]){
							int temp = positions[b];
							positions[b] = positions[b+1];
							positions[b+1] = temp;

							Song songTemp = playlistSongs.get(b);
							playlistSongs.set(b, playlistSongs.get(b+1));
							playlistSongs.set(b+1, songTemp);
						}
					}
				}
			}
		}catch(Exception e){}

		//copies ids from the playlist
		try{
			// If playlistSongs was never built, size() throws here and playlistSongIds keeps its
			// previous value.
			playlistSongIds = new long[playlistSongs.size()];
			for(int i=0;i<playlistSongs.size();i++){
				playlistSongIds[i] = playlistSongs.get(i).getId();
			}
		}catch(Exception e){}

		//sets list adapter for list view
		try{
			// A new adapter on each refresh, shown in the list view that the pager holds as its
			// only page.
			songAdapter = new SongAdapter4(this, playlistSongs);
			listView.setAdapter(songAdapter);
		}catch(Exception e){}

		//refreshes if current playlist is playing
		try{
			// Recomputed on each refresh, so a renamed playlist gets a new source name. When the
			// service's source matches, its queue is replaced so playback sees added, removed or
			// reordered songs.
			playlistTitle = playlist.getName() + " (Playlist)";
			if(service.getSourceName().equals(playlistTitle)){
				service.setQueue(playlistSongIds);
			}
		}catch(Exception e){}

		//refreshes header
		try{
			String songsText = Integer.toString(playlistSongs.size());
			if(playlistSongs.size() == 1){
				songsText = songsText + " " + getResources().getString(R.string.song);
			}else{
				songsText = songsText + " " + getResources().getString(R.string.songs);
			}
			headerText.setText(playlist.getName());
		}catch(Exception e){}

		//restore scroll position
		try{
			listView.onRestoreInstanceState(listScrollState);
		}catch(Exception e){}
	}

	/**
	 * Reads "theme" from themesettings, default "five", and sets the root background. "fourth"
	 * uses customwall.png in the .elite folder on external storage and changes nothing if that
	 * file is missing. Any unknown value, including "first", falls back to z1bk.
	 */
	public void applyTheme(){
		try{
			themeName = themePrefs.getString("theme","five");
			if(themeName.equals("second")){
				rootLayout.setBackground(getResources().getDrawable(R.drawable.z2bk));
			}else if(themeName.equals("fourth")){
				File imgFile = new  File(Environment.getExternalStorageDirectory().toString()+"/.elite/customwall.png");
				if(imgFile.exists()){
					Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
					Drawable bDrawable=new BitmapDrawable(bitmap);
					rootLayout.setBackground(bDrawable);
				}
			}else if(themeName.equals("five")){
				rootLayout.setBackground(getResources().getDrawable(R.drawable.z5bk));
			}else if(themeName.equals("six")){
				rootLayout.setBackground(getResources().getDrawable(R.drawable.z6bk));
			}else if(themeName.equals("seven")){
				rootLayout.setBackground(getResources().getDrawable(R.drawable.z7bk));
			}else if(themeName.equals("eight")){
				rootLayout.setBackground(getResources().getDrawable(R.drawable.z8bk));
			}else if(themeName.equals("nine")){
				rootLayout.setBackground(getResources().getDrawable(R.drawable.z9bk));
			}else if(themeName.equals("ten")){
				rootLayout.setBackground(getResources().getDrawable(R.drawable.z10bk));
			}else{
				rootLayout.setBackground(getResources().getDrawable(R.drawable.z1bk));
			}
		}catch(Exception e){}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * themePrefs must be set here, before onResume calls applyTheme. The timer started here runs
	 * until onDestroy.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_playlists2);

		try{
			// Gives the timer's first comparison a non-null URI, and it is also the value the
			// timer tests for when choosing how to load art.
			currentUri = Uri.parse("one://one");
		}catch(Exception e){}

		rootLayout  = (LinearLayout)findViewById(R.id.root);
		artImageView = (ImageView)findViewById(R.id.img1);

		//inflates the list view shown in the pager
		inflater  = LayoutInflater.from(Playlists2.this);
		// listView is not in the activity layout. The pager adapter adds it as its single page.
		listView = (ListView) inflater.inflate(R.layout.listview, null);

		//sets up the viewpager and its adapter
		viewPager = (ViewPager)findViewById(R.id.viewpager);
		viewPager.setPageTransformer(true, new PageTransformer());

		pagerAdapter = new Playlists2.PlaylistPagerAdapter();
		viewPager.setAdapter(pagerAdapter);

		//gets theme
		try{
			themePrefs = getApplicationContext().getSharedPreferences("themesettings",MODE_PRIVATE);
			settingsPrefs = getApplicationContext().getSharedPreferences("mysettings",MODE_PRIVATE);
			prefsEditor = settingsPrefs.edit();
			// Read here and applied once below. A change to the setting shows only when the
			// activity is created again.
			keepScreenOn=settingsPrefs.getBoolean("keepscreenon",false);
		}catch(Exception e){}

		//applies keepscreenon setting
		try{
			if(keepScreenOn)
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}catch(Exception e){}

		headerText = (TextView)findViewById(R.id.headertxt);

		//sets long click listener to show options menu
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View v, int position, long id) {
				try{
					PopupMenu popupMenu = new PopupMenu(Playlists2.this,v);
					MenuInflater inflater = getMenuInflater();
					inflater.inflate(R.menu.popupmenu4, popupMenu.getMenu());
					popupMenu.show();
					// Here v is the row itself, so its tag is read directly, unlike openMenu. The
					// menu and actions are the same as openMenu's.
					SongViewHolder viewHolder=(SongViewHolder) v.getTag();
					final long songId = viewHolder.songId;

					popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							try{
								if(item.getItemId() == R.id.play){
									playSong(songId);
								}else if(item.getItemId() == R.id.playnext){
									playNext(songId);
								}else if(item.getItemId() == R.id.remfromplaylist){
									if(serviceBound) {
										service.removeSongFromPlaylist(songId,playlistId);
										refreshSongList();
									}
								}else if(item.getItemId() == R.id.addtofav){
									if(serviceBound)
										service.addFavourite(songId);
									Toast.makeText(getApplicationContext(),getResources().getString(R.string.addedtofav),Toast.LENGTH_SHORT).show();
								}else if(item.getItemId() == R.id.setring){
									setAsRingtone(songId);
								}else if(item.getItemId() == R.id.share){
									shareSong(songId);
								}else if(item.getItemId() == R.id.details){
									showSongDetails(songId);
								}else if(item.getItemId() == R.id.delete){
									deleteSong(songId);
								}
							}catch(Exception e){}
							return false;
						}
					});
				}catch(Exception e){}
				return false;
			}
		});

		//starts timer to track the current song
		timer= new Timer();
		handler = new Handler();
		refreshTask=new TimerTask() {

			@Override
			public void run() {

				// TimerTask runs on the Timer's own thread. Posting to handler, which was created
				// on the main thread, moves every service read and view update there.
				handler.post(new Runnable() {

					@Override
					public void run() {
						//executes every 100 ms

						//tracks playback state changes
						if(serviceBound){
							try{
								if(isPlaying != service.isPlaying()){
									isPlaying = service.isPlaying();
									if(isPlaying){
									}else{
									}
								}
							}catch(Exception e){}

							//tracks current track changes
							try{
								// A new song id or a new stream URI string counts as a track
								// change and reloads the art.
								if(currentSongId != service.getCurrentSongId() || !currentUri.toString().equals(service.getStreamUri().toString())){
									artLoaded = false;
									currentSongId = service.getCurrentSongId();
									currentUri = service.getStreamUri();
									playingStream = service.isPlayingStream();
									if(currentUri.toString().equals("one://one")){
										//decodes albumart
										Uri ART_CONTENT_URI = Uri.parse("content://media/external/audio/albumart");
										ContentResolver res = getContentResolver();
										BitmapFactory.Options options = new BitmapFactory.Options();
										// inSampleSize 2 decodes at half width and height, a
										// quarter of the pixels.
										options.inSampleSize = 2;
										Uri artUri = ContentUris.withAppendedId(ART_CONTENT_URI, service.getAlbumArtId());
										InputStream inputStream = null;
										try {
											inputStream = res.openInputStream(artUri);
											albumArt = BitmapFactory.decodeStream(inputStream, null, options);
											inputStream.close();
										}catch (Exception f){
											albumArt = null;
										}

										if(albumArt == null){
										}else{
										}
										return;
									}else if(currentUri.getScheme().equals("content")){
										//decodes albumart
										try{
											Uri ART_CONTENT_URI = Uri.parse("content://media/external/audio/albumart");
											ContentResolver res = getContentResolver();
											BitmapFactory.Options options = new BitmapFactory.Options();
											options.inSampleSize = 2;
											// For content URIs, the MediaStore art lookup uses the
											// service's album id.
											Uri artUri = ContentUris.withAppendedId(ART_CONTENT_URI, service.getAlbumId());
											InputStream inputStream = null;
											try {
												inputStream = res.openInputStream(artUri);
												albumArt = BitmapFactory.decodeStream(inputStream, null, options);
												inputStream.close();
											}catch (Exception f){
												albumArt = null;
											}

											if(albumArt == null){
											}else{
											}
										}catch(Exception e){}
									}else if(currentUri.getScheme().equals("file")){
										//decodes albumart
										BitmapFactory.Options options=new BitmapFactory.Options();
										options.inSampleSize = 2;
										// For file URIs, the art is the picture embedded in the
										// file itself.
										MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
										try {
											metaRetriever.setDataSource(currentUri.getPath());
										} catch (Exception e) {
										}
										byte [] art = metaRetriever.getEmbeddedPicture();
										metaRetriever.release();
										try {
											// getEmbeddedPicture returns null when there is no
											// picture. art.length then throws, and albumArt
											// becomes null.
											albumArt = BitmapFactory.decodeByteArray(art, 0, art.length,options);
										}catch (Exception f){
											albumArt = null;
										}

										if(albumArt == null){
										}else{
										}
									}
								}
							}catch(Exception e){}
						}
					}
				});
			}
		};

		// Runs at once and then every 100 ms. timer.cancel in onDestroy stops it.
		timer.schedule(refreshTask, 0,100);

	}


	@Override
	public void onDestroy() {
		//cancels the timer
		try{
			timer.cancel();
		}catch(Exception e){}

		super.onDestroy();
	}

	@Override
	public void onPause() {
		//Exit activity without animation
		super.onPause();
		try{
			// Passing 0,0 turns off the exit transition animation.
			overridePendingTransition(0, 0);
		}catch(Exception e){}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * applyTheme runs on every resume, so a theme changed elsewhere shows on return.
	 */
	@Override
	public void onResume() {
		//applies selected theme
		applyTheme();
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Binds music service
		try{
			serviceIntent = new Intent(this, MainService.class);
			startService(serviceIntent);
			// startService keeps the service running apart from this binding. Binding happens only
			// when not already bound, and onStop unbinds.
			if(!serviceBound)
				bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}catch(Exception e){}
	}

	@Override
	public void onStop() {
		// Unbinds music service
		try{
			// Unbinds on every stop. Clearing serviceBound makes the handlers and the timer leave
			// the service alone until it connects again.
			unbindService(serviceConnection);
			serviceBound = false;
		}catch(Exception e){}
		super.onStop();
	}
	/**
	 * Pager adapter with exactly one page, the inflated listView.
	 */
	public class PlaylistPagerAdapter extends android.support.v4.view.PagerAdapter {

		@Override
		public int getCount() {
			//returns count of the pages
			return 1;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The page view itself is the key object, so isViewFromObject can match it by
			// identity.
			View v = getPageView(position);
			((ViewPager) container).addView(v, 0);
			return v;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object view) {
			((ViewPager) container).removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == ((View)arg1);
		}
		public View getPageView(int position){
			//get the view according to the page (starts with zero)
			return Playlists2.this.getPageView(position);
		}
	}
	/**
	 * Every position maps to the same listView.
	 */
	public View getPageView(int pPosition){
		if (pPosition == 0)
			return listView;
		else
			return listView;
	}
}
