/*
 * Robolectric tests drive the search screen against a running service that has scanned three
 * generated WAV files in a temporary Music folder. Each test types a query into the search box,
 * waits for the screen's search timer, and then checks the song, album, artist and genre pages,
 * the pager position, or the screen each tap starts. The order in setUp matters: the files are
 * written before Host.start so the scan finds them, and the screen is launched before the 300 ms
 * idle that lets its search box open.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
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
import org.robolectric.shadows.ShadowToast;

import renvania.elite.music.R;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    File music;
    MainService service;
    SearchActivity search;

    @After
    public void leave() {
        Host.stop();
    }

    @Before
    public void setUp() throws Exception {
        music = tmp.newFolder("Music");
        // Host.wav writes each song file; the third argument shows up as the song length, so 70
        // appears as "1:10" in the first test.
        Host.wav(music, "Pop/Zed/Blue_Album/01 Rockin' Morning.wav", 70, 44100, 2);
        Host.wav(music, "Pop/Zed/Blue_Album/02 Noon.wav", 80, 44100, 2);
        Host.wav(music, "Amy/Red Album/01 Night.wav", 90, 22050, 1);
        // The service starts only after all three files exist, so its library holds exactly these
        // songs.
        service = Host.start(music, true);
        search = Host.launch(SearchActivity.class, new Intent());
        // the search box opens itself 200 ms after the start
        Host.idleFor(300);
    }

    /** Types a query as the user does and lets the screen's search timer pick it up. */
    void type(String query) throws Exception {
        ((SearchView) search.findViewById(R.id.searchbox)).setQuery(query, false);
        // The real sleep gives the screen's search timer time to fire, and the idle that follows
        // runs the main-thread work it posted.
        Thread.sleep(400);
        Host.idle();
    }

    @Test
    public void aQueryFillsTheFourPagesAlsoByItsLoosenedSpelling() throws Exception {
        // "rocking" differs from the title "Rockin' Morning" and still matches through the
        // loosened spelling; the row shows title, artist, length (70 s = 1:10) and the menu
        // button.
        type("rocking");
        assertEquals(Arrays.asList("Rockin' Morning", "Zed", "1:10", "Menu"), Host.texts(search.songList));
        // "blue album" matches "Blue_Album" despite the underscore, and both songs of that album
        // fill the song page.
        type("blue album");
        assertEquals(Arrays.asList("Blue_Album", "Zed"), Host.texts(search.albumGrid));
        assertEquals(2, search.songList.getAdapter().getCount());
        type("am");
        assertEquals(Arrays.asList("Amy", "1 song"), Host.texts(search.artistList));
        assertEquals(Arrays.asList("Red Album", "Amy"), Host.texts(search.albumGrid));
        // "po" matches only the genre Pop with its two songs, and the pager ends on page 3.
        type("po");
        assertEquals(Arrays.asList("Pop", "2 Songs"), Host.texts(search.genreList));
        assertEquals(3, search.viewPager.getCurrentItem());
        // The single letter leaves the song page empty, and the pager returns to page 0.
        type("n");
        assertEquals(0, search.songList.getAdapter().getCount());
        assertEquals(0, search.viewPager.getCurrentItem());
    }

    @Test
    public void tappingASongPlaysItAndOpensThePlayer() throws Exception {
        type("noon");
        search.songList.getChildAt(0).performClick();
        Host.idle();
        assertEquals("Noon", service.getCurrentTitle());
        assertTrue(service.isPlaying());
        assertEquals(PlayerActivity.class.getName(), Host.started(search));
    }

    @Test
    public void theSongMenuActs() throws Exception {
        type("night");
        // Host.songMenu runs the shared song-menu checks on the first list row, using the id of
        // the service's first song.
        Host.songMenu(search, search.songList, service, service.getSongs().get(0).getId());
    }

    @Test
    public void albumsArtistsAndGenresOpenTheirScreens() throws Exception {
        type("po");
        search.genreList.getChildAt(0).performClick();
        // A genre tap starts a screen that carries the genre's id under "genreid".
        assertEquals(service.getGenres().get(0).getId(), shadowOf(search).getNextStartedActivity().getLongExtra("genreid", -1));
        type("amy");
        search.artistList.getChildAt(0).performClick();
        Intent artist = shadowOf(search).getNextStartedActivity();
        assertEquals(Albums.class.getName(), artist.getComponent().getClassName());
        assertEquals("Amy", artist.getStringExtra("artistname"));
        search.albumGrid.getChildAt(0).performClick();
        Intent album = shadowOf(search).getNextStartedActivity();
        assertEquals(AlbumSongs.class.getName(), album.getComponent().getClassName());
        assertEquals(service.getSongs().get(0).getAlbumId(), album.getLongExtra("albumid", -1));
    }

    @Test
    public void backAndTheBottomBar() throws Exception {
        search.findViewById(R.id.bottom).performClick();
        assertEquals(PlayerActivity.class.getName(), Host.started(search));
        search.viewPager.setCurrentItem(2);
        // Back on a later page returns the pager to page 0 instead of closing the screen.
        search.onBackPressed();
        assertEquals(0, search.viewPager.getCurrentItem());
        // Tapping the header's TextView finishes the search screen.
        Host.find(search.findViewById(R.id.header), TextView.class).performClick();
        assertTrue(search.isFinishing());
    }
}
