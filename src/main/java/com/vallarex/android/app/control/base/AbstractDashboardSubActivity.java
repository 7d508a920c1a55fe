/*
 * Base for list screens hosted as tabs inside a TabActivity. It takes the parent's TabHost so a
 * sub-screen can switch tabs by tag. It routes the back key, the options menu and activity results
 * through public static helpers. The helpers take any DashboardSubActivity and cast it to
 * Activity, so screens with another base class can reuse the same behaviour. A shake component can
 * be attached and read back.
 */
package com.vallarex.android.app.control.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.TabHost;

import com.vallarex.android.Preferences;
import com.vallarex.android.R;
import com.vallarex.android.app.Application;
import com.vallarex.android.app.activity.SettingsActivity;
import com.vallarex.android.app.control.ShakeAndGetMoneyComponent;
import com.vallarex.android.common.util.ContextBridge;

/**
 * 所有Tab子页面的父类
 */
public abstract class AbstractDashboardSubActivity extends
		LoadableListActivityWithViewAndHeader implements DashboardSubActivity {
	protected TabHost tabHost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getParent must be a TabActivity; the cast fails if this screen is started outside a tab
		// host.
		this.tabHost = ((TabActivity) getParent()).getTabHost();
	}

	@Override
	protected void onDestroy() {
		tabHost = null;
		super.onDestroy();
	}

	public void gotoTab(String tag) {
		this.tabHost.setCurrentTabByTag(tag);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed by the quit dialog, so super only sees other keys.
		return implementationOnKeyDown(this, keyCode, event)
				|| super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return implementationOnOptionsItemSelected(this, item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		implementationOnActivityResult(this, requestCode, resultCode, data);
	}

	public static boolean implementationOnKeyDown(final DashboardSubActivity activity, int keyCode, KeyEvent event) {
		final Activity me = (Activity) activity;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Confirming finishes the activity passed in; the dialog's key listener swallows back
			// presses, so the dialog closes only through its buttons.
			new AlertDialog.Builder(me).setIcon(
					android.R.drawable.ic_dialog_alert).setTitle(
					R.string.app_name).setMessage(R.string.ConfirmQuitQuationMark).setPositiveButton(
					R.string.Confirm,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							me.finish();
						}
					}).setNegativeButton(R.string.Cancel, null).setOnKeyListener(
					new DialogInterface.OnKeyListener() {

						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							return keyCode == KeyEvent.KEYCODE_BACK;
						}
					}).show();
			return true;
		}
		return false;
	}

	public static boolean implementationOnOptionsItemSelected(DashboardSubActivity activity, MenuItem item) {
		// Only the setting item starts the settings screen, with request code 0; its result comes
		// back through implementationOnActivityResult.
		if (item.getItemId() == R.id.setting) {
			Intent intent = ContextBridge.getIntentForClass(SettingsActivity.class);
			((Activity) activity).startActivityForResult(intent, 0);
		}
        return true;
	}

	public static void implementationOnActivityResult(DashboardSubActivity activity, int requestCode, int resultCode, Intent data) {
		// 100: 设置页面已登出
		if(resultCode==100){
			// The flag is raised before the stored sign-in is cleared and the app is restarted
			// with this activity as context.
			Application.IsSigningOut=true;
			Preferences.signout();
			Application.restart((Activity) activity, "成功登出，程序想重新启动一下。 :D");
		}
	}

	ShakeAndGetMoneyComponent shake;
	/**
	 * 返回摇一摇组件
	 */
	public ShakeAndGetMoneyComponent getShakeComponent() {
		return shake;
	}


	public void setShakeComponent(ShakeAndGetMoneyComponent shake) {
		this.shake = shake;
	}
}
