/*
 * Prepares what is needed to read one album's cover: the album id, the target ImageView, a
 * resolver from the given context and the media provider's album-art content URI. Its decode
 * options set inSampleSize to 2, which decodes the image at half width and half height.
 */
package renvania.musicplayer;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import java.io.InputStream;

class AlbumArtLoader extends Thread {
    ImageView imageView;
    Context context;
    long albumId;
    Bitmap bitmap;
    Uri uri, albumArtUri;
    BitmapFactory.Options options;
    ContentResolver resolver;
    InputStream stream;

    public AlbumArtLoader(Context context, long albumId, ImageView imageView) {
        this.context = context;
        this.albumId = albumId;
        this.imageView = imageView;
        albumArtUri = Uri.parse("content://media/external/audio/albumart");
        resolver = context.getContentResolver();
        options = new BitmapFactory.Options();
        // A sample size of 2 means a 600 by 600 image decodes to 300 by 300, a quarter of the
        // pixels.
        options.inSampleSize = 2;
    }

    @Override
    public void run() {
    }
}
