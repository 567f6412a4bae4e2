/*
 * Loader for the MediaStore stand-in (MediaStoreProvider): fills it from a folder of WAV files
 * laid out as <Artist>/<Album>/<NN> <Title>.wav, where NN is the track number. Duration, sample
 * rate and channels are read from each file with javax.sound.sampled, and each file is registered
 * with Robolectric's MediaPlayer, MediaExtractor and MediaMetadataRetriever shadows under those
 * values, so playing it and reading its details work on what the file holds.
 * Genres: a folder above the artist folder, <Genre>/<Artist>/<Album>/<NN> <Title>.wav, names the
 * genre of the songs below it; songs with no such folder have no genre.
 * Album art: a cover.png or cover.jpg in the album folder; without one the album has no art.
 */
package mediastore;

import android.content.ContentValues;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class MusicFolder {
    private static final Pattern NAME = Pattern.compile("(\\d+) (.+)\\.wav", Pattern.CASE_INSENSITIVE);

    /**
     * Adds every WAV file at least <Artist>/<Album>/ deep under folder to the provider and
     * registers it with the shadows. Returns the number of songs added.
     */
    public static int load(MediaStoreProvider provider, File folder) throws Exception {
        return scan(provider, folder.getAbsoluteFile(), 0, new HashMap<String, Long>(), new HashMap<String, Long>());
    }

    private static int scan(MediaStoreProvider provider, File dir, int depth, Map<String, Long> albumIds,
                            Map<String, Long> genreIds) throws Exception {
        int count = 0;
        File[] files = dir.listFiles();
        if (files == null) {
            return 0;
        }
        java.util.Arrays.sort(files);
        for (File file : files) {
            Matcher m = NAME.matcher(file.getName());
            if (file.isDirectory()) {
                count += scan(provider, file, depth + 1, albumIds, genreIds);
            } else if (m.matches() && depth >= 2) {
                add(provider, file, depth >= 3, Integer.parseInt(m.group(1)), m.group(2), albumIds, genreIds);
                count++;
            }
        }
        return count;
    }

    private static void add(MediaStoreProvider provider, File file, boolean hasGenre, int track, String title,
                            Map<String, Long> albumIds, Map<String, Long> genreIds) throws Exception {
        File albumDir = file.getParentFile();
        File artistDir = albumDir.getParentFile();
        String album = albumDir.getName();
        String artist = artistDir.getName();

        Long albumId = albumIds.get(albumDir.getPath());
        if (albumId == null) {
            ContentValues values = new ContentValues();
            for (String cover : new String[]{"cover.png", "cover.jpg"}) {
                if (new File(albumDir, cover).isFile()) {
                    values.put("art", new File(albumDir, cover).getPath());
                }
            }
            albumId = provider.db.insert("albums", "art", values);
            albumIds.put(albumDir.getPath(), albumId);
        }

        AudioInputStream in = AudioSystem.getAudioInputStream(file);
        AudioFormat format = in.getFormat();
        long duration = Math.round(in.getFrameLength() * 1000.0 / format.getFrameRate());
        in.close();

        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("artist", artist);
        values.put("album", album);
        values.put("album_id", albumId);
        values.put("duration", duration);
        values.put("_data", file.getPath());
        values.put("date_added", file.lastModified() / 1000);
        values.put("track", track);
        long id = provider.db.insert("audio", null, values);

        if (hasGenre) {
            File genreDir = artistDir.getParentFile();
            Long genreId = genreIds.get(genreDir.getName());
            if (genreId == null) {
                ContentValues genre = new ContentValues();
                genre.put("name", genreDir.getName());
                genreId = provider.db.insert("genres", null, genre);
                genreIds.put(genreDir.getName(), genreId);
            }
            ContentValues member = new ContentValues();
            member.put("genre_id", genreId);
            member.put("audio_id", id);
            provider.db.insert("genre_members", null, member);
        }

        // The app plays library songs by their content URI and streams by file URI or path.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo((int) duration, 0);
        for (String source : new String[]{"content://media/external/audio/media/" + id, Uri.fromFile(file).toString(), file.getPath()}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), info);
        }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()),
                MediaFormat.createAudioFormat("audio/raw", (int) format.getSampleRate(), format.getChannels()), new byte[0]);
        // Metadata is known only under the file's path; the real retriever reads these tags from
        // the file itself.
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, Long.toString(duration));
    }
}
