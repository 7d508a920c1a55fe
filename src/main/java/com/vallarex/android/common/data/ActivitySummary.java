/*
 * Wraps one activity record read from JSON and exposes its user, subject and secondary subject
 * through typed getters. It also turns a flat list of activities into a threaded order. The public
 * sortActivities drops repeated ids; the package-level overload then groups activities by
 * parent_id, gives each id the biggest activity id found along its thread, sorts siblings with
 * sortChildren and flattens the tree with dfs. When asked to, the name getters return meString if
 * the id they show matches Preferences.getUserId(). User id, activity type and subject id are read
 * once and cached in fields, while the other values are read from the JSON on every call.
 */
package com.vallarex.android.common.data;

import android.util.Log;

import com.vallarex.android.Preferences;
import com.vallarex.android.common.util.DebugHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;

public class ActivitySummary extends AbstractDataObject {
	private static final long serialVersionUID = 3122282714609716596L;

	/**
	 * INT_NOT_SET marks "not read yet"; the getter reads user_id once and caches it. The same
	 * sentinel serves activityType and subjectId.
	 */
	private int userId = INT_NOT_SET;
	private String userName;
	/**
	 * Set once user_name has been read, so a name that reads as null is cached too rather than
	 * read again.
	 */
	private boolean userNameLoaded;

	private static final String meString = "我";

	private int activityType = INT_NOT_SET;
	public static final int CHECK_IN = 1;
	public static final int BUY = 2;
	public static final int SELL = 3;
	public static final int COLLECT_RENT = 4;
	public static final int STEAL_RENT = 5;
	public static final int CLEAN = 6;
	public static final int COMMENT = 7;
	public static final int USE_CARD = 8;
	public static final int CREATE_FRIENDSHIP = 9;
	public static final int GET_CARD = 10;
	public static final int ADD_PLACE = 13;
	public static final int REPLY_ACTIVITY = 11;
	public static final int DIGG_ACTIVITY = 14;
	public static final int POST_PHOTO = 12;
	public static final int TAG_PLACE = 15;
	public static final int ULTIMATE = 16;

	private int subjectId = INT_NOT_SET;
	private String subjectName;
	private boolean subjectNameLoaded = false;

	/**
	 * Filled by the static block with the 16 type constants, which cover every code from 1 through
	 * 16; isKnownToClient checks membership here.
	 */
	public static final HashSet<Integer> KNOWN_ACTIVITIES = new HashSet<Integer>();
	static {
		int[] activities = new int[] { CHECK_IN, BUY, SELL, COLLECT_RENT,
				STEAL_RENT, CLEAN, COMMENT, USE_CARD, CREATE_FRIENDSHIP,
				GET_CARD, ADD_PLACE, REPLY_ACTIVITY, DIGG_ACTIVITY,
				POST_PHOTO, TAG_PLACE, ULTIMATE };

		for (int i : activities)
			KNOWN_ACTIVITIES.add(i);
	}

	/**
	 * Keeps only the first activity seen for each getId(), then threads the rest from the top
	 * level. Returns null for a null list, and also when no activity has parent id 0.
	 */
	public static List<ActivitySummary> sortActivities(
			List<ActivitySummary> activities) {
		if (null != activities) {
			ArrayList<ActivitySummary> newActivities = new ArrayList<ActivitySummary>();
			HashMap<Integer, Boolean> ids = new HashMap<Integer, Boolean>();
			for (ActivitySummary as : activities) {
				if (!ids.containsKey(as.getId())) {
					ids.put(as.getId(), true);
					newActivities.add(as);
				}
			}

			return sortActivities(newActivities, false, 0);
		}

		return null;
	}

	// Orders the children of each node by the biggest activity id in
	// their subtree: biggest first at the top level, smallest first
	// below it
	static void sortChildren(
			HashMap<Integer, ArrayList<ActivitySummary>> activityTree,
			int parentId, final HashMap<Integer, Integer> lastActivityId) {
		if (activityTree.containsKey(parentId)) {
			// asc is 1 at the top level, so the child with the bigger value sorts first; for
			// example, top-level values 9 and 12 give the order 12, 9. Below the top level asc is
			// -1 and the order is reversed.
			final int asc = (parentId == 0) ? 1 : -1;
			ArrayList<ActivitySummary> children = activityTree.get(parentId);
			Collections.sort(children, new Comparator<ActivitySummary>() {

				@Override
				public int compare(ActivitySummary lhs, ActivitySummary rhs) {
					// Every child has an entry, because the chain pass in sortActivities records
					// each activity's own id before it walks up.
					int aid1 = lastActivityId.get(lhs.getId());
					int aid2 = lastActivityId.get(rhs.getId());
					if (aid1 < aid2)
						return asc;
					else if (aid1 == aid2)
						return 0;
					else
						return -asc;
				}
			});
			activityTree.put(parentId, children);

			for (ActivitySummary child : children) {
				sortChildren(activityTree, child.getId(), lastActivityId);
			}
		}
	}

	/**
	 * Preorder walk: each child is added before its own subtree, so a reply comes after its parent
	 * and after the full threads of its earlier siblings.
	 */
	static void dfs(
			HashMap<Integer, ArrayList<ActivitySummary>> activityTree,
			int parentId, ArrayList<ActivitySummary> orderedActivities) {
		if (activityTree.containsKey(parentId)) {
			ArrayList<ActivitySummary> children = activityTree.get(parentId);
			for (ActivitySummary child : children) {
				orderedActivities.add(child);
				dfs(activityTree, child.getId(), orderedActivities);
			}
		}
	}

	static List<ActivitySummary> sortActivities(
			List<ActivitySummary> activities, boolean ascSort, int startFrom) {
		// Index activities by id
		HashMap<Integer, ActivitySummary> allActivity = new HashMap<Integer, ActivitySummary>();
		// A later activity with the same id replaces an earlier one in this index.
		for (ActivitySummary as : activities) {
			allActivity.put(as.getId(), as);
		}

		// Build tree
		HashMap<Integer, ArrayList<ActivitySummary>> activityTree = new HashMap<Integer, ArrayList<ActivitySummary>>();
		for (ActivitySummary as : activities) {
			int parentId = as.getParentId();
			if (!activityTree.containsKey(parentId)) {
				activityTree.put(parentId, new ArrayList<ActivitySummary>());
			}

			activityTree.get(parentId).add(as);
		}

		// The walk below always starts from parent id 0, so an activity whose chain never reaches
		// a parent-0 activity is left out of the result.
		if (activityTree.containsKey(startFrom)) {

			// Mark the biggest activity id found along each activity's chain
			HashMap<Integer, Integer> lastActivityId = new HashMap<Integer, Integer>();
			// Walks from each activity up its parent chain and raises each id's value to the
			// biggest id seen so far on the way up. For example, with 5 (parent 0), 9 (parent 5)
			// and 7 (parent 9), starting at 7 gives 7→7, 9→9 and 5→9. A parent id missing from the
			// list still gets an entry before the loop stops.
			for (ActivitySummary as : activities) {
				int id = as.getId();
				int biggestSubId = id;
				while (true) {
					if (!lastActivityId.containsKey(id))
						lastActivityId.put(id, biggestSubId);
					else
						lastActivityId.put(
								id,
								Math.max(lastActivityId.get(id), biggestSubId));

					if (allActivity.containsKey(id)) {
						id = allActivity.get(id).getParentId();
					} else
						break;

					// Parent 0 marks the top level and is not recorded as a node.
					if (id == 0)
						break;

					biggestSubId = Math.max(biggestSubId, id);
				}
			}

			// Sort all activities under the top level
			sortChildren(activityTree, 0, lastActivityId);

			// Generate order activities recursively
			ArrayList<ActivitySummary> orderedActivities = new ArrayList<ActivitySummary>();
			dfs(activityTree, 0, orderedActivities);
			return orderedActivities;
		}

		return null;
	}

	public boolean isKnownToClient() {
		return KNOWN_ACTIVITIES.contains(getActivityType());
	}

	/**
	 * Prefers activity_id and falls back to id when activity_id reads as 0.
	 */
	public int getId() {
		int activityId = optInt("activity_id");
		return activityId != 0 ? activityId : optInt("id");
	}

	public boolean isSubjectAUser() {
		return getActivityType() == CREATE_FRIENDSHIP;
	}

	public boolean isSecondarySubjectAUser() {
		return getSecondarySubjectType() == Subject.USER;
	}

	public boolean isSubActivity() {
		return getParentId() > 0;
	}

	public int getParentId() {
		return optInt("parent_id");
	}

	public ActivitySummary(String content) throws JSONException {
		super(content);
	}

	public ActivitySummary() throws JSONException {
		super();
	}

	public int getUserId() {
		if (userId == INT_NOT_SET)
			userId = optInt("user_id");

		return userId;
	}

	public int getUserLevel() {
		return optInt("user_level");
	}

	public String getUserLevelText() {
		return UserSummary.getUserTypeString(getUserLevel());
	}

	public String getUserName() {
		return getUserName(true);
	}

	/**
	 * With shouldNameMeAsMe set, the viewer's own activities show meString. A name that reads as
	 * null gives "-", even for the viewer.
	 */
	public String getUserName(boolean shouldNameMeAsMe) {
		if (!userNameLoaded) {
			userName = optString("user_name");
			userNameLoaded = true;
		}

		return (shouldNameMeAsMe && userName != null && Preferences
				.getUserId() == getUserId()) ? meString
				: userName != null ? userName : "-";
	}

	public String getUserAvatar() {
		return optString("user_avatar");
	}

	public int getActivityType() {
		if (activityType == INT_NOT_SET)
			activityType = optInt("activity_type");
		return activityType;
	}

	public int getSubjectId() {
		if (subjectId == INT_NOT_SET)
			subjectId = optInt("subject_id");
		return subjectId;
	}

	public String getSubjectIcon() {
		return optString("subject_icon");
	}

	public String getSubjectName() {
		return getSubjectName(true);
	}

	/**
	 * meString is used only for friendship activities, where the subject is a user. Otherwise the
	 * stored name comes back as read, with no "-" fallback as in getUserName.
	 */
	public String getSubjectName(boolean shouldNameMeAsMe) {
		if (!subjectNameLoaded) {
			subjectName = optString("subject_name");
			subjectNameLoaded = true;
		}

		return (shouldNameMeAsMe && isSubjectAUser() && getSubjectId() == Preferences
				.getUserId()) ? meString : subjectName;
	}

	public int getSecondarySubjectType() {
		return optInt("secondary_subject_type");
	}

	public int getSecondarySubjectId() {
		return optInt("secondary_subject_id");
	}

	public String getSecondarySubjectName() {
		return getSecondarySubjectName(true);
	}

	/**
	 * Not cached: secondary_subject_name is read on every call.
	 */
	public String getSecondarySubjectName(boolean shouldNameMeAsMe) {
		return (shouldNameMeAsMe && isSecondarySubjectAUser() && getSecondarySubjectId() == Preferences
				.getUserId()) ? meString : optString("secondary_subject_name");
	}

	public boolean isPrivate() {
		return optInt("is_private") == 1;
	}

	/**
	 * Passes false so the summary carries the real name rather than meString. On JSONException the
	 * error goes to DebugHelper.fatal and the result stays null.
	 */
	public UserSummary getUserSummary() {
		UserSummary result = null;
		try {
			result = new UserSummary(getUserId(), getUserName(false),
					getUserAvatar(), getUserLevel());
		} catch (JSONException e) {
			DebugHelper.fatal(e);
		}
		return result;
	}

	public PlaceSummary getSecondaryPlaceSummary() {
		PlaceSummary result = null;
		try {
			result = new PlaceSummary(getSecondarySubjectId(), "-", -1,
					getSecondarySubjectName(), "-");
		} catch (JSONException e) {
			DebugHelper.fatal(e);
		}
		return result;
	}

	public UserSummary getSecondarySubjectUserSummary() {
		UserSummary result = null;
		try {
			result = new UserSummary(getSecondarySubjectId(),
					getSecondarySubjectName(false), null, 0);
		} catch (JSONException e) {
			DebugHelper.fatal(e);
		}
		return result;
	}

	public PlaceSummary getPlaceSummary() {
		PlaceSummary result = null;
		try {
			result = new PlaceSummary(getSubjectId(), "-", -1,
					getSubjectName(), getSubjectIcon());
		} catch (JSONException e) {
			// This builder only logs the JSONException, while the other builders hand it to
			// DebugHelper.fatal; the result stays null.
			Log.e("Place", e.toString());
		}
		return result;
	}

	public UserSummary getSubjectUserSummary() {
		UserSummary result = null;
		try {
			result = new UserSummary(getSubjectId(), getSubjectName(false),
					null, 0);
		} catch (JSONException e) {
			DebugHelper.fatal(e);
		}
		return result;
	}

	public String getImage() {
		return optString("photo_url");
	}

	public String getResult() {
		return optString("activity_result");
	}

	public int getCommentsCount() {
		return optInt("comments_count");
	}

	public int getLikesCount() {
		return optInt("likes_count");
	}
}
