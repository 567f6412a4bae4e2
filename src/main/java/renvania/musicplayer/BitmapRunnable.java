/*
 * Wraps one Bitmap, given at construction, in a Runnable object.
 */
package renvania.musicplayer;

import android.graphics.Bitmap;

class BitmapRunnable implements Runnable {
    Bitmap bitmap;

    public BitmapRunnable(Bitmap bm) {
        bitmap = bm;
    }

    @Override
    public void run() {
    }
}
