/*
 * Builds a six-row in-memory cursor of artists and wraps it with different filters. The tests
 * check both which rows stay and how positions move over only the kept rows.
 */
package org.ixnolio.karaokee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.MatrixCursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.ixnolio.karaokee.database.FilterCursorWrapper;
import org.junit.Test;

/** The search's rule: the rows whose value in the column starts with the text, ignoring case. */
public class FilterCursorWrapperTest {

	private static Cursor artists() {
		MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "ARTIST" });
		// Each _id is the row count before its add, that is 0 to 5, so getInt(0) shows which
		// underlying row the wrapper stands on.
		for (Object artist : new Object[] { "Kelly Quinn", "hank", "The Hank", null, "Ha", "Hank Ember" }) {
			cursor.addRow(new Object[] { cursor.getCount(), artist });
		}
		return cursor;
	}

	private static List<String> rows(Cursor cursor) {
		List<String> values = new ArrayList<>();
		// Starting at -1 makes the first moveToNext land on position 0.
		for (cursor.moveToPosition(-1); cursor.moveToNext();) {
			values.add(cursor.getString(1));
		}
		return values;
	}

	@Test
	public void keepsTheRowsStartingWithTheTextIgnoringCase() {
		// With "HAN", "Ha" is too short to hold the prefix and "The Hank" does not start with it,
		// so only rows 1 and 5 stay.
		assertEquals(Arrays.asList("hank", "Hank Ember"), rows(new FilterCursorWrapper(artists(), "HAN", 1)));
		// An empty text keeps every row, the null one included.
		assertEquals(Arrays.asList("Kelly Quinn", "hank", "The Hank", null, "Ha", "Hank Ember"),
				rows(new FilterCursorWrapper(artists(), "", 1)));
		// "Quinn" appears only inside a value, never at its start, so no row stays.
		assertEquals(0, new FilterCursorWrapper(artists(), "Quinn", 1).getCount());
	}

	@Test
	public void movesOnlyOverTheKeptRows() {
		// "h" keeps hank (row 1), Ha (row 4) and Hank Ember (row 5), so the count is 3.
		Cursor cursor = new FilterCursorWrapper(artists(), "h", 1);
		assertEquals(3, cursor.getCount());
		assertTrue(cursor.moveToPosition(2));
		assertEquals("Hank Ember", cursor.getString(1));
		assertEquals(5, cursor.getInt(0));
		assertFalse(cursor.moveToNext());
		// Moving past the end leaves the position at the count, 3, not at 2.
		assertEquals(3, cursor.getPosition());
		assertTrue(cursor.moveToPrevious());
		assertEquals("Hank Ember", cursor.getString(1));
		// Moving to -1 fails but resets the position, so the next move lands on position 0, which
		// is "hank".
		assertFalse(cursor.moveToPosition(-1));
		assertTrue(cursor.moveToNext());
		assertEquals("hank", cursor.getString(1));
		assertTrue(cursor.moveToLast());
		assertEquals("Hank Ember", cursor.getString(1));
	}
}
