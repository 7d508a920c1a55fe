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
	
	/**
	 * Parsed once. The flag is set before parsing, so a missing or malformed "comments" gives null
	 * on every call.
	 */
	public List<ActivityComment> getComments() {
		List<ActivityComment> o;
		
		if (commentsLoaded) {
			return comments;
		}
		
		commentsLoaded = true;
		try {
			o = getList(ActivityComment.class, "comments");
			comments = o;
		} catch (Exception e) {
			o = null;
		}
		
		return o;
	}
	
	
	/**
	 * Same caching as getComments. Likes are stored as ActivityComment entries under "likes".
	 */
	public List<ActivityComment> getLikes() {
		List<ActivityComment> o;
		
		if (likesLoaded) {
			return likes;
		}
		
		likesLoaded = true;
		try {
			o = getList(ActivityComment.class, "likes");
			likes = o;
		} catch (Exception e) {
			o = null;
		}
		
		return o;
	}

	List<ActivityComment> comments;
	List<ActivityComment> likes;
	boolean likesLoaded;
	boolean commentsLoaded;
}
