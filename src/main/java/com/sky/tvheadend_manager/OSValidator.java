package com.sky.tvheadend_manager;

/**
 * Tells the operating system from the os.name property.
 */
public class OSValidator {

	private static final String OS = System.getProperty("os.name").toLowerCase();

	public static boolean isWindows() {
		return OS.contains("win");
	}

	public static boolean isUnix() {
		return OS.contains("nix") || OS.contains("nux") || OS.contains("aix");
	}
}
