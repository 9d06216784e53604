/*
 * Downloads the hotel image and the operator image named in a hotel detail node, then shows both
 * on the detail screen. backgroundTaskDo fetches the two bitmaps into fields, and
 * backgroundTaskOnPost, which must run after it, hands them to their image views through UI.
 */
package sk.peltero.android.backgroundTasks;

import android.app.Activity;
import android.graphics.Bitmap;

import sk.peltero.android.R;
import sk.peltero.android.backgroundTask.BackgroundTask;
import sk.peltero.android.backgroundTask.backgroundTaskManager.BackgroundTaskManager;
import sk.peltero.android.nodetree.NodeData;
import sk.peltero.android.ui.UI;
import sk.peltero.android.utils.DownloadImage;

public class BackgroundTaskShowHotelDetail extends BackgroundTask {
	
	private Activity activity = null;
	
	private NodeData hotelDataDetail = null;
	/**
	 * Both bitmaps stay null until backgroundTaskDo has run and are read only in
	 * backgroundTaskOnPost.
	 */
	private Bitmap hotelImage = null;
	private Bitmap operatorImage = null;

	public BackgroundTaskShowHotelDetail(BackgroundTaskManager backgroundTaskManager, Activity activity, NodeData hotelDataDetail) {
		super(backgroundTaskManager);
		this.activity = activity;
		this.hotelDataDetail = hotelDataDetail;
	}
	
	public void backgroundTaskDo() {
		/**
		 * uchvatavam obrazky
		 */
		final DownloadImage di = new DownloadImage();
		hotelImage = di.downloadImage(UI.npv(hotelDataDetail, "image"));
		operatorImage = di.downloadImage(UI.npv(hotelDataDetail, "operator"));
	}
	
	protected void backgroundTaskOnPost() {
		super.backgroundTaskOnPost();
		UI ui = new UI(activity);
		/**
		 * nastavim bitmapy 
		 */
		
		ui.iv(R.id.verne_detail_hotel_image, hotelImage);
		ui.iv(R.id.verne_detail_operator_icon, operatorImage);
	}

}
