/*
 * Called with the name of the playlist that was selected.
 */
package org.ixnolio.karaokee.interfaces;

public interface OnPlayListSelectedListener {

	void onPlayListSelected(String playlistName);
}
