/*
 * Wraps one SQLite database that holds a PLAYLISTS index table and a FAV favorites table. Callers
 * must call open() before any query method and close() when done, since every query goes through
 * mDb. Each PLAYLISTS row maps a playlist name, which is also the name of a separate song table
 * queried by that name, to a playlist id and a FROM_ID to TO_ID range of song ids. A favorite is
 * stored by copying one song row from its playlist table into FAV.
 */
package org.ixnolio.karaokee.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SongsDataBase {

    public final static String DB_NAME = "songs";
    public final static int DB_VERSION = 1;

    public static final String ID                     = "_id";
    public static final String PLAYLIST               = "PLAYLIST";
    public static final String PLAYLIST_ID            = "PLAYLIST_ID";
    public static final String FROM_ID                = "FROM_ID";
    public static final String TO_ID                  = "TO_ID";
    public final static String FAVORITES_TABLE_NAME   = "FAV";
    public final static String PLAYLISTS_TABLE_NAME   = "PLAYLISTS";

    /**
     * PLAYLIST_ID is declared TEXT but is matched against String.valueOf(int) and read back with
     * getInt.
     */
    public final static String CREATE_PLAYLISTS_TABLE =
                                "create table PLAYLISTS ( "
                                + "_id integer primary key autoincrement, "
                                + PLAYLIST_ID
                                + " TEXT, "
                                + PLAYLIST
                                + " TEXT, "
                                + FROM_ID
                                + " INTEGER, "
                                + TO_ID
                                + " INTEGER )";

    public static final String SONG_ID                = "SONG_ID";
    public static final String TITLE                  = "TITLE";
    public static final String ARTIST                 = "ARTIST";
    public static final String TIP                    = "TIP";
    public static final String BACK                   = "BACK";
    public static final String VIDEOPHONE             = "VIDEOPHONE";

    /**
     * SONG_ID is UNIQUE, so INSERT OR REPLACE in saveInFavorites overwrites an existing favorite
     * for the same song instead of adding a second row. Here PLAYLIST holds the playlist id as an
     * integer, not the name.
     */
    public final static String CREATE_FAVORITES_TABLE =
                                "create table FAV ( "
                                + "_id integer primary key autoincrement, "
                                + SONG_ID
                                + " INTEGER UNIQUE, "
                                + PLAYLIST
                                + " INTEGER, "
                                + TITLE
                                + " TEXT, "
                                + ARTIST
                                + " TEXT, "
                                + TIP
                                + " TEXT, "
                                + BACK
                                + " TEXT, "
                                + VIDEOPHONE
                                + " TEXT );";

    private Context context;
    private SQLiteDatabase mDb;
    private SongsDbOpenHelper mDbHelper;

    public SongsDataBase(Context context) {
        this.context = context;
    }

    /**
     * Builds a new helper on each call. getWritableDatabase runs onCreate when the database file
     * is first created, and it throws if the database cannot be opened.
     */
    public SongsDataBase open() throws SQLException {
        mDbHelper = new SongsDbOpenHelper(context, DB_NAME, null, DB_VERSION);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Requires open() to have run first, because mDbHelper is only set there.
     */
    public void close() {
        mDbHelper.close();
    }

    public SQLiteDatabase getDatabase() {
        return mDb;
    }

    /**
     * Returns every playlist name in cursor order, or an empty list when the table has no rows.
     * getListsList returns the same names through query() with a one-column projection.
     */
    public List<String> getPlayLists() {
        List<String> playlists = new ArrayList<String>();
        Cursor c = mDb.rawQuery(" SELECT * FROM " + SongsDataBase.PLAYLISTS_TABLE_NAME, null);
        if (c != null && c.moveToFirst()) {
            for (int i = 0; i < c.getCount(); i++) {
                playlists.add(c.getString(c.getColumnIndex(SongsDataBase.PLAYLIST)));
                c.moveToNext();
            }
            c.close();
            return playlists;
        } else if (c != null)
            c.close();
        return playlists;
    }

    /**
     * Clears all favorites by dropping FAV and recreating it empty. PLAYLISTS is left untouched.
     */
    public void dropFavoritesTable() {
        mDb.execSQL("DROP TABLE IF EXISTS " + SongsDataBase.FAVORITES_TABLE_NAME);
        Log.d(SongsDataBase.class.getName(), SongsDataBase.FAVORITES_TABLE_NAME + " drop");
        mDb.execSQL(SongsDataBase.CREATE_FAVORITES_TABLE);
        Log.d(SongsDataBase.class.getName(), SongsDataBase.FAVORITES_TABLE_NAME + " create");
    }

    /**
     * Resolves the playlist id to its table name, then reads the song row from that table. If no
     * row matches, nothing is written to FAV. ARTIST comes before TITLE in both the column list
     * and the argument array, so the two must stay in the same order.
     */
    public void saveInFavorites(int idOfSong, int idOfPl) {
        String playList = getPLaylistName(idOfPl);
        Cursor c = mDb.rawQuery(" SELECT * FROM '" + playList + "' WHERE " + SongsDataBase.SONG_ID + " = ?",
                new String[]{String.valueOf(idOfSong)});
        if (c != null && c.moveToFirst()) {
            mDb.execSQL("INSERT OR REPLACE INTO FAV(" + SONG_ID + "," + PLAYLIST + "," + ARTIST + "," + TITLE + "," + TIP + "," + BACK
                    + "," + VIDEOPHONE + ") " + "VALUES (?,?,?,?,?,?,?)",
                    new Object[]{idOfSong, idOfPl,
                            c.getString(c.getColumnIndex(ARTIST)),
                            c.getString(c.getColumnIndex(TITLE)),
                            c.getString(c.getColumnIndex(TIP)),
                            c.getString(c.getColumnIndex(BACK)),
                            c.getString(c.getColumnIndex(VIDEOPHONE))});
        }
        if (c != null) c.close();
    }

    /**
     * Returns an empty string when no playlist has this id. getSongTitle relies on that empty
     * string to detect an unknown playlist.
     */
    public String getPLaylistName(int id) {
        String playList = "";
        Cursor c = mDb.query(PLAYLISTS_TABLE_NAME, new String[] {PLAYLIST}, PLAYLIST_ID + " = ?", new String[] {String.valueOf(id)}, null, null, null);
        if (c != null && c.moveToFirst()) {
            playList = c.getString(c.getColumnIndex(PLAYLIST));
        }
        if (c != null) c.close();
        return playList;
    }

    public void removeFromFavorites(int idOfSong) {
        mDb.delete(FAVORITES_TABLE_NAME, SONG_ID + " = ?", new String[] {String.valueOf(idOfSong)});
    }

    /**
     * Reverse of getPLaylistName: maps a name to its id, or returns -1 when no row matches.
     */
    public int getPlayListNumber(String playlist) {
        int listNumber = -1;
        Cursor c = mDb.query(PLAYLISTS_TABLE_NAME, new String[]{PLAYLIST_ID}, PLAYLIST + " = ?", new String[]{playlist}, null, null, null);
        if (c != null && c.moveToFirst()) {
            listNumber = c.getInt(c.getColumnIndex(PLAYLIST_ID));
        }
        if (c != null) c.close();
        return listNumber;
    }

    /**
     * Finds the playlist whose range contains the song id. BETWEEN is inclusive, so with FROM_ID 1
     * and TO_ID 500, song 500 matches. If ranges overlap, the first row the cursor returns wins.
     * Returns -1 when no range matches.
     */
    public int getPlayListById(long idOfSong) {
        int listNumber = -1;
        Cursor c = mDb.rawQuery(" SELECT " + PLAYLIST_ID + " FROM " + PLAYLISTS_TABLE_NAME + " WHERE " + idOfSong + " BETWEEN " + FROM_ID + " AND " + TO_ID, null);
        if (c != null && c.moveToFirst()) {
            listNumber = c.getInt(c.getColumnIndex(PLAYLIST_ID));
        }
        if (c != null) c.close();
        return listNumber;
    }

    /**
     * Throws NullPointerException for an unknown playlist id, returns an empty string when the
     * song is not in that playlist, and otherwise returns "Artist - Title".
     */
    public String getSongTitle(int songId, int playlistId) throws NullPointerException {
        String title = "";
        String playlist = getPLaylistName(playlistId);
        if (playlist.equals("")) throw new NullPointerException();
        Cursor c = mDb.rawQuery(" SELECT * FROM '" + playlist + "' WHERE " + SongsDataBase.SONG_ID + " = ?",
                new String[]{String.valueOf(songId)});
        if (c != null && c.moveToFirst()) {
            title = c.getString(c.getColumnIndex(ARTIST)) + " - " + c.getString(c.getColumnIndex(TITLE));
        }
        if (c != null) c.close();
        return title;
    }

    public List<String> getListsList() {
        List<String> lists = new ArrayList<String>();

        Cursor c = mDb.query(PLAYLISTS_TABLE_NAME, new String[] {PLAYLIST}, null, null, null, null, null);

        if (c != null && c.moveToFirst()) {
            for (int i = 0; i < c.getCount(); i++) {
                lists.add(c.getString(c.getColumnIndex(PLAYLIST)));
                c.moveToNext();
            }
            c.close();
            return lists;
        } else if (c != null)
            c.close();
        return lists;
    }

    /**
     * Returns true only when the query succeeds and finds no row. If the query throws
     * SQLException, for example because the table is missing, it returns false.
     */
    public boolean isEmpty(String TABLE) {
        boolean isEmpty = false;

        Cursor mCursor;
        try {
            mCursor = mDb.rawQuery("SELECT * FROM " + TABLE + " LIMIT 1", null);
        } catch(SQLException e) {
            return isEmpty;
        }

        if (!mCursor.moveToFirst()) {
            isEmpty = true;
        }
        mCursor.close();
        return isEmpty;
    }

    /**
     * Creates both tables on a fresh database; open() goes through this helper.
     */
    private class SongsDbOpenHelper extends SQLiteOpenHelper {

        public SongsDbOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            sqLiteDatabase.execSQL(CREATE_PLAYLISTS_TABLE);
            Log.d(SongsDataBase.class.getName(), CREATE_PLAYLISTS_TABLE);
            sqLiteDatabase.execSQL(CREATE_FAVORITES_TABLE);
            Log.d(SongsDataBase.class.getName(), CREATE_FAVORITES_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d(SongsDataBase.class.getName(),"Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
            onCreate(db);
        }
    }
}
