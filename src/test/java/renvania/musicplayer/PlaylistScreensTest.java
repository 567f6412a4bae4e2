/*
 * Tests the Favorites, MultiSelect, Playlists and Playlists2 screens against a MainService built
 * from four generated WAV files. The service starts only in start(), so a test can change stored
 * settings first or stop and start it again. Song ids follow title order: Alpha, Gamma, Night,
 * Zulu. Each screen's rows, row menus and popup menus are driven through Host.choose and dialogs
 * through Host.answer, and the effect is then checked on the service: what plays, from which
 * source, and what favourites, playlists and songs remain. Started activities are checked by class
 * name or by their extras.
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
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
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

/** Favorites, MultiSelect, Playlists and Playlists2. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreensTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    File music;
    MainService service;
    long alpha, gamma, night, zulu;

    @After
    public void leave() {
        Host.stop();
    }

    @Before
    public void setUp() throws Exception {
        music = tmp.newFolder("Music");
        Host.wav(music, "Zed/Blue Album/01 Zulu.wav", 75, 44100, 2);
        Host.wav(music, "Zed/Blue Album/02 Alpha.wav", 70, 44100, 2);
        Host.wav(music, "Zed/Green Album/01 Gamma.wav", 80, 44100, 2);
        Host.wav(music, "Amy/Red Album/01 Night.wav", 90, 22050, 1);
        // A cover sits in the Blue Album folder only, so Alpha and Zulu have art and Gamma and
        // Night have none.
        Host.cover(new File(music, "Zed/Blue Album/cover.png"));
    }

    void start() throws Exception {
        service = Host.start(music, true);
        // Ids are taken from the library list, which is sorted by title and so does not follow the
        // order the files were written in.
        alpha = service.getSongs().get(0).getId();
        gamma = service.getSongs().get(1).getId();
        night = service.getSongs().get(2).getId();
        zulu = service.getSongs().get(3).getId();
    }

    static View menuButton(ListView list, int row) {
        // The third child of a song row is its menu button, the row's fourth text "Menu".
        return ((ViewGroup) list.getChildAt(row)).getChildAt(2);
    }

    @Test
    public void favouritesShowInSavedOrderOrSortedAndPlayFromTheirRows() throws Exception {
        start();
        service.addSongsToFavourites(new ArrayList<>(Arrays.asList(night, alpha)));
        Favorites favorites = Host.launch(Favorites.class, new Intent());
        ListView list = (ListView) favorites.findViewById(R.id.list);
        // Favourites show in the order they were added, Night before Alpha, each row giving title,
        // artist and m:ss length.
        assertEquals(Arrays.asList("Night", "Amy", "1:30", "Menu", "Alpha", "Zed", "1:10", "Menu"), Host.texts(list));
        assertEquals("Favourites : 2 Songs", favorites.headerText.getText().toString());
        list.getChildAt(1).performClick();
        Host.idle();
        assertEquals(alpha, service.getCurrentSongId());
        // Playing from a favourites row makes the favourites the play queue under the source name
        // Favorites, so next after Alpha wraps to Night.
        assertEquals("Favorites", service.getSourceName());
        assertEquals(PlayerActivity.class.getName(), Host.started(favorites));
        service.playNext();
        assertEquals(night, service.getCurrentSongId());
        // The service is destroyed and started again so that the sortfav setting written below is
        // read when it starts.
        Host.service.destroy();
        RuntimeEnvironment.getApplication().getSharedPreferences("mysettings", 0).edit().putString("sortfav", "name").commit();
        start();
        favorites = Host.launch(Favorites.class, new Intent());
        // With sortfav set to name, Alpha lists first although Night was added first.
        assertEquals("Alpha", ((TextView) ((ListView) favorites.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.txt1)).getText().toString());
    }

    @Test
    public void theFavouritesSongMenuActs() throws Exception {
        start();
        service.createPlaylist("Evening");
        service.addSongsToFavourites(new ArrayList<>(Arrays.asList(night, alpha)));
        Favorites favorites = Host.launch(Favorites.class, new Intent());
        ListView list = (ListView) favorites.findViewById(R.id.list);
        // A long click opens the same song menu as the menu button; play next queues Night for the
        // following skip.
        list.getChildAt(0).performLongClick();
        Host.choose(R.id.playnext);
        service.playNext();
        assertEquals(night, service.getCurrentSongId());
        menuButton(list, 0).performClick();
        Host.choose(R.id.addtoplaylist);
        // Index 0 in the playlist chooser is the existing Evening playlist.
        Host.choose(0);
        assertEquals(Arrays.asList(night), service.getPlaylists().get(0).getSongIds());
        menuButton(list, 0).performClick();
        Host.choose(R.id.addtoplaylist);
        Host.choose(R.id.makeplaylist);
        Host.answer("Late", DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, service.getPlaylists().size());
        menuButton(list, 0).performClick();
        Host.choose(R.id.setring);
        assertEquals("Ringtone set", ShadowToast.getTextOfLatestToast());
        menuButton(list, 0).performClick();
        Host.choose(R.id.share);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(favorites).getNextStartedActivity().getAction());
        menuButton(list, 0).performClick();
        Host.choose(R.id.details);
        // The details dialog of Night shows its 22050 Hz sample rate.
        assertEquals("22050 Hz", ((TextView) Host.dialog().findViewById(R.id.samplerate)).getText().toString());
        Host.dialog().dismiss();
        menuButton(list, 0).performClick();
        Host.choose(R.id.play);
        assertEquals(PlayerActivity.class.getName(), Host.started(favorites));
        menuButton(list, 0).performClick();
        Host.choose(R.id.removefav);
        // Removing Night from the favourites also drops its row, leaving one.
        assertEquals(Arrays.asList(alpha), service.getFavourites());
        assertEquals(1, list.getAdapter().getCount());
        menuButton(list, 0).performClick();
        Host.choose(R.id.delete);
        // Delete asks for confirmation; the positive answer removes the song from the service and
        // its row from the list.
        Host.answer(null, DialogInterface.BUTTON_POSITIVE);
        assertEquals(null, service.findSong(alpha));
        assertEquals(0, list.getAdapter().getCount());
    }

    MultiSelect multiSelect() {
        // With these extras the song list opens with position 1 as the first visible row, so row 0
        // on screen is Gamma, row 1 is Night and row 2 is Zulu.
        return Host.launch(MultiSelect.class, new Intent().putExtra("tmp1", 1).putExtra("tmp2", 0).putExtra("intentextra", "Songs"));
    }

    static ListView list(Activity activity) {
        // The song list is the first child of the view pager.
        return (ListView) ((ViewGroup) activity.findViewById(R.id.viewpager)).getChildAt(0);
    }

    @Test
    public void multiSelectChecksSongsAtTheCallersPlaceAndSelectsAll() throws Exception {
        start();
        MultiSelect select = multiSelect();
        ListView list = list(select);
        assertEquals(1, list.getFirstVisiblePosition());
        list.getChildAt(0).performClick();
        assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.checkbox)).isChecked());
        assertTrue(select.isSelected(gamma));
        // A second click on a row unchecks it again.
        list.getChildAt(0).performClick();
        assertTrue(!select.isSelected(gamma));
        select.dotsButton.performClick();
        Host.choose(R.id.selectall);
        assertTrue(select.isSelected(alpha) && select.isSelected(zulu));
        select.dotsButton.performClick();
        // Once everything is selected, the menu's first item turns into Deselect all, and choosing
        // it clears the selection.
        assertEquals("Deselect all", org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(0).getTitle());
        Host.choose(R.id.selectall);
        assertTrue(!select.isSelected(alpha));
    }

    @Test
    public void multiSelectPlaysAndAddsTheSelectedSongs() throws Exception {
        start();
        service.createPlaylist("Evening");
        MultiSelect select = multiSelect();
        select.dotsButton.performClick();
        Host.choose(R.id.playselected);
        // Playing with nothing selected shows a toast and changes nothing.
        assertEquals("No song selected", ShadowToast.getTextOfLatestToast());
        list(select).getChildAt(1).performClick();
        list(select).getChildAt(0).performClick();
        // Night is checked first, then Gamma; the long click opens the menu, and the selected
        // songs become the queue under the source name Custom with Night first and Gamma next.
        list(select).getChildAt(0).performLongClick();
        Host.choose(R.id.playselected);
        Host.idle();
        assertEquals(night, service.getCurrentSongId());
        assertEquals("Custom", service.getSourceName());
        service.playNext();
        assertEquals(gamma, service.getCurrentSongId());
        // Playing the selection also finishes the MultiSelect screen.
        assertTrue(select.isFinishing());
        select = multiSelect();
        list(select).getChildAt(0).performClick();
        select.dotsButton.performClick();
        Host.choose(R.id.addtofav);
        assertEquals(Arrays.asList(gamma), service.getFavourites());
        select = multiSelect();
        list(select).getChildAt(2).performClick();
        select.dotsButton.performClick();
        Host.choose(R.id.addtoplaylist);
        Host.choose(0);
        assertEquals(Arrays.asList(zulu), service.getPlaylists().get(0).getSongIds());
        select = multiSelect();
        list(select).getChildAt(2).performClick();
        select.dotsButton.performClick();
        Host.choose(R.id.addtoplaylist);
        Host.choose(R.id.makeplaylist);
        Host.answer("Late", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Late", service.getPlaylists().get(1).getName());
    }

    @Test
    public void multiSelectOnTheFavouritesRemovesTheSelectedSongs() throws Exception {
        start();
        service.addSongsToFavourites(new ArrayList<>(Arrays.asList(night, alpha)));
        // Opened on the favourites, the screen shows them and turns its third menu item into a
        // remove action.
        MultiSelect select = Host.launch(MultiSelect.class, new Intent().putExtra("intentextra", "Favorites"));
        select.dotsButton.performClick();
        Host.choose(R.id.selectall);
        list(select).getChildAt(0).performLongClick();
        assertEquals("Remove from favourites", org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(2).getTitle());
        // The addtofav item removes the selected songs here, leaving the favourites empty.
        Host.choose(R.id.addtofav);
        assertEquals(Arrays.asList(), service.getFavourites());
    }

    @Test
    public void multiSelectSharesAndDeletesTheSelectedSongs() throws Exception {
        start();
        MultiSelect select = multiSelect();
        list(select).getChildAt(0).performClick();
        list(select).getChildAt(1).performClick();
        select.dotsButton.performClick();
        Host.choose(R.id.share);
        // Sharing starts a chooser wrapping an ACTION_SEND_MULTIPLE intent with one stream per
        // selected song.
        Intent share = shadowOf(select).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(2, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        select = multiSelect();
        list(select).getChildAt(0).performClick();
        select.dotsButton.performClick();
        Host.choose(R.id.delete);
        // The negative answer cancels the delete, so all four songs remain.
        Host.answer(null, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(4, service.getSongs().size());
        select.dotsButton.performClick();
        Host.choose(R.id.delete);
        Host.answer(null, DialogInterface.BUTTON_POSITIVE);
        assertEquals(null, service.findSong(gamma));
    }

    @Test
    public void multiSelectsMiniPlayerBackAndBottomBar() throws Exception {
        start();
        MultiSelect select = multiSelect();
        ((View) select.findViewById(R.id.playpause)).performClick();
        Host.tick();
        assertTrue(service.isPlaying());
        assertEquals("Alpha", ((TextView) select.findViewById(R.id.songname)).getText().toString());
        select.findViewById(R.id.next).performClick();
        Host.tick();
        assertEquals("Gamma", ((TextView) select.findViewById(R.id.songname)).getText().toString());
        select.findViewById(R.id.prev).performClick();
        Host.tick();
        assertEquals("Alpha", ((TextView) select.findViewById(R.id.songname)).getText().toString());
        // Clicking the bottom bar opens the now-playing screen.
        select.findViewById(R.id.bottom).performClick();
        assertEquals(PlayerActivity.class.getName(), Host.started(select));
        select = multiSelect();
        // The header's TextView acts as a back button and finishes the screen.
        Host.find(select.findViewById(R.id.header), TextView.class).performClick();
        assertTrue(select.isFinishing());
    }

    @Test
    public void playlistsAreListedOpenedRenamedAndDeleted() throws Exception {
        start();
        service.createPlaylist("Evening");
        service.createPlaylist("Morning");
        Playlists playlists = Host.launch(Playlists.class, new Intent(Intent.ACTION_MAIN));
        ListView list = (ListView) playlists.findViewById(R.id.list);
        // Each playlist row gives its name and a song count.
        assertEquals(Arrays.asList("Evening", "0 Songs", "Morning", "0 Songs"), Host.texts(list));
        list.getChildAt(1).performClick();
        Intent opened = shadowOf(playlists).getNextStartedActivity();
        assertEquals(Playlists2.class.getName(), opened.getComponent().getClassName());
        // Opening a row passes that playlist's id to Playlists2.
        assertEquals(service.getPlaylists().get(1).getId(), opened.getLongExtra("playlistid", -1));
        list.getChildAt(0).performLongClick();
        Host.choose(R.id.rename);
        // Renaming and deleting both go through a long click on the row, and the list is refreshed
        // straight away.
        Host.answer("Late", DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Late", "0 Songs", "Morning", "0 Songs"), Host.texts(list));
        list.getChildAt(1).performLongClick();
        Host.choose(R.id.delete);
        Host.answer(null, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Late", "0 Songs"), Host.texts(list));
    }

    @Test
    public void thePlaylistsMenuAndMiniPlayer() throws Exception {
        start();
        Playlists playlists = Host.launch(Playlists.class, new Intent(Intent.ACTION_MAIN));
        playlists.menuButton.performClick();
        Host.choose(R.id.makeplaylist);
        Host.answer("Evening", DialogInterface.BUTTON_POSITIVE);
        playlists.menuButton.performClick();
        Host.choose(R.id.makeplaylist);
        Host.answer("Evening", DialogInterface.BUTTON_POSITIVE);
        // A second playlist with the same name is refused with a toast and only one row is shown.
        assertEquals("A playlist with this name already exists", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Evening", "0 Songs"), Host.texts(playlists.findViewById(R.id.list)));
        playlists.menuButton.performClick();
        Host.choose(R.id.sleeptimer);
        // The sleep timer dialog takes minutes: 10 gives 10 × 60000 = 600000 ms.
        Host.answer("10", DialogInterface.BUTTON_POSITIVE);
        assertEquals(10 * 60000, service.getSleepDuration());
        // The two arrays pair each menu item with the screen it must open, by index.
        int[] items = {R.id.equalizer, R.id.settings, R.id.theme, R.id.about};
        Class<?>[] screens = {Equalizer.class, Settings.class, Themes.class, About.class};
        for (int i = 0; i < items.length; i++) {
            playlists.menuButton.performClick();
            Host.choose(items[i]);
            assertEquals(screens[i].getName(), Host.started(playlists));
        }
        // With nothing played yet, play starts with the first song in title order, Alpha, and next
        // goes on to Gamma.
        playlists.findViewById(R.id.playpause).performClick();
        Host.tick();
        assertTrue(service.isPlaying());
        assertEquals("Alpha", ((TextView) playlists.findViewById(R.id.songname)).getText().toString());
        playlists.findViewById(R.id.next).performClick();
        Host.tick();
        assertEquals("Gamma", ((TextView) playlists.findViewById(R.id.songname)).getText().toString());
        playlists.findViewById(R.id.bottom).performClick();
        assertEquals(PlayerActivity.class.getName(), Host.started(playlists));
    }

    Playlists2 openPlaylist(long... songs) throws Exception {
        // The new playlist is taken as the first in the list, which holds only while no other
        // playlist exists.
        service.createPlaylist("Evening");
        long id = service.getPlaylists().get(0).getId();
        for (long song : songs) {
            // Songs are added one by one, so the playlist keeps the order given here.
            service.addSongToPlaylist(song, id);
        }
        return Host.launch(Playlists2.class, new Intent().putExtra("playlistid", id));
    }

    @Test
    public void aPlaylistsSongsPlayInPlayOrderUnderItsNameAndArt() throws Exception {
        start();
        Playlists2 playlist = openPlaylist(night, alpha);
        ListView list = list(playlist);
        // Rows follow the playlist's order, Night before Alpha, not title order.
        assertEquals(Arrays.asList("Night", "Amy", "1:30", "Menu", "Alpha", "Zed", "1:10", "Menu"), Host.texts(list));
        assertEquals("Evening", playlist.headerText.getText().toString());
        // The header art is decoded from a cover, shown by -1 rather than a resource id; Alpha,
        // from the Blue Album, has one.
        assertEquals(-1, shadowOf(playlist.artImageView.getDrawable()).getCreatedFromResId());
        list.getChildAt(1).performClick();
        Host.idle();
        assertEquals(alpha, service.getCurrentSongId());
        // Playing from a playlist queues its songs under the playlist name with (Playlist) added,
        // so next after Alpha wraps to Night.
        assertEquals("Evening (Playlist)", service.getSourceName());
        assertEquals(PlayerActivity.class.getName(), Host.started(playlist));
        service.playNext();
        assertEquals(night, service.getCurrentSongId());
    }

    @Test
    public void aPlaylistWithoutArtShowsThePlaceholder() throws Exception {
        start();
        Playlists2 playlist = openPlaylist(night);
        // A playlist holding only Night, which has no cover, shows the albumart1 placeholder.
        assertEquals(R.drawable.albumart1, shadowOf(playlist.artImageView.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void thePlaylistSongMenuActs() throws Exception {
        start();
        Playlists2 playlist = openPlaylist(night, alpha, gamma);
        ListView list = list(playlist);
        list.getChildAt(0).performLongClick();
        Host.choose(R.id.playnext);
        service.playNext();
        assertEquals(night, service.getCurrentSongId());
        menuButton(list, 0).performClick();
        Host.choose(R.id.addtofav);
        assertEquals(Arrays.asList(night), service.getFavourites());
        menuButton(list, 0).performClick();
        Host.choose(R.id.setring);
        assertEquals("Ringtone set", ShadowToast.getTextOfLatestToast());
        menuButton(list, 0).performClick();
        Host.choose(R.id.share);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(playlist).getNextStartedActivity().getAction());
        menuButton(list, 0).performClick();
        Host.choose(R.id.details);
        assertEquals("Night", ((TextView) Host.dialog().findViewById(R.id.name)).getText().toString());
        Host.dialog().dismiss();
        menuButton(list, 1).performClick();
        Host.choose(R.id.play);
        // Play from the menu of row 1 starts Alpha and opens the now-playing screen.
        assertEquals(alpha, service.getCurrentSongId());
        assertEquals(PlayerActivity.class.getName(), Host.started(playlist));
        menuButton(list, 0).performClick();
        Host.choose(R.id.remfromplaylist);
        // Removing from the playlist drops Night from the playlist only, keeping Alpha and Gamma
        // in order, and its row goes.
        assertEquals(Arrays.asList(alpha, gamma), service.getPlaylists().get(0).getSongIds());
        assertEquals(2, list.getAdapter().getCount());
        menuButton(list, 1).performClick();
        Host.choose(R.id.delete);
        Host.answer(null, DialogInterface.BUTTON_POSITIVE);
        // Deleting Gamma, now on row 1, removes the song itself from the service and leaves one
        // row.
        assertEquals(null, service.findSong(gamma));
        assertEquals(1, list.getAdapter().getCount());
    }
}
