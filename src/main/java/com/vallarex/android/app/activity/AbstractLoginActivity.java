/*
 * Base for login screens: a subclass calls goHomePage after login, which runs the subclass's
 * destroy hook, shows the given toast, closes this activity and opens the dashboard with
 * clear-top. Returning from the user-guidance screen takes the same path and reuses the toast text
 * stored last.
 */
package com.vallarex.android.app.activity;

import android.content.Intent;
import android.widget.Toast;

import com.vallarex.android.app.control.base.MyNormalActivity;
import com.vallarex.android.common.util.ContextBridge;
import com.vallarex.android.common.util.UIHelper;

public abstract class AbstractLoginActivity extends MyNormalActivity {
	
	
	

	private String toastMessage;

	private void _goHomePage() {
		destroy();
		UIHelper.showToast(me, toastMessage, Toast.LENGTH_LONG);
		UIHelper.dismissProgressDialog();
		this.finish();//finish myself
		// A short pause between finishing this screen and starting the dashboard.
		try{Thread.sleep(100);}catch(InterruptedException e){};
		Intent i = ContextBridge.getIntentForClass(DashboardActivity.class); 
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);//go home page
	}
	protected void goHomePage(String toastMessage){
		this.toastMessage = toastMessage;
		_goHomePage();
	}
	
	protected abstract void destroy();
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch(requestCode) {
		// Other request codes are ignored, and super.onActivityResult is not called.
		case UserGuidanceWebViewActivity.REQUEST_CODE: 
			this._goHomePage();
			break;
		}
		
	}
	
	

}
