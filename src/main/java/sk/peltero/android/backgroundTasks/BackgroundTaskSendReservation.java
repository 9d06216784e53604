/*
 * Runs as a background task that posts the reservation text to
 * VerneConstants.VERNE_RESERVATION_SEND_ADDRESS. It stores both the sent text and the reply on the
 * VerneReservation screen's reservation_request and reservation_response fields, which the screen
 * reads after the task ends.
 */
package sk.peltero.android.backgroundTasks;

import sk.peltero.android.VerneReservation;
import sk.peltero.android.backgroundTask.BackgroundTask;
import sk.peltero.android.backgroundTask.backgroundTaskManager.BackgroundTaskManager;
import sk.peltero.android.debug.LogClient;
import sk.peltero.android.soap.SOAP;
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
		// The response is reset before the post, so if SOAP.post throws, the screen finds ""
		// instead of a reply left over from an earlier send.
		activity.reservation_request = reservation;
		activity.reservation_response = "";
		try {
			LogClient.log(reservation);
			activity.reservation_response = SOAP.post(VerneConstants.VERNE_RESERVATION_SEND_ADDRESS, reservation);
			LogClient.log(activity.reservation_response);
		} catch (Exception e) {
			LogClient.logException(e);
		}
	}
}
