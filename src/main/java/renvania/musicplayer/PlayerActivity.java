/*
 * Runs the now-playing screen for a music service. onStart starts and binds MainService, and a 100
 * ms timer posts a task to the main thread that polls the service for play state, track, album
 * art, position, repeat, shuffle and equalizer state. It redraws a view only when its cached copy
 * in this activity differs from the service. Buttons, the seek bar and the overflow menu send
 * commands back to the service or open album, artist, folder and equalizer screens. On a track
 * change the album art is reloaded, and a few ticks later a background thread blurs it into the
 * screen background and saves it as a PNG that onResume shows again.
 */
package renvania.musicplayer;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import renvania.elite.music.R;

public class PlayerActivity extends AppCompatActivity
{
    /**
     * serviceIntent is built in onStart for both startService and bindService; intent is reused by
     * every navigation launch below.
     */
    android.content.Intent serviceIntent,intent;
	/**
	 * The timer tick reads bound before polling the service; these callbacks and onStop are the
	 * only places it changes.
	 */
	private android.content.ServiceConnection serviceConnection = new android.content.ServiceConnection()
	{
		// сюда попадаем после установления соединения
		// задача для нас найти наш сервис
		@Override
		public void onServiceConnected(android.content.ComponentName name, android.os.IBinder binder)
		{
			// приводим тип к нашему сервису
			try
			{
				// The cast succeeds only for a binder returned in this same process; if it fails,
				// service is not assigned here.
				MainService.LocalBinder b = (MainService.LocalBinder) binder;
				service = b.getService();
			}
			catch(Exception ex){}
			// Fills the seek bar and both time labels once on connect, because the timer only
			// refreshes them while playing, so a paused track would otherwise show no position.
			try
			{
				long s = (service.getCurrentPosition() / 1000);
				long d = (service.getDuration() / 1000);
				// A zero duration skips the percentage below, which would divide by zero.
				if (service.getDuration() == 0)seekBar.setProgress(0);
				else
                {
                    // Position as a percent of duration: 90000 ms of 180000 ms gives 50; anything
                    // below 0 becomes 0 and above 100 becomes 100.
                    int progress = (int)(service.getCurrentPosition() * 100 / service.getDuration());
                    if(progress>=0)
					{
						if(progress>100)progress=100;
					}
                    else progress=0;
                    seekBar.setProgress(progress);
                }
				// Formats seconds as m:ss, padding seconds below 10: 125 s becomes "2:05". Minutes
				// are never wrapped into hours, so 3725 s shows "62:05".
				long minutes = s / 60;
				long seconds = s % 60;
				String minutesString = Long.toString(minutes);
				String secondsString = Long.toString(seconds);
				String theTime;
				if (seconds < 10)
					theTime = minutesString + ":0" + secondsString;
				else theTime = minutesString + ":" + secondsString;
				elapsedTimeView.setText(theTime);
				// Reuses the same variables to format the total duration for the second label.
				s = d;
				minutes = s / 60;
				seconds = s % 60;
				minutesString = Long.toString(minutes);
				secondsString = Long.toString(seconds);
				if (seconds < 10)
					theTime = minutesString + ":0" + secondsString;
				else theTime = minutesString + ":" + secondsString;
				totalTimeView.setText(theTime);
			}
			catch (Exception ex) {}
			// выставляем признак что мы соединены с сервисом
			bound = true;
		}

		@Override
		public void onServiceDisconnected(android.content.ComponentName name)
		{
			// просто выставляем признак что мы НЕ соединены с сервисом
			bound = false;
		}
	};
	/**
	 * Both preference files are opened in onCreate; mysettings supplies keepscreenon, usertype and
	 * appstartcount.
	 */
	SharedPreferences settingsPrefs, themePrefs;
	SharedPreferences.Editor settingsEditor;
	/**
	 * progressTimer runs progressTask every 100 ms on its own thread; the task only posts work to
	 * uiHandler, so views are touched on the main thread.
	 */
	Timer progressTimer;
	TimerTask progressTask;
	/**
	 * Null until onServiceConnected assigns it; the tick relies on bound before using it.
	 */
	MainService service;// объект сервиса
	boolean bound=false;
	/**
	 * Art of the current track, replaced on each track change and read later by the delayed blur;
	 * null makes the blur fall back to the default background.
	 */
	Bitmap albumBitmap;
	AdView adView;
	
	ImageView prevButton,playPauseButton,nextButton,repeatButton,shuffleButton,equalizerButton,
	albumArtView,sleepTimerView,dotsButton;
	SeekBar seekBar;
	TextView elapsedTimeView,totalTimeView;
	TextView songNameView,artistNameView,albumNameView;
	LinearLayout rootLayout;
	LinearLayout transparentLayout;
	
	Typeface typeface;
	/**
	 * Local mirrors of service state. Each tick compares them with the service and swaps a button
	 * image only on a mismatch, so a click that flips one locally is reconciled on the next tick.
	 */
	boolean playing=false;
	boolean repeatOn=false;
	boolean shuffleOn=false;
	boolean equalizerOn=false;
	boolean playingStream=false;
	/**
	 * Starting at -1, and at the marker URI set in onCreate, makes the first bound tick see a
	 * change and load the track's labels and art.
	 */
	long currentSongId=-1;
	String currentTitle="";
	String currentAlbum="";
	Uri currentUri;
	int userType=0;
	int appStartCount=0;
	String launchState="first";
	
	Handler uiHandler;
	/**
	 * blurDone is cleared on each track change and set when a blur starts; tickCounter delays that
	 * start by a few ticks.
	 */
	boolean blurDone=false;
	int tickCounter=0;
	boolean keepScreenOn=false;
	Handler blurHandler;
	Thread blurThread;
	
	/**
	 * indexofplaylist is a position in service.getPlaylists(), matching the item ids showSongMenu
	 * assigns; the playlist's own id is looked up from that position before adding.
	 */
	public void addSongToPlaylist(final long songId,int indexofplaylist)
	{
		try
		{
			if(bound)
			{
				service.addSongToPlaylist(songId, service.getPlaylists().get(indexofplaylist).getId());
				android.widget.Toast.makeText(getApplicationContext(), getResources().getString(R.string.addedtoplaylist), android.widget.Toast.LENGTH_SHORT).show();
			}
		} catch (Exception ex) {}
	}
	
	/**
	 * Builds a popup from the menu resource, then appends one "add to" item per playlist with id i
	 * and order i+1 in group 1.
	 */
	public void showSongMenu(final long songId, final View view)
	{
		try
		{
			android.widget.PopupMenu popup = new android.widget.PopupMenu(this, view);
			android.view.MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.popupmenu7, popup.getMenu());
			try{if(bound){for(int i=0;i<service.getPlaylists().size();i++){popup.getMenu().add(1, i, i+1, getResources().getString(R.string.addto)+" "+service.getPlaylists().get(i).getName());}}}
			catch(Exception ex2){}
			popup.show();
			popup.setOnMenuItemClickListener(new android.widget.PopupMenu.OnMenuItemClickListener()
			{
				public boolean onMenuItemClick(final android.view.MenuItem item)
				{
					try
					{
						// Any item other than the create-playlist entry is treated as a playlist
						// position and passed on as such.
						if(item.getItemId()==R.id.makeplaylist){showCreatePlaylistDialog();}
						else
						{addSongToPlaylist(songId, item.getItemId());}
					}
					catch(Exception ex1){}
					return false;
				}
			});
		} catch (Exception ex) {}
	}
	
	/**
	 * Blurs a copy of source off the main thread and posts the result back. scale shrinks the image
	 * first (16 turns 800x800 into 50x50), which keeps the blur cheap and widens its visual
	 * effect. A null source, or a failure before the copy, yields null, and the default background
	 * image is used instead.
	 */
	public  void blurBackground(final Bitmap source,final float scale,final int radius)
	{
		// A Handler made here binds to the calling thread's looper; blurBackground is called from
		// a runnable on uiHandler, so updateUI runs on the main thread, where rootLayout may be
		// changed.
		blurHandler=new Handler();
		blurThread = new Thread()
		{
			@Override
			public void run()
			{
				Bitmap resultBitmap =null;
				// A null source skips the blur and posts a null result.
				if (source == null);
				else
				{
					try
					{
						final int width = Math.round(source.getWidth() / scale);
						final int height = Math.round(source.getHeight() / scale);
						// filter false scales by nearest neighbour, which is cheaper, and the blur
						// hides the blockiness anyway.
						final Bitmap sampleBitmap = Bitmap.createScaledBitmap(source, width, height, false);
						// A mutable copy is made because setPixels at the end needs a mutable
						// bitmap.
						final Bitmap bitmap = sampleBitmap.copy(sampleBitmap.getConfig(), true);
						resultBitmap=bitmap;
						
						final int w = bitmap.getWidth();
						final int h = bitmap.getHeight();
						// pix holds ARGB ints row by row, so pixel (x, y) sits at y*w+x.
						final int[] pix = new int[w * h];
						bitmap.getPixels(pix, 0, w, 0, 0, w, h);
						final int wm = w - 1;
						final int hm = h - 1;
						final int wh = w * h;
						// div is the window width in samples: radius 16 gives 33.
						final int div = radius + radius + 1;

						// r, g, b and a hold the output of the horizontal pass, one entry per
						// pixel, for the vertical pass to read.
						final int r[] = new int[wh];
						final int g[] = new int[wh];
						final int b[] = new int[wh];
						final int a[] = new int[wh];
						int rsum, gsum, bsum, asum, x, y, i, p, p2, yp, yi, yw;
						// vmin caches, per column in the first pass and per row in the second, the
						// clamped position of the sample entering the window; it is filled once
						// and reused.
						final int vmin[] = new int[Math.max(w, h)];

						// Window weights run 1, 2, up to radius+1 at the centre and back down to
						// 1, and sum to (radius+1)^2, which is divsum: 289 for radius 16.
						int divsum = (div + 1) >> 1;
						divsum *= divsum;
						// dv maps a weighted sum straight back to 0..255 by lookup instead of
						// division; the largest sum, 255*divsum, stays below the 256*divsum
						// entries.
						final int dv[] = new int[256 * divsum];
						for (i = 0; i < 256 * divsum; i++)
						{
							dv[i] = (i / divsum);
						}

						yw = yi = 0;

						// stack is a circular buffer of div samples holding r, g, b and a;
						// stackpointer marks the centre sample.
						final int[][] stack = new int[div][4];
						int stackpointer;
						int stackstart;
						int[] sir;
						int rbs;
						final int r1 = radius + 1;
						int routsum, goutsum, boutsum, aoutsum;
						int rinsum, ginsum, binsum, ainsum;

						// Horizontal pass, one row at a time; yi walks every pixel in order and yw
						// is the index of the row's first pixel.
						for (y = 0; y < h; y++)
						{
							rinsum = ginsum = binsum = ainsum = aoutsum = boutsum = goutsum = routsum = rsum = gsum = bsum = asum = 0;

							// Primes the window for x = 0: positions left of the row start repeat
							// pixel 0 through max(i, 0), and positions past the end repeat the
							// last column.
							for (i = -radius; i <= radius; i++)
							{
								p = pix[yi + Math.min(wm, Math.max(i, 0))];
								sir = stack[i + radius];
								sir[0] = (p & 0xff0000) >> 16;
								sir[1] = (p & 0x00ff00) >> 8;
								sir[2] = (p & 0x0000ff);
								sir[3] = (p >> 24) & 0xff;
								// rbs is the triangle weight: 1 at either end of the window and
								// radius+1 at the centre.
								rbs = r1 - Math.abs(i);
								rsum += sir[0] * rbs;
								gsum += sir[1] * rbs;
								bsum += sir[2] * rbs;
								asum += sir[3] * rbs;
								// outsum sums the centre and left half, the side about to leave;
								// insum sums the right half, the side entering. Together they let
								// each step update the weighted sum without re-adding the window.
								if (i > 0)
								{
									rinsum += sir[0];
									ginsum += sir[1];
									binsum += sir[2];
									ainsum += sir[3];
								}
								else
								{
									routsum += sir[0];
									goutsum += sir[1];
									boutsum += sir[2];
									aoutsum += sir[3];
								}
							}
							stackpointer = radius;

							for (x = 0; x < w; x++)
							{
								// The current weighted sum, divided through dv, is the output for
								// this pixel.
								r[yi] = dv[rsum];
								g[yi] = dv[gsum];
								b[yi] = dv[bsum];
								a[yi] = dv[asum];

								// Moving one pixel right lowers every left-half weight by one,
								// which equals subtracting outsum.
								rsum -= routsum;
								gsum -= goutsum;
								bsum -= boutsum;
								asum -= aoutsum;

								// This slot holds the oldest sample, the one falling out of the
								// window; it is reused for the incoming sample.
								stackstart = stackpointer - radius + div;
								sir = stack[stackstart % div];

								routsum -= sir[0];
								goutsum -= sir[1];
								boutsum -= sir[2];
								aoutsum -= sir[3];

								// Only the first row fills vmin, since every row has the same
								// width and so the same clamped positions.
								if (y == 0)
								{
									// The incoming sample lies radius+1 to the right, clamped to
									// the last column: at x 40 with radius 16 and w 50, min(57,
									// 49) gives 49.
									vmin[x] = Math.min(x + radius + 1, wm);
								}
								p = pix[yw + vmin[x]];

								sir[0] = (p & 0xff0000) >> 16;
								sir[1] = (p & 0x00ff00) >> 8;
								sir[2] = (p & 0x0000ff);
								sir[3] = (p >> 24) & 0xff;

								rinsum += sir[0];
								ginsum += sir[1];
								binsum += sir[2];
								ainsum += sir[3];

								// Adding insum raises every right-half weight by one, completing
								// the shift.
								rsum += rinsum;
								gsum += ginsum;
								bsum += binsum;
								asum += ainsum;

								// The centre advances, and the new centre sample moves from the
								// entering half to the leaving half.
								stackpointer = (stackpointer + 1) % div;
								sir = stack[(stackpointer) % div];

								routsum += sir[0];
								goutsum += sir[1];
								boutsum += sir[2];
								aoutsum += sir[3];

								rinsum -= sir[0];
								ginsum -= sir[1];
								binsum -= sir[2];
								ainsum -= sir[3];

								yi++;
							}
							yw += w;
						}
						// Vertical pass over the horizontal results, column by column, using the
						// same update with offsets stepping by w.
						for (x = 0; x < w; x++)
						{
							rinsum = ginsum = binsum = ainsum = aoutsum = boutsum = goutsum = routsum = rsum = gsum = bsum = asum = 0;
							// yp is a row offset starting radius rows above the top; max(0, yp)
							// makes those rows repeat the top row.
							yp = -radius * w;
							for (i = -radius; i <= radius; i++)
							{
								yi = Math.max(0, yp) + x;

								sir = stack[i + radius];
								sir[0] = r[yi];
								sir[1] = g[yi];
								sir[2] = b[yi];
								sir[3] = a[yi];

								rbs = r1 - Math.abs(i);

								rsum += r[yi] * rbs;
								gsum += g[yi] * rbs;
								bsum += b[yi] * rbs;
								asum += a[yi] * rbs;

								if (i > 0)
								{
									rinsum += sir[0];
									ginsum += sir[1];
									binsum += sir[2];
									ainsum += sir[3];
								}
								else
								{
									routsum += sir[0];
									goutsum += sir[1];
									boutsum += sir[2];
									aoutsum += sir[3];
								}
								// yp stops advancing at the last row, so when the window reaches
								// past the bottom, the bottom row repeats.
								if (i < hm)
								{
									yp += w;
								}
							}
							yi = x;
							stackpointer = radius;
							for (y = 0; y < h; y++)
							{
								// Packs the four channels back into one ARGB int, overwriting the
								// source pixel in pix.
								pix[yi] = (dv[asum] << 24) | (dv[rsum] << 16) | (dv[gsum] << 8) | dv[bsum];
								rsum -= routsum;
								gsum -= goutsum;
								bsum -= boutsum;
								asum -= aoutsum;

								stackstart = stackpointer - radius + div;
								sir = stack[stackstart % div];

								routsum -= sir[0];
								goutsum -= sir[1];
								boutsum -= sir[2];
								aoutsum -= sir[3];

								// vmin is rebuilt on the first column as row offsets already
								// multiplied by w, since the horizontal values are no longer
								// needed.
								if (x == 0)
								{
									vmin[y] = Math.min(y + r1, hm) * w;
								}
								p2 = x + vmin[y];

								sir[0] = r[p2];
								sir[1] = g[p2];
								sir[2] = b[p2];
								sir[3] = a[p2];

								rinsum += sir[0];
								ginsum += sir[1];
								binsum += sir[2];
								ainsum += sir[3];

								rsum += rinsum;
								gsum += ginsum;
								bsum += binsum;
								asum += ainsum;

								stackpointer = (stackpointer + 1) % div;
								sir = stack[stackpointer];

								routsum += sir[0];
								goutsum += sir[1];
								boutsum += sir[2];
								aoutsum += sir[3];

								rinsum -= sir[0];
								ginsum -= sir[1];
								binsum -= sir[2];
								ainsum -= sir[3];

								yi += w;
							}
						}

						// Writes the result into the mutable copy, which resultBitmap already
						// refers to.
						bitmap.setPixels(pix, 0, w, 0, 0, w, h);
					}
					catch (Exception ex){}
				}
				// The bitmap is handed over through init because resultBitmap is reassigned and so
				// cannot be captured by the inner class.
				Runnable updateUI=new Runnable(){
					Bitmap bitmap;
					@Override
					public void run()
					{
						try
						{
							// A null result shows the default background drawable instead.
							if(bitmap!=null)rootLayout.setBackground(new BitmapDrawable(bitmap));
							else rootLayout.setBackground(getResources().getDrawable(R.drawable.backgroundimage));
						}
						catch(Exception e){}
						// A mkdirs failure is swallowed; creating the file then fails and lands in
						// the next catch.
						try{new java.io.File(android.os.Environment.getExternalStorageDirectory().toString()+"/.elite").mkdirs();}
						catch(Exception ex){}
						try
						{
							// Saves whatever background was shown, blurred or default, as tmp.png
							// so onResume can restore it without blurring again; the quality
							// argument has no effect on PNG.
							java.io.File fileimage=new java.io.File(android.os.Environment.getExternalStorageDirectory().toString()+"/.elite","tmp.png");
							java.io.OutputStream fout = new java.io.FileOutputStream(fileimage);
							
							Bitmap bitmap2;
							if(bitmap!=null)bitmap2=bitmap;
							else bitmap2=BitmapFactory.decodeResource(getResources(),R.drawable.backgroundimage);
							
							bitmap2.compress(Bitmap.CompressFormat.PNG, 100, fout);
							fout.flush();
							fout.close();
						}
						catch(Exception ex){}
					}
					public Runnable init(Bitmap bitmap2){bitmap=bitmap2;return this;}
				}
				.init(resultBitmap);
				blurHandler.post(updateUI);
			} 
		}; 
		blurThread.start();
	}
	
	/**
	 * Passes service.getAlbumArtId() as the albumid extra; any failure, including an unset
	 * service, is caught and nothing opens.
	 */
	public void openAlbum()
	{
		try
		{
			intent=new Intent(getApplicationContext(), AlbumSongs.class);
			try{intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);}
			catch(Exception ex1){}
			intent.putExtra("albumid", service.getAlbumArtId());
			startActivity(intent);
		}
		catch(Exception ex){}
	}
	
	/**
	 * Passes the service's current artist name as the artistname extra to the Albums screen.
	 */
	public void openArtist()
	{
		try
		{
			intent = new Intent(getApplicationContext(), Albums.class);
			try{intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);}
			catch(Exception ex1){}
			intent.putExtra("artistname", service.getCurrentArtist());
			startActivity(intent);
		}
		catch(Exception ex){}
	}
	
	public void openFolder()
	{
		try
		{
			String pathstring;
			// A file: URI carries the path itself; for the marker URI or other schemes, the path
			// comes from the library song found by currentSongId.
			if(!currentUri.toString().equals("one://one")&& currentUri.getScheme().equals("file"))pathstring=currentUri.getPath();
			else pathstring=service.findSong(currentSongId).getPath();
			// Opens the song's directory: a path of /music/rock/a.mp3 gives /music/rock.
			String thePath = new File(pathstring).getParent();
			
			intent=new Intent(getApplicationContext(), FolderSongs.class);
			try{intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);}
			catch(Exception ex1){}
			intent.putExtra("folderpath", thePath);
			startActivity(intent);
		}
		catch(Exception ex){}
	}
	
	/**
	 * Adds the id cached by the last track change, not one read fresh from the service.
	 */
	public void addToFavorites()
	{
		try
		{
			if(bound)
			{
				service.addFavourite(currentSongId);
				android.widget.Toast.makeText(getApplicationContext(), getResources().getString(R.string.addedtofav), android.widget.Toast.LENGTH_SHORT).show();
			}
		} catch (Exception ex) {}
	}
	
	public void showCreatePlaylistDialog()
	{
		try
		{
			AlertDialog.Builder alertDialogBuilder=new AlertDialog.Builder(this);
			final android.widget.EditText input = new android.widget.EditText(this);
			android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.MATCH_PARENT);
			input.setLayoutParams(lp);
			alertDialogBuilder.setTitle(getResources().getString(R.string.createplaylist));
			alertDialogBuilder.setView(input);
			alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog,int id)
				{
					String playlistName = input.getText().toString();
					// An empty name creates nothing; the dialog closes in either case.
					if(bound&&!playlistName.equals(""))
					{
						service.createPlaylist(playlistName);
					}
					dialog.cancel();
				}    
			});
			alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog,int id)
				{
					dialog.cancel();
				}
			});
			
			alertDialogBuilder.show();
		}
		catch(Exception ex){}
	}
	
	@Override
	public void onBackPressed()
	{
		try
		{
			super.onBackPressed();
		}
		catch(Exception exc){super.onBackPressed();}
	}
	
	//onCreate
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_player);
		
		try
		{
			// Starts at the marker URI so the string comparisons in the menu, openFolder and the
			// tick have a non-null value before the service reports one.
			currentUri = Uri.parse("one://one");
		}
		catch(Exception ex){}
		
		try
		{
			adView = (AdView) findViewById(R.id.adview);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
			// The banner is made visible only once an ad has loaded.
			adView.setAdListener(new AdListener()
			{
				@Override
				public void onAdLoaded()
				{
					super.onAdLoaded();
					adView.setVisibility(adView.VISIBLE);
				}
			});
		}
		catch(Exception e){}
		
		rootLayout = (LinearLayout) findViewById(R.id.root);
		transparentLayout = (LinearLayout) findViewById(R.id.transparentlayer);
		try{themePrefs = getApplicationContext().getSharedPreferences("themesettings", MODE_PRIVATE);}
		catch(Exception ex){}
		try
		{
			settingsPrefs = getApplicationContext().getSharedPreferences("mysettings", MODE_PRIVATE);
			settingsEditor = settingsPrefs.edit();
			// Each key falls back to its default when absent: false, 0 and 0.
			keepScreenOn=settingsPrefs.getBoolean("keepscreenon",false);
            userType=settingsPrefs.getInt("usertype",0);
			appStartCount=settingsPrefs.getInt("appstartcount",0);
		}
		catch (Exception ex) {}
		try
		{
			// Keeps the display awake while this window is shown, when the setting is on.
			if(keepScreenOn)getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		catch (Exception ex) {}
		
		prevButton=(ImageView) findViewById(R.id.prev);
		playPauseButton = (ImageView) findViewById(R.id.playpause);
		nextButton = (ImageView) findViewById(R.id.next);
		prevButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v)
				{
					try{if(bound)service.playPrevious();}
					catch (Exception ex) {}
				}
			});
		playPauseButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v)
				{
					try
					{
						// Flips the local flag and icon at once; the next tick overwrites both
						// from service.isPlaying() if they disagree.
						if(bound)
						{
							if(playing)
							{
								playing=false;
								playPauseButton.setImageResource(R.drawable.playselector);
								service.pause();
							}
							else
							{
								playing=true;
								playPauseButton.setImageResource(R.drawable.pauseselector);
								// Resumes by asking the service to play its own current song id.
								service.playSong(service.getCurrentSongId());
							}
						}
					} catch (Exception ex){}
				}
			});
		nextButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v)
				{
					try{if(bound)service.playNext();}
					catch (Exception ex) {}
				}
			});
		
		repeatButton = (ImageView) findViewById(R.id.repeat);
		shuffleButton = (ImageView) findViewById(R.id.shuffle);
		equalizerButton = (ImageView) findViewById(R.id.eq);
		repeatButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v)
				{
					try
					{
						if(bound)
						{
							// Repeat and shuffle below follow the same pattern: flip the local
							// flag and icon, then tell the service; the tick reconciles both with
							// the service afterwards.
							if(repeatOn)
							{
								repeatOn=false;
								repeatButton.setImageResource(R.drawable.repeatselector);
								service.setRepeat(false);
							}
							else
							{
								repeatOn=true;
								repeatButton.setImageResource(R.drawable.repeatselector2);
								service.setRepeat(true);
							}
						}
					} catch (Exception ex){}
				}
			});
		shuffleButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v)
				{
					try
					{
						if(bound)
						{
							if(shuffleOn)
							{
								shuffleOn=false;
								shuffleButton.setImageResource(R.drawable.shuffleselector);
								service.setShuffle(false);
							}
							else
							{
								shuffleOn=true;
								shuffleButton.setImageResource(R.drawable.shuffleselector2);
								service.setShuffle(true);
							}
						}
					} catch (Exception ex) {}
				}
			});
		equalizerButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v)
				{
					try
					{
						// When getEqToUse returns 2, the platform audio-effect panel is launched
						// if any activity resolves it, otherwise a toast is shown; any other value
						// opens the Equalizer activity.
						if(service.getEqToUse()==2)
						{
							intent = new Intent(android.media.audiofx.AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
							try{intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);}
							catch(Exception ex1){}
							if(intent.resolveActivity(getPackageManager()) != null)
							{
								startActivity(intent);
							}
							else
							{
								android.widget.Toast.makeText(getApplicationContext(), getResources().getString(R.string.eqnotfound), android.widget.Toast.LENGTH_SHORT).show();
							}
						}
						else
						{
							intent=new Intent(getApplicationContext(),Equalizer.class);
							try{intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);}
							catch(Exception ex1){}
							startActivity(intent);
						}
					} catch (Exception ex) {}
				}
			});
		
		
		dotsButton=(ImageView) findViewById(R.id.dots);
		dotsButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v)
				{
					try
					{
						final View view=v;
						android.widget.PopupMenu popup = new android.widget.PopupMenu(PlayerActivity.this, view);
						android.view.MenuInflater inflater = getMenuInflater();
						inflater.inflate(R.menu.popupmenu13, popup.getMenu());
						try
						{
							// For a non-marker URI the album, artist, favourite and playlist
							// entries are removed, leaving the folder entry; these removed actions
							// work on the current library song.
							if(!currentUri.toString().equals("one://one"))
							{
								popup.getMenu().removeItem(R.id.gotoalbum);
								popup.getMenu().removeItem(R.id.gotoartist);
								popup.getMenu().removeItem(R.id.addtofav);
								popup.getMenu().removeItem(R.id.addtoplaylist);
							}
						}
						catch(Exception ex2){}
						popup.show();
						popup.setOnMenuItemClickListener(new android.widget.PopupMenu.OnMenuItemClickListener()
						{
							public boolean onMenuItemClick(final android.view.MenuItem item)
							{
								try
								{
									// The three navigation entries start their screen and then
									// finish this activity.
									if(item.getItemId()==R.id.gotoalbum)
									{
										openAlbum();finish();
									}
									else if(item.getItemId()==R.id.gotoartist)
									{
										openArtist();finish();
									}
									else if(item.getItemId()==R.id.gotofolder)
									{
										openFolder();finish();
									}
									else if(item.getItemId()==R.id.addtofav)
									{
										addToFavorites();
									}
									else if(item.getItemId()==R.id.addtoplaylist)
									{
										// The playlist popup is anchored on the dots button that
										// opened this menu.
										showSongMenu(currentSongId, view);
									}
								}
								catch(Exception ex1){}
								return false;
							}
						});
					}
					catch(Exception ex2){}
				}
			});
		
		artistNameView = (TextView) findViewById(R.id.artistname);
		songNameView = (TextView) findViewById(R.id.songname);
		albumNameView = (TextView) findViewById(R.id.albumname);
		albumArtView = (ImageView) findViewById(R.id.albumart);
		sleepTimerView = (ImageView) findViewById(R.id.sleeptimer);
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		elapsedTimeView = (TextView) findViewById(R.id.elapsedtime);
		totalTimeView = (TextView) findViewById(R.id.totaltime);
		try
		{
			typeface = Typeface.createFromAsset(getAssets(), "fonts/ubuntu.ttf");
			songNameView.setTypeface(typeface);
			artistNameView.setTypeface(typeface);
			albumNameView.setTypeface(typeface);
			elapsedTimeView.setTypeface(typeface);
			totalTimeView.setTypeface(typeface);
		}
		catch (Exception ex) {}
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onStopTrackingTouch(SeekBar p1)
				{
				}

				@Override
				public void onStartTrackingTouch(SeekBar p1)
				{
				}

				// changed is true only for user drags, so the tick's own setProgress calls never
				// trigger a seek.
				@Override
				public void onProgressChanged(SeekBar p1,int p2,boolean changed)
				{
					
					try
					{
						if(bound && changed && playing)
						{
							// p2 is a percent: 50 of a 180000 ms track seeks to 90000 ms.
							service.seekTo((int)(p2 * service.getDuration() / 100L));
						}
						else if(bound && changed && !playing)
						{
							// While paused the tick does not refresh the elapsed label, so it is
							// computed here: 180 s at 50 gives 90 s, shown as "1:30".
							service.seekTo((int)(p2 * service.getDuration() / 100L));
							long s = ((service.getDuration() / 1000) * p2 / 100L);
							long minutes = s / 60;
							long seconds = s % 60;
							String minutesString=Long.toString(minutes);
							String secondsString=Long.toString(seconds);
							String theTime;
							if(seconds<10)theTime=minutesString+":0"+secondsString;
							else theTime=minutesString+":"+secondsString;
							elapsedTimeView.setText(theTime);
						}
					}
					catch(Exception ex){}
				}
			});
		
		
		progressTimer = new Timer();
		uiHandler=new Handler();
		progressTask = new TimerTask()
		{
			@Override
			public void run()
			{
				uiHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							// Until bound, each tick does nothing.
							if(!bound);
							else
							{
								try
								{
									// tickCounter cycles 0, 1, 2; the blur starts only when it
									// reaches 2, so within three ticks of blurDone being cleared.
									// The track-change block below runs after this check, so the
									// art it loads is ready by then.
									if(tickCounter>=2)tickCounter=0;
									else tickCounter+=1;
									if(!blurDone&&tickCounter==2){blurBackground(albumBitmap,16f,16);blurDone=true;}
								}
								catch(Exception e){}
								try
								{
									// Takes the play state from the service and swaps the button
									// image only when it changed.
									if(playing!=service.isPlaying())
									{
										playing=service.isPlaying();
										if(playing)
										{
											playPauseButton.setImageResource(R.drawable.pauseselector);
										}
										else
										{
											playPauseButton.setImageResource(R.drawable.playselector);
										}
									}
								}
								catch (Exception ex) {}
								try
								{
									if(!currentTitle.equals(service.getSourceName())||!currentUri.toString().equals(service.getStreamUri().toString())||!currentAlbum.equals(service.getCurrentAlbum()))
									{
										currentTitle=service.getSourceName();
										currentAlbum=service.getCurrentAlbum();
										if(service.getStreamUri().toString().equals("one://one"))
										{
											if(currentTitle.endsWith(" (Folder)"))
											{
												new File(currentTitle.substring(0,currentTitle.length()-9)).getName();
											}
											else if(currentTitle.equals("Albums"))
											{
												
											}
										}
									}
								}
								catch (Exception ex) {}
								try
								{
									// A new song id or URI counts as a track change: the blur is
									// rearmed, the id, URI and stream flag are cached, the labels
									// are refreshed and the art is reloaded.
									if(currentSongId!=service.getCurrentSongId()||!currentUri.toString().equals(service.getStreamUri().toString()))
									{
										blurDone=false;
										currentSongId=service.getCurrentSongId();
										currentUri = service.getStreamUri();
										playingStream=service.isPlayingStream();
										artistNameView.setText(service.getCurrentArtist());
										songNameView.setText(service.getCurrentTitle());
										albumNameView.setText(service.getCurrentAlbum());
										if(!currentUri.toString().equals("one://one"))
										{
											// Content-scheme tracks look up art by
											// service.getAlbumId(), while the marker case further
											// down uses getAlbumArtId().
											if(currentUri.getScheme().equals("content"))
											{
												// Get URI of sd card pictures for album art
												final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
												// Get a content resolver to do the query
												final android.content.ContentResolver musicResolver = getContentResolver();
												BitmapFactory.Options option = new BitmapFactory.Options();
												// inSampleSize 1 decodes at full size;
												// blurBackground scales the bitmap down itself.
												option.inSampleSize = 1;
												Uri albumArtUri = android.content.ContentUris.withAppendedId(sArtworkUri, service.getAlbumId());
												try{
													InputStream in = musicResolver.openInputStream(albumArtUri);
													albumBitmap = BitmapFactory.decodeStream(in, null, option);
													in.close();
												} 
												catch(Exception ex)
												{// could not load album art
													albumBitmap=null;
												}
												if (albumBitmap == null)
												{
													albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart1));
												}
												else
												{
													albumArtView.setImageBitmap(albumBitmap);
												}
											}
											else if(currentUri.getScheme().equals("file"))
											{
												BitmapFactory.Options option = new BitmapFactory.Options();
												option.inSampleSize = 1;
												// Reads the picture embedded in the file at the
												// URI's path. If none exists, image is null,
												// image.length throws, and the catch leaves
												// albumBitmap null so the default art shows.
												android.media.MediaMetadataRetriever retriever=new android.media.MediaMetadataRetriever();
												try
												{retriever.setDataSource(currentUri.getPath());}
												catch(Exception ex){}
												byte[] image = retriever .getEmbeddedPicture();
												retriever.release();
												try{albumBitmap = BitmapFactory.decodeByteArray(image, 0, image.length, option);}
												catch(Exception ex){albumBitmap=null;}
												if (albumBitmap == null)
												{
													albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart1));
												}
												else
												{
													albumArtView.setImageBitmap(albumBitmap);
												}
											}
											else
											{
												// No art, so the blur does not keep the last song's.
												albumBitmap = null;
												albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart1));
											}
										}
										else
										{
										// Get URI of sd card pictures for album art
										final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");

										// Get a content resolver to do the query
										final android.content.ContentResolver musicResolver = getContentResolver();
										BitmapFactory.Options option = new BitmapFactory.Options();
										option.inSampleSize = 1;
										Uri albumArtUri = android.content.ContentUris.withAppendedId(sArtworkUri, service.getAlbumArtId());
										try{
											InputStream in = musicResolver.openInputStream(albumArtUri);
											albumBitmap = BitmapFactory.decodeStream(in, null, option);
											in.close();
										} 
										catch(Exception ex)
										{// could not load album art
											 albumBitmap=null;
										}
										if (albumBitmap == null)
										{
											albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart1));
										}
										else
										{
											albumArtView.setImageBitmap(albumBitmap);
										}
									}
									}
								}
								catch (Exception ex) {}
								try
								{
									// Position and time labels update only while playing; a paused
									// state gets its values from the connect callback and the seek
									// handler.
									if(playing)
									{
										// A zero duration leaves the seek bar where it is instead
										// of dividing by zero.
										if(service.getDuration()!=0L)
										{
											int progress = (int)(service.getCurrentPosition()*100 / service.getDuration());
											if(progress>=0)
											{
												if(progress>100)progress=100;
											}
											else progress=0;
											seekBar.setProgress(progress);
										}
										long s = service.getCurrentPosition() / 1000;
										long minutes = s / 60;
										long seconds = s % 60;
										String minutesString = Long.toString(minutes);
										String secondsString = Long.toString(seconds);
										String theTime;
										if (seconds < 10)
											theTime = minutesString + ":0" + secondsString;
										else theTime = minutesString + ":" + secondsString;
										elapsedTimeView.setText(theTime);
										s = service.getDuration() / 1000;
										minutes = s / 60;
										seconds = s % 60;
										minutesString = Long.toString(minutes);
										secondsString = Long.toString(seconds);
										if (seconds < 10)
											theTime = minutesString + ":0" + secondsString;
										else theTime = minutesString + ":" + secondsString;
										totalTimeView.setText(theTime);
									}
								}
								catch (Exception ex) {}
								try
								{
									// Repeat, shuffle and equalizer icons are synced the same way,
									// changing only when the service's value differs from the
									// cached one.
									if(repeatOn!=service.isRepeat())
									{
										repeatOn=service.isRepeat();
										if(repeatOn)repeatButton.setImageResource(R.drawable.repeatselector2);
										else repeatButton.setImageResource(R.drawable.repeatselector);
									}
								}
								catch (Exception ex) {}
								try
								{
									if(shuffleOn!=service.isShuffle())
									{
										shuffleOn=service.isShuffle();
										if(shuffleOn)shuffleButton.setImageResource(R.drawable.shuffleselector2);
										else shuffleButton.setImageResource(R.drawable.shuffleselector);
									}
								}
								catch (Exception ex) {}
								try
								{
									if(equalizerOn!=service.isEqEnabled())
									{
										equalizerOn=service.isEqEnabled();
										if(equalizerOn)equalizerButton.setImageResource(R.drawable.eqselector2);
										else equalizerButton.setImageResource(R.drawable.eqselector);
									}
								}
								catch (Exception ex) {}
							}
						}
					}); 
			}};
   // runs the timer every 0.1 sec:
		progressTimer.schedule(progressTask, 0,100);
	}// end oncreate method
	
	@Override
	public void onDestroy()
	{
		// Cancelling stops the timer, so the task no longer posts updates to a destroyed activity.
		try{progressTimer.cancel();}
		catch(Exception ex){}
		super.onDestroy();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		try
		{	
			// Zero animations suppress the transition when leaving this screen.
			overridePendingTransition(0, 0);
		}
		catch(Exception ex){}
	}
	
	@Override
	public void onResume()
	{
		try
		{
			// Restores the background saved by the last blur; if the file is missing, the layout
			// keeps its current background.
			java.io.File fileimage=new java.io.File(android.os.Environment.getExternalStorageDirectory().toString()+"/.elite/tmp.png");
			if(fileimage.exists())
			{
				Bitmap bitmap = BitmapFactory.decodeFile(fileimage.getAbsolutePath());
				rootLayout.setBackground(new BitmapDrawable(bitmap));
			}
		}
		catch(Exception ex){}
		super.onResume();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();

		try
		{
			// Starting the service before binding keeps it running after onStop unbinds; a bind is
			// requested only when not already bound.
			serviceIntent = new android.content.Intent(this, MainService.class);
			startService(serviceIntent);
			if(!bound)
				bindService(serviceIntent , serviceConnection, android.content.Context.BIND_AUTO_CREATE);
		}
		catch(Exception ex){}
	}
	
	@Override
	public void onStop()
	{
		try
		{
			// Unbinds even before the connection is reported, which cancels the pending bind.
			unbindService(serviceConnection);
			// An explicit unbind does not call onServiceDisconnected, so the flag is cleared here.
			bound = false;
		}
		catch(Exception ex){}
		super.onStop();
	}
}
