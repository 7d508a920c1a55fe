/*
 * Lists the Activity methods the shared base classes rely on, plus the callbacks MyActivityAPIs
 * calls: loading state, errors, and data changes by numeric index and by API value.
 */
package com.vallarex.android.app.control.base;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;

import com.vallarex.android.common.data.API;

public interface MyActivity {

	  void runOnUiThread(Runnable r) ;
	  void startActivity(Intent intent) ;
	  Activity getParent();
	  Object getSystemService(String name);
	  boolean isFinishing();
	  String getString(int strId);
	  View findViewById(int id);
	  Resources getResources();
	  Intent getIntent();
	  
	  boolean isLoading();
	  void onError(Exception e) ;
	  void onLoadingChanged();
	  void onDataChanged(int t, Object objectOrList);
	  void onDataChanged(API t, Object objectOrList) ;

}
