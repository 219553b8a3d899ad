/*
 * Fills the list once, when the activity is created, with the playlist names the shared database
 * returns, and then tells the activity by class name that this screen is set. The activity must
 * implement FragmentSetListener, or the cast throws.
 */
package org.ixnolio.karaokee.fragments;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.ixnolio.karaokee.Karaokee;
import org.ixnolio.karaokee.interfaces.FragmentSetListener;
import org.ixnolio.karaokee.interfaces.OnPlayListSelectedListener;

/**
 * The "change playlist" screen: lists the playlists of the songs database; a tap hands the chosen
 * name to the listener.
 */
public class PlayListsFragment extends ListFragment {

	private OnPlayListSelectedListener listener;

	public void setOnPlayListSelectedListener(OnPlayListSelectedListener listener) {
		this.listener = listener;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter is built from a one-time read, so playlists that change later do not show
		// until the fragment is created again.
		setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
				Karaokee.getSongsDbHelper().getListsList()));
		((FragmentSetListener) getActivity()).onFragmentSet(getClass().getCanonicalName());
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Each item is one of the strings from getListsList, so the cast holds. The listener must
		// be set before the first tap.
		listener.onPlayListSelected((String) l.getItemAtPosition(position));
	}
}
