package org.ixnolio.karaokee.models;

/**
 * Address of a player: its IP and port, and a password that may be null.
 */
public class ConnectData {

	private String ip;
	private int port;
	/**
	 * Set only through the three-argument constructor.
	 */
	private String password;

	/**
	 * Leaves ip and password null and port 0.
	 */
	public ConnectData() {
	}

	public ConnectData(String ip, int port, String password) {
		this.ip = ip;
		this.port = port;
		this.password = password;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
}
