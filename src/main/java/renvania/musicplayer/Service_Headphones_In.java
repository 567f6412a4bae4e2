/*
 * Background service that marks itself as running in the shared "mysettings" preferences, writing
 * service2running true on create and false on destroy. Between those two points it keeps a
 * HeadsetReceiver registered for headset plug broadcasts. Binding returns an empty binder, and
 * START_STICKY asks the system to recreate the service if its process is killed.
 */
package renvania.musicplayer;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;

public class Service_Headphones_In extends Service {

    private IBinder binder = new HeadphonesBinder();
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;
    HeadsetReceiver headsetReceiver;
    IntentFilter headsetFilter;

    public Service_Headphones_In() {

    }

    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void onCreate() {
        try {
            preferences = getApplicationContext().getSharedPreferences(
                    "mysettings", MODE_PRIVATE);
            // The editor is kept in a field so onDestroy can reuse it; if this block throws before
            // assignment, the field stays null and the write in onDestroy ends in its catch.
            preferencesEditor = preferences.edit();
            preferencesEditor.putBoolean("service2running", true);
            preferencesEditor.commit();
        } catch (Exception e) {
        }
        try {
        headsetReceiver = new HeadsetReceiver();
        headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        // Registration lasts until onDestroy unregisters the same receiver instance, which is why
        // it is held in a field.
        registerReceiver(headsetReceiver, headsetFilter);
        }catch (Exception e){}
    }

    public void onDestroy(){
        try {
            preferencesEditor.putBoolean("service2running", false);
            preferencesEditor.commit();
        } catch (Exception e) {
        }
        try {
            unregisterReceiver(headsetReceiver);
        }catch (Exception e){}
        super.onDestroy();
    }

    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            try {
                if (intent.getExtras() != null) {
                    if (intent.getBooleanExtra("startedbybootcomplete", false) == false) {
                        if (intent.getBooleanExtra("startedbymainservice", false)){

                    }
                }
            }
         }catch(Exception e){}
    return START_STICKY;
}

    /**
     * Returning false means onRebind is not called when clients bind again later.
     */
    public boolean onUnbind(Intent intent) {
        return false;
    }

    public class HeadphonesBinder extends Binder {
    }

}
