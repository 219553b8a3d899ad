/*
 * Rebuilds the local song database from a server's reply on an already open connection.
 * updateSongList loads text resources and stores the listener and streams in static fields, then
 * starts DropSongsBase. DropSongsBase drops every playlist table listed in PLAYLISTS and recreates
 * PLAYLISTS and FAV empty, and only then starts Update. Update sends one request line and reads
 * the reply inside a single transaction: header lines open a new playlist table, other lines
 * become song rows, and the end marker commits. All state is static, so a second call before the
 * tasks finish replaces the listener and streams they read.
 */
package org.ixnolio.karaokee.serverpart;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Scanner;

import org.apache.commons.lang3.StringEscapeUtils;
import org.ixnolio.karaokee.Karaokee;
import org.ixnolio.karaokee.R;
import org.ixnolio.karaokee.database.SongsDataBase;
import org.ixnolio.karaokee.interfaces.OnSongListUploadFinishedListener;

public class SongsUpdater {
	
	/**
	 * Shared by both tasks; set on each updateSongList call.
	 */
	private static OnSongListUploadFinishedListener listener;
	private static BufferedReader input;
	private static PrintWriter printwriter;
	
	private static final String TAG = "SongsUpdater";
	
	/**
	 * divider separates fields in reply lines; back and video are the values written into the BACK
	 * and VIDEOPHONE columns.
	 */
	private static String divider;
	private static String back;
	private static String video;
	
	private static String UNDEFINED_ERROR;
	private static String OUT_OF_MEMORY_ERROR;
	private static String POOR_WIFI_ERROR;
	
	/**
	 * UPDATE_REQUEST is the line sent to ask for the list, and the same "<p>" plus
	 * GET_SONGS_REQUEST_UNICODE prefix marks playlist header lines in the reply.
	 */
	private static final String GET_SONGS_REQUEST = StringEscapeUtils.unescapeHtml4("&#102;").toString();
	private static final String GET_SONGS_REQUEST_UNICODE = StringEscapeUtils.unescapeHtml4("&#112;").toString();
	private static final String UPDATE_REQUEST = "<p>" + GET_SONGS_REQUEST_UNICODE + "</p>";
	
	/**
	 * Must run on the main thread, as AsyncTask.execute requires.
	 */
	public static void updateSongList(Context context, Socket socket, BufferedReader input, PrintWriter printwriter, OnSongListUploadFinishedListener listener) {
		divider = context.getResources().getString(R.string.divider);
		back = context.getResources().getString(R.string.b);
		video = context.getResources().getString(R.string.v);
		
		SongsUpdater.listener = listener;
		SongsUpdater.input = input;
		SongsUpdater.printwriter = printwriter;
		
		UNDEFINED_ERROR = context.getResources().getString(R.string.update_error_occured);
		OUT_OF_MEMORY_ERROR = context.getResources().getString(R.string.out_of_memory_error);
		POOR_WIFI_ERROR = context.getResources().getString(R.string.poor_wifi_connection_error);
		
		new DropSongsBase().execute();
	}

	// quotes a playlist name for use as a table name, escaping embedded quotes
	private static String quoteName(String name) {
		// For example, Rock's becomes 'Rock''s', and a null name becomes 'null' through
		// String.valueOf.
		return "'" + String.valueOf(name).replace("'", "''") + "'";
	}

	private static class DropSongsBase extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			SQLiteDatabase db = Karaokee.getSongsDbHelper().getDatabase();	
			
			ArrayList<String> tables = new ArrayList<String>();
	        // Names are read before PLAYLISTS itself is dropped below, since that table is the
	        // only record of which playlist tables exist.
	        Cursor c = db.query("PLAYLISTS", null, null, null, null, null, null);
	        if (c != null && c.moveToFirst()) {
	        	for (int i = 0; i < c.getCount(); i++) {
		        	tables.add(c.getString(c.getColumnIndex("PLAYLIST")));
		        	c.moveToNext();
		        }
	        }
	        if (c != null) c.close();
	        
			for (int i = 0; i < tables.size(); i++) {
				db.execSQL("DROP TABLE IF EXISTS " + quoteName(tables.get(i)));
		    	Log.d(SongsDataBase.class.getName(), tables.get(i) + " drop");
			}
				
			// PLAYLISTS is recreated empty with the columns Update fills.
			db.execSQL("DROP TABLE IF EXISTS PLAYLISTS");
	    	Log.d(SongsDataBase.class.getName(), "PLAYLISTS_TABLE_NAME drop");
			db.execSQL("create table PLAYLISTS ( _id integer primary key autoincrement, PLAYLIST_ID TEXT, PLAYLIST TEXT, FROM_ID INTEGER, TO_ID INTEGER )");
	    	Log.d(SongsDataBase.class.getName(), "PLAYLISTS_TABLE_NAME create");
	    	
	    	db.execSQL("DROP TABLE FAV");
	    	Log.d(SongsDataBase.class.getName(), "FAVORITES_TABLE_NAME drop");
	    	db.execSQL("create table FAV ( _id integer primary key autoincrement, SONG_ID INTEGER UNIQUE, PLAYLIST INTEGER, TITLE TEXT, ARTIST TEXT, TIP TEXT, BACK TEXT, VIDEOPHONE TEXT );");
	    	Log.d(SongsDataBase.class.getName(), "FAVORITES_TABLE_NAME create");
	        
	        return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			Log.d(TAG, "database dropped and ready");
			// Update starts only after the drop finishes, so it writes into empty tables.
			new Update().execute();
			super.onPostExecute(result);
		}
		
	}
	
	/**
	 * Returns the number of songs stored, or 0 when the end marker never came and nothing was
	 * stored. The index runs across all playlists, so FROM_ID and TO_ID give each playlist a range
	 * of song ids. For example, three songs in the first playlist take ids 0 to 2, and the next
	 * playlist starts at 3.
	 */
	private static class Update extends AsyncTask<Void, Integer, Integer> {

		/**
		 * Set when reading fails and reported by onPostExecute in addition to the result.
		 */
		private String error;
		
		private Scanner scanner; 
		
		@Override
		protected Integer doInBackground(Void... params) {
			Log.d(TAG, "updater start");
			printwriter.println(UPDATE_REQUEST);
			Log.d(TAG, "request sent");
			SQLiteDatabase db = Karaokee.getSongsDbHelper().getDatabase();
			
			String currPlaylistID = null;
			String currPlaylist = null;
			// Runs across all playlists and is both the song's _id and the FROM_ID/TO_ID value.
			int index = 0;
			// Set only by the end marker and decides whether the count or 0 is returned.
			boolean ended = false;
			
			// The current playlist's PLAYLISTS row, held back until the next header or the end
			// marker gives its TO_ID.
			ContentValues play = null;
			
			String line = null;
			
			try {
				scanner = new Scanner(input);
				scanner.useDelimiter("/n");
			} catch (Exception e) {
				cancel(true);
			}
			
			try {
				// Nothing is kept unless setTransactionSuccessful is reached; endTransaction in
				// finally rolls back every table and row otherwise.
				db.beginTransaction();
				Log.d(TAG, "starting to listen response");
				while (scanner.hasNextLine()) {
					line = scanner.nextLine();
					
					if (line.contains("<p>" + GET_SONGS_REQUEST_UNICODE + "<") && !line.contains("<end>")) {
						if (play != null) {
							// A header followed directly by another header gives TO_ID one below
							// FROM_ID, e.g. FROM_ID 5 and TO_ID 4 for an empty playlist.
							play.put("TO_ID", index-1);
							db.insert("PLAYLISTS", null, play);
						}
						
						currPlaylistID = line.substring(("<p>" + GET_SONGS_REQUEST_UNICODE).length(), line.indexOf(divider));
						// The character class removes each listed character wherever it appears,
						// not a sequence; the text "<12>" left after the prefix becomes "12".
						currPlaylistID = currPlaylistID.replaceAll("[<,p,>,\r," + GET_SONGS_REQUEST_UNICODE + "]", "");
						Log.d(TAG, "PlaylistID: " + currPlaylistID);						
						// The +1 skips exactly one character, so the divider is taken to be one
						// character long.
						currPlaylist = line.substring(line.indexOf(divider)+1, line.length());
						currPlaylist = currPlaylist.replaceAll("[<>\r]", "");
						Log.d(TAG, "Playlist: " + currPlaylist);
						
						play = new ContentValues();
						play.put("PLAYLIST_ID", currPlaylistID);
						play.put("PLAYLIST", currPlaylist);
						play.put("FROM_ID", index);
						
						// A repeated playlist name makes this CREATE fail, which ends the loop
						// with UNDEFINED_ERROR and rolls everything back.
						db.execSQL("create table " + quoteName(currPlaylist)
								+ " ( _id INTEGER PRIMARY KEY, SONG_ID INTEGER, ARTIST TEXT, TITLE TEXT, BACK TEXT, TIP TEXT, VIDEOPHONE TEXT );"); //create table with currPlaylist name
						
					} else if (line.contains("<end>")) {
						// The end marker stores the final playlist row, whose last song is
						// index-1, and commits the transaction.
						play.put("TO_ID", index-1);
						db.insert("PLAYLISTS", null, play);
						db.setTransactionSuccessful();
						ended = true;
					} else {
						ContentValues cv = new ContentValues();
						// Fields are song id, title, artist, backing flag and tip, with an
						// optional sixth; split treats divider as a regular expression.
						String[] separated = line.replace("</p><p>" + GET_SONGS_REQUEST_UNICODE,"").split(divider);
						try {
							cv.put("_id", index);
							
							cv.put("SONG_ID", separated[0]);
							cv.put("TITLE", separated[1]);
							cv.put("ARTIST", separated[2]);
							// BACK only records whether the fourth field is non-empty, storing the
							// back text or "".
							cv.put("BACK", separated[3] != null && separated[3].length()>0 ? back : "");
							cv.put("TIP", separated[4]);		
						} catch (IndexOutOfBoundsException e) {
							error = POOR_WIFI_ERROR;
							cancel(true);
							// The half-read row is not stored; the rest of the reply is still read.
							continue;
						}
						
						// a sixth field marks the song as having a video
						try {		
							String videoQuality = separated[5];
							cv.put("VIDEOPHONE", video);
						} catch (IndexOutOfBoundsException e) {
							cv.put("VIDEOPHONE", "");
						}
						
						db.insert(quoteName(currPlaylist), null, cv);
						index++;
						// Reports the zero-based index of the song just stored.
						publishProgress(index - 1);						
					}
				}
			} catch (OutOfMemoryError e) {
				error = OUT_OF_MEMORY_ERROR;
				// After cancel, AsyncTask calls onCancelled instead of onPostExecute.
				cancel(true);
			} catch (Exception e) {
	            error = UNDEFINED_ERROR;
	            cancel(false);
			} finally {
				db.endTransaction();
			}
			
			// An end marker with no songs before it also yields 0.
			return ended ? index : 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);	
			// Only a count above zero counts as success.
			if (result > 0) {
				Log.d(TAG, "ListUploaded");
				listener.onListUploaded();
			} else {
				Log.d(TAG, "ErrorOccured");
				listener.onErrorOccured(UNDEFINED_ERROR);
			}
			// A stored error is reported after the generic one or after success, so the listener
			// may receive two calls.
			if (error != null ) listener.onErrorOccured(error);
		}	
		
		@Override
		protected void onCancelled(Integer result) {
			// An error cancels the task, which then never reaches onPostExecute; it is reported the
			// same way.
			onPostExecute(result);
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			listener.onSongProcessed(values[0]);
		}
		
	}
}
