/*
 * Binds each queued Song to a row inflated from the layout resource given to the constructor, and
 * reuses the recycled row the list passes in when there is one.
 */
package org.ixnolio.karaokee.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.ixnolio.karaokee.R;
import org.ixnolio.karaokee.models.Song;

/**
 * Rows of the player's queue: each song's number, title, artist and backing mark.
 */
public class PlayListAdapter extends ArrayAdapter<Song> {

	/**
	 * The layout and inflater are kept from construction, because getView inflates every new row
	 * from them.
	 */
	private int resource;
	private LayoutInflater inflater;

	public PlayListAdapter(Context context, int resource, List<Song> songs) {
		super(context, resource, songs);
		this.resource = resource;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// attachToRoot is false because the ListView adds the returned row to itself.
			convertView = inflater.inflate(resource, parent, false);
		}
		// Every call sets all four texts, and the mark is set to an empty string when there is
		// none, so a recycled row never keeps the previous song's text. A back of null, "0" or
		// anything other than "1" leaves the mark empty.
		Song song = getItem(position);
		((TextView) convertView.findViewById(R.id.id)).setText(song.getId());
		((TextView) convertView.findViewById(R.id.title)).setText(song.getTitle());
		((TextView) convertView.findViewById(R.id.artist)).setText(song.getArtist());
		((TextView) convertView.findViewById(R.id.back))
				.setText("1".equals(song.getBack()) ? getContext().getString(R.string.b) : "");
		return convertView;
	}
}
