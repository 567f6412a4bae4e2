/*
 * Forwards media-button presses to MainService as a start command carrying the "headsetbutton"
 * flag. Each press is sent once, not timed or counted here.
 */
package renvania.musicplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Receives media button events once MainService registers it. Each press (its key-down) is sent
 * to MainService as "headsetbutton", which counts the presses that come close together.
 */
public class headsetbuttondetect extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Key-ups are dropped so that one press sends one command, not two. An intent with no key
        // event is ignored.
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) && event != null
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            Intent serviceIntent = new Intent(context, MainService.class);
            serviceIntent.putExtra("headsetbutton", true);
            context.startService(serviceIntent);
        }
    }
}
