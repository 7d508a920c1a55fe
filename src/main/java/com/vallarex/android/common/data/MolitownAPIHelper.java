/*
 * Keeps a static table from each API value to its URL pattern, result class, and whether it
 * returns a list and uses POST, and builds DataHelper fetchers from it. MultiAPI holds one owner's
 * fetchers in a map keyed by an integer type; add looks the API up through getAPI, which creates
 * an ObjectAPI or ListAPI whose callbacks pass that type back to the owner's onDataChanged and
 * onDataLoadingStatusChanged. An entry must be added before it is refreshed or read by integer
 * key, and release sets the map to null.
 */
package com.vallarex.android.common.data;

import com.vallarex.android.common.Releaseable;
import com.vallarex.android.common.data.DataHelper.CacheControl;
import com.vallarex.android.common.data.DataHelper.DynamicData;
import com.vallarex.android.common.data.DataHelper.DynamicDataList;
import com.vallarex.android.common.data.DataHelper.DynamicDataObject;
import com.vallarex.android.common.util.NetworkHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A centre place for the mapping from api name to api url. If api urls changed,
 * only need to change the url here
 * 
 */
public class MolitownAPIHelper {

	/**
	 * Extend this class to use MultiAPI (MAPI)
	 * 
	 */
	public static abstract class MultiAPI implements Releaseable {
		/**
		 * Keys are API ordinals for add and caller-chosen integers for addListAPI; the field
		 * becomes null after release, which is why most methods check it.
		 */
		HashMap<Integer, DynamicData> apis = new HashMap<Integer, DynamicData>();

		/**
		 * Any fetcher already stored under the key is cancelled before being replaced, so at most
		 * one fetcher per key is kept in the map.
		 */
		private DynamicData put(int type, DynamicData d) {
			if (apis.containsKey(type) && apis.get(type) != null)
				apis.get(type).cancel();
			apis.put(type, d);
			return d;
		}

		public abstract void onDataLoadingStatusChanged(int type, boolean value);

		public abstract void onDataChanged(int type, Object data,
				Exception reason);

		/**
		 * @param tag
		 *            predefined api name or an ordinal
		 * 
		 */
		public DynamicData add(API tag, Object... args) {
			// For example, add(API.UserShow, 42) formats "/user/show/%d" into "/user/show/42" and
			// stores the fetcher under UserShow's ordinal.
			return put(tag.ordinal(), MolitownAPIHelper.getAPI(this, tag, args));
		}

		/**
		 * 
		 * @param tag
		 *            ordinal (must be greater than API.values().length - 1)
		 * @param tClass
		 * @return
		 */
		public DynamicData addListAPI(int tag, Class tClass) {
			return this.addListAPI(tag, tClass, false);
		}

		/**
		 * 
		 * @param tag
		 *            ordinal (must be greater than API.values().length - 1)
		 * @param tClass
		 * @return
		 */
		public DynamicData addListAPI(int tag, Class tClass, boolean post) {
			// No URL is set on the fetcher here, unlike add, which sets it from the table.
			return put(tag, MolitownAPIHelper.getListAPI(this, tag, tClass, post));
		}

		/**
		 * True while any stored fetcher has an unfinished load; false after release.
		 */
		public boolean isLoading() {
			if (this.apis != null)
				for (DynamicData d : apis.values())
					if (d.isLoading())
						return true;
			return false;
		}

		public boolean isLoading(API tag) {
			return this.isLoading(tag.ordinal());
		}

		public boolean isLoading(int tag) {
			// The tag must have been added first, since the stored fetcher is dereferenced without
			// a null check.
			return this.apis == null ? false : this.apis.get(tag).isLoading();
		}

		public AbstractDataObject getDataObject(API tag) {
			return this.getDataObject(tag.ordinal());
		}

		public AbstractDataObject getDataObject(int tag) {
			// Returns the last data the fetcher received, which is null until a fetch has
			// completed.
			return this.apis == null ? null : (AbstractDataObject) apis.get(tag).getData();
		}

		public List getDataList(API tag) {
			return this.getDataList(tag.ordinal());
		}

		public List getDataList(int tag) {
			return this.apis == null ? null : (List) apis.get(tag).getData();
		}

		public void refresh(API tag, CacheControl cache) {
			this.refresh(tag.ordinal(), cache);
		}

		/**
		 * DynamicData.refresh skips the request when no data is held yet and a load is running or
		 * the last refresh began less than 1200 ms earlier.
		 */
		public void refresh(int tag, CacheControl cache) {
			if (apis != null)
				apis.get(tag).refresh(cache);
		}

		public void refresh(API tag) {
			this.refresh(tag.ordinal());
		}

		public void refresh(int tag) {
			if (apis != null)
				this.refresh(tag, CacheControl.AcceptCache);
		}

		public void cancel(API tag) {
			this.cancel(tag.ordinal());
		}

		/**
		 * Unlike the other integer overloads, this one tolerates a tag that was never added.
		 */
		public void cancel(int tag) {
			if (apis != null) {
				DynamicData dd = apis.get(tag);
				if (dd != null)
					dd.cancel();
			}
		}
		
		public void setParam(API tag, Map params) {
			this.setParam(tag.ordinal(), params);
		}

		/**
		 * The map is sent with the next fetch, as GET or POST parameters depending on the fetcher.
		 */
		public void setParam(int tag, Map params) {
			if (apis != null) {
				apis.get(tag).setParams(params);
			}
		}
		
		@Override
		public void release() {
			// Each fetcher is cancelled and, if releasable, detached from this owner; the map is
			// then nulled so refresh, cancel and setParam do nothing and the getters return null
			// or false.
			if (apis != null) {
				for (DynamicData d : apis.values()) {
					d.cancel();
					if (d instanceof Releaseable)
						((Releaseable) d).release();
				}
				apis.clear();
				apis = null;
			}
		}
	}

	/**
	 * Fetcher for a single object that forwards data and loading events to its parent, tagged with
	 * type; onCompleted keeps the empty default.
	 */
	public static class ObjectAPI extends DynamicDataObject<AbstractDataObject>
			implements Releaseable {

		public ObjectAPI(Class tClass) {
			super(tClass);
		}

		MultiAPI parent;
		int type;

		public void release() {
			// The parent is cleared before cancelling, so the loading-status callback fired when
			// the cancelled task ends does not reach the released owner.
			this.parent = null;
			this.cancel();
		}

		@Override
		public void onDataChanged(AbstractDataObject data, Exception reason) {
			// After release the parent is null and events are dropped.
			if (this.parent != null)
				this.parent.onDataChanged(this.type, data, reason);
		}

		@Override
		public void onDataLoadingStatusChanged(boolean loading) {
			if (this.parent != null)
				this.parent.onDataLoadingStatusChanged(this.type, loading);
		}
	}

	/**
	 * List counterpart of ObjectAPI, forwarding the parsed list to the parent with its type.
	 */
	public static class ListAPI extends DynamicDataList<AbstractDataObject>
			implements Releaseable {

		public ListAPI(Class tClass) {
			super(tClass);
		}

		MultiAPI parent;
		int type;

		public void release() {
			parent = null;
			this.cancel();
		}

		@Override
		public void onDataChanged(List data, Exception reason) {
			if (this.parent != null)
				this.parent.onDataChanged(this.type, data, reason);
		}

		@Override
		public void onDataLoadingStatusChanged(boolean loading) {
			if (this.parent != null)
				this.parent.onDataLoadingStatusChanged(this.type, loading);
		}
	}

	/**
	 * One table row: UrlFormat is a String.format pattern filled from the caller's args, Type is
	 * the class each result is parsed into.
	 */
	static class APISettings {
		public Class Type;
		public String UrlFormat;
		public boolean IsPost;

		public boolean IsList;

		/**
		 * Entries built with this constructor use GET.
		 */
		APISettings(String urlformat, Class type, boolean isList) {
			this(urlformat, type, isList, false);
		}

		APISettings(String urlformat, Class type, boolean isList, boolean isPost) {
			this.UrlFormat = urlformat;
			this.Type = type;
			this.IsList = isList;
			this.IsPost = isPost;
		}
	}

	/**
	 * Looked up by getAPI and passdueCache; filled once when the class loads.
	 */
	static final HashMap<API, APISettings> apis = new HashMap<API, APISettings>();
	static {
		apis.put(API.UserBrief, new APISettings("/user/brief",
				UserBrief.class, false));
		apis.put(API.ActivityNearBy, new APISettings("/activity/nearby",
				ActivitySummary.class, true));

		apis.put(API.PlaceShow, new APISettings("/place/show/%d",
				PlaceDetail.class, false));

		apis.put(API.ActivityShow, new APISettings("/activity/show/%d",
				ActivityDetail.class, false));
		// POST entries such as DoComment never read the cache, since DataHelper treats a cache
		// entry as absent for POST requests.
		apis.put(API.DoComment, new APISettings("/activity/add_comment/%d",
				OperationResult.class, false, true));
		apis.put(API.DoLike, new APISettings("/activity/like/%d",
				OperationResult.class, false, true));

		apis.put(API.PlaceShowCheckins,
				new APISettings("/place/show_checkins/%d",
						ActivitySummary.class, true));
		apis.put(API.PlaceShowActivities, new APISettings(
				"/place/show_activities/%d", ActivitySummary.class, true));

		apis.put(API.UserShowCheckins,
				new APISettings("/user/show_checkins/%d",
						ActivitySummary.class, true));
		apis.put(API.UserShowActivities, new APISettings(
				"/user/show_activities/%d", ActivitySummary.class, true));

		apis.put(API.CategoryList, new APISettings("/category/list",
				Category.class, true));
		apis.put(API.RegionList, new APISettings("/region/list", Region.class,
				true));
		apis.put(API.PlaceAdd, new APISettings("/place/add",
				OperationResult.class, false, true));
		apis.put(API.PlaceShowComments, new APISettings(
				"/place/show_comments/%d", ActivitySummary.class, true));
		apis.put(API.UserShowFriends, new APISettings("/user/show_friends/%d",
				UserSummary.class, true));

		apis.put(API.UserShow, new APISettings("/user/show/%d",
				UserDetail.class, false));
		
		apis.put(API.UserShowAllRents2, new APISettings("/user/all_rent2", AllRelatedPlaces2.class, false));
		apis.put(API.UserShowRents, new APISettings("/user/show_rent/%d", UserRent.class, false));
		
		apis.put(API.AccountSignup, new APISettings("/account/signup", OperationResult.class, false, true));
		
		apis.put(API.PlaceShowPhotos, new APISettings("/place/show_photos/%d", ActivitySummary.class, true, false));
		apis.put(API.UserShowPhotos, new APISettings("/user/show_photos/%d", ActivitySummary.class, true, false));
	}

	/**
	 * Because MAPI (MultiAPI) uses DynamicData which is a kind of cache service
	 * encapsulation, this method expires the cached data of a non-POST api
	 * 
	 * @param tag
	 *            predefined api name
	 */
	public static void passdueCache(API tag, Object... args) {
		// Only GET URLs are cached, so POST entries are skipped; args must match those used when
		// the fetcher was built, e.g. PlaceShow with 7 expires "/place/show/7".
		APISettings tagInfo = MolitownAPIHelper.apis.get(tag);

		if (!tagInfo.IsPost)
			NetworkHelper.passdueCache(String.format(tagInfo.UrlFormat, args));
	}

	/**
	 * caution: only for inner use
	 */
	static ObjectAPI getObjectAPI(final MultiAPI parent, final int tag,
			Class type, boolean isPost) {
		// The URL is left unset here; getAPI sets it from the table.
		ObjectAPI da = new ObjectAPI(type);
		da.parent = parent;
		da.type = tag;
		if (isPost)
			da.setPost(true);

		return da;
	}

	/**
	 * caution: only for inner use
	 */
	static ListAPI getListAPI(final MultiAPI parent, final int tag, Class type,
			boolean isPost) {
		ListAPI da = new ListAPI(type);
		da.parent = parent;
		da.type = tag;
		if (isPost)
			da.setPost(true);

		return da;
	}

	/**
	 * caution: only for inner use, and it is for usage in MAPI
	 */
	static DynamicData getAPI(final MultiAPI parent, final API tag,
			Object... args) {

		APISettings tagInfo = MolitownAPIHelper.apis.get(tag);

		// For example, ActivityNearBy has IsList true, so it becomes a ListAPI parsing
		// ActivitySummary items from "/activity/nearby".
		if (tagInfo.IsList) {
			ListAPI da = getListAPI(parent, tag.ordinal(), tagInfo.Type,
					tagInfo.IsPost);

			// With no args setUrl keeps the pattern unchanged, so list URLs without "%d" need no
			// arguments.
			da.setUrl(tagInfo.UrlFormat, args);
			return da;
		} else {
			ObjectAPI da = getObjectAPI(parent, tag.ordinal(), tagInfo.Type,
					tagInfo.IsPost);
			da.setUrl(tagInfo.UrlFormat, args);
			return da;
		}
	}
}
