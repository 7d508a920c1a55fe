/*
 * Declares a plain enum whose constants have no fields, constructors or methods, so each value
 * carries only its name and its ordinal in declaration order.
 */
package com.vallarex.android.common.data;

public enum API {
	UserBrief,
	UserShow,
	UserShowFriends,
	UserShowActivities,
	UserShowCheckins,
	UserShowRents,
	UserShowPhotos,
	UserShowAllRents2,
	PlaceShow,
	PlaceShowActivities,
	PlaceShowCheckins,
	PlaceShowComments,
	PlaceShowPhotos,
	ActivityNearBy,
	ActivityShow,
	DoLike,
	DoComment,
	CategoryList,
	RegionList,
	PlaceAdd,
	AccountSignup,
}
