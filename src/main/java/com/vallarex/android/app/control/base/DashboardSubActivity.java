package com.vallarex.android.app.control.base;

/**
 * Marker type; the static helpers above cast any implementor to Activity.
 */
public interface DashboardSubActivity {
	
}
