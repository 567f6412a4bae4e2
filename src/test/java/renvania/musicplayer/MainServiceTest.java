/*
 * Exercises MainService under Robolectric against a temporary Music folder of generated WAV files.
 * The tests cover playback, queue order, shuffle and repeat, the sleep timer, audio-focus and
 * headphone events, library filtering, favourites, playlists, ignored folders, the notification,
 * home-screen widgets, the headset button and audio effects. setUp writes four files, starts the
 * service through Host and queues the three songs the library keeps, so each test starts from the
 * queue a, b, c. Playback time moves only through Host.idle and Host.idleFor. Intents fired by
 * clicks or broadcasts reach the service only after Host.deliverStartedServices. Settings meant to
 * last are read back from the fresh service Host.restart returns.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    File music;
    MainService service;
    /**
     * Ids of the three kept songs in title order (Morning, Night, Noon), so b is Night from the
     * Amy folder, not Noon.
     */
    long a, b, c;

    @Before
    public void setUp() throws Exception {
        music = tmp.newFolder("Music");
        // The numbers are the length in seconds and the sample rate, as the duration and "22050
        // Hz" checks in these tests show; Jingle, at 20 seconds, is left out of the library until
        // the minimum song length is set to 0.
        Host.wav(music, "Rock/Zed/Blue Album/01 Morning.wav", 70, 44100, 2);
        Host.wav(music, "Rock/Zed/Blue Album/02 Noon.wav", 80, 44100, 2);
        Host.wav(music, "Amy/Red Album/01 Night.wav", 90, 22050, 1);
        Host.wav(music, "Amy/Red Album/02 Jingle.wav", 20, 22050, 1);
        service = Host.start(music, true);
        // loadSongs sorts by title: Morning, Night, Noon
        a = service.getSongs().get(0).getId();
        b = service.getSongs().get(1).getId();
        c = service.getSongs().get(2).getId();
        // Every test relies on this queue order for next, previous and end-of-track checks, for
        // example c followed by a wrapping to the start.
        service.setQueue(new long[]{a, b, c});
    }

    /**
     * Gives access to the shadow of the service's own MediaPlayer, so a test can read volumes or
     * change how invalid calls behave.
     */
    ShadowMediaPlayer player() {
        return shadowOf(service.player);
    }

    @Test
    public void playsPausesAndResumesAtTheSamePlace() {
        // Host.idle after playSong lets the asynchronous prepare finish; isPlaying and the title
        // are checked only after it.
        service.playSong(b);
        Host.idle();
        assertTrue(service.isPlaying());
        assertEquals("Night", service.getCurrentTitle());
        Host.idleFor(5000);
        service.pause();
        assertFalse(service.isPlaying());
        int paused = service.getCurrentPosition();
        assertTrue(paused >= 5000);
        Host.idleFor(3000);
        // Calling playSong with the song that is already current and paused resumes it instead of
        // restarting it, so the position stays where pause left it although 3 more seconds of
        // clock time passed.
        service.playSong(b);
        Host.idle();
        assertTrue(service.isPlaying());
        assertEquals(paused, service.getCurrentPosition());
    }

    @Test
    public void aResumedSongThatEndsAOneSongQueuePlaysAgain() {
        service.setQueue(new long[]{a});
        // A call that the player's state forbids errs, as on a device.
        player().setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // With the strict state checks above, this sequence of play, pause, resume and then end of
        // track must not call the player in a forbidden state.
        service.playSong(a);
        Host.idle();
        service.pause();
        service.playSong(a);
        // 71 seconds outlasts the 70-second Morning; in a queue of one, moving on from the only
        // song plays that song again.
        Host.idleFor(71000);
        Host.idle();
        assertEquals(a, service.getCurrentSongId());
        assertTrue(service.isPlaying());
    }

    @Test
    public void playsAStreamHandedInAsAUri() {
        // A file Uri is played outside the library queue; title, artist and the 90-second duration
        // are still read from the file.
        service.playStream(Uri.fromFile(new File(music, "Amy/Red Album/01 Night.wav")));
        Host.idle();
        assertTrue(service.isPlaying());
        assertTrue(service.isPlayingStream());
        assertEquals("Night", service.getCurrentTitle());
        assertEquals("Amy", service.getCurrentArtist());
        assertEquals(90000, service.getDuration());
    }

    @Test
    public void nextAndPreviousWrapRoundTheQueue() {
        // From the last song c, next wraps to a and previous wraps back to c.
        service.playSong(c);
        service.playNext();
        assertEquals(a, service.getCurrentSongId());
        service.playPrevious();
        assertEquals(c, service.getCurrentSongId());
    }

    @Test
    public void aPlayNextSongGoesFirstOnce() {
        service.playSong(a);
        // The pending song plays on the next skip in place of the queue's next song and is then
        // used up, so the skip after c goes on in queue order and wraps to a.
        service.setPendingSong(c);
        service.playNext();
        assertEquals(c, service.getCurrentSongId());
        service.playNext();
        assertEquals(a, service.getCurrentSongId());
    }

    @Test
    public void shuffleNeverRepeatsTheCurrentSong() {
        service.setShuffle(true);
        service.playSong(a);
        // Ten skips with shuffle on; each must land on a song other than the one playing just
        // before it.
        for (int i = 0; i < 10; i++) {
            long before = service.getCurrentSongId();
            service.playNext();
            assertNotEquals(before, service.getCurrentSongId());
        }
    }

    @Test
    public void theEndOfATrackMovesOnOrRepeats() {
        service.playSong(a);
        Host.idle();
        // Morning is 70 seconds, so 71 seconds of idle reaches its end and playback moves on to b.
        Host.idleFor(71000);
        Host.idle();
        assertEquals(b, service.getCurrentSongId());
        assertTrue(service.isPlaying());
        service.setRepeat(true);
        // With repeat on, the 80-second b ends within 91 seconds and starts again instead of
        // moving to c.
        Host.idleFor(91000);
        Host.idle();
        assertEquals(b, service.getCurrentSongId());
        assertTrue(service.isPlaying());
    }

    @Test
    public void theSleepTimerPausesAtTheEndOfTheTrackOnceItRanOut() throws Exception {
        service.playSong(a);
        Host.idle();
        // The real-time sleep below gives the timer work outside the looper clock time to run
        // before the looper is idled.
        service.startSleepTimer(1);
        Thread.sleep(200);
        Host.idle();
        // The timer having run out does not stop the song at once; the pause waits for the end of
        // the track.
        assertTrue(service.isPlaying());
        Host.idleFor(71000);
        // At the end of Morning playback stops on a, without moving to b, and the sleep duration
        // is cleared to 0.
        assertFalse(service.isPlaying());
        assertEquals(a, service.getCurrentSongId());
        assertEquals(0, service.getSleepDuration());
    }

    @Test
    public void audioFocusLossPausesAndItsReturnResumesAsSet() {
        service.playSong(a);
        Host.idle();
        service.setPauseOnAudioFocus(true);
        // With pause-on-focus set, a transient loss pauses and a later gain resumes.
        service.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(service.isPlaying());
        service.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        service.setPauseOnAudioFocus(false);
        // With the setting off, even a permanent focus loss leaves playback running.
        service.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(service.isPlaying());
    }

    @Test
    public void channelBalanceLowersOneSide() {
        service.playSong(a);
        Host.idle();
        service.setChannelBalance(30);
        // A positive balance lowers the left side by balance/100: 30 gives left 1 − 0.30 = 0.7 and
        // leaves right at 1.
        assertEquals(0.7f, player().getLeftVolume(), 0.001f);
        assertEquals(1f, player().getRightVolume(), 0.001f);
        // A negative balance lowers the right side instead: −40 gives right 1 − 0.40 = 0.6 and
        // left 1.
        service.setChannelBalance(-40);
        assertEquals(1f, player().getLeftVolume(), 0.001f);
        assertEquals(0.6f, player().getRightVolume(), 0.001f);
    }

    @Test
    public void theLibraryLeavesOutIgnoredFoldersAndShortClips() throws Exception {
        assertEquals(3, service.getSongs().size());
        // With the minimum length at 0 the 20-second Jingle is kept, and ignoring the Blue Album
        // folder drops Morning and Noon, leaving Jingle and Night in title order.
        service.setMinSongSeconds(0);
        service.addIgnoredFolder(new File(music, "Rock/Zed/Blue Album").getPath());
        service.loadSongs();
        assertEquals("Jingle", service.getSongs().get(0).getTitle());
        assertEquals("Night", service.getSongs().get(1).getTitle());
        assertEquals(2, service.getSongs().size());
    }

    @Test
    public void genresAndPlaylistsComeFromTheMediaStore() {
        // One genre named Rock holding two songs is expected; these match the two files under the
        // Rock folder.
        assertEquals(1, service.getGenres().size());
        assertEquals("Rock", service.getGenres().get(0).getName());
        assertEquals(2, service.getGenres().get(0).getSongCount());
        service.createPlaylist("Evening");
        assertEquals(1, service.getPlaylists().size());
        assertEquals("Evening", service.getPlaylists().get(0).getName());
    }

    @Test
    public void favouritesAreAddedRemovedAndKept() {
        service.addFavourite(a);
        // a is already a favourite and is not added a second time, so after removing b the kept
        // list is a, c in the order first added.
        service.addSongsToFavourites(new java.util.ArrayList<>(java.util.Arrays.asList(b, a, c)));
        service.removeFavourite(b);
        // The list is read from the service returned by Host.restart, so the order must survive a
        // restart.
        assertEquals(java.util.Arrays.asList(a, c), Host.restart().getFavourites());
    }

    @Test
    public void playlistsAreCreatedRenamedFilledAndDeleted() {
        service.createPlaylist("Evening");
        // A second playlist with the same name is refused with a toast, and the count stays at 1.
        service.createPlaylist("Evening");
        assertEquals("A playlist with this name already exists", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(1, service.getPlaylists().size());
        long id = service.getPlaylists().get(0).getId();
        service.renamePlaylist(id, "Night out");
        service.addSongToPlaylist(c, id);
        // c is already in the playlist, so only a and b are appended, giving c, a, b with
        // positions 1, 2, 3.
        service.addSongsToPlaylist(new java.util.ArrayList<>(java.util.Arrays.asList(a, c, b)), id);
        Playlist p = service.findPlaylist(id);
        assertEquals("Night out", p.getName());
        assertEquals(java.util.Arrays.asList(c, a, b), p.getSongIds());
        assertEquals(java.util.Arrays.asList(1, 2, 3), p.getPositions());
        // Removing a leaves c, b in their earlier order.
        service.removeSongFromPlaylist(a, id);
        assertEquals(java.util.Arrays.asList(c, b), service.findPlaylist(id).getSongIds());
        service.deletePlaylist(id);
        assertEquals(0, service.getPlaylists().size());
    }

    @Test
    public void deletingASongRemovesItsRowAndItsFile() {
        File file = new File(service.findSong(b).getPath());
        // Deleting removes both the file on disk and the song from the service's lookup, and a
        // fresh loadSongs finds only the other two.
        service.deleteSong(b);
        assertFalse(file.exists());
        assertEquals(null, service.findSong(b));
        service.loadSongs();
        assertEquals(2, service.getSongs().size());
    }

    @Test
    public void ignoredFoldersAreAddedRemovedAndKept() {
        service.addIgnoredFolder("/sdcard/Podcasts");
        // Added paths are stored in a normalised form: /sdcard/Podcasts is read back as
        // /storage/emulated/0/Podcasts, and the removed /storage/x is gone after a restart.
        service.addIgnoredFolder("/storage/x");
        service.removeIgnoredFolder("/storage/x");
        assertEquals(java.util.Arrays.asList("/storage/emulated/0/Podcasts"), Host.restart().getIgnoredFolders());
    }

    /** Taps a button of the given remote views, as the home screen or notification shade does. */
    static void tap(android.widget.RemoteViews views, int button) {
        // RemoteViews can only be clicked once inflated, so they are applied into a throwaway
        // FrameLayout first.
        android.widget.FrameLayout parent = new android.widget.FrameLayout(org.robolectric.RuntimeEnvironment.getApplication());
        views.apply(org.robolectric.RuntimeEnvironment.getApplication(), parent).findViewById(button).performClick();
        // The click fires an intent at the service; delivering started services makes it take
        // effect before the caller asserts.
        Host.deliverStartedServices();
    }

    @Test
    public void theNotificationShowsTheSongAndItsButtonsWork() {
        service.playSong(a);
        Host.idle();
        android.app.Notification notification = shadowOf(service).getLastForegroundNotification();
        android.view.View shown = notification.contentView.apply(service, new android.widget.FrameLayout(service));
        // The inflated notification must show title, artist and album of the playing song.
        assertTrue(Host.texts(shown).containsAll(java.util.Arrays.asList("Morning", "Zed", "Blue Album")));
        tap(notification.contentView, renvania.elite.music.R.id.notifynext);
        assertEquals(b, service.getCurrentSongId());
        // The notification is read again after each tap, because every change of song or state
        // posts a new one.
        tap(shadowOf(service).getLastForegroundNotification().contentView, renvania.elite.music.R.id.notifyprev);
        assertEquals(a, service.getCurrentSongId());
        tap(shadowOf(service).getLastForegroundNotification().contentView, renvania.elite.music.R.id.notifypause);
        assertFalse(service.isPlaying());
        tap(shadowOf(service).getLastForegroundNotification().contentView, renvania.elite.music.R.id.notifypause);
        assertTrue(service.isPlaying());
        // The close button sits in the expanded view only; it pauses and takes the service out of
        // the foreground.
        tap(shadowOf(service).getLastForegroundNotification().bigContentView, renvania.elite.music.R.id.notifyclosebig);
        assertFalse(service.isPlaying());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /** Taps a button of a home-screen widget's view. */
    static void tap(android.view.View widget, int button) {
        widget.findViewById(button).performClick();
        Host.deliverStartedServices();
        Host.idleFor(200);
    }

    @Test
    public void theWidgetsShowTheSongAndTheirButtonsAct() {
        org.robolectric.shadows.ShadowAppWidgetManager widgets = shadowOf(android.appwidget.AppWidgetManager.getInstance(service));
        service.playSong(a);
        Host.idle();
        // The two widget layouts differ: the first shows title, artist and album, the second only
        // the title.
        int first = widgets.createWidget(MainWidget.class, renvania.elite.music.R.layout.widget1layout);
        int second = widgets.createWidget(Widget2.class, renvania.elite.music.R.layout.widget2layout);
        // Creating the widgets sends update intents; they are delivered and given 200 ms before
        // the widget texts are read.
        Host.deliverStartedServices();
        Host.idleFor(200);
        assertEquals(java.util.Arrays.asList("Morning", "Zed", "Blue Album"), Host.texts(widgets.getViewFor(first)));
        assertEquals(java.util.Arrays.asList("Morning"), Host.texts(widgets.getViewFor(second)));
        tap(widgets.getViewFor(first), renvania.elite.music.R.id.widnext);
        assertEquals(b, service.getCurrentSongId());
        // The second widget is redrawn after a skip made from the first, so both follow the
        // service's song.
        assertEquals(java.util.Arrays.asList("Night"), Host.texts(widgets.getViewFor(second)));
        tap(widgets.getViewFor(second), renvania.elite.music.R.id.wid2prev);
        assertEquals(a, service.getCurrentSongId());
        tap(widgets.getViewFor(second), renvania.elite.music.R.id.wid2pause);
        assertFalse(service.isPlaying());
        tap(widgets.getViewFor(first), renvania.elite.music.R.id.widpause);
        assertTrue(service.isPlaying());
        tap(widgets.getViewFor(first), renvania.elite.music.R.id.widshuffle);
        assertTrue(service.isShuffle());
        tap(widgets.getViewFor(first), renvania.elite.music.R.id.widrepeat);
        assertTrue(service.isRepeat());
    }

    @Test
    @org.robolectric.annotation.Config(shadows = Host.BackgroundStartRefused.class)
    public void theWidgetsAreWiredWhenTheServiceMayNotBeStarted() {
        org.robolectric.shadows.ShadowAppWidgetManager widgets = shadowOf(android.appwidget.AppWidgetManager.getInstance(service));
        int first = widgets.createWidget(MainWidget.class, renvania.elite.music.R.layout.widget1layout);
        int second = widgets.createWidget(Widget2.class, renvania.elite.music.R.layout.widget2layout);
        // Both widgets are checked through the widnext id; a missing view or a view without
        // listeners fails.
        for (int widget : new int[]{first, second}) {
            android.view.View next = widgets.getViewFor(widget).findViewById(renvania.elite.music.R.id.widnext);
            assertTrue(next != null && next.hasOnClickListeners());
        }
    }

    /** Presses the headset button the given number of times in quick succession. */
    void press(int times) {
        for (int i = 0; i < times; i++) {
            for (int action : new int[]{android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.ACTION_UP}) {
                // Each press is a down and an up key event sent to the headset receiver, as one
                // headset click produces.
                service.sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_MEDIA_BUTTON)
                        .setClass(service, headsetbuttondetect.class)
                        .putExtra(android.content.Intent.EXTRA_KEY_EVENT, new android.view.KeyEvent(action, android.view.KeyEvent.KEYCODE_HEADSETHOOK)));
            }
            // Presses 100 ms apart count as one sequence; the 600 ms idle after the loop lets the
            // sequence end and its action run.
            Host.deliverStartedServices();
            Host.idleFor(100);
        }
        Host.idleFor(600);
    }

    @Test
    public void headsetPressesRunTheActionsChosenInTheSettings() {
        service.playSong(a);
        Host.idle();
        // By default one press toggles play and pause, two skip to the next song and three go back
        // to the previous one.
        press(1);
        assertFalse(service.isPlaying());
        press(1);
        assertTrue(service.isPlaying());
        press(2);
        assertEquals(b, service.getCurrentSongId());
        press(3);
        assertEquals(a, service.getCurrentSongId());
        // Setting the double-press action to 3 makes two presses go back, so from a the queue
        // wraps to c.
        service.setHeadset2Press(3);
        press(2);
        assertEquals(c, service.getCurrentSongId());
    }

    @Test
    public void headphonesPauseWhenUnpluggedAndResumeWhenPluggedInAsSet() {
        Host.deliverStartedServices();
        service.playSong(a);
        Host.idle();
        // Becoming noisy pauses playback whatever the settings are.
        service.sendBroadcast(new android.content.Intent(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY).setClass(service, headphonedetect.class));
        Host.deliverStartedServices();
        assertFalse(service.isPlaying());
        // A plug event with state 1 resumes only when resume-on-headphones is set; the first plug
        // leaves playback paused.
        service.sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        Host.deliverStartedServices();
        assertFalse(service.isPlaying());
        service.setResumeOnHeadphones(true);
        service.sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        Host.deliverStartedServices();
        assertTrue(service.isPlaying());
    }

    @Test
    public void effectsAreAppliedToThePlayersSessionAndKept() {
        // The effects must be bound to the audio session of the player the service actually uses.
        assertEquals(service.player.getAudioSessionId(), service.audioSessionId);
        service.setEqEnabled(true);
        // Index 1 of the band level range is its upper limit, so band 1 is set to the highest
        // allowed level.
        short top = service.getBandLevelRange()[1];
        service.setBandLevel((short) 1, top);
        service.setBassBoostEnabled(true);
        service.setBassBoostStrength((short) 700);
        service.setVirtualizerEnabled(true);
        service.setVirtualizerStrength((short) 300);
        assertEquals(top, service.equalizer.getBandLevel((short) 1));
        assertTrue(service.bassBoost.getEnabled());
        assertEquals(700, service.bassBoost.getRoundedStrength());
        // The fresh service must read back every effect setting from storage, not only those
        // applied to the live effects.
        MainService next = Host.restart();
        assertTrue(next.isEqEnabled());
        assertEquals(top, next.getBandLevel((short) 1));
        assertTrue(next.isBassBoostEnabled());
        assertEquals(700, next.getBassBoostStrength());
        assertTrue(next.isVirtualizerEnabled());
        assertEquals(300, next.getVirtualizerStrength());
    }
}
