package org.ixnolio.karaokee.database;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * Shows only the rows of a cursor whose value in one column starts with the given text, ignoring
 * case; an empty text shows every row. Positions are those of the shown rows.
 */
public class FilterCursorWrapper extends CursorWrapper {

	/**
	 * Maps a shown position to a row of the wrapped cursor; only the first count entries are
	 * filled.
	 */
	private int[] index;
	private int count;
	/**
	 * -1 is before the first shown row and count is after the last, as on any cursor.
	 */
	private int pos = -1;

	public FilterCursorWrapper(Cursor cursor, String filter, int column) {
		super(cursor);
		index = new int[cursor.getCount()];
		for (int i = 0; i < index.length; i++) {
			cursor.moveToPosition(i);
			String value = cursor.getString(column);
			// A null value is kept only by an empty filter. A value shorter than the filter never
			// matches, so "Ha" fails "HAN".
			if (filter.length() == 0
					|| (value != null && value.regionMatches(true, 0, filter, 0, filter.length()))) {
				index[count++] = i;
			}
		}
		// The wrapped cursor is left on its first row; this wrapper's own position stays -1.
		cursor.moveToFirst();
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public int getPosition() {
		return pos;
	}

	@Override
	public boolean moveToPosition(int position) {
		if (position < 0 || position >= count) {
			// Out of range snaps to -1 or count and leaves the wrapped cursor where it was.
			pos = position < 0 ? -1 : count;
			return false;
		}
		pos = position;
		// With filter "h" over rows "Kelly Quinn", "hank", "The Hank", null, "Ha", "Hank Ember",
		// index begins {1, 4, 5}, so shown position 2 reads wrapped row 5.
		return super.moveToPosition(index[position]);
	}

	@Override
	public boolean move(int offset) {
		// The offset counts shown rows, not rows of the wrapped cursor.
		return moveToPosition(pos + offset);
	}

	@Override
	public boolean moveToFirst() {
		return moveToPosition(0);
	}

	@Override
	public boolean moveToLast() {
		return moveToPosition(count - 1);
	}

	@Override
	public boolean moveToNext() {
		return moveToPosition(pos + 1);
	}

	@Override
	public boolean moveToPrevious() {
		return moveToPosition(pos - 1);
	}
}
