/*
 * Shows the playlists kept by a bound MainService and lets the user open, create, rename or delete
 * them. It also has a small player bar with previous, play/pause and next buttons, plus the
 * current title, artist and artwork. onStart starts and binds the service; once it connects, the
 * ServiceConnection fetches the playlists and sets serviceBound, which most service calls here
 * check first. The create, rename and delete dialogs call the service and then reloadPlaylists,
 * which rebuilds the adapter but keeps the scroll position. A Timer fires every 100 ms and posts
 * to the main thread, where the bar is compared with the service and redrawn only on a difference;
 * onStop unbinds and onDestroy cancels the timer.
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
import android.media.MediaMetadataRetriever;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.text.InputType;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import renvania.elite.music.R;

public class Playlists extends android.support.v7.app.AppCompatActivity {
	
	TextView headerText,songNameText,artistNameText;
	LinearLayout rootLayout,headerLayout,bottomLayout;
	ImageView prevButton,playPauseButton,nextButton,menuButton,albumArt;
	Bitmap albumBitmap;
	ListView listView;
	PlaylistAdapter adapter;
	/**
	 * Last list fetched from the service; findPlaylist searches it and the header shows its size.
	 */
	ArrayList<Playlist> playlists;
	/**
	 * Scroll position saved before each adapter swap in reloadPlaylists and restored right after
	 * it.
	 */
	Parcelable listState = null;
	
	/**
	 * playing mirrors the service and drives the play/pause icon; serviceBound is true from
	 * onServiceConnected until onStop or a disconnect.
	 */
	boolean artworkLoaded = false,keepScreenOn = false,playing = false,playingStream = false, serviceBound = false;
	MainService service;
	/**
	 * Song id and URI last shown in the player bar; the refresh task compares them with the
	 * service to spot a song change, starting from -1 and the URI set in onCreate.
	 */
	long currentSongId = -1;
	Uri currentSongUri;
	/**
	 * intent is reused for every activity launch from this screen.
	 */
	Intent serviceIntent, intent;
	/**
	 * settingsPrefs supplies keepscreenon, themePrefs supplies the theme key.
	 */
	SharedPreferences settingsPrefs,themePrefs;
	SharedPreferences.Editor settingsEditor;
	/**
	 * Overwritten by applyTheme on each resume.
	 */
	String theme = "first";
	Timer timer;
	Handler handler;
	TimerTask refreshTask;
	int tickCount = 0;
	
	/**
	 * Linear search of the cached list by id. Returns null when nothing matches, or when no list
	 * has been fetched yet because the exception from the null list is caught.
	 */
	public Playlist findPlaylist(long playlistid){
		Playlist playlist = null;
		try{
			for (int i=0; i<playlists.size(); i++){
				if(playlistid==playlists.get(i).getId()){
					playlist = playlists.get(i);
					break;
				}
			}
		}catch(Exception e){}
		return playlist;
	}
	
	/**
	 * On OK, deletes through the service and reloads the list; when the service is not bound, OK
	 * only closes the dialog.
	 */
	public void showDeleteDialog(final long playlistid){
		try{
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.deleteplaylist));
			builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int id) {
					if(serviceBound){
						service.deletePlaylist(playlistid);
						reloadPlaylists();
					}
					dialog.cancel();
				}
			});
			builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			builder.show();
		}catch(Exception e){}
	}
	
	/**
	 * Prefills the field with the current name and selects it, so typing replaces it. If the id is
	 * not found, findPlaylist returns null and the inner catch leaves the field empty. An empty
	 * name on OK changes nothing.
	 */
	public void showRenameDialog(final long playlistid){
		try{
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			final EditText input = new EditText(this);
			input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			try{
				input.setText(findPlaylist(playlistid).getName());
				input.selectAll();
			}catch(Exception e){}
			builder.setTitle(getResources().getString(R.string.renameplaylist));
			builder.setView(input);
			builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int id) {
					String name = input.getText().toString();
					if(serviceBound && !name.equals("")){
						service.renamePlaylist(playlistid, name);
						reloadPlaylists();
					}
					dialog.cancel();
				}
			});
			builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			builder.show();
		}catch(Exception e){}
	}
	
	/**
	 * Rebuilds the adapter from a fresh service list. Setting a new adapter would send the list
	 * back to the top, so its state is saved before and restored after. Example: with 4 playlists
	 * the header reads the playlists string followed by " : 4".
	 */
	public void reloadPlaylists(){
		try{
			listState = listView.onSaveInstanceState();
		}catch(Exception e){}
		try{
			playlists = service.getPlaylists();
			adapter = new PlaylistAdapter(Playlists.this,playlists);
			listView.setAdapter(adapter);
			headerText.setText(getResources().getString(R.string.playlists) + " : " + Integer.toString(playlists.size()));
		}catch(Exception e){}
		try{
			listView.onRestoreInstanceState(listState);
		}catch(Exception e){}
	}
	
	/**
	 * Row click handler; reads the playlist id from the row's PlaylistViewHolder tag and opens
	 * Playlists2 with it as the playlistid extra, with no transition animation.
	 */
	public void playlistclicked(View view){
		try{
			long playlistId = ((PlaylistViewHolder) view.getTag()).playlistId;
			intent = new Intent(getApplicationContext(), Playlists2.class);
			try {
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			}catch (Exception e){}
			intent.putExtra("playlistid", playlistId);
			startActivity(intent);
		}catch(Exception e){}
	}
	
	/**
	 * Tapping the player bar opens PlayerActivity.
	 */
	public void bottomClicked(View view){
		try{
			intent = new Intent(getApplicationContext(), PlayerActivity.class);
			try {
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			}catch (Exception e){}
			startActivity(intent);
		}catch(Exception e){}
	}
	
	/**
	 * Creates a playlist with the typed name. An empty name or an unbound service skips the
	 * create, and the list is reloaded only after a create.
	 */
	public void showCreatePlaylistDialog(){
		try{
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			final EditText input = new EditText(this);
			input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			builder.setTitle(getResources().getString(R.string.createplaylist));
			builder.setView(input);
			builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int id) {
					String name = input.getText().toString();
					if(serviceBound && !name.equals("")){
						service.createPlaylist(name);
						reloadPlaylists();
					}
					dialog.cancel();
				}
			});
			builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			builder.show();
		}catch(Exception e){}
	}
	
	/**
	 * A non-zero duration from the service means a sleep timer is already running, so the user is
	 * asked before it is replaced; otherwise the input dialog opens directly. Nothing happens
	 * while unbound.
	 */
	public void confirmSleepTimer(){
		try{
			if(serviceBound){
				if(service.getSleepDuration()!=0){
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
					builder.setTitle(getResources().getString(R.string.timeralreadyset));
					builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int id) {
							showSleepTimerDialog();
							dialog.cancel();
						}
					});
					builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					builder.show();
				}else{
					showSleepTimerDialog();
				}
			}
		}catch(Exception e){}
	}
	
	public void showSleepTimerDialog(){
		try{
			final EditText input = new EditText(this);
			input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			try {
				// Numeric keyboard; the value is read as whole minutes.
				input.setInputType(InputType.TYPE_CLASS_NUMBER);
			}catch(Exception e){}
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.sleeptimer) + " (Minutes)");
			builder.setView(input);
			builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int id) {
					long minutes = 0;
					try {
						// Empty or non-numeric text throws here and leaves minutes at 0, which the
						// range check below rejects without a message, while a parsed value
						// outside 1 to 600 shows the toast.
						minutes = Long.parseLong(input.getText().toString());
						if(minutes<1 || minutes>600){
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.enterbetween), Toast.LENGTH_SHORT).show();
						}
					}catch(Exception e){}
					// Accepted values are converted to milliseconds; for example 45 minutes
					// becomes 45 × 60000 = 2,700,000 ms.
					if(minutes>0 && minutes<=600){
						if(serviceBound){
							service.startSleepTimer(minutes*60000);
							Toast.makeText(getApplicationContext(),getResources().getString(R.string.musicwillstopafter) + " " + Long.toString(minutes) + " " + getResources().getString(R.string.minutes), Toast.LENGTH_SHORT).show();
						}
					}
					dialog.cancel();
				}
			});
			builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			builder.show();
		}catch(Exception e){}
	}
	
	/**
	 * Chooses the root background from the saved theme key, defaulting to five when none is
	 * stored; any key not listed, including first, falls to z1bk.
	 */
	public void applyTheme(){
		try{
			theme = themePrefs.getString("theme", "five");
			if(theme.equals("second")){
				rootLayout.setBackground(getResources().getDrawable(R.drawable.z2bk));
			}else if (theme.equals("fourth")) {
				// The fourth theme loads a user image from external storage and keeps the current
				// background when the file is absent.
				File imgFile = new  File(Environment.getExternalStorageDirectory().toString() + "/.elite/customwall.png");
			    if(imgFile.exists())
			    {
			        Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
			        rootLayout.setBackground(new BitmapDrawable(myBitmap));
			    }
			}else if (theme.equals("five")) {
				rootLayout.setBackground(getResources().getDrawable(R.drawable.z5bk));
			}else if (theme.equals("six")) {
				rootLayout.setBackground(getResources().getDrawable(R.drawable.z6bk));
			}else if (theme.equals("seven")) {
				rootLayout.setBackground(getResources().getDrawable(R.drawable.z7bk));
			}else if (theme.equals("eight")) {
				rootLayout.setBackground(getResources().getDrawable(R.drawable.z8bk));
			}else if (theme.equals("nine")) {
				rootLayout.setBackground(getResources().getDrawable(R.drawable.z9bk));
			}else if (theme.equals("ten")) {
				rootLayout.setBackground(getResources().getDrawable(R.drawable.z10bk));
			}else{
				rootLayout.setBackground(getResources().getDrawable(R.drawable.z1bk));
			}
		}catch(Exception e){}
	}
	
	private ServiceConnection serviceConnection = new ServiceConnection(){
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder arg1){
			try{
				MainService.LocalBinder binder = (MainService.LocalBinder) arg1;
				service = binder.getService();
			}catch(Exception e){}
			reloadPlaylists();
			serviceBound = true;
		}
		@Override
		public void onServiceDisconnected(ComponentName arg0){
			// Android calls this only when the service connection is lost unexpectedly, not after
			// unbindService.
			serviceBound = false;
		}
	};
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_playlists);
		// Starting URI for the change check in the refresh task; while the current URI equals this
		// value, artwork is looked up with getAlbumArtId.
		try{currentSongUri = Uri.parse("one://one");}catch(Exception e){}
		rootLayout = (LinearLayout) findViewById(R.id.root);
		headerLayout = (LinearLayout) findViewById(R.id.header);
		bottomLayout = (LinearLayout) findViewById(R.id.bottom);
		listView = (ListView) findViewById(R.id.list);
		try{
			themePrefs = getApplicationContext().getSharedPreferences("themesettings", MODE_PRIVATE);
			settingsPrefs = getApplicationContext().getSharedPreferences("mysettings", MODE_PRIVATE);
			settingsEditor = settingsPrefs.edit();
			keepScreenOn = settingsPrefs.getBoolean("keepscreenon", false);
			
		}catch(Exception e){}
		// Keeps the display awake while this screen is shown when the keepscreenon setting is
		// true.
		try {
			if(keepScreenOn)
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}catch(Exception e){}
		prevButton = (ImageView) findViewById(R.id.prev);
		playPauseButton = (ImageView) findViewById(R.id.playpause);
		nextButton = (ImageView) findViewById(R.id.next);
		prevButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try{if(serviceBound)
					service.playPrevious();
				}catch(Exception e){}
			}
		});
		playPauseButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Flips the local flag and icon at once so the button responds immediately; the
				// refresh task later overwrites both from service.isPlaying if they disagree.
				// Resuming calls playSong with the service's current song id.
				try{
					if(serviceBound){
						if (playing){
							playing = false;
							playPauseButton.setImageResource(R.drawable.playselector);
							service.pause();
						}else{
							playing = true;
							playPauseButton.setImageResource(R.drawable.pauseselector);
							service.playSong(service.getCurrentSongId());
						}
					}
				}catch(Exception e){}
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try{if(serviceBound)
					service.playNext();
				}catch(Exception e){}
			}
		});
		menuButton = (ImageView) findViewById(R.id.dots);
		// Overflow menu for creating a playlist, the sleep timer, equalizer, settings, themes and
		// about.
		menuButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try {
					PopupMenu popup = new PopupMenu(Playlists.this, v);
					MenuInflater inflater = getMenuInflater();
					inflater.inflate(R.menu.popupmenu8, popup.getMenu());
					popup.show();
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							try {
								if (item.getItemId() == R.id.makeplaylist) {
									showCreatePlaylistDialog();
								} else if (item.getItemId() == R.id.sleeptimer) {
									confirmSleepTimer();
								} else if (item.getItemId() == R.id.equalizer) {
									try {
										// When getEqToUse returns 2, the system audio-effect panel
										// opens if an activity can handle it, and a toast shows if
										// none can; any other value opens the in-app Equalizer
										// activity.
										if (service.getEqToUse() == 2) {
											intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
											try {
												intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
											} catch (Exception e) {
											}
											if (intent.resolveActivity(getPackageManager()) != null) {
												startActivity(intent);
											} else {
												Toast.makeText(getApplicationContext(), getResources().getString(R.string.eqnotfound), Toast.LENGTH_SHORT).show();
											}
										} else {
											intent = new Intent(getApplicationContext(), Equalizer.class);
											try {
												intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
											} catch (Exception e) {
											}
											startActivity(intent);
										}
									} catch (Exception e) {
									}
								} else if (item.getItemId() == R.id.settings) {
									try {
										intent = new Intent(getApplicationContext(), Settings.class);
										try {
											intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
										} catch (Exception e) {
										}
										startActivity(intent);
									} catch (Exception e) {
									}
								} else if (item.getItemId() == R.id.theme) {
									try {
										intent = new Intent(getApplicationContext(), Themes.class);
										try {
											intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
										} catch (Exception e) {
										}
										startActivity(intent);
									} catch (Exception e) {
									}
								} else if (item.getItemId() == R.id.about) {
									try {
										intent = new Intent(getApplicationContext(), About.class);
										try {
											intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
										} catch (Exception e) {
										}
										startActivity(intent);
									} catch (Exception e) {
									}
								}
							}catch(Exception e){}
							// Returns false whatever item was chosen.
							return false;
						}
					});
				}catch(Exception e){}
			}
		});
		headerText = (TextView) findViewById(R.id.headertxt);
		albumArt = (ImageView) findViewById(R.id.albumart);
		songNameText = (TextView) findViewById(R.id.songname);
		artistNameText = (TextView) findViewById(R.id.artistname);
		// Long press shows a rename/delete menu for the pressed row; the playlist id is read from
		// the row tag before the listener is created and captured by it.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				try {
					PopupMenu popup = new PopupMenu(Playlists.this, v);
					MenuInflater inflater = getMenuInflater();
					inflater.inflate(R.menu.popupmenu3, popup.getMenu());
					popup.show();
					final long playlistId = ((PlaylistViewHolder) v.getTag()).playlistId;
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							try {
								if (item.getItemId() == R.id.rename) {
									showRenameDialog(playlistId);
								} else if (item.getItemId() == R.id.delete) {
									showDeleteDialog(playlistId);
								}
							}catch(Exception e){}
							return false;
						}
					});
				 }catch(Exception e){}
				return false;
			}
		});
		// The Handler is created on the main thread, so runnables posted to it run where views may
		// be changed.
		timer = new Timer();
		handler = new Handler();
		// Polls the service every 100 ms to keep the player bar in sync
		refreshTask = new TimerTask() {
			@Override
			public void run() {
				// TimerTask runs on the timer's own thread, so all view work is posted to the
				// main-thread handler.
				handler.post(new Runnable() {
				public void run() {
					if(serviceBound){
						try{
							// Syncs the icon with the service, which also corrects the optimistic
							// toggle made by the play/pause button.
							if(playing != service.isPlaying()){
								playing = service.isPlaying();
								if(playing)
									playPauseButton.setImageResource(R.drawable.pauseselector);
								else
									playPauseButton.setImageResource(R.drawable.playselector);
							}
						}catch(Exception e){}
						try{
							// A change of either the song id or the stream URI counts as a new
							// song. Title, artist and artwork are refreshed only then, so most
							// ticks do no work.
							if(currentSongId != service.getCurrentSongId() || !currentSongUri.toString().equals(service.getStreamUri().toString())){
								artworkLoaded = false;
								currentSongId = service.getCurrentSongId();
								currentSongUri = service.getStreamUri();
								playingStream = service.isPlayingStream();
								songNameText.setText(service.getCurrentTitle());
								artistNameText.setText(service.getCurrentArtist());
								// Content URIs get MediaStore album art by the service's album id.
								// File URIs get the picture embedded in the file, and any other
								// scheme gets the default image.
								if(!currentSongUri.toString().equals("one://one")){
									if(currentSongUri.getScheme().equals("content")){
										final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
										ContentResolver res = getContentResolver();
										final BitmapFactory.Options options = new BitmapFactory.Options();
										// inSampleSize 2 decodes at half width and half height, a
										// quarter of the pixels.
										options.inSampleSize = 2;
										Uri uri = ContentUris.withAppendedId(sArtworkUri, service.getAlbumId());
										try {
											InputStream source = res.openInputStream(uri);
											albumBitmap = BitmapFactory.decodeStream(source, null, options);
											source.close();
										} catch (Exception e) {
											albumBitmap = null;
										}
										if(albumBitmap==null)
											albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
										else
											albumArt.setImageBitmap(albumBitmap);

									}else if(currentSongUri.getScheme().equals("file")){
										BitmapFactory.Options options = new BitmapFactory.Options();
										options.inSampleSize = 2;
										MediaMetadataRetriever retriever = new MediaMetadataRetriever();
										try {
											retriever.setDataSource(currentSongUri.getPath());
										} catch (Exception e) {
										}
										// A null picture makes rawArt.length throw, and the catch
										// below turns that into the default image.
										byte[] rawArt = retriever.getEmbeddedPicture();
										retriever.release();
										try {
											albumBitmap = BitmapFactory.decodeByteArray(rawArt, 0, rawArt.length, options);
										} catch (Exception e) {
											albumBitmap = null;
										}
										if(albumBitmap==null)
											albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
										else
											albumArt.setImageBitmap(albumBitmap);
									}else{
										albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
									}
								}else{
									final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
									ContentResolver res = getContentResolver();
									final BitmapFactory.Options options = new BitmapFactory.Options();
									options.inSampleSize = 2;
									// This branch uses getAlbumArtId, not getAlbumId, with the
									// same MediaStore lookup and fallback image.
									Uri uri = ContentUris.withAppendedId(sArtworkUri, service.getAlbumArtId());
									try {
										InputStream source = res.openInputStream(uri);
										albumBitmap = BitmapFactory.decodeStream(source, null, options);
										source.close();
									} catch (Exception e) {
										albumBitmap = null;
									}
									if(albumBitmap==null)
										albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
									else
										albumArt.setImageBitmap(albumBitmap);
								}
							}
						}catch(Exception e){}
					}
				}
				});
			}
		};
		// Starts with no delay and repeats every 100 ms until onDestroy cancels the timer; ticks
		// while unbound skip all work.
		timer.schedule(refreshTask,0,100);
	}
	
	@Override
	public void onDestroy(){
		try{
			// Stops the polling so no more runnables are posted after the activity is gone.
			timer.cancel();
		}catch(Exception e){}
		super.onDestroy();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		try{
			// No exit animation, to match the no-animation flag set on each launch.
			overridePendingTransition(0, 0);
		}catch(Exception e){}
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume(){
		// The theme is reapplied on every resume, so a change made in Themes shows on return.
		applyTheme();
		super.onResume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		try{
			serviceIntent = new Intent(this, MainService.class);
			// startService keeps the service running apart from this binding; bind is called only
			// when not already bound.
			startService(serviceIntent);
			if(!serviceBound)
				 bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		} catch(Exception e){}
	}
	
	@Override
	public void onStop() {
		try{
			// serviceBound is cleared here because a normal unbind does not trigger
			// onServiceDisconnected; the refresh task and buttons then skip service calls until
			// onStart binds again.
			unbindService(serviceConnection);
			serviceBound = false;
		} catch(Exception e){}
		super.onStop();
	}

}
