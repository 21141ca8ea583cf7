package com.sky.tvheadend_manager;

/**
 * The content of tvheadend.conf: the tvheadend folder and the server address.
 */
public class Settings {
	String folder;
	String server;

	public String getFolder() {
		return folder;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}
}
