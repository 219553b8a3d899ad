/*
 * Lets content ask the host to show the search button, bar or back button.
 */
package org.ixnolio.karaokee.interfaces;

public interface InterfaceManipulationsListener {

	void showSearchButton(boolean show);

	void showBar();
	
	void showBackButton();

}
