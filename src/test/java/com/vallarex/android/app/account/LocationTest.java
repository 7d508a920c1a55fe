/*
 * Exercises the app's location code on Robolectric's system services. A GPS fix given through
 * TestSupport.giveFix reaches the callback set on Application.current and ends the search. With
 * both providers off, the check-in tab offers to open the location settings.
 * LocationHelper.updateLocation, set off by a signal-strength change, locates from the GSM cell
 * and a scanned Wi-Fi access point whose position was given to the server with putTower.
 */
package com.vallarex.android.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.vallarex.android.TestSupport;
import com.vallarex.android.app.Application;
import com.vallarex.android.app.activity.DashboardActivity;
import com.vallarex.android.common.util.Callback;
import com.vallarex.android.common.util.loc.LocationHelper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowScanResult;

import standin.StandInServer;

/**
 * The location search on Robolectric's location manager, the location service asked with the
 * cell and Wi-Fi data, and the check-in tab without providers.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

	@Test
	public void accurateEnoughFixFromTheLocationManagerIsDelivered() {
		LocationManager manager = locationManager();
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		final Location[] delivered = new Location[1];
		// The callback writes into a one-element array, since a lambda can only capture
		// effectively final locals.
		Callback<Location> callback = (location, error) -> delivered[0] = location;
		Application.current.setLocationCallback(callback);
		Application.current.startGetAccurateEnoughLocation(true);

		TestSupport.giveFix(31.2304, 121.4737);
		// The fix is delivered through the main looper, so await runs it until the callback has
		// fired.
		TestSupport.await("the fix", () -> delivered[0] != null);
		assertEquals(31.2304, delivered[0].getLatitude(), 1e-9);
		assertEquals(121.4737, delivered[0].getLongitude(), 1e-9);
		// Once a fix of 30 m accuracy has been delivered, the application must report that it is
		// no longer getting a location.
		assertFalse(Application.current.isGettingLocation());
	}

	@Test
	public void checkinTabAsksToTurnOnLocationWhenProvidersAreOff() throws Exception {
		TestSupport.startServer();
		TestSupport.signIn("alice", "alice123");
		LocationManager manager = locationManager();
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		TestSupport.tab(TestSupport.dashboard(), DashboardActivity.TAB_CHECKIN);

		// Opening the check-in tab must show the dialog at once, so the latest dialog is read
		// without waiting.
		AlertDialog turnOn = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(turnOn).getMessage().toString().endsWith("要现在打开定位设置吗？"));
		turnOn.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.await("the location settings", () -> {
			// The settings intent is looked for on the application's queue, and matched by its
			// action rather than by a component.
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
			return next != null && Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(next.getAction());
		});
	}

	@Test
	public void signalStrengthLocatesByCellAndScannedWifiWithoutNeighboringCells() throws Exception {
		StandInServer server = TestSupport.startServer();
		// The key is "wifi:" followed by the BSSID of the scanned access point below, and the
		// delivered fix must equal these coordinates.
		server.putTower("wifi:00:1a:2b:3c:4d:5e", 31.2401, 121.4802);
		Context app = RuntimeEnvironment.getApplication();
		TelephonyManager tel = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(4101, 23001);
		shadowOf(tel).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		shadowOf(tel).setCellLocation(cell);
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance("cafe", "00:1a:2b:3c:4d:5e", "", -60, 2412)));
		final Location[] delivered = new Location[1];
		final Exception[] failed = new Exception[1];
		Callback<Location> callback = (location, error) -> {
			delivered[0] = location;
			failed[0] = error;
		};

		LocationHelper.updateLocation(callback);
		// updateLocation registers this telephony listener; no neighboring cells are set, so only
		// the cell and the Wi-Fi scan are there to locate from.
		shadowOf(tel).getListener().onSignalStrengthChanged(20);
		TestSupport.await("the located fix", () -> delivered[0] != null || failed[0] != null);
		// Either outcome ends the wait, so a failure shows up as a non-null error rather than as a
		// timeout.
		assertEquals(null, failed[0]);
		assertEquals(31.2401, delivered[0].getLatitude(), 1e-9);
		assertEquals(121.4802, delivered[0].getLongitude(), 1e-9);
	}

	private static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}
}
