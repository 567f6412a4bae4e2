/*
 * Stand-in for the device's MediaStore, which Robolectric does not have: a ContentProvider for
 * the authority "media" on an in-memory SQLite database. It serves only what the app uses: audio
 * rows (query, delete), genres and their members (query), playlists (query, insert, rename,
 * delete) and their members (query, insert, delete) and album art (open, absent unless the album
 * has one). MusicFolder fills it from a folder of WAV files.
 */
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaStoreProvider extends ContentProvider {
    private static final int AUDIO = 1, AUDIO_ID = 2, GENRES = 3, GENRE_MEMBERS = 4, PLAYLISTS = 5,
            PLAYLIST_MEMBERS = 6, ALBUM_ART = 7;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("media", "external/audio/media", AUDIO);
        MATCHER.addURI("media", "external/audio/media/#", AUDIO_ID);
        MATCHER.addURI("media", "external/audio/genres", GENRES);
        MATCHER.addURI("media", "external/audio/genres/#/members", GENRE_MEMBERS);
        MATCHER.addURI("media", "external/audio/playlists", PLAYLISTS);
        MATCHER.addURI("media", "external/audio/playlists/#/members", PLAYLIST_MEMBERS);
        MATCHER.addURI("media", "external/audio/albumart/#", ALBUM_ART);
    }

    SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, album TEXT,"
                + " album_id INTEGER, duration INTEGER, _data TEXT, date_added INTEGER, track INTEGER)");
        db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, art TEXT)");
        db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY, name TEXT)");
        db.execSQL("CREATE TABLE genre_members (genre_id INTEGER, audio_id INTEGER)");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT, date_added INTEGER,"
                + " date_modified INTEGER)");
        db.execSQL("CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY, playlist_id INTEGER,"
                + " audio_id INTEGER, play_order INTEGER)");
        // Members are read with their song's columns, as the real provider gives them; a member
        // whose song is gone is not listed.
        db.execSQL("CREATE VIEW genre_audio AS SELECT audio.*, audio._id AS audio_id, genre_id"
                + " FROM genre_members JOIN audio ON audio._id = audio_id");
        db.execSQL("CREATE VIEW playlist_audio AS SELECT m._id AS _id, m.playlist_id, m.audio_id,"
                + " m.play_order, a.title, a.artist, a.album, a.album_id, a.duration, a._data"
                + " FROM playlist_members m JOIN audio a ON a._id = m.audio_id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (MATCHER.match(uri)) {
            case AUDIO:
                return db.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
            case AUDIO_ID:
                return db.query("audio", projection, "_id = ?", ids(uri, 3), null, null, sortOrder);
            case GENRES:
                return db.query("genres", projection, selection, selectionArgs, null, null, sortOrder);
            case GENRE_MEMBERS:
                return db.query("genre_audio", projection, "genre_id = ?", ids(uri, 3), null, null, sortOrder);
            case PLAYLISTS:
                return db.query("playlists", projection, selection, selectionArgs, null, null, sortOrder);
            case PLAYLIST_MEMBERS:
                return db.query("playlist_audio", projection, "playlist_id = ?", ids(uri, 3), null, null,
                        sortOrder == null ? "play_order" : sortOrder);
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (MATCHER.match(uri)) {
            case PLAYLISTS:
                return ContentUris.withAppendedId(uri, db.insert("playlists", null, values));
            case PLAYLIST_MEMBERS:
                ContentValues member = new ContentValues(values);
                member.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
                return ContentUris.withAppendedId(uri, db.insert("playlist_members", null, member));
            default:
                // Songs, genres and other rows cannot be added here, and their URIs give null,
                // where the real MediaStore also inserts them.
                return null;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Only playlist rows can be changed here; any other URI changes nothing and gives 0, where
        // the real MediaStore also updates song rows.
        return MATCHER.match(uri) == PLAYLISTS ? db.update("playlists", values, selection, selectionArgs) : 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        switch (MATCHER.match(uri)) {
            case AUDIO:
                return db.delete("audio", selection, selectionArgs);
            case PLAYLISTS:
                return db.delete("playlists", selection, selectionArgs);
            case PLAYLIST_MEMBERS:
                return db.delete("playlist_members", "playlist_id = ? AND (" + selection + ")",
                        concat(ids(uri, 3), selectionArgs));
            default:
                return 0;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) == ALBUM_ART) {
            Cursor c = db.query("albums", new String[]{"art"}, "_id = ? AND art IS NOT NULL", ids(uri, 3), null, null, null);
            try {
                if (c.moveToFirst()) {
                    return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
                }
            } finally {
                c.close();
            }
        }
        throw new FileNotFoundException(uri.toString());
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI, where the real MediaStore gives the MIME type of the rows or
        // item.
        return null;
    }

    private static String[] ids(Uri uri, int segment) {
        return new String[]{uri.getPathSegments().get(segment)};
    }

    private static String[] concat(String[] a, String[] b) {
        String[] all = new String[a.length + (b == null ? 0 : b.length)];
        System.arraycopy(a, 0, all, 0, a.length);
        if (b != null) {
            System.arraycopy(b, 0, all, a.length, b.length);
        }
        return all;
    }
}
