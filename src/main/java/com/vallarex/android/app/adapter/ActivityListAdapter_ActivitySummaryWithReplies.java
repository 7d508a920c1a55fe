/*
 * Wraps an ActivitySummary for grouping: Origin keeps the source activity and Replies holds the
 * replies that groupReplies nests under it; notifyRowSelected unwraps Origin.
 */
package com.vallarex.android.app.adapter;

import com.vallarex.android.common.data.ActivitySummary;

import java.util.ArrayList;

import org.json.JSONException;

public class ActivityListAdapter_ActivitySummaryWithReplies extends ActivitySummary {
	
	private static final long serialVersionUID = -87531357017433384L;

	public ArrayList<ActivitySummary> Replies;

	public ActivitySummary Origin;
	
	public ActivityListAdapter_ActivitySummaryWithReplies() throws JSONException{}
		
	public ActivityListAdapter_ActivitySummaryWithReplies(ActivitySummary origin) throws JSONException {
		// Copies the source from its toString form, so construction can throw JSONException.
		super(origin.toString());
		Origin = origin;
	}

}
