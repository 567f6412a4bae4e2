/*
 * Shows the songs of one album, chosen by the "albumid" long extra, in a one-page ViewPager, and
 * routes row taps and popup-menu actions to MainService. onStart starts and binds the service.
 * Once it connects, the activity reads the album id and loads the album artwork. loadSongs then
 * builds the sorted song list, the album grouping and the flat songIds queue, and only after that
 * is bound set to true, so every bound-guarded action waits for that first load. A Timer started
 * in onCreate posts to the main thread every 100 ms to mirror the service's play state, current
 * song, stream URI and repeat flag, and to decode artwork for the current song. onStop unbinds and
 * onDestroy cancels the timer.
 */
package renvania.musicplayer;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

import renvania.elite.music.R;

public class AlbumSongs extends android.support.v7.app.AppCompatActivity {


    /**
     * Ids of every song the service returned, flattened album by album in the order loadSongs
     * sorts albums. It is the queue handed to the service for the "Albums" source, so it spans all
     * albums, not only the one shown here.
     */
    long[] songIds;
    String currentAlbum;
    /**
     * Album shown by this screen. It stays -1 until onServiceConnected reads the "albumid" extra,
     * which also defaults to -1.
     */
    long albumId = -1;
    ImageView albumArt;
    ListView listView;
    SongAdapter2 adapter;
    LayoutInflater inflater;
    TextView headerText;
    ArrayList<Song> songs;
    LinearLayout headerLayout;
    LinearLayout bottomLayout;
    /**
     * Songs whose album name equals currentAlbum, kept in the same track-then-title order; this is
     * the list the adapter shows.
     */
    ArrayList<Song> albumSongs;
    /**
     * Scroll state captured at the start of loadSongs and restored at its end, so a reload after a
     * delete keeps the list position.
     */
    Parcelable listState = null;
    boolean artLoaded = false;
    SharedPreferences themePrefs;
    TimerTask updateTask;
    Timer timer;
    Handler handler;
    Bitmap albumBitmap;
    SharedPreferences settingsPrefs;
    SharedPreferences.Editor settingsEditor;
    Typeface typeface;
    /**
     * Set true only after onServiceConnected has run loadSongs, and set false in onStop or on
     * disconnect. Methods that call the service check it first.
     */
    boolean bound = false;
    MainService service;
    Intent serviceIntent;
    /**
     * playing, currentSongId, currentUri and repeat mirror the service and are refreshed by the
     * 100 ms timer. playAlbumSongs and albumsongclicked read playing and repeat to decide whether
     * to restart playback.
     */
    boolean playing = false;
    ArrayList<Album> albums;
    LinearLayout rootLayout;
    Intent playerIntent;
    boolean repeat = false;
    long currentSongId = -1;
    Uri currentUri;
    String theme = "first";
    boolean keepScreenOn = false;


    int lastIndex = 0;
    ViewPager viewPager;
    AlbumSongs.AlbumPagerAdapter pagerAdapter;
    
    /**
     * Asks for confirmation, then deletes through the service and reruns loadSongs so the list,
     * songIds and the Albums queue drop the song. Pressing OK while unbound only closes the
     * dialog.
     */
    public void confirmDelete(final long id) {
		try {
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

			builder.setTitle(getResources().getString(R.string.deletesong));
			builder.setPositiveButton(getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							if (bound) {
								service.deleteSong(id);
								loadSongs();
							}
							dialog.cancel();
						}
					});
			builder.setNegativeButton(getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			builder.show();
		} catch (Exception e) {
		}
	}

	/**
	 * index is the menu item id built in showSongMenu, which is a position in
	 * service.getPlaylists(), so both must read the same list order. An out-of-range index throws
	 * inside the try, and no toast appears.
	 */
	public void addSongToPlaylist(final long id, int index) {
		try {
			if (bound) {
				service.addSongToPlaylist(id, service.getPlaylists().get(index).getId());
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.addedtoplaylist),
						Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Builds the "add to playlist" menu from the inflated items plus one entry per service
	 * playlist. Each entry's item id is the playlist's index and its order is index + 1, so
	 * entries follow the list order.
	 */
	public void showSongMenu(long pos, View v) {
		try {

			PopupMenu pm = new PopupMenu(this, v);
			getMenuInflater().inflate(R.menu.popupmenu7, pm.getMenu());
			try {
				if (bound) {
					// Playlists are listed only when bound; otherwise the menu shows just the
					// inflated entries.
					for (int i = 0; i < service.getPlaylists().size(); i++) {
						pm.getMenu().add(
								1,
								i,
								i + 1,
								getResources().getString(R.string.addto) + " "
										+ service.getPlaylists().get(i).getName());
					}
				}
			} catch (Exception e) {
			}
			pm.show();

			final long songId = pos;
			pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem arg0) {
					try {
						// Any item other than the create-playlist entry is treated as a playlist
						// index and passed to addSongToPlaylist.
						if (arg0.getItemId() == R.id.makeplaylist) {
							showCreatePlaylistDialog();
						} else {
							addSongToPlaylist(songId, arg0.getItemId());
						}

					} catch (Exception e) {
					}
					return false;
				}

			});
		} catch (Exception e) {
		}

	}

	/**
	 * Replaces the service queue with songIds and tags it with catName. It then starts pos unless
	 * pos is already the current song, is playing, and repeat is off, and finally opens the
	 * player. Example: choosing Play on the song that is already playing just opens the player
	 * without restarting it.
	 */
	public void playAlbumSongs(long pos, String catName) {
		try {
			if (bound) {
				service.setQueue(songIds);
				service.setSourceName(catName);

				if (service.getCurrentSongId() != pos || !playing || repeat) {
					service.playSong(pos);
				}
				
				openPlayer();
			}
		} catch (Exception e) {
		}
	}

    /**
     * Handles a row tap. The row's tag is a FolderRow whose songId picks the song.
     */
    public void albumsongclicked(View v) {
        try {
            if (bound) {
                try {
                    // The queue is replaced only when another source is active, because loadSongs
                    // already refreshes it while the source is "Albums". If getSourceName throws,
                    // the queue is left as it is and playback still proceeds.
                    if (!service.getSourceName().equals("Albums")) {
                        service.setQueue(songIds);
                        service.setSourceName("Albums");
                    }
                } catch (Exception e) {}
                try {
                    // Same restart rule as playAlbumSongs: a different song, a paused player or
                    // repeat mode triggers playSong.
                    if (service.getCurrentSongId() != ((FolderRow) v.getTag()).songId || !playing || repeat) {
                        service.playSong(((FolderRow) v.getTag()).songId);
                    }
                } catch (Exception e) {
                }
                openPlayer();
            }
        }
        catch (Exception exception) {
        }
    }

    /**
     * The pager has a single page, so every index maps to the one list view.
     */
    public View pageViewAt(int i) {
        if (i == 0) {
            return listView;
        }
        return listView;
    }

	/**
	 * Looks the song up by id in the full songs list and returns silently if it is absent, then
	 * fills the details layout. Values that cannot be read from the file stay 0.
	 */
	public void showDetails(long pos) {
		try {
			boolean found = false;
			Song song = null;
			for (int i = 0; i < songs.size(); i++) {

				if (songs.get(i).getId() == pos) {
					song = songs.get(i);
					found = true;
					break;
				}
			}

			if (!found) {
				return;
			}

			LinearLayout detailsLayout = (LinearLayout) LayoutInflater.from(
					this).inflate(R.layout.detailslayout, null);

			TextView nameText = (TextView) detailsLayout
					.findViewById(R.id.name);
			TextView albumText = (TextView) detailsLayout
					.findViewById(R.id.album);
			TextView artistText = (TextView) detailsLayout
					.findViewById(R.id.artist);
			TextView durationText = (TextView) detailsLayout
					.findViewById(R.id.dur);
			TextView sampleRateText = (TextView) detailsLayout
					.findViewById(R.id.samplerate);
			TextView channelsText = (TextView) detailsLayout
					.findViewById(R.id.chnls);
			TextView bitRateText = (TextView) detailsLayout
					.findViewById(R.id.bitrate);
			TextView fileNameText = (TextView) detailsLayout
					.findViewById(R.id.file);
			TextView fileDirText = (TextView) detailsLayout
					.findViewById(R.id.dir);
			TextView fileSizeText = (TextView) detailsLayout
					.findViewById(R.id.size);

			// Duration arrives in milliseconds. For example, 185000 ms gives 185 s, so minutes is
			// 3 and seconds is 185 % 60 = 5; since 5 is below 10 it is padded, giving "3:05".
			long totalDuration = song.getDuration() / 1000;
			long minutes = totalDuration / 60;
			long duration = totalDuration;
			String durationString = "";
			if (duration % 60 < 10) {
				durationString = Long.toString(minutes) + ":0"
						+ Long.toString(duration % 60);
			} else {
				durationString = Long.toString(minutes) + ":"
						+ Long.toString(duration % 60);
			}

			int sampleRate = 0;
			int channels = 0;
			int bitRate = 0;

			nameText.setText(song.getTitle());
			albumText.setText(song.getAlbum());
			artistText.setText(song.getArtist());
			durationText.setText(durationString);

			File file = new File(song.getPath());
			long fileSize = file.length();
			// Integer division by 104857 counts whole tenths of a megabyte, truncated, and
			// dividing by 10f leaves one decimal. For example, 5,242,880 bytes / 104857 = 50,
			// shown as "5.0 MB".
			String fileSizeString = Float.toString(((int) (fileSize / 104857)) / 10f)
					+ " MB";

			fileNameText.setText(file.getName());
			fileDirText.setText(file.getParent());
			fileSizeText.setText(fileSizeString);

			// Reads the first track's format. If setDataSource fails, getTrackFormat throws and mf
			// stays null, so the lookups below throw and sample rate and channels remain 0.
			MediaExtractor mp = new MediaExtractor();
			try {
				mp.setDataSource(song.getPath());
			} catch (Exception ex) {
			}
			MediaFormat mf = null;
			try { mf = mp.getTrackFormat(0); } catch (Exception e) {}
			// The extractor is released right after the format is taken; the values below are read
			// from mf alone.
			mp.release();

			try {
				sampleRate = mf.getInteger(MediaFormat.KEY_SAMPLE_RATE);
			} catch (Exception e) {
			}

			try {
				channels = mf.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
			} catch (Exception e) {
			}

			try {
				// Average bitrate from size and duration: bytes * 8000 / (ms * 1024) gives
				// kilobits per second with 1024-bit kilobits. For example, 5,242,880 bytes over
				// 185000 ms gives 41,943,040,000 / 189,440,000 = 221 kbps. A zero duration makes
				// the integer division throw, leaving 0.
				bitRate = (int) ((fileSize * 8000) / (song.getDuration() * 1024));
			} catch (Exception e) {
			}

			sampleRateText.setText(Integer.toString(sampleRate) + " Hz");
			bitRateText.setText(Integer.toString(bitRate) + " kbps");
			channelsText.setText(Integer.toString(channels));

			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.details));
			builder.setView(detailsLayout);
			builder.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Opens the player screen without a transition animation, by the same steps as openPlayer.
	 */
	public void bottomClicked(View v) {
		try {
			playerIntent = new Intent(getApplicationContext(),
					PlayerActivity.class);
			try {
				playerIntent
						.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			} catch (Exception ex) {
			}
			startActivity(playerIntent);
		} catch (Exception e) {
		}
	}

	/**
	 * Points the default ringtone at the MediaStore audio row with this id. If that throws on API
	 * 23 or later without write-settings permission, a long toast explains the problem and the
	 * system write-settings screen opens. The ringtone is not retried afterwards.
	 */
	public void setAsRingtone(long pos) {
		try {
			Uri newUri = ContentUris.withAppendedId(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, pos);
			RingtoneManager.setActualDefaultRingtoneUri(this,
					RingtoneManager.TYPE_RINGTONE, newUri);
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.ringtoneset),
					Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			try {
				if (Build.VERSION.SDK_INT >= 23) {
					if (!Settings.System.canWrite(this)) {
						Toast.makeText(
								getApplicationContext(),
								getResources()
										.getString(
												R.string.writesettingspermissionrequired),
								Toast.LENGTH_LONG).show();
						Intent intent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Names the application package, the one R belongs to, rather than the
						// Java package of this class, so the settings screen opens this app's
						// entry.
						intent.setData(Uri
								.parse("package:renvania.elite.music"));
						startActivity(intent);
					}
				}
			} catch (Exception ex) {
			}
		}
	}

	public void shareSong(long pos) {
		try {
			Uri contentUri = ContentUris
					.withAppendedId(
							android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
							pos);

			Intent i = new Intent(android.content.Intent.ACTION_SEND);
			i.setType("audio/*");
			i.putExtra(Intent.EXTRA_STREAM, contentUri);
			startActivity(Intent.createChooser(
					i,
					getResources().getString(R.string.sharesong)));
		} catch (Exception e) {
		}
	}

	/**
	 * Marks the song as pending in the service and confirms with a toast; this happens only when
	 * bound.
	 */
	public void playNext(long id) {
		try {
			if (bound) {
				service.setPendingSong(id);
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.willbeplayednext),
						Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
		}
	}

    /**
     * Rebuilds all list data from the service's songs: it sorts them, groups them into albums,
     * orders the albums, flattens them into songIds, finds the shown album's name, fills
     * albumSongs and sets a new adapter. Each stage has its own try, so a failure in one stage
     * still lets the later stages run on whatever the fields hold.
     */
    public void loadSongs() {
        try {
            this.listState = this.listView.onSaveInstanceState();
        }
        catch (Exception exception) {
        }
        try {
            this.songs = this.service.getSongs();
            // Two passes: first by upper-cased title, then by track number. Collections.sort is
            // stable, so songs with equal track numbers keep title order. Example: (2,"b"),
            // (1,"z"), (2,"a") end as (1,"z"), (2,"a"), (2,"b").
            Collections.sort(this.songs, new Comparator<Song>(){

                @Override
                public int compare(Song a, Song b) {
                    return a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase());
                }
            });
            Collections.sort(this.songs, new Comparator<Song>(){

                @Override
                public int compare(Song a, Song b) {
                    return a.getTrack() - b.getTrack();
                }
            });
            // Songs are grouped by album name, not album id, so songs sharing a name share one
            // Album even if their ids differ. Each new Album takes the id and artist of its first
            // song, and because the songs are already ordered, each album keeps track order.
            this.albums = new ArrayList<>();
            for (int i = 0; i < this.songs.size(); ++i) {
                boolean albumfound = false;
                for (int j = 0; j < this.albums.size(); ++j) {
                    if (!this.songs.get(i).getAlbum().equals(this.albums.get(j).getName())) continue;
                    this.albums.get(j).addSong(this.songs.get(i));
                    albumfound = true;
                    break;
                }
                if (albumfound) continue;
                Album album = new Album(this.songs.get(i).getAlbumId(), this.songs.get(i).getAlbum(), this.songs.get(i).getArtist());
                this.albums.add(album);
                this.albums.get(this.albums.size() - 1).addSong(this.songs.get(i));
            }
            // Albums are ordered by upper-cased name by default.
            Collections.sort(this.albums, new Comparator<Album>(){

                @Override
                public int compare(Album a, Album b) {
                    return a.getName().toUpperCase().compareTo(b.getName().toUpperCase());
                }
            });
            // The empty default means a failure to read the setting keeps name order; only the
            // value "date" re-sorts.
            String sortOrder = "";
            try {
                sortOrder = this.service.getSortAlbums();
            }
            catch (Exception exception) {
            }
            if (sortOrder.equals("date")) {
                Collections.sort(this.albums, new Comparator<Album>(){

                    @Override
                    public int compare(Album a, Album b) {
                        // Newest first, by the dateAdded of each album's first song, which is its
                        // lowest track after the sorts above.
                        return (int)(b.getSong(0).getDateAdded() - a.getSong(0).getDateAdded());
                    }
                });
            }
        }
        catch (Exception exception) {
        }
        try {
            // The array has one slot per song, and each song sits in exactly one album, so the
            // nested loops fill it exactly, in album order.
            this.songIds = new long[this.songs.size()];
            int idCounter = 0;
            for (int i = 0; i < this.albums.size(); ++i) {
                for (int j = 0; j < this.albums.get(i).getSongCount(); ++j) {
                    this.songIds[idCounter] = this.albums.get(i).getSong(j).getId();
                    ++idCounter;
                }
            }
        }
        catch (Exception exception) {
        }
        try {
            // The album name comes from the first song carrying albumId. If none matches,
            // currentAlbum keeps its previous value (null on the first load), and albumSongs then
            // ends up empty because equals(null) is false.
            for (int i = 0; i < this.songs.size(); ++i) {
                if (this.songs.get(i).getAlbumId() == this.albumId) {
                    this.currentAlbum = this.songs.get(i).getAlbum();
                    break;
                }
            }
            // While the service plays from the "Albums" source, its queue is replaced with the
            // fresh songIds so deletions are reflected there too.
            if (this.service.getSourceName().equals("Albums")) {
                this.service.setQueue(this.songIds);
            }
        }
        catch (Exception exception) {
        }
        try {
            this.albumSongs = new ArrayList<>();
            for (int i = 0; i < this.songs.size(); ++i) {
                if (!this.songs.get(i).getAlbum().equals(this.currentAlbum)) continue;
                this.albumSongs.add(this.songs.get(i));
            }
        }
        catch (Exception exception) {
        }
        try {
            // A new adapter is created on each reload instead of updating the old one; the
            // listState restore at the end brings the scroll position back.
            this.adapter = new SongAdapter2(this, this.albumSongs);
            this.listView.setAdapter(this.adapter);
        }
        catch (Exception e) {}
        String subString = "";
        try {
            String count = Integer.toString(this.albumSongs.size());
            subString = this.albumSongs.size() == 1 ? count + " " + this.getResources().getString(R.string.song) : count + " " + this.getResources().getString(R.string.songs);
            this.headerText.setText(this.currentAlbum);
        }
        catch (Exception exception) {
        }
        try {
            this.listView.onRestoreInstanceState(this.listState);
        }
        catch (Exception exception) {
        }
    }

    /**
     * Starts the player activity with FLAG_ACTIVITY_NO_ANIMATION so the switch has no transition;
     * used after a song is chosen from the list.
     */
    public void openPlayer() {
        try {
            this.playerIntent = new Intent(this.getApplicationContext(), PlayerActivity.class);
            try {
                this.playerIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }
            catch (Exception exception) {}
            this.startActivity(this.playerIntent);
        }
        catch (Exception exception) {}
    }

	/**
	 * Asks for a playlist name. OK creates the playlist only when bound and the text is non-empty;
	 * either button then just closes the dialog.
	 */
	public void showCreatePlaylistDialog() {

		try {
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			final EditText input = new EditText(this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			input.setLayoutParams(lp);
			builder.setTitle(getResources().getString(R.string.createplaylist));
			builder.setView(input);
			builder.setPositiveButton(getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							String m_Text = input.getText().toString();
							if (bound && !m_Text.equals("")) {
								service.createPlaylist(m_Text);
							}
							dialog.cancel();
						}
					});
			builder.setNegativeButton(getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			builder.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Sets the root background from the "theme" preference, defaulting to "five"; any unrecognised
	 * name falls through to z1bk.
	 */
	public void applyTheme() {
		try {
			theme = themePrefs.getString("theme", "five");
			if (theme.equals("second")) {
				rootLayout.setBackground(getResources().getDrawable(
						R.drawable.z2bk));
			} else if (theme.equals("fourth")) {
				// "fourth" uses an image at a fixed path on external storage; if that file is
				// missing, the background is left as it was.
				File f = new File(Environment.getExternalStorageDirectory()
						.toString() + "/.elite/customwall.png");
				if (f.exists()) {
					Bitmap bm = BitmapFactory.decodeFile(f.getAbsolutePath());
					rootLayout.setBackground(new BitmapDrawable(bm));
				}
			} else if (theme.equals("five")) {
				rootLayout.setBackground(getResources().getDrawable(
						R.drawable.z5bk));
			} else if (theme.equals("six")) {
				rootLayout.setBackground(getResources().getDrawable(
						R.drawable.z6bk));
			} else if (theme.equals("seven")) {
				rootLayout.setBackground(getResources().getDrawable(
						R.drawable.z7bk));
			} else if (theme.equals("eight")) {
				rootLayout.setBackground(getResources().getDrawable(
						R.drawable.z8bk));
			} else if (theme.equals("nine")) {
				rootLayout.setBackground(getResources().getDrawable(
						R.drawable.z9bk));
			} else if (theme.equals("ten")) {
				rootLayout.setBackground(getResources().getDrawable(
						R.drawable.z10bk));
			} else {
				rootLayout.setBackground(getResources().getDrawable(
						R.drawable.z1bk));
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    /**
     * Wires the layout, builds the one-page pager around a separately inflated list view, reads
     * preferences, installs the long-press menu and starts the 100 ms sync timer. The service is
     * not used here because binding happens in onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_album_songs);
        try {
            this.currentUri = Uri.parse("one://one");
        }
        catch (Exception exception) {
        }
        this.rootLayout = (LinearLayout)this.findViewById(R.id.root);
        this.headerLayout = (LinearLayout)this.findViewById(R.id.header);
        this.bottomLayout = (LinearLayout)this.findViewById(R.id.bottom);
        this.inflater = LayoutInflater.from(this);
        // The list view is inflated without a parent; the pager adapter attaches it through
        // pageViewAt.
        this.listView = (ListView)this.inflater.inflate(R.layout.listview, null);
        this.viewPager = (ViewPager)this.findViewById(R.id.viewpager);
        this.viewPager.setPageTransformer(true, new PageTransformer());
        this.pagerAdapter = new AlbumPagerAdapter();
        this.viewPager.setAdapter(this.pagerAdapter);
        try {
            this.themePrefs = this.getApplicationContext().getSharedPreferences("themesettings", MODE_PRIVATE);
            this.settingsPrefs = this.getApplicationContext().getSharedPreferences("mysettings", MODE_PRIVATE);
            this.settingsEditor = this.settingsPrefs.edit();
            // Read from "mysettings"; if the preferences cannot be read, keepScreenOn stays false
            // and the flag is not added.
            this.keepScreenOn = this.settingsPrefs.getBoolean("keepscreenon", false);
        }
        catch (Exception exception) {
        }
        try {
            if (this.keepScreenOn) {
                this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
        catch (Exception exception) {
        }
        this.headerText = (TextView)this.findViewById(R.id.headertxt);
        this.albumArt = (ImageView)this.findViewById(R.id.img1);
        try {
            this.typeface = Typeface.createFromAsset(this.getAssets(), "fonts/ubuntu_b.ttf");
            this.headerText.setTypeface(this.typeface);
        }
        catch (Exception ex) {
        }
        // Long-press menu for a row. The row's FolderRow tag gives the song id, and each item
        // dispatches to the matching method. Returning false reports the long click as not
        // consumed.
        this.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

            public boolean onItemLongClick(AdapterView<?> adapterView, final View view, int i, long l) {
                try {
                    PopupMenu pm = new PopupMenu(AlbumSongs.this, view);
                    AlbumSongs.this.getMenuInflater().inflate(R.menu.popupmenu1, pm.getMenu());
                    pm.show();
                    final long songId = ((FolderRow)view.getTag()).songId;
                    pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){

                        public boolean onMenuItemClick(MenuItem arg0) {
                            try {
                                if (arg0.getItemId() == R.id.play) {
                                    AlbumSongs.this.playAlbumSongs(songId, "Albums");
                                } else if (arg0.getItemId() == R.id.playnext) {
                                    AlbumSongs.this.playNext(songId);
                                } else if (arg0.getItemId() == R.id.addtofav) {
                                    if (AlbumSongs.this.bound) {
                                        AlbumSongs.this.service.addFavourite(songId);
                                    }
                                    Toast.makeText(AlbumSongs.this.getApplicationContext(), AlbumSongs.this.getResources().getString(R.string.addedtofav), Toast.LENGTH_SHORT).show();
                                } else if (arg0.getItemId() == R.id.addtoplaylist) {
                                    AlbumSongs.this.showSongMenu(songId, view);
                                } else if (arg0.getItemId() == R.id.setring) {
                                    AlbumSongs.this.setAsRingtone(songId);
                                } else if (arg0.getItemId() == R.id.share) {
                                    AlbumSongs.this.shareSong(songId);
                                } else if (arg0.getItemId() == R.id.details) {
                                    AlbumSongs.this.showDetails(songId);
                                } else if (arg0.getItemId() == R.id.delete) {
                                    AlbumSongs.this.confirmDelete(songId);
                                }
                            }
                            catch (Exception exception) {
                            }
                            return false;
                        }

                    });
                }
                catch (Exception exception) {
                }
                return false;
            }

        });
        // The Handler is created on the main thread, and the timer thread only posts to it, so all
        // field and view access from the task runs on the main thread.
        this.timer = new Timer();
        this.handler = new Handler();
        this.updateTask = new TimerTask(){

            public void run() {
                AlbumSongs.this.handler.post(new Runnable(){

                    public void run() {
                        if (AlbumSongs.this.bound) {
                            try {
                                // Keeps playing in step with the service so taps can tell a paused
                                // current song from a playing one.
                                if (AlbumSongs.this.playing != AlbumSongs.this.service.isPlaying()) {
                                    AlbumSongs.this.playing = AlbumSongs.this.service.isPlaying();
                                }
                            }
                            catch (Exception exception) {
                            }
                            try {
                                // Artwork is reloaded only when the song id or stream URI differs
                                // from the last tick, so ticks do no decoding while nothing
                                // changes.
                                if (AlbumSongs.this.currentSongId != AlbumSongs.this.service.getCurrentSongId() || !AlbumSongs.this.currentUri.toString().equals(AlbumSongs.this.service.getStreamUri().toString())) {
                                    AlbumSongs.this.artLoaded = false;
                                    AlbumSongs.this.currentSongId = AlbumSongs.this.service.getCurrentSongId();
                                    AlbumSongs.this.currentUri = AlbumSongs.this.service.getStreamUri();
                                    AlbumSongs.this.repeat = AlbumSongs.this.service.isRepeat();
                                    if (!AlbumSongs.this.currentUri.toString().equals("one://one")) {
                                        if (!AlbumSongs.this.currentUri.getScheme().equals("content")) {
                                            if (AlbumSongs.this.currentUri.getScheme().equals("file")) {
                                                BitmapFactory.Options options = new BitmapFactory.Options();
                                                // inSampleSize 2 decodes at half width and half
                                                // height, a quarter of the pixels.
                                                options.inSampleSize = 2;
                                                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                                try {
                                                    retriever.setDataSource(AlbumSongs.this.currentUri.getPath());
                                                }
                                                catch (Exception exception) {
                                                }
                                                // With no embedded picture, art is null, so
                                                // art.length throws and albumBitmap becomes null.
                                                byte[] art = retriever.getEmbeddedPicture();
                                                retriever.release();
                                                try {
                                                    AlbumSongs.this.albumBitmap = BitmapFactory.decodeByteArray(art, 0, art.length, options);
                                                }
                                                catch (Exception e) {
                                                    AlbumSongs.this.albumBitmap = null;
                                                }
                                            }
                                        } else {
                                            try {
                                                Uri artUri = Uri.parse("content://media/external/audio/albumart");
                                                ContentResolver res = AlbumSongs.this.getContentResolver();
                                                BitmapFactory.Options options = new BitmapFactory.Options();
                                                options.inSampleSize = 2;
                                                // MediaStore album art is addressed by appending the
                                                // album id to the albumart content URI.
                                                Uri artworkUri = ContentUris.withAppendedId(artUri, AlbumSongs.this.service.getAlbumId());
                                                InputStream in = null;
                                                // If the stream cannot be opened, the catch sets
                                                // albumBitmap to null and the close is skipped.
                                                try {
                                                    in = res.openInputStream(artworkUri);
                                                    AlbumSongs.this.albumBitmap = BitmapFactory.decodeStream(in, null, options);
                                                    in.close();
                                                }
                                                catch (Exception e) {
                                                    AlbumSongs.this.albumBitmap = null;
                                                }
                                            }
                                            catch (Exception exception) {
                                            }
                                        }
                                    } else {
                                        Uri artUri = Uri.parse("content://media/external/audio/albumart");
                                        ContentResolver res = AlbumSongs.this.getContentResolver();
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.inSampleSize = 2;
                                        Uri artworkUri = ContentUris.withAppendedId(artUri, AlbumSongs.this.service.getAlbumArtId());
                                        InputStream in = null;
                                        try {
                                            in = res.openInputStream(artworkUri);
                                            AlbumSongs.this.albumBitmap = BitmapFactory.decodeStream(in, null, options);
                                            in.close();
                                        }
                                        catch (Exception e) {
                                            AlbumSongs.this.albumBitmap = null;
                                        }
                                    }
                                }
                            }
                            catch (Exception e) {
                            }
                        }
                    }

                });
            }

        };
        // Runs first at once and then every 100 ms until onDestroy cancels it. Between onStop and
        // the next onServiceConnected, bound is false, so the posted runnable does nothing.
        this.timer.schedule(this.updateTask, 0, 100);
    }

	/**
	 * Cancelling stops further posts, but a runnable already queued on the handler may still run
	 * once.
	 */
	public void onDestroy() {

		try {
			timer.cancel();
		} catch (Exception e) {
		}

		super.onDestroy();
	}

	/**
	 * Passing zeros suppresses the transition animation when leaving this screen.
	 */
	public void onPause() {
		super.onPause();
		try {
			this.overridePendingTransition(0, 0);
		} catch (Exception e) {
		}
	}

    public void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * The theme is applied on every resume, so a theme changed on another screen shows when the
     * user returns.
     */
    public void onResume() {
        this.applyTheme();
        super.onResume();
    }

    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
    }

    /**
     * bindService is skipped when already bound, so repeated starts do not bind twice.
     */
    public void onStart() {
        super.onStart();
        try {
            this.serviceIntent = new Intent(this, MainService.class);
            this.startService(this.serviceIntent);
            if (!this.bound) {
                // The service is started before binding so it keeps running after onStop unbinds.
                this.bindService(this.serviceIntent, this.serviceConnection, BIND_AUTO_CREATE);
            }
        }
        catch (Exception exception) {
        }
    }

    /**
     * Clearing bound stops the timer and the handlers from using the service while stopped;
     * onStart rebinds, and onServiceConnected reloads everything.
     */
    public void onStop() {
        try {
            this.unbindService(this.serviceConnection);
            this.bound = false;
        }
        catch (Exception exception) {
        }
        super.onStop();
    }

	/**
	 * Menu from a row's overflow button. The button's parent view is the row, whose FolderRow tag
	 * gives the song id; the items and their handling match the long-press menu.
	 */
	public void openMenu(final View v) {
		try {
			PopupMenu pm = new PopupMenu(this, v);
			getMenuInflater().inflate(R.menu.popupmenu1, pm.getMenu());
			pm.show();
			final long songId = ((FolderRow) ((View) v.getParent()).getTag()).songId;
			pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem arg0) {

					try {
						if (arg0.getItemId() == R.id.play) {
							playAlbumSongs(songId, "Albums");
						} else if (arg0.getItemId() == R.id.playnext) {
							playNext(songId);
						} else if (arg0.getItemId() == R.id.addtofav) {
							if (bound) {
								service.addFavourite(songId);
							}
							Toast.makeText(getApplicationContext(),
									getResources().getString(R.string.addedtofav),
									Toast.LENGTH_SHORT).show();
						} else if (arg0.getItemId() == R.id.addtoplaylist) {
							showSongMenu(songId, v);
						} else if (arg0.getItemId() == R.id.setring) {
							setAsRingtone(songId);
						} else if (arg0.getItemId() == R.id.share) {
							shareSong(songId);
						} else if (arg0.getItemId() == R.id.details) {
							showDetails(songId);
						} else if (arg0.getItemId() == R.id.delete) {
							confirmDelete(songId);
						}
					} catch (Exception e) {
					}

					return false;
				}

			});
		} catch (Exception e) {
		}
	}

    /**
     * Connection callbacks. On connect, the order is: keep the service, read the album id, load
     * header art, run loadSongs, and only then set bound.
     */
    private ServiceConnection serviceConnection = new ServiceConnection(){

        public void onServiceConnected(ComponentName className, IBinder iservice) {
            try {
                MainService.LocalBinder binder = (MainService.LocalBinder)iservice;
                AlbumSongs.this.service = binder.getService();
            }
            catch (Exception exception) {
            }
            try {
                // The album id is read from the launching intent on each connect, so every rebind
                // uses the same album.
                AlbumSongs.this.albumId = AlbumSongs.this.getIntent().getLongExtra("albumid", -1);
            }
            catch (Exception exception) {
            }
            try {
                InputStream in;
                Uri artworkUri;
                Bitmap bitmap;
                Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                ContentResolver res = AlbumSongs.this.getContentResolver();
                BitmapFactory.Options options = new BitmapFactory.Options();
                // inSampleSize 1 decodes the header artwork at full resolution, unlike the
                // half-size timer decodes.
                options.inSampleSize = 1;
                artworkUri = ContentUris.withAppendedId(sArtworkUri, AlbumSongs.this.albumId);
                bitmap = null;
                in = null;
                try {
                    in = res.openInputStream(artworkUri);
                    bitmap = BitmapFactory.decodeStream(in, null, options);
                    in.close();
                }
                catch (Exception e) {
                    bitmap = null;
                }
                // When no artwork can be read, the header falls back to the albumart1 drawable.
                if (bitmap == null) {
                    AlbumSongs.this.albumArt.setImageDrawable(AlbumSongs.this.getResources().getDrawable(R.drawable.albumart1));
                } else {
                    AlbumSongs.this.albumArt.setImageBitmap(bitmap);
                }
            }
            catch (Exception exception) {
            }
            // loadSongs runs before bound is set, so bound-guarded actions stay inactive until the
            // lists and queue are built.
            AlbumSongs.this.loadSongs();
            AlbumSongs.this.bound = true;
        }

        // Only bound is cleared; the service reference remains, but guarded callers will not use
        // it.
        public void onServiceDisconnected(ComponentName arg0) {
            AlbumSongs.this.bound = false;
        }
    };

    /**
     * Pager adapter with exactly one page, whose view comes from pageViewAt.
     */
    public class AlbumPagerAdapter
    extends android.support.v4.view.PagerAdapter {
        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The page view itself is returned as the key object, which is why isViewFromObject
            // compares by identity.
            View v = this.getPageView(position);
            container.addView(v, 0);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            container.removeView((View)view);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == ((View)o);
        }

        public View getPageView(int position) {
            return AlbumSongs.this.pageViewAt(position);
        }
    }

}
