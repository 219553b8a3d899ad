/*
 * Receives an Options object once it has been obtained.
 */
package org.ixnolio.karaokee.interfaces;

import org.ixnolio.karaokee.models.Options;

public interface OnOptionsGetListener {

	void onOptionsGet(Options options);

}
