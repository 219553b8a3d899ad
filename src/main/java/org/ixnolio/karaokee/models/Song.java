package org.ixnolio.karaokee.models;

/**
 * A song of the player's queue, as one line of its queue listing names it; back is "1" for a
 * backing track and "0" otherwise.
 */
public class Song {

	private String id;
	private String title;
	private String artist;
	private String back;
	private String tone;
	private String tip;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getBack() {
		return back;
	}

	public void setBack(String back) {
		this.back = back;
	}

	public void setTone(String tone) {
		this.tone = tone;
	}

	public void setTip(String tip) {
		this.tip = tip;
	}

	/**
	 * True for a line that named nothing: no number, title or artist.
	 */
	public boolean isEmpty() {
		// Only id, title and artist count; a line with nothing but a tone or tip is still empty.
		return isBlank(id) && isBlank(title) && isBlank(artist);
	}

	private static boolean isBlank(String s) {
		// trim drops spaces, tabs and other characters up to U+0020, so " \t" is blank.
		return s == null || s.trim().length() == 0;
	}
}
