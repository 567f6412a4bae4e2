/*
 * Lets the user pick one of several named background themes, saves the choice under "theme" in the
 * "themesettings" preferences, and paints this screen's root with the matching drawable on each
 * resume. Picking "fourth" opens a content picker instead of closing the screen, and the chosen
 * image is copied to a fixed file on external storage that applyBackground later decodes. The
 * radio group is preset from the stored theme before its listener is attached. MainService is
 * started and bound in onStart and unbound in onStop.
 */
package renvania.musicplayer;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import renvania.elite.music.R;

public class Themes extends AppCompatActivity {
    boolean serviceBound = false;
    RadioGroup themeChooser;
    /**
     * The current theme key; onCreate replaces it with the stored value, which defaults to "five".
     */
    String theme = "first";
    SharedPreferences themeSettings, mySettings;
    SharedPreferences.Editor editor;
    LinearLayout root;
    boolean keepScreenOn = false;
    Typeface typeface;
    TextView headerText;
    MainService service;
    Intent serviceIntent;

    public void applyTheme(String theme) {
        // The key is saved with commit, which writes synchronously, before the screen leaves.
        // "fourth" then waits for an image; every other key closes the screen.
        this.theme = theme;
        editor.putString("theme", this.theme);
        editor.commit();
        if (this.theme.equals("fourth"))
            pickWallpaper();
        else
            finish();
    }

    public void backClicked(View view) {
        finish();
    }

    public void pickWallpaper() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // Request code 888 is what onActivityResult matches to recognise this picker's answer.
        startActivityForResult(intent, 888);
    }

    public void applyBackground() {
        try {
            // The stored key is read here, not the field, so whatever was last saved is shown.
            // Keys that match no branch, "first" among them, fall to the last drawable, and any
            // exception leaves the background as it was.
            theme = themeSettings.getString("theme", "five");
            if (theme.equals("second"))
                root.setBackground(getResources().getDrawable(R.drawable.z2bk));
            else if (theme.equals("fourth")) {
                File image = new File(Environment.getExternalStorageDirectory().toString() + "/.elite/customwall.png");
                // Until a custom image has been saved, the background is left unchanged.
                if (image.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(image.getAbsolutePath());
                    root.setBackground(new BitmapDrawable(bitmap));
                }
            } else if (theme.equals("five"))
                root.setBackground(getResources().getDrawable(R.drawable.z5bk));
            else if (theme.equals("six"))
                root.setBackground(getResources().getDrawable(R.drawable.z6bk));
            else if (theme.equals("seven"))
                root.setBackground(getResources().getDrawable(R.drawable.z7bk));
            else if (theme.equals("eight"))
                root.setBackground(getResources().getDrawable(R.drawable.z8bk));
            else if (theme.equals("nine"))
                root.setBackground(getResources().getDrawable(R.drawable.z9bk));
            else if (theme.equals("ten"))
                root.setBackground(getResources().getDrawable(R.drawable.z10bk));
            else
                root.setBackground(getResources().getDrawable(R.drawable.z1bk));
        } catch (Exception e) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Only an OK result for the picker request is handled. A cancelled pick leaves the
            // screen open, with "fourth" already saved by applyTheme.
            if (requestCode == 888 && resultCode == RESULT_OK) {
                if (data != null) {
                    String newFileName = Environment.getExternalStorageDirectory().toString() + "/.elite/customwall.png";
                    // The folder is created first because FileOutputStream does not create missing
                    // parent directories.
                    new File(newFileName).getParentFile().mkdirs();
                    // Both streams are closed when the copy ends or fails.
                    try (InputStream inputStream = getContentResolver().openInputStream(data.getData());
                         FileOutputStream fileOut = new FileOutputStream(newFileName)) {
                        // The copy runs in 1024-byte chunks until read returns -1, and it replaces
                        // any earlier custom image, since the stream opens the file for
                        // overwriting.
                        byte[] buffer = new byte[1024];
                        int len;

                        while ((len = inputStream.read(buffer)) != -1)
                            fileOut.write(buffer, 0, len);
                    }
                } else
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.unabletochoosewall), Toast.LENGTH_SHORT).show();
                // The screen closes after a copy or after the null-data toast. If the copy throws,
                // the outer catch shows the toast and the screen stays open.
                finish();
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.unabletochoosewall), Toast.LENGTH_SHORT).show();
        }
    }

    public void onApplyThemeClicked(View view) {
        // Saves whatever key the field holds, which is the stored one unless a selection changed
        // it, and then branches the same way as applyTheme.
        editor.putString("theme", theme);
        editor.commit();
        if (theme.equals("fourth"))
            pickWallpaper();
        else
            finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_themes);
        root = (LinearLayout) findViewById(R.id.root);
        // common settings
        try {
            // Each setup group has its own try, so a failure in one leaves the rest running. If
            // this group fails, theme keeps "first" and keepScreenOn stays false.
            themeSettings = getApplicationContext().getSharedPreferences("themesettings", MODE_PRIVATE);
            editor = themeSettings.edit();
            theme = themeSettings.getString("theme", "five");
            mySettings = getApplicationContext().getSharedPreferences("mysettings", MODE_PRIVATE);
            keepScreenOn = mySettings.getBoolean("keepscreenon", false);
        } catch (Exception e) {
        }
        try {
            headerText = (TextView) findViewById(R.id.headertxt);
            typeface = Typeface.createFromAsset(getAssets(), "fonts/ubuntu.ttf");
            headerText.setTypeface(typeface);
        } catch (Exception e) {
        }
        try {
            if (keepScreenOn)
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
        }
        // Buttons are chosen by child index, not by id, so the mapping follows the layout's order:
        // "fourth" is the ninth child and "five" the third.
        themeChooser = (RadioGroup) findViewById(R.id.themechooser);
        try {
            if (theme.equals("first"))
                ((RadioButton) themeChooser.getChildAt(0)).setChecked(true);
            else if (theme.equals("second"))
                ((RadioButton) themeChooser.getChildAt(1)).setChecked(true);
            else if (theme.equals("fourth"))
                ((RadioButton) themeChooser.getChildAt(8)).setChecked(true);
            else if (theme.equals("five"))
                ((RadioButton) themeChooser.getChildAt(2)).setChecked(true);
            else if (theme.equals("six"))
                ((RadioButton) themeChooser.getChildAt(3)).setChecked(true);
            else if (theme.equals("seven"))
                ((RadioButton) themeChooser.getChildAt(4)).setChecked(true);
            else if (theme.equals("eight"))
                ((RadioButton) themeChooser.getChildAt(5)).setChecked(true);
            else if (theme.equals("nine"))
                ((RadioButton) themeChooser.getChildAt(6)).setChecked(true);
            else if (theme.equals("ten"))
                ((RadioButton) themeChooser.getChildAt(7)).setChecked(true);
        } catch (Exception e) {
        }
        // The listener is attached only after the saved selection is restored, so that restore
        // does not call applyTheme and close the screen at once.
        themeChooser.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                try {
                    // Each button id maps to the same key that onCreate uses to preselect it; an
                    // id with no match does nothing.
                    if (checkedId == R.id.first)
                        applyTheme("first");
                    else if (checkedId == R.id.second)
                        applyTheme("second");
                    else if (checkedId == R.id.fourth)
                        applyTheme("fourth");
                    else if (checkedId == R.id.five)
                        applyTheme("five");
                    else if (checkedId == R.id.six)
                        applyTheme("six");
                    else if (checkedId == R.id.seven)
                        applyTheme("seven");
                    else if (checkedId == R.id.eight)
                        applyTheme("eight");
                    else if (checkedId == R.id.nine)
                        applyTheme("nine");
                    else if (checkedId == R.id.ten)
                        applyTheme("ten");
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Passing 0 for both animations removes the transition when the screen is left.
            overridePendingTransition(0, 0);
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        // The background is recomputed on every resume, before super.onResume, so it shows a key
        // or image saved while the screen was away.
        applyBackground();
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            serviceIntent = new Intent(this, MainService.class);
            // startService comes before the bind, so the service keeps running after this screen
            // unbinds; serviceBound prevents a second bind while already connected.
            startService(serviceIntent);
            if (!serviceBound)
                bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        } catch (Exception e) {
        }
    }

    @Override
    public void onStop() {
        try {
            // serviceBound turns true only in onServiceConnected, so the unbind is not made to wait
            // for it: it also cancels a bind not yet reported.
            unbindService(serviceConnection);
            serviceBound = false;
        } catch (Exception e) {
        }
        super.onStop();
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            try {
                MainService.LocalBinder myBinder = (MainService.LocalBinder) binder;
                service = myBinder.getService();
            } catch (Exception e) {
            }
            // This is set even when the cast fails, in which case service keeps its earlier value
            // while the screen counts itself bound.
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // This runs when the service connection is lost, not on unbind; clearing the flag lets
            // the next onStart bind again.
            serviceBound = false;
        }
    };
}
