/*
 * Detects phone shakes through the legacy accelerometer listener API and posts each shake to the
 * server, with the latest location and a speed value, then plays a sound and shows the reply as a
 * toast. startShakeDetection and stopShakeDetection register and unregister this listener, and
 * release frees the media player. Readings are taken at most every 100 ms. A shake fires when the
 * computed speed passes a threshold and more than a second has passed since the last one. The
 * last-shake time and the in-flight flag are static, so all instances share them.
 */
package com.vallarex.android.app.control;

import android.app.Activity;
import android.content.Context;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;

import com.vallarex.android.Preferences;
import com.vallarex.android.R;
import com.vallarex.android.common.data.OperationResult;
import com.vallarex.android.common.util.Callback;
import com.vallarex.android.common.util.UIHelper;

import java.util.HashMap;
import java.util.Map;

public class ShakeAndGetMoneyComponent implements SensorListener {

	/**
	 * Compared with the speed computed in onSensorChanged, in the same units.
	 */
	private static final int SHAKE_THRESHOLD = 1400;

	private static final int SHAKE_MIN_PADDING = 1000;

	/**
	 * -1 marks that no sample has been taken yet, so the first reading only records a baseline.
	 */
	private long lastUpdate = -1;

	private float x, y, z;

	private float last_x, last_y, last_z;

	private static long lastShake = -1;

	/**
	 * Set while a shake request is in flight so later shakes are dropped. It is cleared in both
	 * callback branches.
	 */
	protected static boolean shaking = false;

	private Activity activity;
	
	MediaPlayer mp;
	
	public ShakeAndGetMoneyComponent(Activity activity) {
		this.activity = activity;
		
		mp = MediaPlayer.create(this.activity, R.raw.sound);
	}

	public void stopShakeDetection() {
		((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
	}

	public void startShakeDetection() {
		((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).registerListener(this,
				SensorManager.SENSOR_ACCELEROMETER, SensorManager.SENSOR_DELAY_GAME);
	}
	
	public void release()
	{
		if(mp != null)
		{
			mp.release();
		}
	}

	public void onAccuracyChanged(int sensor, int accuracy) {

	}

	public void onSensorChanged(int sensor, float[] values) {
		if (sensor != SensorManager.SENSOR_ACCELEROMETER) {
			return;
		}

		long curTime = System.currentTimeMillis();

		// only allow one update every 100ms.
		if ((curTime - lastUpdate) > 100) {
			// Always greater than 100 here, so the division below never divides by zero.
			long diffTime = (curTime - lastUpdate);

			x = values[SensorManager.DATA_X];
			y = values[SensorManager.DATA_Y];
			z = values[SensorManager.DATA_Z];

			if (lastUpdate != -1) {

				// Uses the change in the sum of the three axes, scaled per 10000 ms. For example,
				// a change of 15 over 101 ms gives about 1485, which passes the threshold, while
				// the same change over 125 ms gives 1200, which does not.
				float speed = Math.abs(x + y + z - last_x - last_y - last_z)
						/ diffTime * 10000;
				if (speed > SHAKE_THRESHOLD
						&& (curTime - lastShake) > SHAKE_MIN_PADDING) {
					// The shake time is recorded before onShake runs, so a shake ignored because a
					// request is in flight still starts the one-second gap.
					lastShake = curTime;

					this.onShake(speed);
				}
			}

			// The baseline is updated on every accepted sample, whether or not it counted as a
			// shake.
			lastUpdate = curTime;

			last_x = x;
			last_y = y;
			last_z = z;
		}

	}

	protected void onShake(double speed) {
		if (shaking) {
			return;
		}

		shaking = true;

		Map<String, Object> params = new HashMap<String, Object>();
		// AppUI adds the latest known location to the request parameters.
		AppUI.putLatestLocationToParams(params);
		params.put("speed", speed);

		AppUI.postAndReturnResult(activity, "/shake", params,
				new Callback<OperationResult>() {
					@Override
					public void onCallback(OperationResult result, Exception e) {
						if (result != null) {
							// The flag is cleared first, so it is already reset whatever the sound
							// and toast calls do afterwards.
							shaking = false;
							
							try
							{
								// The sound plays only when enabled in preferences. An
								// IllegalStateException from the player is swallowed so the toast
								// still shows.
								if(Preferences.isSoundEnabled())
								{
									mp.start();
								}								
							}
							catch(IllegalStateException e1){}								
							

							UIHelper.showToast(activity,
									result.getDetailedMessage());
						} else {
							shaking = false;

							AppUI.showError(activity, e);
						}
					}
				});
	}

}
