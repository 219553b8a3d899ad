/*
 * Shows a playlist table's songs, sorted by title or by artist then title, with quick-scroll
 * letters and text filtering. A caller gets a SongsDataSource from getDataSource, runs getList and
 * passes the cursor to swapCursor, which also records it as the first cursor that getFirstCursor
 * returns. Filtering goes through CursorFilter: performFiltering calls runQuery, which uses the
 * set FilterQueryProvider or else returns the current cursor. publishResults installs a new result
 * with changeCursor, which leaves the first cursor alone, then posts onSearchDone through the
 * inflater's context, which must be an Activity. isOrderByTitle sets both the query's sort order
 * and the column used for indicators.
 */
package org.ixnolio.karaokee.adapters;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;
import android.widget.TextView;

import com.andraskindler.quickscroll.Scrollable;

import java.util.Locale;

import org.ixnolio.karaokee.R;
import org.ixnolio.karaokee.interfaces.DataSource;

public abstract class SongsListAdapter extends BaseAdapter implements Scrollable, Filterable, FilterQueryProvider{

	private int resource;
	private LayoutInflater inflater;
	private String playlist;
	private boolean isOrderByTitle;
	private Cursor mCursor;
	/**
	 * Set only by swapCursor, so it keeps the last swapped-in, unfiltered cursor while filter
	 * results replace mCursor.
	 */
	private Cursor oldCursor;
	private DataSource mDataSource;
	/**
	 * Listener told after each filter run, whether or not the cursor changed.
	 */
	private OnSearchFinished caller;
	
	/**
     * Provider used to run filter queries, if set.
     */
    protected FilterQueryProvider mFilterQueryProvider;

    /**
     * The CursorFilter is used to filter constraints when the Filterable interface is used.
     */
    protected CursorFilter mCursorFilter;
	
	private static class ViewHolder {
		TextView songId, artist, title, tip, back, video;
	}
	
	public interface OnSearchFinished{
		public void onSearchDone();
	}
	
	public SongsListAdapter(LayoutInflater inflaterService, String playlist, boolean isOrderByTitle) {
		this.resource = R.layout.songs_list_row;
		this.playlist = playlist;
		this.inflater = inflaterService;
		this.isOrderByTitle = isOrderByTitle;
	}
	
	public void setOnSearchFinished(OnSearchFinished caller){
		this.caller=caller;
	}

	/**
	 * Passing the same cursor only re-notifies the list; a different one becomes both the current
	 * cursor and the recorded first cursor.
	 */
	public void swapCursor(Cursor cursor) {
		if (cursor == mCursor) {
			if (cursor != null) notifyDataSetChanged();
			else  notifyDataSetInvalidated();
		}else {
			mCursor = cursor;
			oldCursor=mCursor;
			if (mCursor != null)
				notifyDataSetChanged();
			else
				notifyDataSetInvalidated();
		}
	}
	
	/**
	 * Replaces the displayed cursor without touching oldCursor, so getFirstCursor still returns
	 * the unfiltered data after a filter.
	 */
	public void changeCursor(Cursor cur) {
		mCursor=cur;
		if (mCursor != null) 
			notifyDataSetChanged();
		else
			notifyDataSetInvalidated();
	}
	
	@Override
	public int getCount() {
		// A missing cursor is reported as 0 rows through the caught NullPointerException.
		int ct = 0; 
		try {
			ct = mCursor.getCount();
		} catch (NullPointerException npe) {
			
		}
		return ct;
	}
	
	public String getPlaylistName(){
		return playlist;
	}
	
	public Cursor getFirstCursor(){
		return oldCursor;
	}
	
	public Cursor getCursor(){
		return mCursor;
	}
	
	/**
	 * Needs a cursor to be set; returns -1 when the cursor has no ARTIST column.
	 */
	public int getArtistIndex(){
		Log.d("FILTER VALUE",mCursor.getColumnIndex("ARTIST")+"");
		return mCursor.getColumnIndex("ARTIST");
	}
	
	public int getTitleIndex(){
		Log.d("FILTER VALUE",mCursor.getColumnIndex("TITLE")+"");
		return mCursor.getColumnIndex("TITLE");
	}
	
    public FilterQueryProvider getFilterQueryProvider() {
        return mFilterQueryProvider;
    }

    public void setFilterQueryProvider(FilterQueryProvider filterQueryProvider) {
        mFilterQueryProvider = filterQueryProvider;
    }
	
    public boolean isOrderByTitle(){
    	return isOrderByTitle;
    }
    
    /**
     * Converts the cursor into a CharSequence: an empty String for null,
     * otherwise the default String representation of the cursor.
     *
     * @param cursor the cursor to convert to a CharSequence
     * @return a CharSequence representing the value
     */
    public CharSequence convertToString(Cursor cursor) {
        return cursor == null ? "" : cursor.toString();
    }
	
	/**
	 * Without a provider the current cursor comes back, so a filter run shows the same rows and
	 * publishResults skips the change and only calls the listener.
	 */
	@Override
	public Cursor runQuery(CharSequence constraint) {
		 if (mFilterQueryProvider != null) {
	            return mFilterQueryProvider.runQuery(constraint);
	        }

	        return mCursor;
	}

	  /**
     * Returns a CursorFilter to filter constraints.
     * The filter uses the filter query provider, if any, to handle the query.
     *
     * @return a CursorFilter used to filter the cursor
     */
    public Filter getFilter() {
        // One filter is created lazily and reused for every constraint.
        if (mCursorFilter == null) {
            mCursorFilter = new CursorFilter(this);
        }
        return mCursorFilter;
    }
    
    /**
     * Filter that runs the adapter's query for a constraint and swaps in
     * the resulting cursor, then notifies the search listener.
     */
    private class CursorFilter extends Filter {
    	
        SongsListAdapter mClient;
        
        public CursorFilter(SongsListAdapter client) {
            mClient = client;
        }
        
        public CharSequence convertResultToString(Object resultValue) {
            return mClient.convertToString((Cursor) resultValue);
        }
        
        /**
         * Filter runs this off the UI thread; a null cursor becomes a result with count 0 and no
         * values.
         */
        protected FilterResults performFiltering(CharSequence constraint) {
            Cursor cursor = mClient.runQuery(constraint);
            
            FilterResults results = new FilterResults();
            if (cursor != null) {
                results.count = cursor.getCount();
                results.values = cursor;
            } else {
                results.count = 0;
                results.values = null;
            }
            
            return results;
        }

        protected void publishResults(CharSequence constraint, FilterResults results) {
            // This local is the displayed cursor and hides the outer oldCursor field; it is not
            // the first cursor.
            Cursor oldCursor = mClient.getCursor();

            // A null result keeps the current rows, and an identical cursor is not installed
            // again.
            if (results.values != null && results.values != oldCursor) {
                mClient.changeCursor((Cursor) results.values);
            }
 
            // publishResults is already called on the UI thread, so runOnUiThread runs the
            // callback at once; the cast needs the inflater's context to be an Activity.
            if(caller!=null){
            	((Activity)inflater.getContext()).runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						caller.onSearchDone();
					}
				});
            }
        }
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
		// Uses the "_id" column; 0 when the position cannot be reached.
		return (mCursor.moveToPosition(position))?mCursor.getLong(mCursor.getColumnIndex("_id")):0;
	}
	
	public int getSongId(int position){
		// -1 when there is no cursor or the position is out of range.
		return (mCursor!=null && mCursor.moveToPosition(position))?mCursor.getInt(mCursor.getColumnIndex("SONG_ID")):-1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// Only newly inflated rows look up their views; recycled rows reuse the ViewHolder from
		// the tag.
		if (convertView == null) {
			convertView = inflater.inflate(resource, parent, false);
			holder = new ViewHolder();
			holder.songId = (TextView) convertView.findViewById(R.id.position);
			holder.artist = (TextView) convertView.findViewById(R.id.artist);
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
			// A recycled row may have been collapsed by an earlier failed bind, so it is shown
			// again first.
			convertView.setVisibility(View.VISIBLE);
			holder.songId.setText(mCursor.getString(mCursor.getColumnIndex("SONG_ID")));
			holder.artist.setText(mCursor.getString(mCursor.getColumnIndex("ARTIST")));
			holder.title.setText(mCursor.getString(mCursor.getColumnIndex("TITLE")));
			holder.tip.setText(mCursor.getString(mCursor.getColumnIndex("TIP")));
			holder.back.setText(mCursor.getString(mCursor.getColumnIndex("BACK")));
			holder.video.setText(mCursor.getString(mCursor.getColumnIndex("VIDEOPHONE")));

		}catch(IllegalStateException e) {
			// An IllegalStateException from a column read hides the row instead of showing partial
			// data.
			convertView.setVisibility(View.GONE);
		}
		
		return convertView;

	}

	@Override
	public String getIndicatorForPosition(int childposition, int groupposition) {
		if (mCursor == null)
			return "";
		String indicator = "";
		if (mCursor.moveToPosition(childposition)) {
			try {
				// The indicator follows the sort column, so letters rise in step with the rows:
				// sorted by artist, "queen" gives "Q". A null or empty value gives "".
				String s = (isOrderByTitle) ? "TITLE"
						: "ARTIST";
				indicator = Character.toString(mCursor.getString(
						mCursor.getColumnIndex(s)).charAt(0));
				indicator = indicator.toUpperCase(Locale.getDefault());
			} catch (IllegalStateException | IndexOutOfBoundsException | NullPointerException e) {
				e.printStackTrace();
			}
		}

		return indicator;
	}

	@Override
	public int getScrollPosition(int childposition, int groupposition) {
		// The list is flat, so each child position is its own scroll position.
		return childposition;
	}
	
	public DataSource getDataSource(SQLiteDatabase mDataBase){
		// Later calls return the first source and ignore their database argument.
		if(mDataSource==null){
			mDataSource= new SongsDataSource(mDataBase);
		}
		return mDataSource;
	}
	
	private class SongsDataSource implements DataSource {

		/**
		 * Stored at construction and used by every getList call.
		 */
		SQLiteDatabase mDataBase;
		
		public SongsDataSource(SQLiteDatabase db){
			mDataBase=db;
		}
		
		/**
		 * Returns cursor with the data about the playlist.
		 * 
		 * @return Cursor related with the playlist
		 */
		@Override
		public Cursor getList(){
			// For title order this gives "TITLE ASC"; otherwise "ARTIST,TITLE ASC", where ARTIST
			// also sorts ascending, which is SQL's default.
			String sortBy = (isOrderByTitle) ? "TITLE" + " ASC": "ARTIST" + "," + "TITLE" + " ASC";
			// The quoted table name is read from playlist each time, and every column is returned.
			return mDataBase.query("'"+playlist+"'",
					null, null, null, null, null, sortBy);
		}
		
	}
}
