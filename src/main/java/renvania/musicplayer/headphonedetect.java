/*
 * Reacts to the audio-becoming-noisy broadcast, which is sent when sound is about to move off
 * headphones. If the "servicerunning" flag in the "mysettings" preferences is set, it starts
 * MainService with a "headphonespause" extra; other actions are ignored.
 */
package renvania.musicplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;

public class headphonedetect extends BroadcastReceiver {
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    Intent serviceIntent;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            prefs = context.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
            editor = prefs.edit();
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // The flag defaults to false, so no start is made when no value is stored.
                boolean running = prefs.getBoolean("servicerunning", false);
                if (running) {
                    serviceIntent = new Intent(context, MainService.class);
                    serviceIntent.putExtra("headphonespause", true);
                    context.startService(serviceIntent);
                }
            }
        } catch (Exception e) {
        }
    }
}
