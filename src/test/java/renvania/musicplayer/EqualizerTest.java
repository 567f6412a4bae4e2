/*
 * Robolectric tests of the Equalizer screen driving a real MainService. Each test builds a library
 * of one silent WAV track, changes controls as a user would, checks the values the service
 * reports, and then reopens the screen on a freshly created service to show the settings were
 * kept. Host does the wiring. The @After step closes every launched screen so that their refresh
 * timers do not run on into the next test.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import renvania.elite.music.R;

@RunWith(RobolectricTestRunner.class)
public class EqualizerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * reopen replaces both fields, so after it they refer to the new service and the new screen.
     */
    MainService service;
    Equalizer screen;

    @After
    public void leave() {
        Host.stop();
    }

    @Before
    public void setUp() throws Exception {
        // A fresh temporary folder per test keeps each library to this single 70-second track.
        File music = tmp.newFolder("Music");
        Host.wav(music, "Zed/Blue Album/01 Morning.wav", 70, 44100, 2);
        // Passing true grants storage, so the service can load the track.
        service = Host.start(music, true);
        screen = Host.launch(Equalizer.class, new Intent());
        // Waiting for the refresh timer here lets the controls show the service's state before a
        // test touches them.
        Host.tick();
    }

    /** The screen as it opens again, on a new service that read the kept settings. */
    Equalizer reopen() throws Exception {
        // The old screen is finished before the service is destroyed and recreated, and the new
        // screen is then launched so it binds to the new service.
        screen.finish();
        service = Host.restart();
        Equalizer again = Host.launch(Equalizer.class, new Intent());
        Host.tick();
        return again;
    }

    /** Drags a band's vertical bar to the given height, 0 at the bottom and 1 at the top. */
    static void drag(VerticalSeekBar bar, float height) {
        long now = SystemClock.uptimeMillis();
        // Height is measured from the bottom, so y is flipped: 1 gives y 0 at the top, and 0 gives
        // the bar's full height.
        float y = bar.getHeight() * (1 - height);
        // Down, move and up all land on the same point and time, like a tap at that height.
        bar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
        bar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 5, y, 0));
        bar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, y, 0));
    }

    static int progress(Equalizer screen, int band) {
        // Each band is a column whose child 1 is the seek bar. The test below reads child 0 as the
        // level text and child 2 as the frequency.
        return ((SeekBar) ((LinearLayout) ((LinearLayout) screen.findViewById(R.id.eqframe)).getChildAt(band)).getChildAt(1)).getProgress();
    }

    @Test
    public void theEqualizerSwitchesBandsDragPresetsApplyAndAllIsKept() throws Exception {
        // A click on the switch turns the equalizer on in the service, and five band columns are
        // expected.
        screen.eqSwitch.performClick();
        assertTrue(service.isEqEnabled());
        LinearLayout bands = (LinearLayout) screen.findViewById(R.id.eqframe);
        assertEquals(5, bands.getChildCount());
        assertEquals("14.0 Khz", ((TextView) ((LinearLayout) bands.getChildAt(4)).getChildAt(2)).getText().toString());
        // A drag of the top band all the way up is read back as 1500 from the service, while the
        // band's text shows 10.
        drag((VerticalSeekBar) ((LinearLayout) bands.getChildAt(4)).getChildAt(1), 1f);
        assertEquals(1500, service.getBandLevel((short) 4));
        assertEquals("10", ((TextView) ((LinearLayout) bands.getChildAt(4)).getChildAt(0)).getText().toString());
        Spinner presets = (Spinner) screen.findViewById(R.id.eqpresetspinner);
        // After a user's drag, the preset spinner shows Custom once the refresh has run.
        Host.tick();
        assertEquals("Custom", presets.getSelectedItem());
        presets.setSelection(1);
        Host.tick();
        // Choosing preset 1 is checked only after two ticks, both in the service and on bars 0 and
        // 4.
        Host.tick();
        assertEquals(1, service.getCurrentPreset());
        assertEquals(14, progress(screen, 0));
        assertEquals(10, progress(screen, 4));
        // Moving a bar after a preset switches the spinner back to Custom. Reopening then keeps
        // both the dragged band at 0 and band 0 at the preset's 14.
        drag((VerticalSeekBar) ((LinearLayout) bands.getChildAt(3)).getChildAt(1), 0f);
        Host.tick();
        assertEquals("Custom", presets.getSelectedItem());
        Equalizer again = reopen();
        assertTrue(again.eqSwitch.isChecked());
        assertEquals(14, progress(again, 0));
        assertEquals(0, progress(again, 3));
        assertEquals("Custom", ((Spinner) again.findViewById(R.id.eqpresetspinner)).getSelectedItem());
    }

    @Test
    public void bassBoostAndVirtualizerSwitchAndTakeTheirStrength() throws Exception {
        // setChecked fires the switch's listener, so the service has bass boost off by the next
        // line.
        screen.bassSwitch.setChecked(false);
        assertFalse(service.isBassBoostEnabled());
        // The listener is called directly with fromUser true, as a drag would. Progress 7 is read
        // back as 700, and virtualizer progress 3 shows as "3".
        shadowOf(screen.bassSeekBar).getOnSeekBarChangeListener().onProgressChanged(screen.bassSeekBar, 7, true);
        screen.virtualizerSwitch.setChecked(true);
        shadowOf(screen.virtualizerSeekBar).getOnSeekBarChangeListener().onProgressChanged(screen.virtualizerSeekBar, 3, true);
        assertEquals(700, service.getBassBoostStrength());
        assertEquals("3", screen.virtualizerValue.getText().toString());
        Equalizer again = reopen();
        assertFalse(again.bassSwitch.isChecked());
        assertEquals(7, again.bassSeekBar.getProgress());
        assertTrue(again.virtualizerSwitch.isChecked());
        assertEquals(3, again.virtualizerSeekBar.getProgress());
    }

    @Test
    public void channelBalanceMovesAndResets() throws Exception {
        // Progress 150 reads as 50 in the service and on screen, and the reset gives 0 in the
        // service with the bar at 100. At both points the balance is the progress minus 100.
        shadowOf(screen.balanceSeekBar).getOnSeekBarChangeListener().onProgressChanged(screen.balanceSeekBar, 150, true);
        assertEquals(50, service.getChannelBalance());
        assertEquals("50", screen.balanceValue.getText().toString());
        Equalizer again = reopen();
        assertEquals(150, again.balanceSeekBar.getProgress());
        again.balanceReset.performClick();
        assertEquals(0, service.getChannelBalance());
        assertEquals(100, again.balanceSeekBar.getProgress());
    }
}
