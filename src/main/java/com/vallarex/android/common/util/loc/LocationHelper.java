/*
 * Finds the device's location by sending nearby cell and Wi-Fi data to a location server.
 * updateLocation stores one callback under lock and registers a signal-strength listener. The
 * listener's first event records the strength in dBm, starts an AsyncRequest and unregisters
 * itself. The request runs getLocation in the background, which builds the request from
 * getCallData and getWifiData and caches the answer for two minutes. onPostExecute passes the
 * result to BestLocationListener and then to the stored callback, which it clears.
 * CurrentSignalStrength is shared with LocationHelper4 and LocationHelper5Plus, which use it as
 * the primary cell's default strength.
 */
package com.vallarex.android.common.util.loc;

import android.content.Context;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.vallarex.android.Settings;
import com.vallarex.android.common.util.Callback;
import com.vallarex.android.common.util.ContextBridge;
import com.vallarex.android.common.util.DebugHelper;
import com.vallarex.android.common.util.NetworkHelper;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationHelper {
	/**
	 * Fallbacks that getMNC and getMCC return when the operator string is shorter than five
	 * characters.
	 */
	final static int DEFAULT_NETWORK_CODE = 0;
	final static int DEFAULT_COUNTRY_CODE = 460;
	/**
	 * Strength in dBm, written by SignalStrengthListener before each request is started.
	 */
	public static int CurrentSignalStrength = 0;
	private static class AsyncRequest extends AsyncTask<Void, Void, Location> {
		/**
		 * Holds the exception from the background call, if any; the callback then receives it
		 * together with a null location.
		 */
		Exception error;

		@Override
		protected Location doInBackground(Void... params) {
			Location result = null;
			try {
				result = LocationHelper.getLocation();
			} catch (Exception e) {
				error = e;
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Location result) {
			// BestLocationListener is updated even when the result is null.
			BestLocationListener.getInstance().updateLocation(result);
			
			// The callback is called at most once and then dropped, so the next updateLocation
			// finds nothing pending and registers the listener again.
			synchronized (lock) {
				if (locationCallback != null && locationCallback.get() != null)
					locationCallback.get().onCallback(result, error);
				if (locationCallback != null)
					locationCallback.clear();
				locationCallback = null;
			}
		}
	}

	/**
	 * Only one callback is pending at a time, and a new updateLocation replaces the old one. The
	 * soft reference lets the callback be collected, in which case no one is notified.
	 */
	static SoftReference<Callback<Location>> locationCallback;
	static Object lock = new Object();

	public static void updateLocation(final Callback<Location> callback) {
		boolean registered;
		synchronized (lock) {
			// A live pending callback means the listener is already registered, so it is not
			// registered twice. A callback that was collected counts as not registered.
			registered = (locationCallback != null && locationCallback.get() != null);
			if (locationCallback != null)
				locationCallback.clear();
			locationCallback = new SoftReference<Callback<Location>>(callback);
		}
		if (!registered) SignalStrengthListener.register();
	}
	
	static long lastLocationRequest = 0;
	static Location lastLocation = null;
	public static Location getLastLocation() {
		return lastLocation;
	}
	/**
	 * Returns the cache for two minutes after the last successful fetch: fetched at t, a call at
	 * t+90 s returns the cached location, while one at t+130 s queries the server again. Network
	 * and JSON errors reach the caller.
	 */
	public static Location getLocation() throws Exception {
		// the cached location is reused for two minutes
		if (lastLocation == null || lastLocationRequest < new Date().getTime() - 2 * 60 * 1000) {
			DebugHelper.info("=========================== getLocationFromGoogle ======================");
			// The host comes from the server.host system property when it is set, and the request
			// JSON is sent as the request parameter.
			String res = NetworkHelper.get("http://" + System.getProperty("server.host", "misc.location-service.example") + "/loc.php", new HashMap<String, String>() {
				{
					put("request", getLocationRequest().toString());
				}
			});
			// The response must contain latitude, longitude and accuracy; a missing key throws a
			// JSONException, and the cache is left unchanged.
			JSONObject locationObject = new JSONObject(res);
			double lat, lng;
			float acc;
			lat = locationObject.getDouble("latitude");
			lng = locationObject.getDouble("longitude");
			acc = (float) locationObject.getDouble("accuracy");
			// The Location gets an empty provider name and the current time, not a time taken from
			// the server.
			Location loc = new Location("");
			loc.setLatitude(lat);
			loc.setLongitude(lng);
			loc.setTime(new Date().getTime());
			loc.setAccuracy(acc);
			lastLocation = loc;
			// The timestamp is only updated after a successful parse, so a failed request is
			// retried on the next call.
			lastLocationRequest = new Date().getTime();
		}

		return lastLocation;
	}

	/**
	 * Converts ASU to dBm: 10 asu gives -113 + 20 = -93 dBm, and 31 asu gives -51 dBm.
	 */
	public static int asuToDBM(int signalStrength) {
		return -113 + 2 * signalStrength;
	}

	static class SignalStrengthListener extends PhoneStateListener {
		/**
		 * A single shared instance, so unregister removes the same listener that register added.
		 */
		public static SignalStrengthListener instance = new SignalStrengthListener();

		@Override
		public void onSignalStrengthChanged(int asu) {
			CurrentSignalStrength = LocationHelper.asuToDBM(asu);
			// Each signal event starts one request and then stops listening, which gives one
			// request per registration.
			new AsyncRequest().execute();
			unregister();
		}

		static void register() {
			TelephonyManager tel = (TelephonyManager) ContextBridge.getContext().getSystemService(Context.TELEPHONY_SERVICE);
			tel.listen(instance, PhoneStateListener.LISTEN_SIGNAL_STRENGTH);
		}

		static void unregister() {
			TelephonyManager tel = (TelephonyManager) ContextBridge.getContext().getSystemService(Context.TELEPHONY_SERVICE);
			tel.listen(instance, PhoneStateListener.LISTEN_NONE);
		}
	}

	/**
	 * The first three digits of the operator string are the country code and the rest the network
	 * code, so "31026" gives 310 and 26.
	 */
	public static int getMCC(TelephonyManager tel) {
		String networkOperator = tel.getNetworkOperator();
		if (networkOperator != null && networkOperator.length() >= 5)
			return Integer.parseInt(tel.getNetworkOperator().substring(0, 3));
		else
			return DEFAULT_COUNTRY_CODE;
	}

	public static int getMNC(TelephonyManager tel) {
		String networkOperator = tel.getNetworkOperator();
		if (networkOperator != null && networkOperator.length() >= 5)
			return Integer.parseInt(tel.getNetworkOperator().substring(3));
		else
			return DEFAULT_NETWORK_CODE;
	}

	/**
	 * radio_type is only set for GSM and CDMA phones and is left out otherwise. A JSONException is
	 * printed, and whatever had been added by then is returned.
	 */
	public static JSONObject getLocationRequest() {
		JSONObject result = new JSONObject();
		TelephonyManager tel = (TelephonyManager) ContextBridge.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		try {
			int phoneType = tel.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_GSM) {
				result.put("radio_type", "gsm");
			} else if (phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
				result.put("radio_type", "cdma");
			}
			result.put("home_mobile_country_code", getMCC(tel));
			result.put("home_mobile_network_code", getMNC(tel));
			result.put("carrier", tel.getNetworkOperatorName());
			{
				final List<CallData> callData = getCallData();
				// Each element is a CallData, itself a JSONObject, so the array holds the keys
				// that done() added.
				result.put("cell_towers", new JSONArray(callData));
			}
			{
				final List<WifiData> wiFiData = getWifiData();
				result.put("wifi_towers", new JSONArray(wiFiData));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static List<CallData> getCallData() {
		List<CallData> result = new ArrayList<CallData>();
		CallData primaryCallData;
		// SDK levels above 4 use LocationHelper5Plus, which also handles CDMA and neighbour LACs;
		// lower levels use LocationHelper4.
		if (Settings.CURRENT_SDK_LEVEL > 4)
			primaryCallData = LocationHelper5Plus.getPrimaryCallData();
		else
			primaryCallData = LocationHelper4.getPrimaryCallData();
		TelephonyManager tel = (TelephonyManager) ContextBridge.getContext().getSystemService(Context.TELEPHONY_SERVICE);

		if (primaryCallData != null) {
			primaryCallData.done();
			result.add(primaryCallData);
		}

		// Neighbours that yield no CallData because their cell id is unknown are skipped below.
		List<NeighboringCellInfo> ncis = tel.getNeighboringCellInfo();
		if (ncis != null)
			for (NeighboringCellInfo nci : ncis) {
				CallData cd;
				if (Settings.CURRENT_SDK_LEVEL > 4)
					cd = LocationHelper5Plus.getCallData(nci, tel);
				else
					cd = LocationHelper4.getCallData(nci, tel);
				if (cd == null) {
					continue;
				}
				// A neighbour with the same cell id as the primary cell is skipped, so the primary
				// tower appears only once.
				if (primaryCallData == null || primaryCallData.cell_id != cd.cell_id) {
					cd.done();
					result.add(cd);
				}
			}
		return result;
	}

	public static List<WifiData> getWifiData() {
		List<WifiData> result = new ArrayList<WifiData>();
		WifiManager wifiMan = (WifiManager) ContextBridge.getContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInf = wifiMan.getConnectionInfo();
		WifiData primaryWifiData = null;
		// The connected network, when there is one, comes first in the list.
		if (wifiInf != null) {
			primaryWifiData = new WifiData();
			primaryWifiData.mac_address = wifiInf.getMacAddress();
			primaryWifiData.ssid = wifiInf.getSSID();
			primaryWifiData.signal_strength = wifiInf.getRssi();
			primaryWifiData.done();
			result.add(primaryWifiData);
		}

		List<ScanResult> srs = wifiMan.getScanResults();
		if (srs != null)
			for (ScanResult sr : srs) {
				// Any scan result whose SSID matches the connected network is skipped, even one
				// with a different BSSID.
				if (primaryWifiData != null && primaryWifiData.ssid != null && primaryWifiData.ssid.equals(sr.SSID))
					continue;
				WifiData wifiData = new WifiData();
				wifiData.mac_address = sr.BSSID;
				wifiData.ssid = sr.SSID;
				wifiData.signal_strength = sr.level;
				wifiData.done();
				result.add(wifiData);
			}
		return result;
	}
}
