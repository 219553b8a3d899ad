package org.ixnolio.karaokee.interfaces;

public interface OnLogInOutListener {

	/**
	 * Reports whether the socket is still open and whether the player accepted the password.
	 */
	public void onLogin(boolean socketOpen, boolean success);

	public void onLogout();

}
