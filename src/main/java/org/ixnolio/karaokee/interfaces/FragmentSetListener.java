/*
 * Tells the host which fragment was set; OptionsFragment passes its class name.
 */
package org.ixnolio.karaokee.interfaces;

public interface FragmentSetListener {
	void onFragmentSet(String key);
}
