package org.ixnolio.karaokee;

import android.app.Application;

import org.ixnolio.karaokee.database.SongsDataBase;

/**
 * The application: opens the one songs database when the process starts, for every screen and
 * task to share.
 */
public class Karaokee extends Application {

	/**
	 * Null until onCreate has run; every screen and task reads this one open database.
	 */
	private static SongsDataBase songsDbHelper;

	@Override
	public void onCreate() {
		super.onCreate();
		songsDbHelper = new SongsDataBase(this).open();
	}

	public static SongsDataBase getSongsDbHelper() {
		return songsDbHelper;
	}
}
