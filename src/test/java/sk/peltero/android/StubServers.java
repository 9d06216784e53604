package sk.peltero.android;

import java.io.File;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

import tourserver.TourServer;

/**
 * Surefire's run listener: starts the replacement servers in stubs/ on the port that
 * http.proxyPort names before the tests and stops them after.
 */
public class StubServers extends RunListener {
	private TourServer server;

	@Override
	public void testRunStarted(Description description) throws Exception {
		server = new TourServer(new File("stubs/server"));
		server.start(Integer.parseInt(System.getProperty("http.proxyPort")));
	}

	@Override
	public void testRunFinished(Result result) {
		server.stop();
	}
}
