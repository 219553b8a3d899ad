/*
 * Lists the songs of one artist from a named playlist table. The constructor creates a
 * SongsByArtistSource for the artist, then asks it for a cursor of the matching rows and keeps
 * that cursor. The source is an inner class and reads the outer playlist field when getList runs,
 * not when the source is created. swapCursor lets the caller install a new cursor, such as a fresh
 * getDataSource().getList() result. Row binding, ids, song ids and scroll indicators all move the
 * one shared cursor to a position before reading it.
 */
package org.ixnolio.karaokee.adapters;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.andraskindler.quickscroll.Scrollable;

import java.util.Locale;

import org.ixnolio.karaokee.R;
import org.ixnolio.karaokee.interfaces.DataSource;

public abstract class SongsByArtistAdapter extends BaseAdapter implements Scrollable{
	
	private int resource;
	private LayoutInflater inflater;
	private String playlist;
	private DataSource mDataSource;
	private Cursor mCursor;
	
	private static class ViewHolder {
		TextView songId, title, tip, back, video;
	}
	
	/**
	 * The artist is fixed for the adapter's lifetime; only the playlist field and the cursor can
	 * change what is shown.
	 */
	public SongsByArtistAdapter(SQLiteDatabase db, LayoutInflater inflaterService, String playlist, String artist) {
		mDataSource =  new SongsByArtistSource(artist, db);
		this.resource = R.layout.songs_by_artist_ist_row;
		this.inflater = inflaterService;
		this.playlist = playlist;
		// This call must come after playlist is assigned above, because getList reads playlist to
		// name the table; if the steps were swapped, the query would use a null table name.
		mCursor = mDataSource.getList();
	}
	
	public DataSource getDataSource(){
		return mDataSource;
	}
	
	/**
	 * Unlike ArtistsAdapter, the new cursor is always stored, even when it is the current one;
	 * null marks the data as invalid instead of changed.
	 */
	public void swapCursor(Cursor cursor) {
		mCursor = cursor;
		if (mCursor != null)
			notifyDataSetChanged();
		else
			notifyDataSetInvalidated();
	}
	
	
	@Override
	public int getCount() {
		// With no cursor the NullPointerException is swallowed and the count stays 0.
		int ct = 0;
		try {
			ct = mCursor.getCount();
		} catch (NullPointerException npe) {
		}
		return ct;
	}

	public Cursor getCursor(){
		return mCursor;
	}
	
	@Override
	public Object getItem(int position) {
		if(mCursor.moveToPosition(position)) {
			return mCursor;
		}else{
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		// The "_id" column gives the item id; a position the cursor cannot reach gives 0.
		return (mCursor.moveToPosition(position))?mCursor.getLong(mCursor.getColumnIndex("_id")):0;
	}

	public int getSongId(int position){
		// Returns -1 when there is no cursor or the position is out of range.
		return (mCursor!=null && mCursor.moveToPosition(position))?mCursor.getInt(mCursor.getColumnIndex("SONG_ID")):-1;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// Rows are recycled: findViewById runs only on inflation, and the ViewHolder travels in
		// the view's tag.
		if (convertView == null) {
			convertView = inflater.inflate(resource, parent, false);
			holder = new ViewHolder();
			holder.songId = (TextView) convertView.findViewById(R.id.position);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.tip = (TextView) convertView.findViewById(R.id.tip);
			holder.back = (TextView) convertView.findViewById(R.id.back);
			holder.video = (TextView) convertView.findViewById(R.id.video);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}

		mCursor.moveToPosition(position);
		try {
			// Visibility is reset because a recycled row may have been collapsed by an earlier
			// failed bind.
			convertView.setVisibility(View.VISIBLE);
			holder.songId.setText(mCursor.getString(mCursor.getColumnIndex("SONG_ID")));
			holder.title.setText(mCursor.getString(mCursor.getColumnIndex("TITLE")));
			holder.tip.setText(mCursor.getString(mCursor.getColumnIndex("TIP")));
			holder.back.setText(mCursor.getString(mCursor.getColumnIndex("BACK")));
			holder.video.setText(mCursor.getString(mCursor.getColumnIndex("VIDEOPHONE")));

		}catch(IllegalStateException e) {
			// A column read that throws IllegalStateException hides the row rather than leaving
			// stale text from its last use.
			convertView.setVisibility(View.GONE);
		}
		
		return convertView;
	}

	/**
	 * The indicator uses TITLE because all rows share one artist; e.g. "yesterday" becomes "Y",
	 * and a null or empty title gives "".
	 */
	@Override
	public String getIndicatorForPosition(int childposition, int groupposition) {
		if (mCursor == null)
			return "";
		String indicator = "";
		if (mCursor.moveToPosition(childposition)) {
			try {
				indicator = Character.toString(mCursor.getString(mCursor
						.getColumnIndex("TITLE"))
						.charAt(0));
				indicator = indicator.toUpperCase(Locale.getDefault());
			} catch (IllegalStateException | IndexOutOfBoundsException | NullPointerException e) {
				e.printStackTrace();
			}
		}

		return indicator;
	}
	
	@Override
	public int getScrollPosition(int childposition, int groupposition) {
		return childposition;
	}
	
	/**
	 * Non-static so that getList can read the adapter's current playlist.
	 */
	private class SongsByArtistSource implements DataSource {

		private String artist;
		private SQLiteDatabase mDataBase;
		
		public SongsByArtistSource(String artist, SQLiteDatabase db){
			this.artist=artist;
			mDataBase=db;
		}
		
		/**
		 * The table name is wrapped in single quotes, which SQLite accepts as an identifier here.
		 * String.valueOf turns a null artist into the text "null", so only rows whose ARTIST holds
		 * that text would match.
		 */
		@Override
		public Cursor getList() {
			// artist is bound as an argument so names with quotes work
			return mDataBase.query("'"+playlist+"'", null, 
					"ARTIST = ?", new String[] { String.valueOf(artist) }, null, null, null, null);
			
		}
		
	}

}
