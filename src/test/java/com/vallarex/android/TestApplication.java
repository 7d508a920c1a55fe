package com.vallarex.android;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The app's own Application, with the media info of its sound registered first, so that
 * MediaPlayer.create finds it on Robolectric as on a device (robolectric.properties names it).
 */
public class TestApplication extends com.vallarex.android.app.Application {
	@Override
	public void onCreate() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + getPackageName() + "/" + R.raw.sound),
				new ShadowMediaPlayer.MediaInfo(200, 0));
		super.onCreate();
	}
}
