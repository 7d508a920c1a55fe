package com.vallarex.android.app.adapter;

import android.app.Activity;
import android.view.View;

import com.vallarex.android.app.activity.ActivityDetailActivity;
import com.vallarex.android.app.renderer.AbstractRenderer;
import com.vallarex.android.app.renderer.ActivityRowRendererWithContainer1;
import com.vallarex.android.common.data.ActivitySummary;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ActivityListAdapter extends ViewRendererAdapter<ActivitySummary> implements NotifiableAdapter
{	
	public ActivityListAdapter(Activity context, List<ActivitySummary> data)
	{
		// Replies are grouped first and unknown activities are dropped afterwards; the protected
		// constructor only drops them.
		super(context, new ActivityRowRendererWithContainer1(context, false), 
				filterOutUnknownActivity(groupReplies(data)), true);
	}
			
	protected ActivityListAdapter(Activity context, AbstractRenderer<ActivitySummary> vr, List<ActivitySummary> data){
		super(context, vr, filterOutUnknownActivity(data), true);
	}
	
	/**
	 * Drops null entries and activities not known to the client, keeping the order of the rest.
	 * A null list gives an empty one.
	 */
	private static List<ActivitySummary> filterOutUnknownActivity(List<ActivitySummary> data){
		List<ActivitySummary> result = new ArrayList<ActivitySummary>();
		// filter out activities that can not be displayed in the current version
		if(data != null)
		for(ActivitySummary as : data)
			if(as != null && as.isKnownToClient()) 
				result.add(as);
		
		return result;
	}
	
	/**
	 * Groups the sorted activities, nesting each reply under the activity
	 * whose id is its parent id.
	 */
	protected static List<ActivitySummary> groupReplies(List<ActivitySummary> data){
		if(data != null){
			
			List<ActivitySummary> result = new ArrayList<ActivitySummary>();
			
			// sort the activities
			List<ActivitySummary> list = ActivitySummary.sortActivities(data);
			// nest all the activities
			ActivityListAdapter_ActivitySummaryWithReplies current = null;
			for(ActivitySummary a: list){
				if(current != null && a.getParentId() == current.getId())
					current.Replies.add(a);
				else{
					try {
						current = new ActivityListAdapter_ActivitySummaryWithReplies(a);
						current.Replies = new ArrayList<ActivitySummary>();
						result.add(current);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			
			return result;
		}
		return null;
	}

	@Override
	public void notifyRowSelected(int position, View v) {
		
		ActivitySummary as = data.get(position);
		// Rows hold wrappers, so the original summary is recovered before the detail screen opens.
		while(as != null && as instanceof ActivityListAdapter_ActivitySummaryWithReplies)
			as = ((ActivityListAdapter_ActivitySummaryWithReplies)as).Origin;
		if(as != null)
			ActivityDetailActivity.show(activity, as);
	}
}
