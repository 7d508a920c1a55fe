/*
 * Builds cell tower records through the GSM-only telephony API, for SDK level 4 and below. The
 * primary record takes its cell id and LAC from GsmCellLocation, and neighbour records come from
 * NeighboringCellInfo. In every record the country and network codes come from LocationHelper.
 */
package com.vallarex.android.common.util.loc;

import android.content.Context;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.vallarex.android.common.util.ContextBridge;

import java.util.List;

public class LocationHelper4 {

	/**
	 * Returns null for non-GSM phones. A null cell location leaves cell_id and the LAC unset but
	 * still returns the record with the codes and the default strength.
	 */
	@SuppressWarnings("deprecation")
	public static CallData getPrimaryCallData() {
		CallData result = new CallData();
		TelephonyManager tel = (TelephonyManager) ContextBridge.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		result.mobile_country_code = LocationHelper.getMCC(tel);
		result.mobile_network_code = LocationHelper.getMNC(tel);
		result.signal_strength = LocationHelper.CurrentSignalStrength;
		if (tel.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
			GsmCellLocation location = (GsmCellLocation) tel.getCellLocation();
			if (location != null) {
				result.cell_id = location.getCid();
				result.location_area_code = location.getLac();
			}
			List<NeighboringCellInfo> ncis = tel.getNeighboringCellInfo();
			if (ncis != null)
				for (NeighboringCellInfo nci : ncis) {
					// A neighbour matching the primary cell with a known RSSI of 15 asu sets
					// signal_strength to -113 + 30 = -83 dBm, and the last such match wins.
					if (nci.getCid() == result.cell_id && nci.getRssi() != NeighboringCellInfo.UNKNOWN_RSSI) {
						result.signal_strength = LocationHelper.asuToDBM(nci.getRssi());
					}
				}
		} else {
			return null;
		}
		return result;
	}

	/**
	 * Returns null when the neighbour's cell id is unknown; neighbour records built here never get
	 * a LAC.
	 */
	@SuppressWarnings("deprecation")
	public static CallData getCallData(NeighboringCellInfo nci, TelephonyManager tel) {
		CallData cd = new CallData();
		if (nci.getCid() != NeighboringCellInfo.UNKNOWN_CID) {
			cd.cell_id = nci.getCid();
			if (nci.getRssi() != NeighboringCellInfo.UNKNOWN_RSSI)
				cd.signal_strength = LocationHelper.asuToDBM(nci.getRssi());
			cd.mobile_country_code = LocationHelper.getMCC(tel);
			cd.mobile_network_code = LocationHelper.getMNC(tel);
		} else
			cd = null;
		return cd;
	}

}
