/*
 * Sends debug text over HTTP to a log server on PORT. The static log and logException methods are
 * gated by DR flags and use DR.serverIP, while an installed instance gates crashes by
 * DR.logUncaughtExceptions and uses the serverIP it was built with. Every send runs on a new
 * thread of its own, so callers never wait on the network; the crash path is the exception, since
 * it joins the sender before passing the crash on.
 */
package sk.peltero.android.debug;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Debug log: sends messages, caught exceptions and uncaught crashes to the log server at
 * DR.serverIP, each only while its DR flag is on. As the default uncaught exception handler it
 * hands every crash on to the handler it replaced, so the app still ends as before.
 */
public class LogClient implements Thread.UncaughtExceptionHandler {
	//port of the log server
	public static final int PORT = 8765;
	//how long a send may take, in milliseconds
	private static final int TIMEOUT = 3000;

	private String serverIP = null;
	private Thread.UncaughtExceptionHandler defaultHandler = null;

	public LogClient(String serverIP) {
		this.serverIP = serverIP;
		// Every screen installs a new LogClient; the platform's handler is kept, not the previous
		// LogClient, so a crash is sent once.
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (current instanceof LogClient) {
			current = ((LogClient) current).defaultHandler;
		}
		this.defaultHandler = current;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		if (DR.logUncaughtExceptions) {
			// waits for the send, since the handler below ends the app
			Thread sender = send(serverIP, "uncaught exception in " + thread.getName() + ": " + stackTrace(ex));
			try {
				// join waits at most TIMEOUT, 3000 ms, and an interrupt is ignored so that the
				// crash still reaches the handler below.
				sender.join(TIMEOUT);
			} catch (InterruptedException e) {
			}
		}
		// This is null when no default handler existed before the first LogClient; the crash is
		// then only logged.
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}

	public static void log(String message) {
		if (DR.logMessages) {
			send(DR.serverIP, message);
		}
	}

	public static void logException(Exception e) {
		if (DR.logExceptions) {
			send(DR.serverIP, "exception: " + stackTrace(e));
		}
	}

	private static String stackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * Posts the text off the calling thread, which may be the UI thread. A failed send is dropped.
	 */
	private static Thread send(final String serverIP, final String text) {
		Thread sender = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					connection = (HttpURLConnection) new URL("http://" + serverIP + ":" + PORT + "/log").openConnection();
					connection.setConnectTimeout(TIMEOUT);
					connection.setReadTimeout(TIMEOUT);
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
					OutputStream os = connection.getOutputStream();
					// String.valueOf turns a null message into the text "null" instead of failing.
					os.write(String.valueOf(text).getBytes("UTF-8"));
					os.close();
					// Reading the status waits until the server has taken the request before
					// disconnecting; the code itself is not used.
					connection.getResponseCode();
				} catch (Exception e) {
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		});
		sender.start();
		return sender;
	}
}
