/*
 * Test helpers around one running MainService and the screens opened against it. start fills the
 * provider and calls bind, which creates the service and registers its binder. restart destroys
 * that service and binds a new one, and deliverStartedServices passes queued start commands to
 * whichever service is current. launch records every screen so that stop can close them all, and
 * idle, idleFor, tick and frames move the main looper along between user actions. The remaining
 * methods find views, answer menus and dialogs, and build WAV files, and the nested classes are
 * shadows a test can enable to make the platform refuse an operation.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import mediastore.MediaStoreProvider;
import mediastore.MusicFolder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import renvania.elite.music.R;

/**
 * Does the host's part for the app under Robolectric: grants storage as the user would, fills the
 * MediaStore stand-in from a folder of WAV files, creates the real MainService and hands its
 * binder to whoever binds it, since Robolectric does not create bound services itself.
 */
class Host {
    /**
     * This is static, so it is replaced on every start and shared by all later calls in the same
     * run.
     */
    static MediaStoreProvider provider;
    /**
     * This controls the current MainService. bind sets it and restart destroys and replaces it, so
     * later calls always reach the live service.
     */
    static ServiceController<MainService> service;
    /**
     * Every screen launch has opened, in order, until stop closes and clears them.
     */
    static List<org.robolectric.android.controller.ActivityController<?>> screens = new ArrayList<>();

    static MainService start(File music, boolean grantStorage) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The same pair of permissions is either granted or denied, so a test can see the app both
        // with storage and without it.
        if (grantStorage) {
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        provider = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // The provider is filled before the service is created.
        MusicFolder.load(provider, music);
        return bind();
    }

    /** Destroys the service and creates a new one, as the app's next start does over the kept settings. */
    static MainService restart() {
        // The old service is destroyed before the new one is created, so its teardown runs first.
        service.destroy();
        return bind();
    }

    private static MainService bind() {
        Application app = RuntimeEnvironment.getApplication();
        // Only onCreate runs here, with no start command; commands arrive later through
        // deliverStartedServices.
        service = Robolectric.buildService(MainService.class).create();
        // Any later bindService for MainService receives this service's own binder, so screens
        // work with the same object the test holds.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainService.class),
                service.get().onBind(new Intent()));
        return service.get();
    }

    /** Writes a plain picture where MusicFolder looks for an album's art. */
    static void cover(File file) throws java.io.IOException {
        // Writes a 40x40 RGB image with all pixels unset. ImageIO chooses the format from the
        // "png" argument, not from the file name.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 40, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", file);
    }

    /** The class of the screen the activity opened last. */
    static String started(Activity activity) {
        // This takes the next started activity off the shadow's queue, so a second call sees the
        // one after. With nothing started, the call throws.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** Starts a screen as its callers do and lets the main looper run. */
    static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        // setup takes the screen through create, start, postCreate, resume and visible before the
        // looper is idled.
        org.robolectric.android.controller.ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        idle();
        return controller.get();
    }

    /**
     * Closes the screens a test opened, as the user leaving them does, so that their refresh timers
     * stop before the next test.
     */
    static void stop() {
        for (org.robolectric.android.controller.ActivityController<?> screen : screens) {
            try {
                // A screen the test already finished may throw here. The exception is swallowed so
                // the remaining screens still close.
                screen.pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
            }
        }
        screens.clear();
    }

    static void idle() {
        // Runs every task already due on the paused main looper, without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run for the given time, as the clock moves on. */
    static void idleFor(long millis) {
        // Moves the main looper's clock ahead by the given time, running tasks as they come due.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /**
     * Delivers the services that were started, as the host would: commands to MainService go to
     * its onStartCommand, and Service_Headphones_In is created.
     */
    static void deliverStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Idling first lets posted work issue its startService calls before the queue is drained.
        idle();
        // Drains the started-service queue in order. Intents for any other service are taken off
        // the queue and dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(MainService.class.getName())) {
                // Commands go to the existing MainService rather than a new one, so its state
                // carries over between them.
                service.get().onStartCommand(intent, 0, 0);
            } else if (intent.getComponent().getClassName().equals(Service_Headphones_In.class.getName())) {
                // Each intent for Service_Headphones_In builds a new instance, creates it and
                // gives it one start command.
                Robolectric.buildService(Service_Headphones_In.class, intent).create().startCommand(0, 0);
            }
        }
        idle();
    }

    /** Lets the screens' 100 ms refresh timers tick, then runs what they posted. */
    static void tick() throws InterruptedException {
        // This is a real sleep rather than a move of the looper's clock. Timers on their own
        // threads get about two 100 ms periods to post work, which idle then runs.
        Thread.sleep(250);
        idle();
    }

    /** Draws the screen's frames for a second, which moves its animations along. */
    static void frames(Activity activity) {
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888));
        // Sixty frames of 16 ms come to 960 ms, about a second. Each frame moves the clock and
        // then draws the whole window onto a 1x1 bitmap.
        for (int i = 0; i < 60; i++) {
            idleFor(16);
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    /** Chooses an item of the popup menu shown last. */
    static void choose(int item) {
        android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        // Calls the menu's click listener directly with the item whose id matches, then idles so
        // that any work it posts runs.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        idle();
    }

    /** The dialog shown last. */
    static android.app.Dialog dialog() {
        return org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    /** Types text into the dialog shown last, if it asks for some, and presses one of its buttons. */
    static void answer(String text, int button) {
        // The cast requires the support-library AlertDialog; any other kind of dialog throws
        // ClassCastException.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) dialog();
        if (text != null) {
            // The text goes into the first EditText found anywhere in the dialog's view tree.
            find(dialog.getWindow().getDecorView(), android.widget.EditText.class).setText(text);
        }
        dialog.getButton(button).performClick();
        idle();
    }

    /** The view under root that shows the given word, as the user finds a button. */
    static View button(View root, String word) {
        List<View> found = new ArrayList<>();
        // The first view whose text contains the word, ignoring case, is returned. If nothing
        // matches, get(0) throws IndexOutOfBoundsException.
        root.findViewsWithText((ArrayList<View>) found, word, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /** The first view of the given class under root. */
    static <T extends View> T find(View root, Class<T> type) {
        // The search is depth-first with the parent checked before its children, so the outermost
        // match wins. It returns null when nothing matches.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Writes a silent 16-bit WAV file of the given length under root. */
    static File wav(File root, String path, int seconds, int sampleRate, int channels) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        // The samples are signed and little-endian, since the last argument says not big-endian.
        AudioFormat format = new AudioFormat(sampleRate, 16, channels, true, false);
        // The buffer holds two bytes per sample per channel and is all zeros, so the file is
        // silent. For 70 s at 44100 Hz in stereo that is 70 * 44100 * 2 * 2 = 12,348,000 bytes.
        // The product is an int, so it must stay below 2^31.
        byte[] data = new byte[seconds * sampleRate * channels * 2];
        // The stream length is given in frames, seconds * sampleRate, not in bytes.
        AudioSystem.write(new AudioInputStream(new java.io.ByteArrayInputStream(data), format, seconds * sampleRate),
                AudioFileFormat.Type.WAVE, file);
        return file;
    }

    /** The texts of the visible TextViews under view, in layout order. */
    static List<String> texts(View view) {
        return texts(view, false);
    }

    /** As texts(view), but with onScreen only those that lie on the screen. */
    static List<String> texts(View view, boolean onScreen) {
        List<String> texts = new ArrayList<>();
        // A hidden or gone view returns an empty list, and its children are skipped along with it.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // Empty texts are skipped. With onScreen set, a view must also have some visible area on
        // the screen.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0
                && (!onScreen || view.getGlobalVisibleRect(new android.graphics.Rect()))) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i), onScreen));
            }
        }
        return texts;
    }

    /** Runs the song menu of a list's row through its actions, as on each song screen. */
    static void songMenu(Activity screen, ListView list, MainService service, long song) throws Exception {
        // The song must be in the list's first row. The service must also start with no playlists,
        // because Evening is expected at index 0 and Late at index 1.
        service.createPlaylist("Evening");
        // A long click opens the row's menu. Play next queues the song, and playNext then moves
        // playback to it.
        list.getChildAt(0).performLongClick();
        choose(R.id.playnext);
        service.playNext();
        assertEquals(song, service.getCurrentSongId());
        // Child 2 of the row is its menu button, which is clicked before each action that follows.
        View menu = ((ViewGroup) list.getChildAt(0)).getChildAt(2);
        menu.performClick();
        choose(R.id.addtofav);
        assertEquals(Arrays.asList(song), service.getFavourites());
        menu.performClick();
        choose(R.id.addtoplaylist);
        choose(0);
        assertEquals(Arrays.asList(song), service.getPlaylists().get(0).getSongIds());
        menu.performClick();
        choose(R.id.addtoplaylist);
        choose(R.id.makeplaylist);
        // Make playlist asks for a name, and the answer creates the second playlist.
        answer("Late", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Late", service.getPlaylists().get(1).getName());
        menu.performClick();
        choose(R.id.setring);
        assertEquals("Ringtone set", ShadowToast.getTextOfLatestToast());
        menu.performClick();
        choose(R.id.share);
        // Share starts a chooser, and the intent it wraps carries the song's MediaStore content
        // URI.
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://media/external/audio/media/" + song, share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        menu.performClick();
        choose(R.id.details);
        assertEquals(service.findSong(song).getTitle(), ((TextView) dialog().findViewById(R.id.name)).getText().toString());
        dialog().dismiss();
        menu.performClick();
        choose(R.id.play);
        assertEquals(PlayerActivity.class.getName(), started(screen));
        // The row count is read before the delete, so the test can check that exactly one row went
        // and that the service no longer finds the song.
        int rows = list.getAdapter().getCount();
        menu.performClick();
        choose(R.id.delete);
        answer(null, DialogInterface.BUTTON_POSITIVE);
        assertEquals(rows - 1, list.getAdapter().getCount());
        assertEquals(null, service.findSong(song));
    }

    /** A device where this app may not write system settings, as before the user allows it. */
    @org.robolectric.annotation.Implements(android.provider.Settings.System.class)
    public static class SettingsNotWritable extends org.robolectric.shadows.ShadowSettings.ShadowSystem {
        /**
         * Always answers false, so the app is told it may not write system settings.
         */
        @org.robolectric.annotation.Implementation
        protected static boolean canWrite(android.content.Context context) {
            return false;
        }
    }

    /** A platform that refuses to start a service while the app is in the background. */
    @org.robolectric.annotation.Implements(className = org.robolectric.shadows.ShadowContextImpl.CLASS_NAME)
    public static class BackgroundStartRefused extends org.robolectric.shadows.ShadowContextImpl {
        @Override
        @org.robolectric.annotation.Implementation
        protected ComponentName startService(Intent service) {
            // Every startService through a context throws IllegalStateException with the
            // platform's background-start message.
            throw new IllegalStateException("Not allowed to start service: app is in background");
        }
    }

    /** The system refuses the ringtone to an app that may not write system settings. */
    @org.robolectric.annotation.Implements(android.media.RingtoneManager.class)
    public static class RingtoneNotWritable {
        @org.robolectric.annotation.Implementation
        protected static void setActualDefaultRingtoneUri(android.content.Context context, int type, android.net.Uri uri) {
            // Every attempt to set a default ringtone throws SecurityException.
            throw new SecurityException("WRITE_SETTINGS not granted");
        }
    }

}
