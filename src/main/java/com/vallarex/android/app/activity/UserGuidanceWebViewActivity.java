/*
 * Displays an HTML string resource, whose id is passed in the intent, in a web view with a close
 * button. show starts it for result with REQUEST_CODE, and the close button returns RESULT_OK to
 * the caller. An id of 0 or a missing extra loads nothing.
 */
package com.vallarex.android.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.vallarex.android.R;
import com.vallarex.android.common.util.ContextBridge;

public class UserGuidanceWebViewActivity extends AbstractWebViewActivity {
	private static final String INTENT_EXTRA_CONTENT_RES_ID = "content";
	public static final int REQUEST_CODE = 1231235435;
	
	
	Button closeButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.userguidance_webview);
		
		// gets parameters
		int id = getIntent().getIntExtra(INTENT_EXTRA_CONTENT_RES_ID, 0);
		
		// The close button is the only path shown here that sets RESULT_OK; leaving the screen any
		// other way gives the caller the default result.
		closeButton = (Button) findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				me.setResult(Activity.RESULT_OK);
				me.finish();
			}
		});
		
		// A missing extra defaults to 0, so the web view stays blank instead of failing on an
		// invalid resource lookup.
		if (id > 0) {			
			loadData(getResources().getString(id));
		}
	}
	
	@Override
	public void onLoadingProgressChanged(int newProgress) {
		
	}
	
	//-----------------------------------------------
	// =====Static methods for calling=====================
	
	/**
	 * Show html content by web view.
	 */
	public static void show(Activity from, int resourceId) {
		showWebView(from, resourceId);		
	}	

	private static void showWebView(Activity from, int resourceId) {
		Intent intent = ContextBridge.getIntentForClass(UserGuidanceWebViewActivity.class);
		intent.putExtra(INTENT_EXTRA_CONTENT_RES_ID, resourceId);
		// The caller recognizes the result of this screen by REQUEST_CODE.
		from.startActivityForResult(intent, REQUEST_CODE);
	}	
}
