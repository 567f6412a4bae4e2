/*
 * Robolectric tests for the main library screen: its six-page pager, the song and playlist menus,
 * the overflow menu, the mini player, back handling and opening audio from another app. Most tests
 * start the service over a three-song fixture through launch(). They then click rows, menu items
 * or dialog buttons through Host and check list texts, playback and stored service state, toasts,
 * or the next started activity. Tests that need a playlist before the screen loads start the
 * service themselves and create the playlist first. The page indices used are 0 songs, 2 artists,
 * 3 genres, 4 playlists and 5 folders.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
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

import renvania.elite.music.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Fixture library root, a new temporary folder for each test.
     */
    File music;
    /**
     * Set by launch() or by tests that start the service themselves; refusedStorageShowsNoSong
     * leaves it unset.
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
        // Pop/Zed/Blue Album gives two songs under artist Zed and genre Pop, which is what the
        // page texts expect.
        Host.wav(music, "Pop/Zed/Blue Album/01 Morning.wav", 70, 44100, 2);
        Host.wav(music, "Pop/Zed/Blue Album/02 after dark.wav", 80, 44100, 2);
        // Night is the only song by Amy and the only mono 22050 Hz song.
        Host.wav(music, "Amy/Red Album/01 Night.wav", 90, 22050, 1);
    }

    MainActivity launch() throws Exception {
        // The service is started before the activity so that the field is already set when tests
        // make their assertions.
        service = Host.start(music, true);
        return Host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
    }

    static String title(ListView list, int position) {
        // Builds a fresh row from the adapter instead of reading laid-out children, so a row can
        // be read at any position.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.txt1)).getText().toString();
    }

    static int dots(MainActivity main) {
        // Reads the resource the page-indicator image was created from; the expected ids follow
        // page index + 1, from dots62 for page 1 to dots66 for page 5.
        return shadowOf(((android.widget.ImageView) main.findViewById(R.id.dots4)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startShowsTheLibrarySongsSortedByTitle() throws Exception {
        MainActivity main = launch();
        ListView songs = main.songList;
        // "after dark" sorts before "Morning", which shows that the title sort ignores case.
        assertEquals(3, songs.getAdapter().getCount());
        assertEquals("after dark", title(songs, 0));
        assertEquals("Morning", title(songs, 1));
        assertEquals("Night", title(songs, 2));
    }

    @Test
    public void refusedStorageShowsNoSong() throws Exception {
        // With false passed, the screen is expected to have either no adapter or no rows.
        Host.start(music, false);
        MainActivity main = Host.launch(MainActivity.class, new Intent());
        assertTrue(main.songList.getAdapter() == null || main.songList.getAdapter().getCount() == 0);
    }

    @Test
    public void theSixPagesAreFilledAndTheStartupPageIsTheOneSet() throws Exception {
        // The startup page is read from stored settings, so it has to be written before launch.
        RuntimeEnvironment.getApplication().getSharedPreferences("mysettings", 0).edit().putString("startupscreen", "genres").commit();
        service = Host.start(music, true);
        service.createPlaylist("Evening");
        MainActivity main = Host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        // "genres" opens page 3, whose dot image is dots64.
        assertEquals(3, main.pager.getCurrentItem());
        assertEquals(R.drawable.dots64, dots(main));
        assertEquals(Arrays.asList("Blue Album", "Zed", "Red Album", "Amy"), Host.texts(main.albumGrid));
        assertEquals(Arrays.asList("Amy", "1 song", "Zed", "2 Songs"), Host.texts(main.artistList));
        assertEquals(Arrays.asList("Pop", "2 Songs"), Host.texts(main.genreList));
        // A playlist created before launch shows "0 Songs", since zero takes the plural.
        assertEquals(Arrays.asList("Evening", "0 Songs"), Host.texts(main.playlistList));
        assertEquals(Arrays.asList("Blue Album", "2 Songs", "Red Album", "1 song"), Host.texts(main.folderList));
    }

    @Test
    public void pagesSwitchBySwipeDrawerAndDrawerButtonAndTheDotsFollow() throws Exception {
        MainActivity main = launch();
        main.pager.beginFakeDrag();
        // Dragging left by 80% of the width moves to page 1 once the pager has idled for a second.
        main.pager.fakeDragBy(-main.pager.getWidth() * 0.8f);
        main.pager.endFakeDrag();
        Host.idleFor(1000);
        assertEquals(1, main.pager.getCurrentItem());
        assertEquals(R.drawable.dots62, dots(main));
        // The header's "Library" button is expected to open the start drawer.
        Host.button(main.findViewById(R.id.header), "Library").performClick();
        Host.frames(main);
        assertTrue(main.drawerLayout.isDrawerOpen(android.view.Gravity.START));
        // Choosing folders in the drawer moves to page 5 and closes the drawer.
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_folders, 0);
        Host.frames(main);
        assertEquals(5, main.pager.getCurrentItem());
        assertEquals(R.drawable.dots66, dots(main));
        assertTrue(!main.drawerLayout.isDrawerOpen(android.view.Gravity.START));
    }

    @Test
    public void eachPageSortsThroughItsDialogAndTheChoiceIsKept() throws Exception {
        MainActivity main = launch();
        main.dotsButton.performClick();
        Host.choose(R.id.sort);
        // Sorting songs by artist puts Amy's Night first.
        Host.dialog().findViewById(R.id.artist).performClick();
        Host.idle();
        assertEquals("Night", title(main.songList, 0));
        // Page 2 holds artists, and the same overflow item sorts whichever page is showing.
        main.pager.setCurrentItem(2);
        main.dotsButton.performClick();
        Host.choose(R.id.sort);
        Host.dialog().findViewById(R.id.songscount).performClick();
        Host.idle();
        // By song count, Zed with 2 songs comes before Amy with 1.
        assertEquals(Arrays.asList("Zed", "2 Songs", "Amy", "1 song"), Host.texts(main.artistList));
        // A restarted service reads back both choices, so they outlast the running service.
        MainService next = Host.restart();
        assertEquals("artist", next.getSortSongs());
        assertEquals("songscount", next.getSortArtists());
    }

    static Intent started(MainActivity main) {
        // Each call takes the next intent from Robolectric's queue of started activities, so
        // repeated calls step through them in order.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void tappingASongQueuesTheSongsPagePlaysItAndOpensThePlayer() throws Exception {
        MainActivity main = launch();
        // Row 1 is Morning, and the whole songs page becomes the queue.
        main.songList.getChildAt(1).performClick();
        Host.idle();
        assertEquals("Morning", service.getCurrentTitle());
        assertTrue(service.isPlaying());
        assertEquals(PlayerActivity.class.getName(), started(main).getComponent().getClassName());
        service.playNext();
        assertEquals("Night", service.getCurrentTitle());
        service.playNext();
        // Night is the last song, so next wraps around to "after dark", the first.
        assertEquals("after dark", service.getCurrentTitle());
    }

    @Test
    public void theSongMenuPlaysNextAddsToFavouritesAndToPlaylists() throws Exception {
        MainActivity main = launch();
        // Index 2 of the service's title-sorted songs is Night, which is also row 2 on screen.
        long night = service.getSongs().get(2).getId();
        service.createPlaylist("Evening");
        main.songList.getChildAt(2).performLongClick();
        Host.choose(R.id.playnext);
        assertEquals("Will be played next", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        service.playNext();
        // Play next places Night directly after the current song.
        assertEquals(night, service.getCurrentSongId());
        main.songList.getChildAt(2).performLongClick();
        Host.choose(R.id.addtofav);
        assertEquals(Arrays.asList(night), service.getFavourites());
        main.songList.getChildAt(2).performLongClick();
        Host.choose(R.id.addtoplaylist);
        // Picks the first playlist in the chooser, Evening.
        Host.choose(0);
        assertEquals(Arrays.asList(night), service.getPlaylists().get(0).getSongIds());
        main.songList.getChildAt(2).performLongClick();
        Host.choose(R.id.addtoplaylist);
        Host.choose(R.id.makeplaylist);
        // An empty name creates nothing, so the count stays at 1.
        Host.answer("", android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, service.getPlaylists().size());
        // Make playlist is chosen again without reopening the song menu.
        Host.choose(R.id.makeplaylist);
        Host.answer("Evening", android.content.DialogInterface.BUTTON_POSITIVE);
        // A duplicate name is refused with a toast.
        assertEquals("A playlist with this name already exists", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        Host.choose(R.id.makeplaylist);
        Host.answer("Late", android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, service.getPlaylists().size());
        // Evening now holds Night as "1 song", and Late has "0 Songs".
        assertEquals(Arrays.asList("Evening", "1 song", "Late", "0 Songs"), Host.texts(main.playlistList));
    }

    @Test
    public void theSongMenuShowsDetailsSharesAndSetsTheRingtone() throws Exception {
        MainActivity main = launch();
        long morning = service.getSongs().get(1).getId();
        ((android.view.ViewGroup) main.songList.getChildAt(1)).getChildAt(2).performClick();
        Host.choose(R.id.details);
        View details = Host.dialog().getWindow().getDecorView();
        // The expected values fit the 70 s stereo 44100 Hz fixture with 16-bit samples: 44100 × 2
        // × 16 = 1,411,200 bit/s, and 1,411,200 / 1024 is about 1378 "kbps"; 70 s at that rate is
        // 12,348,000 bytes, about 11.78 MiB, which shows as "11.7 MB".
        assertEquals("44100 Hz", ((TextView) details.findViewById(R.id.samplerate)).getText());
        assertEquals("2", ((TextView) details.findViewById(R.id.chnls)).getText());
        assertEquals("1:10", ((TextView) details.findViewById(R.id.dur)).getText());
        assertEquals("11.7 MB", ((TextView) details.findViewById(R.id.size)).getText());
        assertEquals("1378 kbps", ((TextView) details.findViewById(R.id.bitrate)).getText());
        ((android.view.ViewGroup) main.songList.getChildAt(1)).getChildAt(2).performClick();
        Host.choose(R.id.share);
        // The share goes through a chooser, so the actual send intent sits in the chooser's
        // EXTRA_INTENT.
        Intent share = started(main).getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared stream is the MediaStore audio content URI with the song id appended.
        assertEquals(android.content.ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, morning),
                share.getParcelableExtra(Intent.EXTRA_STREAM));
        ((android.view.ViewGroup) main.songList.getChildAt(1)).getChildAt(2).performClick();
        Host.choose(R.id.setring);
        // The default ringtone is expected to point at that same content URI.
        assertEquals(android.content.ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, morning),
                android.media.RingtoneManager.getActualDefaultRingtoneUri(main, android.media.RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void theSongMenuDeletesASongAfterAsking() throws Exception {
        MainActivity main = launch();
        File night = new File(service.getSongs().get(2).getPath());
        main.songList.getChildAt(2).performLongClick();
        Host.choose(R.id.delete);
        // Cancelling keeps all three rows.
        Host.answer(null, android.content.DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, main.songList.getAdapter().getCount());
        main.songList.getChildAt(2).performLongClick();
        Host.choose(R.id.delete);
        Host.answer(null, android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, main.songList.getAdapter().getCount());
        // Confirming removes both the row and the file on disk.
        assertTrue(!night.exists());
    }

    @Test
    public void albumsArtistsGenresFoldersAndPlaylistsOpenTheirScreens() throws Exception {
        service = Host.start(music, true);
        service.createPlaylist("Evening");
        MainActivity main = Host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        // Grid child 1 is Red Album, the album of songs[2], Night.
        main.albumGrid.getChildAt(1).performClick();
        Intent album = started(main);
        assertEquals(AlbumSongs.class.getName(), album.getComponent().getClassName());
        assertEquals(service.findSong(service.getSongs().get(2).getId()).getAlbumId(), album.getLongExtra("albumid", -1));
        // Artist rows are Amy then Zed, so child 1 opens Albums for Zed.
        main.artistList.getChildAt(1).performClick();
        Intent artist = started(main);
        assertEquals(Albums.class.getName(), artist.getComponent().getClassName());
        assertEquals("Zed", artist.getStringExtra("artistname"));
        main.genreList.getChildAt(0).performClick();
        // A genre row opens a screen that carries the genre's id.
        assertEquals(service.getGenres().get(0).getId(), started(main).getLongExtra("genreid", -1));
        // Folder child 1 is Red Album, which is passed as its full path.
        main.folderList.getChildAt(1).performClick();
        Intent folder = started(main);
        assertEquals(FolderSongs.class.getName(), folder.getComponent().getClassName());
        assertEquals(new File(music, "Amy/Red Album").getPath(), folder.getStringExtra("folderpath"));
        main.playlistList.getChildAt(0).performClick();
        Intent playlist = started(main);
        // A playlist row opens Playlists2 with the playlist's id.
        assertEquals(Playlists2.class.getName(), playlist.getComponent().getClassName());
        assertEquals(service.getPlaylists().get(0).getId(), playlist.getLongExtra("playlistid", -1));
    }

    @Test
    public void aPlaylistIsRenamedAndDeletedFromItsLongPress() throws Exception {
        service = Host.start(music, true);
        service.createPlaylist("Evening");
        MainActivity main = Host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        main.playlistList.getChildAt(0).performLongClick();
        Host.choose(R.id.rename);
        // The rename dialog opens prefilled with the current name.
        assertEquals("Evening", Host.find(Host.dialog().getWindow().getDecorView(), android.widget.EditText.class).getText().toString());
        Host.answer("Night out", android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Night out", "0 Songs"), Host.texts(main.playlistList));
        main.playlistList.getChildAt(0).performLongClick();
        Host.choose(R.id.delete);
        Host.answer(null, android.content.DialogInterface.BUTTON_POSITIVE);
        // Deleting the only playlist leaves the list empty.
        assertEquals(0, main.playlistList.getAdapter().getCount());
    }

    /**
     * With shadows refusing both the settings-write check and the ringtone write, setting a
     * ringtone shows a toast and opens the system write-settings screen for this package.
     */
    @Test
    @org.robolectric.annotation.Config(shadows = {Host.SettingsNotWritable.class, Host.RingtoneNotWritable.class})
    public void settingARingtoneWithoutTheGrantOpensItsSettingsScreen() throws Exception {
        MainActivity main = launch();
        main.songList.getChildAt(1).performLongClick();
        Host.choose(R.id.setring);
        assertEquals("Allow modifying system settings to set a ringtone", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        Intent settings = started(main);
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:renvania.elite.music", settings.getDataString());
    }

    static String toast() {
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void theOverflowMenuMakesPlaylistsSetsTheSleepTimerAndOpensScreens() throws Exception {
        MainActivity main = launch();
        main.pager.setCurrentItem(4);
        main.dotsButton.performClick();
        // On page 4, playlists, the overflow menu has no sort item.
        assertEquals(null, org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.sort));
        Host.choose(R.id.makeplaylist);
        Host.answer("Evening", android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Evening", "0 Songs"), Host.texts(main.playlistList));
        main.dotsButton.performClick();
        Host.choose(R.id.sleeptimer);
        // 601 is above the range of 1 to 600, so nothing is set and the duration stays 0.
        Host.answer("601", android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals("Enter a number between 1 and 600", toast());
        assertEquals(0, service.getSleepDuration());
        main.dotsButton.performClick();
        Host.choose(R.id.sleeptimer);
        Host.answer("30", android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals("Music will stop after 30 minutes", toast());
        // 30 minutes is stored as 30 × 60,000 = 1,800,000 ms.
        assertEquals(30 * 60000, service.getSleepDuration());
        main.dotsButton.performClick();
        Host.choose(R.id.sleeptimer);
        // With a timer already set, one more dialog is answered first, with no text, before the
        // new value "5" is entered.
        Host.answer(null, android.content.DialogInterface.BUTTON_POSITIVE);
        Host.answer("5", android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals(5 * 60000, service.getSleepDuration());
        int[] items = {R.id.equalizer, R.id.settings, R.id.about, R.id.theme};
        Class<?>[] screens = {Equalizer.class, Settings.class, About.class, Themes.class};
        for (int i = 0; i < items.length; i++) {
            main.dotsButton.performClick();
            Host.choose(items[i]);
            assertEquals(screens[i].getName(), started(main).getComponent().getClassName());
        }
        // After setEqToUse(2), choosing equalizer shows a toast instead of opening a screen.
        service.setEqToUse(2);
        main.dotsButton.performClick();
        Host.choose(R.id.equalizer);
        assertEquals("No equalizer found on this device", toast());
    }

    @Test
    public void theMiniPlayerShowsTheSongPlaysPausesSkipsAndOpensThePlayer() throws Exception {
        MainActivity main = launch();
        // With nothing queued, play starts at the first title-sorted song, "after dark".
        main.playPauseButton.performClick();
        Host.tick();
        assertTrue(service.isPlaying());
        assertEquals("after dark", main.songNameView.getText());
        assertEquals("Zed", main.artistNameView.getText());
        // While a song plays, the button shows the pause image.
        assertEquals(R.drawable.pauseselector, shadowOf(main.playPauseButton.getDrawable()).getCreatedFromResId());
        main.nextButton.performClick();
        Host.tick();
        assertEquals("Morning", main.songNameView.getText());
        main.prevButton.performClick();
        Host.tick();
        assertEquals("after dark", main.songNameView.getText());
        // A second press pauses playback.
        main.playPauseButton.performClick();
        Host.tick();
        assertTrue(!service.isPlaying());
        main.bottomLayout.performClick();
        assertEquals(PlayerActivity.class.getName(), started(main).getComponent().getClassName());
    }

    @Test
    public void rescanMultiSelectSearchFavouritesAndGetPro() throws Exception {
        MainActivity main = launch();
        File more = tmp.newFolder("More");
        Host.wav(more, "Amy/Red Album/02 Dawn.wav", 65, 44100, 2);
        // The extra file goes into the provider without touching the screen; Rescan then shows 4
        // songs.
        mediastore.MusicFolder.load(Host.provider, more);
        main.findViewById(R.id.multi_select).performClick();
        Intent multi = started(main);
        assertEquals(MultiSelect.class.getName(), multi.getComponent().getClassName());
        // Multi select is told through "intentextra" that it was opened from the songs page.
        assertEquals("Songs", multi.getStringExtra("intentextra"));
        Host.button(main.findViewById(R.id.header), "Rescan").performClick();
        Host.idle();
        assertEquals(4, main.songList.getAdapter().getCount());
        Host.button(main.findViewById(R.id.header), "Search").performClick();
        assertEquals(SearchActivity.class.getName(), started(main).getComponent().getClassName());
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_favorites, 0);
        assertEquals(Favorites.class.getName(), started(main).getComponent().getClassName());
        // checkActivities(true) makes Robolectric refuse intents that no installed activity
        // handles, so the store link fails and the toast shows.
        shadowOf(main.getApplication()).checkActivities(true);
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_getpro, 0);
        assertEquals("Play Store is not installed", toast());
    }

    @Test
    public void anAudioFileFromAnotherAppPlaysOnceAndOpensThePlayer() throws Exception {
        service = Host.start(music, true);
        Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.fromFile(new File(music, "Amy/Red Album/01 Night.wav")));
        // The activity is built directly so the controller is kept for the recreate below, and the
        // controller is then added to Host.screens.
        org.robolectric.android.controller.ActivityController<MainActivity> controller = org.robolectric.Robolectric.buildActivity(MainActivity.class, view).setup();
        Host.screens.add(controller);
        Host.idle();
        MainActivity main = controller.get();
        // A file URI plays as a stream, not as a library song.
        assertTrue(service.isPlayingStream());
        assertTrue(service.isPlaying());
        assertEquals(PlayerActivity.class.getName(), started(main).getComponent().getClassName());
        service.pause();
        // Recreating the activity must not replay the view intent, so the paused song stays
        // paused.
        controller.recreate();
        Host.idle();
        assertTrue(!service.isPlaying());
    }

    @Test
    public void afterAFileFromAnotherAppTappingThePausedSongPlaysThatSong() throws Exception {
        MainActivity main = launch();
        main.songList.getChildAt(1).performClick();
        // the mini player's play flag follows the service on the screen's refresh timer
        Host.tick();
        main.playPauseButton.performClick();
        Host.tick();
        assertTrue(!service.isPlaying());
        // A new MainActivity opened with the file replaces the paused library song with the
        // stream.
        main = Host.launch(MainActivity.class, new Intent(Intent.ACTION_VIEW, android.net.Uri.fromFile(new File(music, "Amy/Red Album/01 Night.wav"))));
        assertTrue(service.isPlayingStream());
        // Tapping a library row leaves stream mode and plays Morning.
        main.songList.getChildAt(1).performClick();
        Host.idle();
        assertTrue(!service.isPlayingStream());
        assertTrue(service.isPlaying());
        assertEquals("Morning", service.getCurrentTitle());
    }

    @Test
    public void backClosesTheDrawerThenGoesToSongsThenPromptsThenExits() throws Exception {
        // With getprocount stored as 19, the third back press is expected to show the rating
        // prompt instead of the exit toast.
        RuntimeEnvironment.getApplication().getSharedPreferences("mysettings", 0).edit().putInt("getprocount", 19).commit();
        MainActivity main = launch();
        main.drawerLayout.openDrawer(android.view.Gravity.START, false);
        main.pager.setCurrentItem(3);
        // The first back press closes the drawer and leaves the pager on page 3.
        main.onBackPressed();
        Host.frames(main);
        assertTrue(!main.drawerLayout.isDrawerOpen(android.view.Gravity.START));
        // The next back press returns to page 0.
        main.onBackPressed();
        assertEquals(0, main.pager.getCurrentItem());
        main.onBackPressed();
        assertEquals("Rate Elite Music", ((TextView) Host.dialog().findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText());
        // Declining the prompt still finishes the activity.
        Host.answer(null, android.content.DialogInterface.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void backTwiceExits() throws Exception {
        MainActivity main = launch();
        // The first back press only warns, and the second one finishes the activity.
        main.onBackPressed();
        assertEquals("Press back again to exit", toast());
        assertTrue(!main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void theThemeBackgroundShowsOnResumeAndTheUpdateDialogOpensTheStoreOrCloses() throws Exception {
        MainActivity main = launch();
        // The theme is changed after launch, so onResume is called to apply it.
        RuntimeEnvironment.getApplication().getSharedPreferences("themesettings", 0).edit().putString("theme", "six").commit();
        main.onResume();
        assertEquals(R.drawable.z6bk, shadowOf(main.rootLayout.getBackground()).getCreatedFromResId());
        // Waits a real second and runs the looper; no dialog is expected to appear by itself.
        Thread.sleep(1000);
        Host.idle();
        assertEquals(null, Host.dialog());
        main.showUpdateDialog("2.0", "Faster");
        // Declining dismisses the update dialog.
        Host.answer(null, android.content.DialogInterface.BUTTON_NEGATIVE);
        assertTrue(!Host.dialog().isShowing());
        // With activity checks on, opening the store fails and shows the toast.
        shadowOf(main.getApplication()).checkActivities(true);
        main.showUpdateDialog("2.0", "Faster");
        Host.answer(null, android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals("Play Store is not installed", toast());
    }
}
