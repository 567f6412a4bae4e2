/*
 * Robolectric tests for the settings, headset, theme, about and ignored-folder screens, each run
 * against a service that has scanned one generated song. A test launches a screen through Host,
 * taps rows or dialog entries, and then checks three things: the text the screen shows, the values
 * in the "mysettings" preferences, and that a service brought back by Host.restart reads the same
 * choices. The ignored-folder test writes into a real storage path outside the temporary folder,
 * so tearDown stops the host first and then deletes that tree. The static helpers open a row's
 * chooser dialog, pick an entry, and read view texts.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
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

/** Settings, Settings_headset, Themes, About, IgnoreFolders and ChooseIgnoreFolders. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    MainService service;
    File storage;

    @Before
    public void setUp() throws Exception {
        // One song is enough to give the service a library while these screens are tested.
        File music = tmp.newFolder("Music");
        Host.wav(music, "Zed/Blue Album/01 Morning.wav", 70, 44100, 2);
        service = Host.start(music, true);
    }

    @After
    public void tearDown() throws Exception {
        Host.stop();
        // Only the ignored-folder test sets storage; it lies outside the TemporaryFolder, so the
        // rule would not remove it.
        if (storage != null) {
            try (java.util.stream.Stream<java.nio.file.Path> paths = java.nio.file.Files.walk(storage.toPath())) {
                // In reverse path order a folder's children come before the folder, so files are
                // deleted before the folders holding them, and File.delete never meets a non-empty
                // folder.
                paths.sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
    }

    static SharedPreferences settings() {
        // These are the same preferences the settings screens write, so tests can read a stored
        // choice directly.
        return RuntimeEnvironment.getApplication().getSharedPreferences("mysettings", 0);
    }

    /** Opens one of the screen's choosers by tapping its row and picks an entry. */
    static void pick(Activity screen, int row, int entry) {
        ((View) screen.findViewById(row).getParent().getParent()).performClick();
        // The chooser opens as a dialog; tapping the entry's view picks it, and the dialog must
        // have closed by the time the idle has run.
        Host.dialog().findViewById(entry).performClick();
        Host.idle();
        assertFalse(Host.dialog().isShowing());
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void theChoicesAreShownKeptAndRead() throws Exception {
        Settings settings = Host.launch(Settings.class, new Intent());
        // With nothing stored, the startup screen shows Songs.
        assertEquals("Songs", text(settings, R.id.startupscreentxt2));
        pick(settings, R.id.startupscreentxt, R.id.folders);
        assertEquals("Folders", text(settings, R.id.startupscreentxt2));
        // The shown label is "Folders", but the stored value is the lower-case key.
        assertEquals("folders", settings().getString("startupscreen", ""));
        pick(settings, R.id.equalizertousetxt, R.id.systemeq);
        assertEquals("System equalizer", text(settings, R.id.equalizertousetxt2));
        // Choosing the system equalizer reaches the running service at once as the value 2.
        assertEquals(2, service.getEqToUse());
        assertEquals("60 seconds", text(settings, R.id.hideclipstxt2));
        pick(settings, R.id.hideclipstxt, R.id.seconds_120);
        assertEquals("120 seconds", text(settings, R.id.hideclipstxt2));
        ((View) settings.findViewById(R.id.keepscreenontxt).getParent().getParent()).performClick();
        // The row is tapped two parents above its text, and that toggles the checkbox inside it.
        assertTrue(((CheckBox) settings.findViewById(R.id.keepscreenoncheckbox)).isChecked());
        assertTrue(settings().getBoolean("keepscreenon", false));
        ((View) settings.findViewById(R.id.quitbuttoncheckbox).getParent()).performClick();
        // The quit checkbox is tapped through its direct parent; it starts on, so one tap stores
        // false.
        assertFalse(settings().getBoolean("quitenabled", true));
        // The restarted service reads back equalizer 2, and the 120-second choice becomes its
        // minimum song length.
        MainService next = Host.restart();
        assertEquals(2, next.getEqToUse());
        assertEquals(120, next.getMinSongSeconds());
        MainActivity main = Host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        // The stored "folders" startup screen makes the main screen open on pager page 5.
        assertEquals(5, main.pager.getCurrentItem());
        // The keep-screen-on choice appears as the window flag on the main screen.
        assertTrue((main.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void headphoneAndAudioFocusChoicesGoToTheServiceAndAreKept() throws Exception {
        Settings settings = Host.launch(Settings.class, new Intent());
        int[] rows = {R.id.pauseonheadphonestxt, R.id.resumeonheadphonestxt, R.id.pauseonaudiofocustxt, R.id.resumeonaudiofocustxt};
        int[] boxes = {R.id.pauseonheadphonescheckbox, R.id.resumeonheadphonescheckbox, R.id.pauseonaudiofocuscheckbox, R.id.resumeonaudiofocuscheckbox};
        // These are the defaults; each row is tapped once, and its box must flip.
        boolean[] before = {true, false, false, true};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(before[i], ((CheckBox) settings.findViewById(boxes[i])).isChecked());
            ((View) settings.findViewById(rows[i]).getParent().getParent()).performClick();
            assertEquals(!before[i], ((CheckBox) settings.findViewById(boxes[i])).isChecked());
        }
        // After the loop, the running service holds the inverse of every default.
        assertEquals(Arrays.asList(false, true, true, false), Arrays.asList(service.isPauseOnHeadphones(),
                service.isResumeOnHeadphones(), service.isPauseOnAudioFocus(), service.isResumeOnAudioFocus()));
        MainService next = Host.restart();
        assertEquals(Arrays.asList(false, true, true, false), Arrays.asList(next.isPauseOnHeadphones(),
                next.isResumeOnHeadphones(), next.isPauseOnAudioFocus(), next.isResumeOnAudioFocus()));
    }

    /** A picture file, as the system's picker hands one back. */
    File picture() throws Exception {
        File png = tmp.newFile("picture.png");
        // A real 30x20 RGB PNG is written so that copying and decoding the picked image succeed.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(30, 20, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        return png;
    }

    @Test
    public void aPickedWallpaperIsCopiedAndShown() throws Exception {
        Settings settings = Host.launch(Settings.class, new Intent());
        ((View) settings.findViewById(R.id.backgroundwallpapertxt).getParent().getParent()).performClick();
        // The wallpaper row asks the system to pick any image, and the result comes back through
        // receiveResult.
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
        // The picked image is copied to .elite/customwall.png in external storage.
        File wall = new File(Environment.getExternalStorageDirectory(), ".elite/customwall.png");
        assertTrue(wall.exists());
        // A created-from resource id of -1 means the preview drawable was built from the copied
        // image, not from a resource.
        assertEquals(-1, shadowOf(((android.widget.ImageView) settings.findViewById(R.id.backgroundwallpaperimg)).getDrawable()).getCreatedFromResId());
        // A result with no data makes the screen show a toast instead of setting a wallpaper.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, null);
        assertEquals("Unable to choose this wallpaper", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void headsetSettingsAndIgnoredFoldersOpenAndTheCountShows() throws Exception {
        // One ignored folder is added before launch, so the count row reads "1 folders to be
        // ignored".
        service.addIgnoredFolder("/storage/emulated/0/Podcasts");
        Settings settings = Host.launch(Settings.class, new Intent());
        assertEquals("1 folders to be ignored", text(settings, R.id.ignorefolderstxt2));
        ((View) settings.findViewById(R.id.headsetcontrolstxt).getParent().getParent()).performClick();
        assertEquals(Settings_headset.class.getName(), Host.started(settings));
        ((View) settings.findViewById(R.id.ignorefolderstxt).getParent().getParent()).performClick();
        assertEquals(IgnoreFolders.class.getName(), Host.started(settings));
    }

    @Test
    public void headsetPressActionsAreChosenShownAndKept() throws Exception {
        Settings_headset headset = Host.launch(Settings_headset.class, new Intent());
        assertEquals(Arrays.asList("Play / pause", "Next song", "Previous song"),
                Arrays.asList(text(headset, R.id.singlepresstxt2), text(headset, R.id.doublepresstxt2), text(headset, R.id.triplepresstxt2)));
        // The three picks rotate the actions, so the restarted service below reads next=2,
        // previous=3 and play/pause=1.
        pick(headset, R.id.singlepresstxt, R.id.nextsong);
        pick(headset, R.id.doublepresstxt, R.id.previoussong);
        pick(headset, R.id.triplepresstxt, R.id.playpause);
        assertEquals(Arrays.asList("Next song", "Previous song", "Play / pause"),
                Arrays.asList(text(headset, R.id.singlepresstxt2), text(headset, R.id.doublepresstxt2), text(headset, R.id.triplepresstxt2)));
        ((View) headset.findViewById(R.id.headsetcontrolscheckbox).getParent()).performClick();
        // The headset-controls box starts checked, and one tap through its parent clears it.
        assertFalse(((CheckBox) headset.findViewById(R.id.headsetcontrolscheckbox)).isChecked());
        MainService next = Host.restart();
        assertEquals(Arrays.asList(2, 3, 1), Arrays.asList(next.getHeadset1Press(), next.getHeadset2Press(), next.getHeadset3Press()));
        assertFalse(next.isHeadsetControls());
    }

    @Test
    public void aChosenThemeIsKeptAndShownAndCustomPicksAnImageFirst() throws Exception {
        Themes themes = Host.launch(Themes.class, new Intent());
        // A preset theme is stored under "theme" in "themesettings" and closes the theme screen at
        // once.
        themes.findViewById(R.id.eight).performClick();
        assertTrue(themes.isFinishing());
        assertEquals("eight", RuntimeEnvironment.getApplication().getSharedPreferences("themesettings", 0).getString("theme", ""));
        Activity[] screens = {Host.launch(Settings.class, new Intent()), Host.launch(Equalizer.class, new Intent()),
                Host.launch(SearchActivity.class, new Intent()), Host.launch(Favorites.class, new Intent())};
        for (Activity screen : screens) {
            // Every listed screen reads the stored theme and sets the z8bk drawable on its root
            // view.
            assertEquals(R.drawable.z8bk, shadowOf(screen.findViewById(R.id.root).getBackground()).getCreatedFromResId());
        }
        themes = Host.launch(Themes.class, new Intent());
        // When the theme screen reopens, the stored theme checks the sixth radio button.
        assertTrue(((android.widget.RadioButton) ((RadioGroup) themes.findViewById(R.id.themechooser)).getChildAt(5)).isChecked());
        // The fourth theme does not close the screen; it first asks for an image and finishes only
        // after a picture comes back.
        themes.findViewById(R.id.fourth).performClick();
        assertFalse(themes.isFinishing());
        Intent picker = shadowOf(themes).getNextStartedActivityForResult().intent;
        shadowOf(themes).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
        assertTrue(themes.isFinishing());
        Settings settings = Host.launch(Settings.class, new Intent());
        // With the image theme stored, a root background built from the image reports -1 instead
        // of a resource id.
        assertEquals(-1, shadowOf(settings.findViewById(R.id.root).getBackground()).getCreatedFromResId());
        themes = Host.launch(Themes.class, new Intent());
        // With the image theme already stored, Apply asks for a new image again.
        Host.button(themes.findViewById(R.id.root), "Apply").performClick();
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(themes).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheStoreVideosAndMail() throws Exception {
        About about = Host.launch(About.class, new Intent());
        assertEquals("Version 1.0", text(about, R.id.appvertxt));
        GridView grid = (GridView) about.findViewById(R.id.grid);
        // The grid has seven entries; the second opens a store listing aimed at the store package.
        assertEquals(7, grid.getAdapter().getCount());
        grid.getChildAt(1).performClick();
        Intent store = shadowOf(about).getNextStartedActivity();
        assertEquals("market://details?id=renvania.cpu.widget", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
        about.cpuz(null);
        assertEquals("market://details?id=com.renvania.androtics", shadowOf(about).getNextStartedActivity().getDataString());
        about.htdNeymar(null);
        assertTrue(shadowOf(about).getNextStartedActivity().getDataString().startsWith("https://www.youtube.com/"));
        about.dotsButton.performClick();
        Host.choose(R.id.sendfeedback);
        Intent mail = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@example.com", mail.getDataString());
        assertEquals("Feedback Elite Music", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // With activity checking on, a started intent that no activity resolves fails, so mppro
        // falls back to its toast.
        shadowOf(about.getApplication()).checkActivities(true);
        about.mppro(null);
        assertEquals("Play Store is not installed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closedScreensStopTheirRefresh() throws Exception {
        // Each screen is launched, and then the host is stopped.
        for (Class<? extends Activity> screen : Arrays.asList(Settings.class, Settings_headset.class, About.class, IgnoreFolders.class, ChooseIgnoreFolders.class)) {
            Host.launch(screen, new Intent());
        }
        Host.stop();
        Host.idle();
        // After the idle and the real pause, the main looper must have nothing queued, so no
        // closed screen keeps rescheduling a refresh.
        Thread.sleep(250);
        assertTrue(shadowOf(android.os.Looper.getMainLooper()).isIdle());
    }

    @Test
    public void foldersAreIgnoredByBrowsingAndRemovedAndARescanHonoursThem() throws Exception {
        // The extra folder sits under the device storage path and is named after the temporary
        // root, so a name clash with other runs is unlikely.
        storage = new File("/storage/emulated/0/" + tmp.getRoot().getName());
        Host.wav(storage, "Amy/Red Album/01 Night.wav", 90, 22050, 1);
        // The new file is registered with the test media provider so that loadSongs finds two
        // songs.
        mediastore.MusicFolder.load(Host.provider, storage);
        service.loadSongs();
        assertEquals(2, service.getSongs().size());
        IgnoreFolders ignored = Host.launch(IgnoreFolders.class, new Intent());
        Host.button(ignored.findViewById(R.id.header), "Add").performClick();
        assertEquals(ChooseIgnoreFolders.class.getName(), Host.started(ignored));
        ChooseIgnoreFolders choose = Host.launch(ChooseIgnoreFolders.class, new Intent());
        ListView list = (ListView) choose.findViewById(R.id.list);
        // OK at the top folder is refused with a toast and leaves the chooser open.
        Host.button(choose.findViewById(R.id.header), "OK").performClick();
        assertEquals("The root folder cannot be ignored", ShadowToast.getTextOfLatestToast());
        // The chooser is walked downward by tapping the row whose txt1 text matches each folder
        // name in turn.
        for (String name : new String[]{storage.getName(), "Amy"}) {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (((TextView) list.getChildAt(i).findViewById(R.id.txt1)).getText().toString().equals(name)) {
                    list.getChildAt(i).performClick();
                    Host.idle();
                    break;
                }
            }
        }
        // The header shows the full path of the folder being browsed.
        assertEquals(new File(storage, "Amy").getPath(), text(choose, R.id.headertxt));
        assertEquals(Arrays.asList("Red Album"), Host.texts(list));
        // Red Album is entered, Up steps back to Amy, and Red Album is tapped again, so OK ignores
        // Amy/Red Album and closes the chooser.
        list.getChildAt(0).performClick();
        Host.idle();
        Host.button(choose.findViewById(R.id.header), "Up").performClick();
        Host.idle();
        list.getChildAt(0).performClick();
        Host.idle();
        Host.button(choose.findViewById(R.id.header), "OK").performClick();
        assertTrue(choose.isFinishing());
        assertEquals(Arrays.asList(new File(storage, "Amy/Red Album").getPath()), service.getIgnoredFolders());
        service.loadSongs();
        // A rescan leaves out the song under the ignored folder, which drops the count from 2 to
        // 1.
        assertEquals(1, service.getSongs().size());
        // Stopping and starting the screen again reloads its list from the service.
        ignored.onStop();
        ignored.onStart();
        Host.idle();
        ListView folders = (ListView) ignored.findViewById(R.id.list);
        assertEquals(Arrays.asList(new File(storage, "Amy/Red Album").getPath(), "Remove"), Host.texts(folders));
        ((android.view.ViewGroup) folders.getChildAt(0)).getChildAt(1).performClick();
        // The Remove button is the row's second child; it removes the folder from both the service
        // and the list.
        assertEquals(0, service.getIgnoredFolders().size());
        assertEquals(0, folders.getAdapter().getCount());
    }
}
