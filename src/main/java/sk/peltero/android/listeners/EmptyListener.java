/*
 * Click listener whose onClick ignores every click it receives.
 */
package sk.peltero.android.listeners;

import android.view.View;

public class EmptyListener implements View.OnClickListener{

	public EmptyListener(){
		
	}
	@Override
	public void onClick(View v) {
	}

}
