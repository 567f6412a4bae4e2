package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import renvania.elite.music.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    File music;

    @Before
    public void setUp() throws Exception {
        music = tmp.newFolder("Music");
        Host.wav(music, "Zed/Blue Album/01 Morning.wav", 70, 44100, 2);
        Host.wav(music, "Zed/Blue Album/02 after dark.wav", 80, 44100, 2);
        Host.wav(music, "Amy/Red Album/01 Night.wav", 90, 22050, 1);
    }

    @Test
    public void startShowsTheLibrarySongsSortedByTitle() throws Exception {
        Host.start(music, true);
        MainActivity main = Host.launch(MainActivity.class, new Intent());
        ListView songs = main.songList;
        assertEquals(3, songs.getAdapter().getCount());
        assertEquals("after dark", title(songs, 0));
        assertEquals("Morning", title(songs, 1));
        assertEquals("Night", title(songs, 2));
    }

    @Test
    public void refusedStorageShowsNoSong() throws Exception {
        Host.start(music, false);
        MainActivity main = Host.launch(MainActivity.class, new Intent());
        assertTrue(main.songList.getAdapter() == null || main.songList.getAdapter().getCount() == 0);
    }

    static String title(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.txt1)).getText().toString();
    }
}
