/*
 * Downloads a list of image URLs, wraps each bitmap in a centered ImageView and adds those views
 * to a VerneViewFlipper. backgroundTaskDo only builds the views and queues them in views, calling
 * publishProgress after each one. backgroundTaskOnProgressUpdate attaches everything queued since
 * the last update, using showedImages to mark how far it has got.
 */
package sk.peltero.android.backgroundTasks;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Vector;

import sk.peltero.android.backgroundTask.BackgroundTask;
import sk.peltero.android.backgroundTask.backgroundTaskManager.BackgroundTaskManager;
import sk.peltero.android.nodetree.NodeData;
import sk.peltero.android.ui.VerneViewFlipper;
import sk.peltero.android.utils.DownloadImage;

public class BackgroundTaskHotelImage extends BackgroundTask {
	private Vector<NodeData> urls=null;
	private Bitmap image=null;
	private Vector<View> views=null;
	private VerneViewFlipper imageLayout=null;
	private int showedImages=0;
	private int sequence=-1;
	
	public BackgroundTaskHotelImage(BackgroundTaskManager backgroundTaskManager, Vector<NodeData> urls, VerneViewFlipper imageLayout) {
		super(backgroundTaskManager);
		
		this.urls=urls;
		this.imageLayout=imageLayout;
		this.views=new Vector<View>();
	}
	
	@Override
	public void backgroundTaskDo() {
		showedImages=0;
		try{
			DownloadImage di;
			di = new DownloadImage();
			// Entries with a size below 320 are skipped. An entry whose seq equals the last kept
			// seq is skipped too, so seq values 1, 1, 2 keep the first and third entries. Entries
			// without a size are downloaded unconditionally, and a non-numeric size or seq throws
			// and ends the loop.
			for(NodeData url:urls){
				if(url.parameters.get("size")!=null){
					if(Integer.parseInt(url.parameters.get("size").parameterValue)<320){					
						continue;
					}					
					if(url.parameters.containsKey("seq")){
						int imageSequence=Integer.parseInt(url.parameters.get("seq").parameterValue);
						if(imageSequence==this.sequence)
							continue;						
						else
							this.sequence=imageSequence;
					}					
				}
				image = di.downloadImage(url.nodeData);
				if(image!=null){
					ImageView imgView = new ImageView(imageLayout.getContext());
					imgView.setImageBitmap(image);
					FrameLayout.LayoutParams lop = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT,
							FrameLayout.LayoutParams.WRAP_CONTENT,
							Gravity.CENTER);
					
					imgView.setLayoutParams(lop);
					views.add(imgView);
					publishProgress();
				}
			}
		}
		catch (Exception e) {
		}
		// A final update, so that views queued before an exception still get attached.
		publishProgress();
	}
	
	@Override
	public void backgroundTaskOnProgressUpdate() {
		super.backgroundTaskOnProgressUpdate();
		try{
			// Walks from showedImages to the end of views, so each queued view is added exactly
			// once however many publishProgress calls came before this update.
			while(showedImages<views.size()){
				imageLayout.addView(views.get(showedImages));
				showedImages++;
			}
		}catch(Exception e){
			
		}
	}
}
