/*
 * Robolectric tests for the album and folder screens, all run against one five-song library built
 * in setUp. Each test launches a screen with the intent extras the library passes (artistname,
 * genreid, albumid, folderpath) and reads back row and header texts. It then clicks rows, menu
 * items or dialog buttons and checks the service's playback state or the next started activity.
 * The fixture paths give the genre, artist and album names the assertions expect, and Host.stop
 * runs after every test.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import renvania.elite.music.R;

/** Albums, AlbumSongs, Folders and FolderSongs. */
@RunWith(RobolectricTestRunner.class)
public class LibraryScreensTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Root of the fixture library, a new temporary folder for each test.
     */
    File music;
    /**
     * Service started over the library in setUp; every test queries and drives it directly.
     */
    MainService service;

    @After
    public void leave() {
        // Runs after every test, whether it passed or failed.
        Host.stop();
    }

    @Before
    public void setUp() throws Exception {
        music = tmp.newFolder("Music");
        // Alpha is created before Zulu but is track 02, so album views that keep track order show
        // Zulu first, while title-sorted views show Alpha first.
        Host.wav(music, "Pop/Zed/Blue Album/02 Alpha.wav", 70, 44100, 2);
        Host.wav(music, "Pop/Zed/Blue Album/01 Zulu.wav", 75, 44100, 2);
        // Dating Gamma one day (86,400,000 ms) ahead makes Green Album the newest, and the "date"
        // album sort puts it first.
        Host.wav(music, "Zed/Green Album/01 Gamma.wav", 80, 44100, 2).setLastModified(System.currentTimeMillis() + 86400000L);
        // Red Album's songs are mono at 22050 Hz, unlike the stereo 44100 Hz songs in the other
        // albums.
        Host.wav(music, "Amy/Red Album/01 Night.wav", 90, 22050, 1);
        Host.wav(music, "Amy/Red Album/02 Dawn.wav", 60, 22050, 1);
        // Only Blue Album gets a cover file, and the album screen test expects it to show in place
        // of a resource image.
        Host.cover(new File(music, "Pop/Zed/Blue Album/cover.png"));
        // The true argument is the value MainActivityTest flips to false in its refused-storage
        // test.
        service = Host.start(music, true);
    }

    /**
     * Returns the id of the first library song whose title matches exactly, case included, or -1
     * when no song matches.
     */
    long id(String title) {
        for (Song song : service.getSongs()) {
            if (song.getTitle().equals(title)) {
                return song.getId();
            }
        }
        return -1;
    }

    static ListView pagerList(Activity activity) {
        // Takes the view pager's first child as the song list, which is where both song screens
        // hold their ListView.
        return (ListView) ((ViewGroup) activity.findViewById(R.id.viewpager)).getChildAt(0);
    }

    @Test
    public void albumsListsAnArtistsOrAGenresAlbumsSortedAsSetAndOpensOne() throws Exception {
        Albums albums = Host.launch(Albums.class, new Intent().putExtra("artistname", "Zed"));
        // Each grid cell gives an album text and then an artist text; Blue Album comes before
        // Green Album under the default sort.
        assertEquals(Arrays.asList("Blue Album", "Zed", "Green Album", "Zed"), Host.texts(albums.findViewById(R.id.grid)));
        // Two albums read "Albums", while a single album reads "1 album" further down.
        assertEquals("Zed : 2 Albums", albums.headerText.getText().toString());
        // The sort is stored on the service, so the screen launched next uses it.
        service.setSortAlbums("date");
        albums = Host.launch(Albums.class, new Intent().putExtra("artistname", "Zed"));
        assertEquals(Arrays.asList("Green Album", "Zed", "Blue Album", "Zed"), Host.texts(albums.findViewById(R.id.grid)));
        // Genre 0 is Pop, whose only album is Blue Album.
        albums = Host.launch(Albums.class, new Intent().putExtra("genreid", service.getGenres().get(0).getId()));
        assertEquals("Pop : 1 album", albums.headerText.getText().toString());
        ((ViewGroup) albums.findViewById(R.id.grid)).getChildAt(0).performClick();
        Intent opened = shadowOf(albums).getNextStartedActivity();
        assertEquals(AlbumSongs.class.getName(), opened.getComponent().getClassName());
        assertEquals(service.findSong(id("Alpha")).getAlbumId(), opened.getLongExtra("albumid", -1));
    }

    AlbumSongs blueAlbum() {
        return Host.launch(AlbumSongs.class, new Intent().putExtra("albumid", service.findSong(id("Alpha")).getAlbumId()));
    }

    @Test
    public void anAlbumsSongsPlayInTrackOrderUnderItsNameAndArt() throws Exception {
        AlbumSongs album = blueAlbum();
        ListView list = pagerList(album);
        // Each row reads title, artist, duration and then the menu label; 75 s shows as "1:15" and
        // 70 s as "1:10".
        assertEquals(Arrays.asList("Zulu", "Zed", "1:15", "Menu", "Alpha", "Zed", "1:10", "Menu"), Host.texts(list));
        assertEquals("Blue Album", album.headerText.getText().toString());
        // A value of -1 means the drawable was not created from a resource id, so the art came
        // from cover.png.
        assertEquals(-1, shadowOf(album.albumArt.getDrawable()).getCreatedFromResId());
        // Row 1 is Alpha, the album's second track.
        list.getChildAt(1).performClick();
        Host.idle();
        assertEquals("Alpha", service.getCurrentTitle());
        assertEquals("Albums", service.getSourceName());
        assertEquals(PlayerActivity.class.getName(), Host.started(album));
        service.playNext();
        // Alpha is Blue Album's last track, and the song expected next is Gamma from Green Album.
        assertEquals("Gamma", service.getCurrentTitle());
    }

    @Test
    public void anAlbumsSongMenuActs() throws Exception {
        AlbumSongs album = blueAlbum();
        // Host.songMenu runs the shared song-menu checks against Zulu's row.
        Host.songMenu(album, pagerList(album), service, id("Zulu"));
    }

    @Test
    public void foldersAreListedSortedAndOpenTheirSongs() throws Exception {
        Folders folders = Host.launch(Folders.class, new Intent(Intent.ACTION_MAIN));
        ListView list = (ListView) folders.findViewById(R.id.list);
        // By default folders sort by name, and a count of one reads "1 song" in the lowercase
        // singular.
        assertEquals(Arrays.asList("Blue Album", "2 Songs", "Green Album", "1 song", "Red Album", "2 Songs"), Host.texts(list));
        folders.dotsButton.performClick();
        Host.choose(R.id.sortfolders);
        Host.dialog().findViewById(R.id.songscount).performClick();
        Host.idle();
        // Sorting by song count puts both two-song folders ahead of Green Album, and the tie stays
        // in name order.
        assertEquals(Arrays.asList("Blue Album", "2 Songs", "Red Album", "2 Songs", "Green Album", "1 song"), Host.texts(list));
        assertEquals("songscount", service.getSortFolders());
        // After the re-sort, row 1 is Red Album.
        list.getChildAt(1).performClick();
        Intent opened = shadowOf(folders).getNextStartedActivity();
        assertEquals(FolderSongs.class.getName(), opened.getComponent().getClassName());
        assertEquals(new File(music, "Amy/Red Album").getPath(), opened.getStringExtra("folderpath"));
    }

    @Test
    public void theFoldersMenuAndMiniPlayer() throws Exception {
        Folders folders = Host.launch(Folders.class, new Intent(Intent.ACTION_MAIN));
        folders.dotsButton.performClick();
        Host.choose(R.id.sleeptimer);
        // 0 is below the allowed range of 1 to 600, so the only result is the toast.
        Host.answer("0", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Enter a number between 1 and 600", ShadowToast.getTextOfLatestToast());
        folders.dotsButton.performClick();
        Host.choose(R.id.sleeptimer);
        Host.answer("45", DialogInterface.BUTTON_POSITIVE);
        // 45 minutes is stored as 45 × 60,000 = 2,700,000 ms.
        assertEquals(45 * 60000, service.getSleepDuration());
        int[] items = {R.id.equalizer, R.id.settings, R.id.theme, R.id.about};
        Class<?>[] screens = {Equalizer.class, Settings.class, Themes.class, About.class};
        for (int i = 0; i < items.length; i++) {
            folders.dotsButton.performClick();
            Host.choose(items[i]);
            assertEquals(screens[i].getName(), Host.started(folders));
        }
        // With nothing queued, play starts from the title-sorted library (Alpha, Dawn, Gamma,
        // Night, Zulu), so next gives Dawn and previous returns to Alpha.
        folders.playPauseButton.performClick();
        Host.tick();
        assertTrue(service.isPlaying());
        assertEquals("Alpha", ((TextView) folders.findViewById(R.id.songname)).getText().toString());
        folders.nextButton.performClick();
        Host.tick();
        assertEquals("Dawn", ((TextView) folders.findViewById(R.id.songname)).getText().toString());
        folders.prevButton.performClick();
        Host.tick();
        assertEquals("Alpha", ((TextView) folders.findViewById(R.id.songname)).getText().toString());
        folders.findViewById(R.id.bottom).performClick();
        assertEquals(PlayerActivity.class.getName(), Host.started(folders));
    }

    FolderSongs redFolder() {
        // The path must match the folder path that Folders passes in its intent.
        return Host.launch(FolderSongs.class, new Intent().putExtra("folderpath", new File(music, "Amy/Red Album").getPath()));
    }

    @Test
    public void aFoldersSongsPlayFromTheirRows() throws Exception {
        FolderSongs folder = redFolder();
        ListView list = pagerList(folder);
        // Folder rows are in title order, so Dawn comes before Night even though Night is track
        // 01; 60 s shows as "1:00" and 90 s as "1:30".
        assertEquals(Arrays.asList("Dawn", "Amy", "1:00", "Menu", "Night", "Amy", "1:30", "Menu"), Host.texts(list));
        assertEquals("Red Album (Folder) : 2 Songs", folder.headerText.getText().toString());
        list.getChildAt(1).performClick();
        Host.idle();
        assertEquals("Night", service.getCurrentTitle());
        // A folder's source name is its full path plus " (Folder)", whereas an album's source name
        // is the fixed word "Albums".
        assertEquals(new File(music, "Amy/Red Album").getPath() + " (Folder)", service.getSourceName());
        assertEquals(PlayerActivity.class.getName(), Host.started(folder));
        service.playNext();
        // Night is the folder's last row, and playing next returns to Dawn, its first row.
        assertEquals("Dawn", service.getCurrentTitle());
    }

    @Test
    public void aFoldersSongMenuActs() throws Exception {
        FolderSongs folder = redFolder();
        Host.songMenu(folder, pagerList(folder), service, id("Dawn"));
    }

    @Test
    public void backTheBottomBarAndTheThemeBackground() throws Exception {
        // The theme is stored before the screens launch; the value "seven" is expected to select
        // the z7bk background.
        RuntimeEnvironment.getApplication().getSharedPreferences("themesettings", 0).edit().putString("theme", "seven").commit();
        Activity[] screens = {Host.launch(Albums.class, new Intent().putExtra("artistname", "Amy")), blueAlbum(),
                Host.launch(Folders.class, new Intent()), redFolder()};
        for (Activity screen : screens) {
            assertEquals(R.drawable.z7bk, shadowOf(screen.findViewById(R.id.root).getBackground()).getCreatedFromResId());
            screen.findViewById(R.id.bottom).performClick();
            assertEquals(PlayerActivity.class.getName(), Host.started(screen));
        }
        // Only Albums and FolderSongs are checked here: tapping a TextView found in their header
        // finishes the screen.
        for (Activity screen : new Activity[]{screens[0], screens[3]}) {
            Host.find(screen.findViewById(R.id.header), TextView.class).performClick();
            assertTrue(screen.isFinishing());
        }
    }
}
