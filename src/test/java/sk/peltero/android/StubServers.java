/*
 * The server reads its data files in the constructor, before binding the port, so a missing or
 * unreadable file fails the run even when another instance already holds the port.
 */
package sk.peltero.android;

import java.io.File;
import java.net.BindException;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

import tourserver.TourServer;

/**
 * Surefire's run listener: starts the replacement servers in stubs/ on the port that
 * http.proxyPort names before the tests and stops them after. When they already run there,
 * started alone, the tests use those.
 */
public class StubServers extends RunListener {
	/**
	 * Set only when this listener bound the port itself; it stays null after a BindException, so
	 * testRunFinished never stops a server started elsewhere.
	 */
	private TourServer server;

	@Override
	public void testRunStarted(Description description) throws Exception {
		TourServer servers = new TourServer(new File("stubs/server"));
		try {
			servers.start(Integer.parseInt(System.getProperty("http.proxyPort")));
			server = servers;
		} catch (BindException e) {
			System.out.println("using the replacement servers already running on port " + System.getProperty("http.proxyPort"));
		}
	}

	@Override
	public void testRunFinished(Result result) {
		if (server != null) {
			server.stop();
		}
	}
}
