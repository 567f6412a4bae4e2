/*
 * Turns a headset-plug broadcast into a start command for MainService carrying the
 * "headphonesplay" flag. Whether playback resumes is left to MainService.
 */
package renvania.musicplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by Service_Headphones_In for headset plug broadcasts. When headphones are plugged in,
 * MainService is asked to resume ("headphonesplay"); it does so if the setting says so. The
 * sticky broadcast replayed at registration and unplug events are ignored.
 */
public class HeadsetReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The state extra is 1 for plugged in. A missing extra defaults to 0, so it counts as an
        // unplug and is ignored.
        if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction()) && !isInitialStickyBroadcast()
                && intent.getIntExtra("state", 0) == 1) {
            Intent serviceIntent = new Intent(context, MainService.class);
            serviceIntent.putExtra("headphonesplay", true);
            context.startService(serviceIntent);
        }
    }
}
