/*
 * Shows the folders that the bound MainService reports as ignored, lets the user remove one, and
 * opens ChooseIgnoreFolders to add more. The service is bound in onStart and unbound in onStop;
 * each connect fills the list through refreshList, and each removal goes through the service and
 * then refreshes. onResume paints a theme background read from the "themesettings" preferences. A
 * Timer posts a check onto the main thread every 100 ms that reloads album art whenever the
 * service's song id or stream URI changes. Most steps sit in catch blocks that swallow exceptions,
 * so a failure leaves the earlier state in place.
 */
package renvania.musicplayer;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import renvania.elite.music.R;

public class IgnoreFolders extends AppCompatActivity{
    /* Views */
    LinearLayout rootLayout,headerLayout;
    ListView folderList;
    IgnoreFolderAdapter adapter;
    Typeface typeface;

    /* Variables */
    ArrayList<String> folders;
    boolean serviceBound = false;
    Parcelable listState = null;
    boolean keepScreenOn = false;
    boolean albumArtChecked = false;
    int counter = 0;
    long lastSongId = -1;
    Uri currentUri;
    Bitmap albumArt;

    /* Header Views */
    TextView headerText;

    /* Services/Threads/Handlers */
    Timer refreshTimer;
    Handler handler;
    TimerTask refreshTask;
    SharedPreferences themePrefs,settingsPrefs;
    SharedPreferences.Editor settingsEditor;
    MainService service;
    Intent serviceIntent,chooseIntent;
    String theme = "first";
    /**
     * Casts the binder to get the service, then fills the list before setting serviceBound. If the
     * cast fails, service keeps its old value (null on the first connect), refreshList's service
     * call throws and is swallowed, and the list stays as it was, yet serviceBound still becomes
     * true.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            try {
                MainService.LocalBinder binder = (MainService.LocalBinder) iBinder;
                service = binder.getService();
            } catch (Exception e) {

            }
            refreshList();
            serviceBound = true;
        }

        // Only the flag is cleared; the service reference is kept, and the timer and the remove
        // handler check the flag before using it.
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * If this activity is stopped behind the chooser, returning runs onStart, which rebinds;
     * onServiceConnected then calls refreshList, so newly added folders show up.
     */
    public void addClicked(View v){
        try {
            chooseIntent = new Intent(getApplicationContext(),ChooseIgnoreFolders.class);
            try {
                chooseIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } catch (Exception e) {

            }
            startActivity(chooseIntent);
        } catch (Exception e) {

        }
    }

    public void backClicked(View v){
        this.finish();
    }

    /**
     * Saves the scroll state before setAdapter, because installing a new adapter resets the list
     * position, and restores it afterwards. When the service call throws, folders keeps its
     * previous value (null before the first success), and the adapter is rebuilt from that.
     */
    public void refreshList(){
        try {
            listState = folderList.onSaveInstanceState();
        } catch (Exception e) {

        }
        try {
            folders = service.getIgnoredFolders();
        } catch (Exception e) {

        }
        try {
            adapter = new IgnoreFolderAdapter(this,folders);
            folderList.setAdapter(adapter);
        } catch (Exception e) {

        }
        try {
            folderList.onRestoreInstanceState(listState);
        } catch (Exception e) {

        }
    }

    public void applyTheme(){
        try {
            // The stored value defaults to "five" when none is saved. "first", "third" and any
            // unknown value fall through to the z1bk background.
            theme = themePrefs.getString("theme", "five");

            if(theme.equals("second")){
                rootLayout.setBackground(getResources().getDrawable(R.drawable.z2bk));
            }else if(theme.equals("fourth")){
                // The "fourth" theme uses a custom wallpaper PNG under external storage; if the
                // file is missing, the background is left unchanged.
                File fileFromPath = new File(Environment.getExternalStorageDirectory().toString() + "/.elite/customwall.png");
                if (fileFromPath.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(fileFromPath.getAbsolutePath());
                    Drawable d = new BitmapDrawable(bitmap);
                    rootLayout.setBackground(d);
                }
            }else if(theme.equals("five")){
                rootLayout.setBackground(getResources().getDrawable(R.drawable.z5bk));
            }else if(theme.equals("six")) {
                rootLayout.setBackground(getResources().getDrawable(R.drawable.z6bk));
            }else if(theme.equals("seven")) {
                rootLayout.setBackground(getResources().getDrawable(R.drawable.z7bk));
            }else if(theme.equals("eight")) {
                rootLayout.setBackground(getResources().getDrawable(R.drawable.z8bk));
            }else if(theme.equals("nine")) {
                rootLayout.setBackground(getResources().getDrawable(R.drawable.z9bk));
            }else if(theme.equals("ten")) {
                rootLayout.setBackground(getResources().getDrawable(R.drawable.z10bk));
            }else{
                rootLayout.setBackground(getResources().getDrawable(R.drawable.z1bk));
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ignorefolders);
        try {
            // Sentinel that the timer treats as "no stream". It also gives the first comparison a
            // non-null URI.
            currentUri = Uri.parse("one://one");
        } catch (Exception e) {

        }
        rootLayout = (LinearLayout)this.findViewById(R.id.root);
        headerLayout = (LinearLayout)this.findViewById(R.id.header);
        folderList = (ListView)this.findViewById(R.id.list);

        try {
            themePrefs = getApplicationContext().getSharedPreferences("themesettings", MODE_PRIVATE);
            settingsPrefs = getApplicationContext().getSharedPreferences("mysettings", MODE_PRIVATE);
            settingsEditor = settingsPrefs.edit();
            // Read only here, so a change to the setting applies the next time the activity is
            // created.
            keepScreenOn = settingsPrefs.getBoolean("keepscreenon",false);
        } catch (Exception e) {

        }

        try {
            headerText = (TextView)this.findViewById(R.id.headertxt);
            typeface = Typeface.createFromAsset(getAssets(),"fonts/ubuntu.ttf");
            headerText.setTypeface(typeface);
        } catch (Exception e) {

        }

        try {
            if(keepScreenOn){
                this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e) {

        }

        /*****************UI UPDATE THREAD*******************/

        refreshTimer = new Timer();
        // Created on the main thread, so the runnables the Timer thread posts run on the UI
        // thread, where the service and views are touched.
        handler = new Handler();
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // serviceBound is cleared in onStop, so ticks between onStop and the next
                        // connect do nothing, although the timer keeps running until onDestroy.
                        if (serviceBound) {
                            try {
                                // A reload happens when either the id or the URI string differs.
                                // Since lastSongId starts at -1, the first bound tick reloads
                                // unless the service also reports -1 with the sentinel URI.
                                if((lastSongId != service.getCurrentSongId()) || (!currentUri.toString().equals(service.getStreamUri().toString()))){
                                    albumArtChecked = false;
                                    lastSongId = service.getCurrentSongId();
                                    currentUri = service.getStreamUri();
                                    // There are three sources of art. The sentinel URI uses
                                    // getAlbumArtId, a content URI uses getAlbumId, and both are
                                    // looked up in the media store album-art table; a file URI
                                    // uses the picture embedded in the file. Other schemes set no
                                    // art, so albumArt keeps its previous bitmap.
                                    if(!currentUri.toString().equals("one://one")) {
                                        if(currentUri.getScheme().equals("content")) {
                                            final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                            ContentResolver res = getContentResolver();
                                            BitmapFactory.Options opt = new BitmapFactory.Options();
                                            // A sample size of 1 decodes the bitmap at full
                                            // resolution.
                                            opt.inSampleSize = 1;
                                            Uri artworkUri = ContentUris.withAppendedId(sArtworkUri, service.getAlbumId());
                                            InputStream ins = null;
                                            try {
                                                ins = res.openInputStream(artworkUri);
                                                albumArt = BitmapFactory.decodeStream(ins, null, opt);
                                                ins.close();
                                            } catch (Exception e) {
                                                // A missing artwork entry makes openInputStream
                                                // throw, which leaves the track with no art.
                                                albumArt = null;
                                            }
                                        }else if(currentUri.getScheme().equals("file")){
                                                BitmapFactory.Options opt = new BitmapFactory.Options();
                                                opt.inSampleSize = 1;
                                                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                                                byte[] art = null;
                                                try {
                                                    // If the path cannot be opened, the failure is
                                                    // swallowed and getEmbeddedPicture still runs,
                                                    // returning no picture.
                                                    mmr.setDataSource(currentUri.getPath());
                                                } catch (Exception e) {

                                                }
                                                art = mmr.getEmbeddedPicture();
                                                mmr.release();
                                                try {
                                                    // When no picture was found, art is null and
                                                    // art.length throws; the catch then sets albumArt to
                                                    // null.
                                                    albumArt = BitmapFactory.decodeByteArray(art, 0, art.length, opt);
                                                } catch (Exception e) {
                                                    albumArt = null;
                                                }
                                            }
                                    }else{
                                        // Sentinel-URI case. It uses the service's getAlbumArtId,
                                        // not getAlbumId.
                                        final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                        ContentResolver res = getContentResolver();
                                        BitmapFactory.Options opt = new BitmapFactory.Options();
                                        opt.inSampleSize = 1;
                                        Uri artworkUri = ContentUris.withAppendedId(
                                                sArtworkUri, service.getAlbumArtId());
                                        InputStream ins = null;
                                        try {
                                            ins = res.openInputStream(artworkUri);
                                            albumArt = BitmapFactory.decodeStream(ins, null, opt);
                                            ins.close();
                                        } catch (Exception e) {
                                            albumArt = null;
                                        }
                                    }
                                }
                            } catch (Exception e) {

                            }
                        }
                    }
                });
            }
        };
        // First run with no delay, then every 100 ms.
        refreshTimer.schedule(refreshTask, 0, 100);
    }

    @Override
    public void onDestroy() {
        try {
            // Stops future ticks. Without this, the Timer thread would keep posting to a destroyed
            // activity.
            refreshTimer.cancel();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            overridePendingTransition(0,0);
        } catch (Exception e) {

        }
    }

    /**
     * The button's parent row view is expected to carry a FolderRow tag holding the path. A wrong
     * tag or a null parent throws and is swallowed, and nothing is removed when the service is not
     * bound.
     */
    public void onRemoveIgnoreFoldersClicked(View v){
        try {
            View parent = (View)v.getParent();
            FolderRow holder = (FolderRow)parent.getTag();
            String path = holder.path;
            if(serviceBound){
                service.removeIgnoredFolder(path);
                refreshList();
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        // Runs on every resume, so a theme changed elsewhere shows as soon as the user returns.
        applyTheme();
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Started as well as bound, so the service keeps running after onStop unbinds it.
            serviceIntent = new Intent(this,MainService.class);
            startService(serviceIntent);
            // The guard avoids a second bind while a connection is still live.
            if(!serviceBound){
                bindService(serviceIntent,serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onStop() {
        try {
            // Unbinding a connection that was never bound throws IllegalArgumentException, which
            // is caught here.
            unbindService(serviceConnection);
            serviceBound = false;
        } catch (Exception e) {

        }
        super.onStop();
    }
}
