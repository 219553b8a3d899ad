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

/**
 * Base list adapter over a cursor of distinct artist names. It is abstract, so a subclass supplies
 * the concrete instance. The quick-scroll bar reads its letters from getIndicatorForPosition.
 */
public abstract class ArtistsAdapter extends BaseAdapter implements Scrollable{
	
	private int resource;
	private LayoutInflater inflater;
	private String playlist;
	private Cursor mCursor;
	private DataSource mDataSource;
	
	/**
	 * ViewHolder class to hold details of each entry on the ListView
	 */
	private static class ViewHolder {
		TextView artist;
	}
	
	/**
	 * Constructor of ArtistsAdapter
	 *  
	 * @param inflater Inflater used to create the row views
	 * @param playlist Name of the playlist table to read artists from
	 */
	public ArtistsAdapter(LayoutInflater inflater, String playlist) {
		this.resource = R.layout.artists_list_row;
		this.inflater = inflater;
		this.playlist = playlist;
	}
	
	/**
	 * Changes the cursor for the adapter
	 * 
	 * @param cursor New cursor for the adapter
	 */
	public void swapCursor(Cursor cursor) {
		// The same cursor passed again still triggers a refresh, so the caller can signal that its
		// rows changed. A null cursor marks the data as invalid rather than changed.
		if (cursor == mCursor) {
	        if (cursor != null) {
	            notifyDataSetChanged();
	        } else {
	            notifyDataSetInvalidated();
	        }
	    } else {
	    	mCursor = cursor;
	    	if (mCursor != null)
	    		notifyDataSetChanged();
	    	else
	    		notifyDataSetInvalidated();
	    }
	}
	
	/**
	 * The number of rows
	 * 
	 * @return Number of rows in the cursor
	 */
	@Override
	public int getCount() {
		int ct = 0;
		try {
			// A null cursor makes the count 0, so the list shows empty before any cursor is set.
			ct = mCursor.getCount();
		} catch (NullPointerException npe) {}
		return ct;
	}

	/**
	 * Get cursor
	 * 
	 * @param position Position of the item
	 * @return Cursor pointing to this item
	 */
	@Override
	public Object getItem(int position) {
		// The returned object is the shared cursor itself, moved to the position. It stays valid
		// only until the next move.
		if(mCursor.moveToPosition(position)) {
			return mCursor;
		}else{
			return null;
		}
	}
	

	/**
	 * Get the id of an item	
	 * 
	 * @param position Position of the item
	 * @return Id of the item
	 */
	@Override
	public long getItemId(int position) {
		// Rows come from a DISTINCT query with no _id column, so every item reports id 0.
		return 0;
	}

	/**
	 * Overrides getView() to provide custom view for the rows
	 * 
	 * @param position Position of the item to be viewed
	 * @param convertView Pre-created view
	 * @param parent Parent view group of this view
	 * @return Replaced view of the rows if required
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = inflater.inflate(resource, parent, false);

			holder = new ViewHolder();
			holder.artist = (TextView) convertView.findViewById(R.id.artist);
			
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The row reads whatever the cursor points at, so the move must happen before the reads
		// below.
		mCursor.moveToPosition(position);
		try {
			convertView.setVisibility(View.VISIBLE);

			// A closed or unreadable cursor throws IllegalStateException here. The row is then
			// hidden instead of crashing the list.
			holder.artist.setText(mCursor.getString(mCursor.getColumnIndex("ARTIST")));
		}catch(IllegalStateException e) {
			convertView.setVisibility(View.GONE);
		}
		
		return convertView;

	}
	
	@Override
	public String getIndicatorForPosition(int childposition, int groupposition) {
		if (mCursor == null) return "";
		String indicator = "";
		if (mCursor.moveToPosition(childposition)) {
			try {
				// The first letter of the artist name is the scroll indicator; an empty or missing
				// name gives none.
				indicator = Character.toString(mCursor.getString(mCursor
						.getColumnIndex("ARTIST"))
						.charAt(0));
				indicator = indicator.toUpperCase(Locale.getDefault());
			} catch (IllegalStateException | IndexOutOfBoundsException | NullPointerException e) {
				e.printStackTrace();
			}
		}

		return indicator;
	}

	/**
	 * Returns "" when there is no cursor or the position is out of range.
	 */
	public String getArtist(int position) {
		if (mCursor != null && mCursor.moveToPosition(position)) {
			return mCursor.getString(mCursor
					.getColumnIndex("ARTIST"));
		} else {
			return "";
		}
	}

	@Override
	public int getScrollPosition(int childposition, int groupposition) {
		// Scroll positions map one to one onto list rows, with no grouping.
		return childposition;
	}
	
	public Cursor getCursor(){
		return mCursor;
	}
	
	/**
	 * Class creates a DataSource
	 * 
	 *
	 */
	private class ArtistDataSource implements DataSource {

		SQLiteDatabase mDataBase;
		
		/**
		 * Constructor of the data source
		 * 
		 */
		public ArtistDataSource(SQLiteDatabase db){
			mDataBase=db;
		}
		
		/**
		 * Returns a cursor with required data
		 */
		@Override
		public Cursor getList() {
			// The playlist name is a table name inside single quotes, so names with spaces still
			// parse. For playlist "Rock" this gives: SELECT DISTINCT ARTIST FROM 'Rock' ORDER BY
			// ARTIST ASC.
			return mDataBase.rawQuery("SELECT DISTINCT ARTIST FROM '" + playlist + "' ORDER BY ARTIST ASC", null);
		}
		
	}

	public DataSource getDataSource(SQLiteDatabase db){
		// The first database passed is kept. Later calls return the same source and ignore their
		// argument.
		if(mDataSource==null){
			mDataSource=new ArtistDataSource(db);
		}
		return mDataSource;
	}
	
	
}
