/*
 * Reports on a song list upload: a per-song count, completion, or an error message.
 */
package org.ixnolio.karaokee.interfaces;

public interface OnSongListUploadFinishedListener {

	void onListUploaded();

	void onSongProcessed(int count);

	void onErrorOccured(String message);

}
