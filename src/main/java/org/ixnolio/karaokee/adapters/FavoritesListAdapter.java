/*
 * Shows every row of the FAV table in a list and gives the quick-scroll library a capital first
 * letter of each title. The constructor gets the data source through getDataSource, queries it
 * once and keeps the cursor; nothing shown replaces that cursor afterwards. Each lookup method
 * moves that one shared cursor to the requested position before reading a column, so the cursor's
 * position is whatever the last call left it at.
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

public abstract class FavoritesListAdapter extends BaseAdapter implements Scrollable{

	private int resource;
	private LayoutInflater inflater;
	private Cursor mCursor;
	private DataSource mDataSource;
	
	private static class ViewHolder {
		TextView songId, artist, title, tip, back, video;
	}
	
	/**
	 * The data source is built and queried right here, so the adapter holds a cursor from
	 * construction on.
	 */
	public FavoritesListAdapter(SQLiteDatabase db, LayoutInflater inflater) {
		this.resource = R.layout.songs_list_row;
		this.inflater = inflater;
		mCursor=getDataSource(db).getList();
	}
	
	/**
	 * A null cursor is handled by catching the NullPointerException, which gives a count of 0.
	 */
	@Override
	public int getCount() {
		try{
		return mCursor.getCount();
		}catch(NullPointerException e){}
		return 0;
	}

	/**
	 * Reads PLAYLIST as an int, or -1 when the position is outside the cursor, e.g. position 5 of
	 * a 3-row cursor.
	 */
	public int getPlaylist(int position){
		return (mCursor.moveToPosition(position))?mCursor.getInt(mCursor.getColumnIndex("PLAYLIST")):-1;
	}
	
	public Cursor getCursor(){
		return mCursor;
	}
	
	@Override
	public Object getItem(int position) {
		if(mCursor.moveToPosition(position)) return mCursor;
			else return null;
	}

	@Override
	public long getItemId(int position) {
		// The row's "_id" column is the item id, or 0 when moveToPosition fails.
		return (mCursor.moveToPosition(position))?mCursor.getLong(mCursor.getColumnIndex("_id")):0;
	}
	
	public int getSongId(int position){
		// Returns -1 both for a null cursor and for a position the cursor cannot reach.
		return (mCursor!=null && mCursor.moveToPosition(position))?mCursor.getInt(mCursor.getColumnIndex("SONG_ID")):-1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// Only a newly inflated row runs findViewById; a recycled row reuses the ViewHolder stored
		// in its tag.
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

		// The move result is not checked; the try block below decides whether the row is shown.
		mCursor.moveToPosition(position);
		try {
			// A recycled row may have been hidden by an earlier failed bind, so it is made visible
			// again before binding.
			convertView.setVisibility(View.VISIBLE);
			holder.songId.setText(mCursor.getString(mCursor.getColumnIndex("SONG_ID")));
			holder.artist.setText(mCursor.getString(mCursor.getColumnIndex("ARTIST")));
			holder.title.setText(mCursor.getString(mCursor.getColumnIndex("TITLE")));
			holder.tip.setText(mCursor.getString(mCursor.getColumnIndex("TIP")));
			holder.back.setText(mCursor.getString(mCursor.getColumnIndex("BACK")));
			holder.video.setText(mCursor.getString(mCursor.getColumnIndex("VIDEOPHONE")));

		}catch(IllegalStateException e) {
			// Any IllegalStateException while reading columns collapses the row instead of showing
			// partial text.
			convertView.setVisibility(View.GONE);
		}
		
		return convertView;

	}

	/**
	 * The indicator is the first character of TITLE, upper-cased in the default locale: "abba"
	 * gives "A". An empty or null title is caught and gives "".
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

	/**
	 * The list is flat, so the scroll position is the child position itself.
	 */
	@Override
	public int getScrollPosition(int childposition, int groupposition) {
		return childposition;
	}
	
	/**
	 * Only the first call creates the source; later calls return it and ignore their db argument.
	 */
	public DataSource getDataSource(SQLiteDatabase db){
		if(mDataSource==null){
			mDataSource=new FavDataSource(db);
		}
		return mDataSource;
	}
	
	private class FavDataSource implements DataSource {

		SQLiteDatabase mDataBase;
		
		public FavDataSource(SQLiteDatabase db){
			mDataBase=db;
		}
		
		@Override
		public Cursor getList() {
			// With every other argument null, the query returns all columns and all rows of FAV in
			// no set order.
			return mDataBase.query("FAV",
					null, null, null, null, null, null);
			
		}
		
	}

}
