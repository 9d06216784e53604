/*
 * Full-screen intro with no title bar. Tapping either the background image or the text button
 * opens VerneSearch through one shared click listener.
 */
package sk.peltero.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import sk.peltero.android.ui.UI;

public class VerneIntro extends Activity {
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FEATURE_NO_TITLE has to be requested before setContentView to take effect.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_verne_intro_screen);	
		
		Typeface robotoMedium = Typeface.createFromAsset(getAssets(),"fonts/Roboto-Medium.ttf");
		UI ui = new UI(this);
		ui.tv(R.id.verne_intro_text_button, robotoMedium);
	        
		View.OnClickListener displaySearchScreenListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					// No flags are set, so each tap starts VerneSearch with the default launch
					// behaviour, unlike the REORDER_TO_FRONT used by the search buttons on the
					// other screens.
					Intent intent = new Intent(getApplicationContext(), VerneSearch.class);
					startActivity(intent);
			}
		};			
		ImageView iv = (ImageView)findViewById(R.id.verne_intro_background);
		if (iv != null) {
			iv.setOnClickListener(displaySearchScreenListener);
	    }		
		TextView tvIntroButton = (TextView) findViewById(R.id.verne_intro_text_button);
	    tvIntroButton.setOnClickListener(displaySearchScreenListener);		               
	}

}//class
