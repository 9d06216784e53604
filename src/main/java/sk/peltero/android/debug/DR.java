/*
 * Static switches for message and exception logging, plus a server setting.
 */
package sk.peltero.android.debug;

public class DR {
	public static String serverIP = "192.168.0.100";
	public static boolean logMessages = false;
	public static boolean logExceptions = false;
	public static boolean logUncaughtExceptions = false;
}
