package com.vallarex.android.app.control.base;

/**
 * Marker type; AbstractDashboardSubActivity's static helpers cast any implementor to Activity.
 */
public interface DashboardSubActivity {
	
}
