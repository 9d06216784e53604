/*
 * On click, starts the VerneReservation activity. The extras carry the stored SOAP request and
 * response, the hotel data string, and the offer parameters turned into output data by
 * UtilsNodeData.
 */
package sk.peltero.android.listeners;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import sk.peltero.android.VerneReservation;
import sk.peltero.android.nodetree.NodeData;
import sk.peltero.android.nodetree.UtilsNodeData;

public class ShowReservationListener implements View.OnClickListener {

	private String soapRequest = "";
	private String soapResponse = "";
	private NodeData parameters = null;
	private Context context = null;
	private String hotelDataNode = null;

	@Override
	public void onClick(View v) {
		// With null parameters the click does nothing. Otherwise context must be non-null for the
		// Intent and startActivity calls.
		if (parameters != null) {

			UtilsNodeData parseParameters = new UtilsNodeData(parameters);

			Intent intent = new Intent(context, VerneReservation.class);
			intent.putExtra("request", soapRequest);
			intent.putExtra("response", soapResponse);
			// Conversion happens on each click, so it reflects the parameters node as it is at
			// that moment.
			intent.putExtra("commonoffer", parseParameters.createOutputData());
			intent.putExtra("hoteldata", hotelDataNode);

			context.startActivity(intent);
		}

	}

	public ShowReservationListener(String soapRequest, String soapResponse,
			NodeData parameters, Context context, String hotelDataNode) {
		this.soapRequest = soapRequest;
		this.soapResponse = soapResponse;
		this.parameters = parameters;
		this.context = context;
		this.hotelDataNode = hotelDataNode;
	}

}
