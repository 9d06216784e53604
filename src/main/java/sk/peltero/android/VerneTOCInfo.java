/*
 * Shows terms text taken from an XML response passed in the response extra, with a panel that
 * switches between the Slovak text and the German one. Both text nodes are looked up once in
 * onCreate and kept in fields. The panel's click listener swaps the displayed HTML, hides or shows
 * the original-text label and changes the warning message, using translated to record which text
 * is on screen.
 */
package sk.peltero.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import sk.peltero.android.debug.DR;
import sk.peltero.android.debug.LogClient;
import sk.peltero.android.nodetree.NodeData;
import sk.peltero.android.nodetree.NodeParameter;
import sk.peltero.android.nodetree.ParseXML2NodeData;
import sk.peltero.android.nodetree.UtilsNodeData;

public class VerneTOCInfo extends Activity
{
	private String response = "";

	private NodeData tocInfoTextNodeSK = null;
	private NodeData tocInfoTextNodeDE = null;

	/**
	 * True while the Slovak or fallback text is shown; it starts true because onCreate displays
	 * that text first.
	 */
	private boolean translated = true;

	private TextView tocInfo = null;
	private TextView translateWarningMessage = null;
	private TextView originalTOC = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		// EXCEPTIONS
		Thread.setDefaultUncaughtExceptionHandler(new LogClient(DR.serverIP));
		// LAYOUT
		setContentView(R.layout.layout_verne_toc_info_screen);

		if (customTitleSupported)
		{
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_verne_titlebar);
		}
		// EXTRAS
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			// A missing response becomes an empty string before it is parsed below.
			response = (extras.getString("response") != null) ? extras.getString("response") : "";
		}

		// BUTTONS
		Button searchButton = (Button) findViewById(R.id.titlebar_verne_search_button);

		searchButton.setVisibility(View.VISIBLE);
		searchButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					Intent intent = new Intent(VerneTOCInfo.this, VerneSearch.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				} catch (Exception ex)
				{
					Intent intent = new Intent(VerneTOCInfo.this, VerneSearch.class);
					startActivity(intent);
				}
			}
		});

		Typeface robotoRegular = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
		TextView title = (TextView) findViewById(R.id.verne_titlebar_text);

		if (title != null)
		{
			title.setText(getResources().getString(R.string.toc_info));
			title.setTypeface(robotoRegular);
		}

		tocInfo = (TextView) findViewById(R.id.verne_toc_info_text);

		// Parsing happens only when the text view exists; otherwise both nodes stay null, and a
		// tap on the panel returns early because the German node is null.
		if (tocInfo != null)
		{
			tocInfo.setTypeface(robotoRegular);

			NodeData responseNode = ParseXML2NodeData.parseXML2NodeData(response);
			UtilsNodeData findTextNode = new UtilsNodeData(responseNode);

			// Each lookup matches a text node whose lang parameter is sk or de.
			tocInfoTextNodeSK = findTextNode.findNode("text", new NodeParameter("lang", "sk", ""));
			tocInfoTextNodeDE = findTextNode.findNode("text", new NodeParameter("lang", "de", ""));

			// fall back to any text node when there is no Slovak one
			if (tocInfoTextNodeSK == null)
			{
				tocInfoTextNodeSK = findTextNode.findNode("text");
			}

			if (tocInfoTextNodeSK != null)
			{
				// Html.fromHtml renders the node's markup as styled text rather than raw tags.
				tocInfo.setText(Html.fromHtml(tocInfoTextNodeSK.nodeData));
			}
		}

		translateWarningMessage = (TextView) findViewById(R.id.verne_toc_translate_warning_message);
		originalTOC = (TextView) findViewById(R.id.verne_toc_original);

		// switch between the translated and the original text
		LinearLayout warningPanel = (LinearLayout) findViewById(R.id.verne_toc_automatic_translate_warning);
		if (warningPanel != null) warningPanel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (translated)
				{
					// With no German node, the tap is ignored and the state stays translated.
					if (tocInfoTextNodeDE == null) return;

					tocInfo.setText(Html.fromHtml(tocInfoTextNodeDE.nodeData));

					if (originalTOC != null) originalTOC.setVisibility(View.GONE);
					if (translateWarningMessage != null) translateWarningMessage.setText(getResources().getString(R.string.back_to_translated_text));
					translated = false;
				} else
				{
					// Reached only after the German text was shown; it restores the text found in
					// onCreate, the original label and the warning message.
					tocInfo.setText(Html.fromHtml(tocInfoTextNodeSK.nodeData));

					if (originalTOC != null) originalTOC.setVisibility(View.VISIBLE);
					if (translateWarningMessage != null) translateWarningMessage.setText(getResources().getString(R.string.verne_toc_translate_warning_message));
					translated = true;
				}
			}
		});
	}

	@Override
	public void onStart()
	{
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
}
