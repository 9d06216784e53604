package sk.peltero.android.backgroundTasks;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import sk.peltero.android.VerneReservation;
import sk.peltero.android.backgroundTask.BackgroundTask;
import sk.peltero.android.backgroundTask.backgroundTaskManager.BackgroundTaskManager;
import sk.peltero.android.debug.LogClient;
import sk.peltero.android.utils.VerneConstants;

/**
 * Posts the reservation document to the agency and hands the sent document and the agency's
 * reply to the reservation screen, which opens the confirmation when this task ends.
 */
public class BackgroundTaskSendReservation extends BackgroundTask {
	private String reservation = "";
	private VerneReservation activity = null;

	public BackgroundTaskSendReservation(BackgroundTaskManager backgroundTaskManager, String reservation, VerneReservation activity) {
		super(backgroundTaskManager);
		this.reservation = reservation;
		this.activity = activity;
	}

	@Override
	public void backgroundTaskDo() {
		activity.reservation_request = reservation;
		activity.reservation_response = "";
		HttpURLConnection connection = null;
		try {
			LogClient.log(reservation);
			connection = (HttpURLConnection) new URL(VerneConstants.VERNE_RESERVATION_SEND_ADDRESS).openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
			OutputStream os = connection.getOutputStream();
			os.write(reservation.getBytes("UTF-8"));
			os.close();

			InputStream is = connection.getInputStream();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] data = new byte[8192];
			int nRead;
			while ((nRead = is.read(data, 0, data.length)) != -1) {
				buffer.write(data, 0, nRead);
			}
			is.close();
			activity.reservation_response = new String(buffer.toByteArray(), "UTF-8");
			LogClient.log(activity.reservation_response);
		} catch (Exception e) {
			LogClient.logException(e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
