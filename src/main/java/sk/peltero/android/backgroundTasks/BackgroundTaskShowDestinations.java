/*
 * Turns a destinations search reply into a clickable list of region rows. backgroundTaskDo parses
 * soapResponse and, for each commonregion child of the search node, inflates a header row followed
 * by one priced row per nested regiondata. Each row gets a ShowResortsListener carrying a small
 * parameters tree with a commonregion and a regiondata node. Rows are collected in a Vector and
 * published at the end, or on an early return; backgroundTaskOnProgressUpdate then appends the
 * rows not yet added to the body layout and shows an alert message when none were built.
 */
package sk.peltero.android.backgroundTasks;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Vector;

import sk.peltero.android.R;
import sk.peltero.android.backgroundTask.BackgroundTask;
import sk.peltero.android.backgroundTask.backgroundTaskManager.BackgroundTaskManager;
import sk.peltero.android.listeners.ShowResortsListener;
import sk.peltero.android.nodetree.NodeData;
import sk.peltero.android.nodetree.NodeParameter;
import sk.peltero.android.nodetree.ParseXML2NodeData;
import sk.peltero.android.nodetree.UtilsNodeData;

public class BackgroundTaskShowDestinations extends BackgroundTask {

	private Activity activity = null;

	/**
	 * Obtained from the activity in backgroundTaskDo; null until then.
	 */
	private LayoutInflater rowInflater = null;

	private LinearLayout scBody =  null;

	private String soapResponse = "", soapRequest = "";
	
	/**
	 * Rows in display order; addedViews counts how many are already in scBody, so a repeated
	 * progress update adds only new ones.
	 */
	private Vector<View> rows = null;
	
	private int addedViews = 0;
	
	/**
	 * Kept so each ShowResortsListener can be built with the same manager.
	 */
	private BackgroundTaskManager backgroundTaskManager = null;

	public BackgroundTaskShowDestinations(BackgroundTaskManager backgroundTaskManager, Activity activity, String soapRequest, String soapResponse) {
		super(backgroundTaskManager);
		this.backgroundTaskManager = backgroundTaskManager;
		this.activity = activity;
		this.soapResponse = soapResponse;
		this.soapRequest = soapRequest;
	}

	public void backgroundTaskDo() {
		/**
		 * kazdy jeden row musi mat nejakym sposobom
		 * nastaveny obsah akcie, ktora sa vykona po
		 * kliku na dany row
		 */
		rows = new Vector<View>();
		// Both are reset so a rerun rebuilds the list instead of appending to an old one.
		addedViews = 0;
		try {

			// An empty reply still publishes progress, so with zero rows the alert message is
			// shown.
			if (soapResponse.equals("")) {
				publishProgress();
				return;
			}
			
			rowInflater = (LayoutInflater)this.activity.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			// LinearLayout
			this.scBody = (LinearLayout)this.activity.findViewById(
					R.id.verne_destinations_body_table);


			UtilsNodeData searchUtils = new UtilsNodeData(null);
			searchUtils.setNode(
					ParseXML2NodeData.parseXML2NodeData(
							soapResponse));

			// v tomto prippade sa zobrazuju hierarchicky regiony
			// commonregion, regiondata
			NodeData commonRegions = searchUtils.findNode("search");

			// A reply with no search node, or one with no children, also ends with zero rows and
			// the alert.
			if (commonRegions == null) {
				this.publishProgress();
				return;
			}

			if (isCancelled()) return;

			if (commonRegions.innerNodes.size() == 0) {
				this.publishProgress();
				return;
			}
			
			// Loaded once and shared by every row; if it fails, the outer catch ends the build and
			// progress is published with whatever rows exist.
			Typeface robotoRegular = Typeface.createFromAsset(activity.getAssets(), 
					"fonts/Roboto-Regular.ttf");

			// iterujem commonRegions
			for (NodeData commonRegion : commonRegions.innerNodes) {
				NodeParameter commonRegionName = 
					commonRegion.parameters.get("rgn");
				// Children without rgn are skipped together with their nested regiondata.
				if (commonRegionName != null) {
					// commonRegion ma parameter rgn

					// vytvorim novy sablonovy RelativeLayout
					// pre kazdu commonRegion
					RelativeLayout commonRegionRow = 
						(RelativeLayout)this.rowInflater.inflate(
								R.layout.destinations_screen_common_region_row, null);
					TextView tv = 
						(TextView)commonRegionRow.findViewById(
								R.id.vrs_row_name);
					// text view robotoRegular
					tv.setTypeface(robotoRegular);
					
					
				
					tv.setText(commonRegionName.parameterValue);

					// vytvotim novy node representujuci dany rgn
					NodeData commonRegionRootNode = new NodeData(null, "parameters", "");

					// vkladam do stromu
					NodeData copyOfCommonRegion = new NodeData(null, "commonregion", "");
					copyOfCommonRegion.parameters.put("rgc", new NodeParameter(
							"rgc", 
							commonRegion.parameters.get("rgc").parameterValue, 
							""));
					copyOfCommonRegion.parameters.put("rgn", new NodeParameter(
							"rgn", 
							commonRegion.parameters.get("rgn").parameterValue, 
							""));
					// vlozim uzol do korena
					commonRegionRootNode.innerNodes.add(
							copyOfCommonRegion);

					// vkladam do stromu regiondata
					NodeData newRegionData = new NodeData(null, "regiondata", "");
					newRegionData.parameters.put("rgc", new NodeParameter(
							"rgc", 
							commonRegion.parameters.get("rgc").parameterValue, "")
					);
					newRegionData.parameters.put("rgn", new NodeParameter(
							"rgn", 
							"", "")
					);
					// vlozim regiondata do stromu
					commonRegionRootNode.innerNodes.add(newRegionData);

					// The hand-built tree is serialized and parsed again, and the listener
					// receives the parsed copy rather than these nodes.
					UtilsNodeData createCommonRegionCopy = new UtilsNodeData(
							commonRegionRootNode);
					// vypacham novy strom a tento priradim pre OnClick
					commonRegionRow.setOnClickListener(
							new ShowResortsListener(
									backgroundTaskManager,
									ParseXML2NodeData.parseXML2NodeData(
											createCommonRegionCopy.createOutputData()), 
											this.soapRequest));
					this.rows.add(commonRegionRow);

					// teraz sa iteruje cez regiondata
					for (NodeData regionData : commonRegion.innerNodes) {
						RelativeLayout regionDataTableRow =
							(RelativeLayout)this.rowInflater.inflate(
									R.layout.destinations_screen_region_row, null);
						// A regiondata missing rgn or ppc, or a layout lacking one of these views,
						// throws NullPointerException and only that row is skipped; a non-numeric
						// ppc throws NumberFormatException, which reaches the outer catch and ends
						// the whole loop.
						try {
							TextView regionDataName = 
								(TextView)regionDataTableRow.findViewById(
										R.id.destinations_screen_region_name);
							regionDataName.setText(regionData.parameters.get("rgn").parameterValue);
							regionDataName.setTypeface(robotoRegular);
							TextView priceFromText = 
								(TextView)regionDataTableRow.findViewById(
										R.id.destinations_screen_price_from_text);
							priceFromText.setTypeface(robotoRegular);
							TextView price = 
								(TextView)regionDataTableRow.findViewById(
										R.id.desctinations_screen_region_price);
							price.setTypeface(robotoRegular);
							
							double ppc = Double.parseDouble(regionData.parameters.get("ppc").parameterValue);
							// %.0f rounds to whole units, so ppc "349.6" shows " 350 €"; the
							// format follows the default locale.
							price.setText(" " + String.format("%.0f", ppc) + " €");
							
						} catch (NullPointerException e) {
							// riadok s neuplnymi datami preskocim
							continue;
						}
							
						// teraz musim vytvorit novy strom podla ktoreho
						// nech sa vytvori novy request						
						NodeData launcherNode =	new NodeData(null, "parameters", "");
						/**
						 * pridat najprv commonregion
						 */
						NodeData commonRegionCopyNode = new NodeData(null, "commonregion", "");
						// Same shape as the header's tree, but here regiondata carries the
						// region's own rgc and rgn, so the resort search targets this region.
						commonRegionCopyNode.parameters.put("rgc", new NodeParameter(
								"rgc", commonRegion.parameters.get("rgc").parameterValue, ""));
						commonRegionCopyNode.parameters.put("rgn", new NodeParameter("rgn", 
								commonRegion.parameters.get("rgn").parameterValue, ""));					
						launcherNode.innerNodes.add(commonRegionCopyNode);

						NodeData regionDataCopyNode = new NodeData(null, "regiondata", "");
						regionDataCopyNode.parameters.put("rgc", new NodeParameter(
								"rgc", regionData.parameters.get("rgc").parameterValue, ""));
						regionDataCopyNode.parameters.put("rgn", new NodeParameter("rgn", 
								regionData.parameters.get("rgn").parameterValue, ""));
						launcherNode.innerNodes.add(regionDataCopyNode);					

						UtilsNodeData createOutput =
							new UtilsNodeData(launcherNode);

						NodeData rootNode = 
							ParseXML2NodeData.parseXML2NodeData(createOutput.createOutputData());

						ShowResortsListener showResortsListener = new ShowResortsListener(this.backgroundTaskManager,
								 rootNode, this.soapRequest);						

						regionDataTableRow.setOnClickListener(showResortsListener);
						// Cancellation is checked after each row; returning skips the final
						// publishProgress.
						if (isCancelled()) {
							return;							
						} else {
							rows.add(regionDataTableRow);
						}

					}
				}
			}
		} catch (Exception e) {

		}
		// Reached after normal completion or any caught exception, so rows built before a failure
		// are still published.
		publishProgress();
	}
	
	/**
	 * Appends rows from addedViews onward, so calling it again never adds a row twice.
	 */
	public void backgroundTaskOnProgressUpdate() {
		super.backgroundTaskOnProgressUpdate();
		
		// The alert is only ever made visible here, never hidden again.
		if (this.rows.size() == 0) {
			TextView alertMessage = (TextView)this.activity.findViewById(
					R.id.destinations_screen_alert_message);
			if (alertMessage != null) alertMessage.setVisibility(View.VISIBLE);
		}
		
		while (this.addedViews < this.rows.size()) {
			try {
				// A failed addView is ignored, but addedViews still advances, so that row is not
				// retried.
				this.scBody.addView(rows.get(this.addedViews));
			} catch (Exception e) {

			}
			this.addedViews++;
		}
	}

}
