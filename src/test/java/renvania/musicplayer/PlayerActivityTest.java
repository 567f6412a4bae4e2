/*
 * Drives PlayerActivity, the now-playing screen, against a running MainService built from
 * generated WAV files, with a cover image beside the Blue Album songs only. Each test opens the
 * screen through open(), acts on its views or on the service, and calls Host.tick so the screen
 * catches up with the service before asserting. Drawables are told apart by the resource they were
 * created from: -1 means a decoded image such as the album cover, while a resource id means a
 * placeholder or a button icon. @After stops the host so no service outlives a test.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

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

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    File music;
    MainService service;
    long morning, night, noon;

    @After
    public void leave() {
        Host.stop();
    }

    @Before
    public void setUp() throws Exception {
        music = tmp.newFolder("Music");
        Host.wav(music, "Zed/Blue Album/01 Morning.wav", 70, 44100, 2);
        Host.wav(music, "Zed/Blue Album/02 Noon.wav", 80, 44100, 2);
        Host.wav(music, "Amy/Red Album/01 Night.wav", 90, 22050, 1);
        Host.cover(new File(music, "Zed/Blue Album/cover.png"));
        service = Host.start(music, true);
        // Songs come in title order, so morning and noon share the Blue Album cover and night has
        // no art.
        morning = service.getSongs().get(0).getId();
        night = service.getSongs().get(1).getId();
        noon = service.getSongs().get(2).getId();
        service.setQueue(new long[]{morning, night, noon});
    }

    PlayerActivity open() throws Exception {
        PlayerActivity player = Host.launch(PlayerActivity.class, new Intent());
        // One tick after launch lets the activity bind to the service and fill in the current
        // song.
        Host.tick();
        return player;
    }

    static int drawn(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void nowPlayingFollowsTheServiceWithArtOrItsPlaceholderAndABlurredBackground() throws Exception {
        service.playSong(morning);
        PlayerActivity player = open();
        assertEquals(Arrays.asList("Morning", "Zed", "Blue Album"), Arrays.asList(player.songNameView.getText().toString(),
                player.artistNameView.getText().toString(), player.albumNameView.getText().toString()));
        // A created-from id of -1 means the album art was decoded from the cover file rather than
        // taken from a resource.
        assertEquals(-1, shadowOf(player.albumArtView.getDrawable()).getCreatedFromResId());
        Host.tick();
        // The blurred background is made outside the main looper; the real-time wait and the
        // second tick let it finish and reach the view.
        Thread.sleep(500);
        Host.tick();
        assertEquals(-1, shadowOf(player.rootLayout.getBackground()).getCreatedFromResId());
        // The blurred image is also written to .elite/tmp.png on external storage.
        assertTrue(new File(android.os.Environment.getExternalStorageDirectory(), ".elite/tmp.png").exists());
        service.playNext();
        Host.tick();
        assertEquals("Night", player.songNameView.getText().toString());
        // Night has no cover, so the placeholder resource albumart1 is shown.
        assertEquals(R.drawable.albumart1, drawn(player.albumArtView));
    }

    @Test
    public void theButtonsPlayPauseSkipRepeatAndShuffleWithTheirIcons() throws Exception {
        PlayerActivity player = open();
        player.playPauseButton.performClick();
        Host.tick();
        assertTrue(service.isPlaying());
        // While playing, the button shows the pause icon; after pausing it shows the play icon
        // again.
        assertEquals(R.drawable.pauseselector, drawn(player.playPauseButton));
        player.nextButton.performClick();
        Host.tick();
        assertEquals("Night", player.songNameView.getText().toString());
        player.prevButton.performClick();
        Host.tick();
        assertEquals("Morning", player.songNameView.getText().toString());
        player.playPauseButton.performClick();
        Host.tick();
        assertFalse(service.isPlaying());
        assertEquals(R.drawable.playselector, drawn(player.playPauseButton));
        player.repeatButton.performClick();
        player.shuffleButton.performClick();
        Host.tick();
        assertTrue(service.isRepeat());
        assertTrue(service.isShuffle());
        // Repeat and shuffle show their second selector when on; a change made on the service
        // alone also updates the icon after a tick.
        assertEquals(R.drawable.repeatselector2, drawn(player.repeatButton));
        assertEquals(R.drawable.shuffleselector2, drawn(player.shuffleButton));
        service.setRepeat(false);
        Host.tick();
        assertEquals(R.drawable.repeatselector, drawn(player.repeatButton));
    }

    @Test
    public void theSeekBarAndTimesFollowPlaybackAndDraggingSeeks() throws Exception {
        service.playSong(morning);
        PlayerActivity player = open();
        Host.idleFor(14000);
        Host.tick();
        assertEquals("0:14", player.elapsedTimeView.getText().toString());
        assertEquals("1:10", player.totalTimeView.getText().toString());
        // The seek bar is a percentage of the duration: 14 of 70 seconds gives 20, and times are
        // shown as m:ss, so 70 seconds is 1:10.
        assertEquals(20, player.seekBar.getProgress());
        // Only a change marked as from the user seeks: 50 percent of 70000 ms is 35000 ms.
        shadowOf(player.seekBar).getOnSeekBarChangeListener().onProgressChanged(player.seekBar, 50, true);
        Host.idle();
        assertEquals(35000, service.getCurrentPosition());
    }

    @Test
    public void theEqualizerButtonOpensTheAppsEqualizerOrTheSystemPanel() throws Exception {
        PlayerActivity player = open();
        player.equalizerButton.performClick();
        // By default the button opens the app's own Equalizer screen.
        assertEquals(Equalizer.class.getName(), Host.started(player));
        // Choice 2 asks for the system equalizer panel instead; with none available the screen
        // shows a toast.
        service.setEqToUse(2);
        player.equalizerButton.performClick();
        assertEquals("No equalizer found on this device", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theMenuGoesToTheAlbumArtistAndFolderAndAddsToFavouritesAndPlaylists() throws Exception {
        service.playSong(noon);
        service.createPlaylist("Evening");
        PlayerActivity player = open();
        player.dotsButton.performClick();
        Host.choose(R.id.gotoalbum);
        // Going to the album passes the song's album id and finishes the now-playing screen.
        Intent album = shadowOf(player).getNextStartedActivity();
        assertEquals(AlbumSongs.class.getName(), album.getComponent().getClassName());
        assertEquals(service.findSong(noon).getAlbumId(), album.getLongExtra("albumid", -1));
        assertTrue(player.isFinishing());
        player.dotsButton.performClick();
        Host.choose(R.id.gotoartist);
        assertEquals("Zed", shadowOf(player).getNextStartedActivity().getStringExtra("artistname"));
        player.dotsButton.performClick();
        Host.choose(R.id.gotofolder);
        // The folder path passed on is the song file's parent directory.
        assertEquals(new File(music, "Zed/Blue Album").getPath(), shadowOf(player).getNextStartedActivity().getStringExtra("folderpath"));
        player.dotsButton.performClick();
        Host.choose(R.id.addtofav);
        assertEquals(Arrays.asList(noon), service.getFavourites());
        player.dotsButton.performClick();
        Host.choose(R.id.addtoplaylist);
        // Choosing index 0 picks the existing Evening playlist, and the song is added to it.
        Host.choose(0);
        assertEquals(Arrays.asList(noon), service.getPlaylists().get(0).getSongIds());
        player.dotsButton.performClick();
        Host.choose(R.id.addtoplaylist);
        // The new-playlist item asks for a name and creates a second playlist, which lists after
        // Evening.
        Host.choose(R.id.makeplaylist);
        Host.answer("Late", android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals("Late", service.getPlaylists().get(1).getName());
    }

    @Test
    public void aStreamsMenuOnlyGoesToItsFolder() throws Exception {
        File file = new File(music, "Amy/Red Album/01 Night.wav");
        service.playStream(Uri.fromFile(file));
        PlayerActivity player = open();
        assertEquals("Night", player.songNameView.getText().toString());
        player.dotsButton.performClick();
        android.view.Menu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu();
        // A stream has no library entry, so its menu offers only the folder item.
        assertEquals(1, menu.size());
        Host.choose(R.id.gotofolder);
        assertEquals(file.getParent(), shadowOf(player).getNextStartedActivity().getStringExtra("folderpath"));
    }

    @Test
    public void theScreenStaysOnAsSetAndTheBannerStaysHidden() throws Exception {
        // The setting is written to the mysettings preferences before the screen opens, since it
        // is read at creation.
        RuntimeEnvironment.getApplication().getSharedPreferences("mysettings", 0).edit().putBoolean("keepscreenon", true).commit();
        PlayerActivity player = open();
        assertNotEquals(0, player.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The banner view is present in the layout but kept hidden.
        assertEquals(View.GONE, player.findViewById(R.id.adview).getVisibility());
    }
}
