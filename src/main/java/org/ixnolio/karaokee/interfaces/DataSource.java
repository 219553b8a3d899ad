/*
 * Supplies a Cursor over the rows an implementing class lists.
 */
package org.ixnolio.karaokee.interfaces;

import android.database.Cursor;

public interface DataSource {

	public Cursor getList();
	
}
