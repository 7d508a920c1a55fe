/*
 * Extends an activity summary with its comments and likes, each parsed on first request from the
 * JSON array of that name into ActivityComment objects and then cached. Both getters follow one
 * pattern: each list has a loaded flag, set before parsing, so later calls skip the work.
 */
package com.vallarex.android.common.data;

import java.util.List;

import org.json.JSONException;

public class ActivityDetail extends ActivitySummary {
	
	private static final long serialVersionUID = 7417693673211059366L;

	public ActivityDetail(String json) throws JSONException {
		super(json);
	}
	
	public ActivityDetail() throws JSONException {
		super();
	}
	
	public List<ActivityComment> getComments() {
		List<ActivityComment> list;
		
		// After the first call this returns the cached list, which stays null if the first parse
		// failed or the comments key was absent.
		if (commentsLoaded) {
			return comments;
		}
		
		commentsLoaded = true;
		try {
			list = getList(ActivityComment.class, "comments");
			comments = list;
		} catch (Exception e) {
			list = null;
		}
		
		return list;
	}
	
	
	public List<ActivityComment> getLikes() {
		List<ActivityComment> list;
		
		if (likesLoaded) {
			return likes;
		}
		
		likesLoaded = true;
		try {
			list = getList(ActivityComment.class, "likes");
			likes = list;
		} catch (Exception e) {
			list = null;
		}
		
		return list;
	}

	/**
	 * Caches filled by the getters; the flags, not a null check, record whether parsing was
	 * already tried, because null is also the stored result of a failed parse.
	 */
	List<ActivityComment> comments;
	List<ActivityComment> likes;
	boolean likesLoaded;
	boolean commentsLoaded;
}
