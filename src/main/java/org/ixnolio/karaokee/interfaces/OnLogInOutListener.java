package org.ixnolio.karaokee.interfaces;

public interface OnLogInOutListener {

	/**
	 * Reports whether the user is new and whether to remember them.
	 */
	public void onLogin(boolean newUser, boolean rememberMe);

	public void onLogout();

}
