/*
 * Extends UserRent2 with a list of friends' places read from the "friends" JSON array;
 * getFriendsPlaces swallows any exception from that read and then returns null.
 */
package com.vallarex.android.common.data;

import java.util.List;

import org.json.JSONException;

public class AllRelatedPlaces2 extends UserRent2 {
	private static final long serialVersionUID = 4673058421656553611L;

	public AllRelatedPlaces2() throws JSONException {
		super();
	}

	public AllRelatedPlaces2(String content) throws JSONException {
		super(content);
	}

	public List<UserRent2> getFriendsPlaces() {
		List<UserRent2> friendsPlaces = null;
		try {
			friendsPlaces = getList(UserRent2.class,"friends");
		} catch (Exception e) {
		}
		return friendsPlaces;
	}

}
