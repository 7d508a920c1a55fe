package com.vallarex.android.common.data;

import android.os.AsyncTask;

import com.vallarex.android.R;
import com.vallarex.android.common.error.HappyCheckinCancaledException;
import com.vallarex.android.common.error.HappyCheckinException;
import com.vallarex.android.common.error.HappyCheckinNetworkException;
import com.vallarex.android.common.util.ContextBridge;
import com.vallarex.android.common.util.DebugHelper;
import com.vallarex.android.common.util.NetworkHelper;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;

/**
 * Static entry point for one-off requests, plus the DynamicData classes that serve a URL from the
 * NetworkHelper cache or the network and report back through callbacks.
 */
public class DataHelper {

	/**
	 * CacheTimeout : Default cache timeout
	 */
	public static final long CACHE_TIMEOUT_IN_MILLISECONDS = 75000L;
	public static final long CACHE_TIMEOUT_SHORT_IN_MILLISECONDS = 30000L;
	/**
	 * Minimum gap between refreshes of a DynamicData that has no data yet. A second refresh within
	 * 1200 ms of the last accepted one, or while a fetch is running, is ignored.
	 */
	public static final long MIN_REFRESH_DISTANCE_IN_MILLISECONDS = 1200L;

	/**
	 * Request: Base class for request object which passed to DataHelper.request() and DataHelper.requestList().
	 *
	 * @param <T>
	 */
	public static abstract class Request<T> {
		String url;
		boolean post = false;
		Map params;
		Object tag;
		
		/**
		 * Get request tag
		 * @return tag
		 */
		public Object getTag() {
			return tag;
		}
		
		public void setTag(Object t) {
			tag = t;
		}
		
		/**
		 * set params 
		 * @param params
		 */
		public void setParams(Map params) {
			this.params = params;
		}
		
		/**
		 * Get request params
		 * @return params
		 */
		public Map<String, String> getParams() {
			return this.params;
		}
		
		/**
		 * set request as POST
		 * @param post is a post request or not
		 */
		public void setPost(boolean post) {
			this.post = post;
		}

		/**
		 * get whether is a post request
		 * @return isPost
		 */
		public boolean isPost() {
			return this.post;
		}
		
		/**
		 * set url for the request
		 * @param url
		 * @param args
		 * @return
		 */
		public Request<T> setUrl(String url, Object ... args) {
			// With no args the url is stored as given, so a '%' in it is not treated as a format
			// specifier. With args it goes through String.format, e.g. "/place/show/%d" with 7
			// gives "/place/show/7".
			if (args == null || args.length == 0)
				this.url = url;
			else
				this.url = String.format(url, args);
			return this;
		}

		/**
		 * when request completed
		 * @param data
		 * @param reason
		 */
		public abstract void onCompleted(T data, Exception reason);
	}
	
	/**
	 * DynamicData: fetch server data (object, list) and cache it, get and refresh flexibly
	 *
	 * @param <T>
	 */
	public static abstract class DynamicData<T> extends Request<T> {

		/**
		 * onPreExecute runs on the UI thread and picks a cached result according to cacheControl.
		 * doInBackground goes to the network only when no cached result was picked.
		 */
		private class FetchDataTask extends AsyncTask<Void, Void, T> {
			T result;
			CacheControl cacheControl;
			Exception reason;
			boolean doRealNetworkFetching;

			FetchDataTask(CacheControl cacheControl) {
				this.cacheControl = cacheControl;
			}

			/**
			 * Loading is a counter shared by every task of this DynamicData and is clamped at
			 * zero, because a decrement can come without a matching increment (cancel before
			 * start, rejected execute). The listener hears only from tasks that really hit the
			 * network, so cache hits never flash a loading state.
			 */
			private void loadingStatusChanged(boolean started) {

				boolean nowLoading;
				synchronized (DynamicData.this) {
					DynamicData.this.loading += started ? 1 : -1;
					if (DynamicData.this.loading < 0)
						DynamicData.this.loading = 0;
					nowLoading = DynamicData.this.loading != 0;
				}

				if (doRealNetworkFetching)
					DynamicData.this.onDataLoadingStatusChanged(nowLoading);
				
				DebugHelper.log("FetchDataTask.loadingStatusChanged loading: %d",
						DynamicData.this.loading);

			}

			@Override
			protected void onPreExecute() {

				DebugHelper.log("FetchDataTask.onPreExecute {url: %s}",
						DynamicData.this.url);

				NetworkHelper.NetworkCache cache = NetworkHelper.getCache(DynamicData.this.url);
				// POST requests never read the cache, even if an entry exists for the URL.
				boolean cacheExist = cache != null && !DynamicData.this.post;
				long cacheTimeout = CACHE_TIMEOUT_IN_MILLISECONDS;
				if (cacheControl == CacheControl.AcceptShortCache
						|| cacheControl == CacheControl.AcceptShortCacheRefreshTwice) {
					cacheTimeout = CACHE_TIMEOUT_SHORT_IN_MILLISECONDS;
				}
				// Age is measured from the cache entry's stored time. An entry written 40 s ago is
				// valid under the 75 s default but stale under the 30 s short timeout.
				long cacheAge = cacheExist ? (new Date().getTime() - cache.Time)
						: -1L;
				boolean isCacheValid = cacheExist && cacheAge < cacheTimeout;
				T cached = null;

				// If the cached text cannot be rebuilt, cached stays null. Every mode then falls
				// through to a network fetch.
				if (cacheExist) {
					try {
						cached = construct(cache.Content);
					} catch (Exception e) {
						// 重构缓存对象失败
					}
				}

				if (isCancelled()) {
					DynamicData.this.onCompleted(null,
							new HappyCheckinCancaledException());
				} else {
					switch (cacheControl) {
					case NoCache:
						result = null;
						break;
					case AcceptCache:
					case AcceptShortCache:
						if (isCacheValid) {
							result = cached;
						} else {
							result = null;
						}
						break;

					case AcceptCacheRefreshTwice:
					case AcceptShortCacheRefreshTwice:
						// RefreshTwice modes with a stale cache first hand the old value (possibly
						// null) to onDataChanged, then fetch. A second onDataChanged follows from
						// onPostExecute.
						if (isCacheValid) {
							result = cached;
						} else {
							DynamicData.this.onDataChanged(cached, null);
							result = null;
						}
						break;
					// Any cache entry is accepted regardless of age.
					case AnyCacheIsEnough:
						if (cacheExist) {
							result = cached;
						}
						break;
					}

					// Must be set before loadingStatusChanged(true), which reads it to decide
					// whether to notify.
					doRealNetworkFetching = result == null;
					loadingStatusChanged(true);
				}

			}

			@Override
			protected T doInBackground(Void... params) {
				// network fetching
				
				if (this.isCancelled())
					return null;

				// A cached result picked in onPreExecute is returned without any network access.
				if (result != null) {
					return result;
				}				
				
				DebugHelper.log("FetchDataTask.doInBackground Start {url: %s}",
						DynamicData.this.url);

				try {
					// IOExceptions are wrapped as network errors. Every exception stays on the
					// background thread as reason, and result stays null.
					try {
						result = construct(
								DynamicData.this.post ? NetworkHelper.post(DynamicData.this.url, DynamicData.this.params)
								: NetworkHelper.get(DynamicData.this.url, DynamicData.this.params));
						DebugHelper.log(
								"FetchDataTask.doInBackground Done {url: %s}",
								DynamicData.this.url);
					} catch (IOException ie) {
						throw new HappyCheckinNetworkException(ie);
					}
				} catch (Exception e) {
					this.reason = e;
					DebugHelper.log(
							"FetchDataTask.doInBackground Error {url: %s}",
							DynamicData.this.url);
					DebugHelper.info(e);
				}

				return result;
			}

			@Override
			protected void onPostExecute(T data) {
				loadingStatusChanged(false);

				if (isCancelled()) {
					DynamicData.this.onCompleted(null,
							new HappyCheckinCancaledException());
				} else {

					// Data is replaced even on failure, so getData() returns null after a failed
					// fetch.
					DynamicData.this.data = data;

					if (reason != null) {
						Throwable realReason = reason;
						// construct may fail via reflection, so the cause is unwrapped to detect a
						// JSON parse error. The new exception still wraps the original reason.
						if (InvocationTargetException.class.isInstance(reason)) {
							InvocationTargetException r = (InvocationTargetException) reason;
							realReason = r.getCause();
						}
						if (JSONException.class.isInstance(realReason)) {
							reason = new HappyCheckinException(
									ContextBridge
											.getString(R.string.Errors_ServerFault),
									reason);
						}
					}
					
					// Null data with no exception becomes an unknown fault, so callers always
					// receive either data or a reason.
					if (data == null && reason == null)
						reason = new HappyCheckinException(
								ContextBridge
										.getString(R.string.Errors_UnknownFault));

						
					DebugHelper.log("FetchDataTask.onPostExecute");

					// onDataChanged always runs before onCompleted.
					DynamicData.this.onDataChanged(data, reason);
					DynamicData.this.onCompleted(data, reason);

				}
			}

			@Override
			protected void onCancelled() {
				// Balances the increment from onPreExecute. If the task was cancelled before that
				// increment, the clamp keeps the counter at zero.
				loadingStatusChanged(false);
				DynamicData.this.onCompleted(null,
						new HappyCheckinCancaledException());
			}
		}

		T data;
		int loading;
		DynamicData<T>.FetchDataTask refreshTask;
		private long lastRefresh = 0;
		
		/**
		 * DynamicData constructor, initialize instance
		 */
		public DynamicData() {
		}

		/**
		 * when data changed
		 * @param data
		 * @param reason
		 */
		public abstract void onDataChanged(T data, Exception reason);

		/**
		 * when Loading status changed
		 * @param loading
		 */
		public abstract void onDataLoadingStatusChanged(boolean loading);

		protected abstract T construct(String result) throws Exception;

		/**
		 * DataHelper call onComplete() when a request complete, no matter it success or fail.
		 */
		@Override
		public void onCompleted(T data, Exception reason) {
		}

		/**
		 * restoreFromData
		 * @param data
		 */
		public void restoreFromData(T data) {

			// Null data is ignored. Otherwise the data is kept, loading is forced to zero and the
			// usual callbacks fire as if a fetch had just succeeded, without touching the network.
			if (data != null) {
				synchronized (this) {
					this.data = data;
					this.loading = 0;
				}
				this.onDataLoadingStatusChanged(false);
				this.onDataChanged(data, null);
				this.onCompleted(data, null);
			}
		}
		
		/**
		 * Returns true while a fetch is running or within MIN_REFRESH_DISTANCE of the last
		 * accepted refresh. The timestamp is recorded only when it returns false.
		 */
		private boolean isRefreshTooOffen() {
			long now = new Date().getTime();
			if (this.loading > 0 || (this.lastRefresh > 0 && (now - this.lastRefresh) < MIN_REFRESH_DISTANCE_IN_MILLISECONDS))
				return true;
			
			this.lastRefresh = now;
			return false;
		}

		/**
		 * getData
		 * @return data
		 */
		public T getData() {
			return this.data;
		}

		/**
		 * get whether is loading
		 * @return isLoading
		 */
		public boolean isLoading() {
			return this.loading > 0;
		}

		/**
		 * cancel refreshTask
		 */
		public void cancel() {
			if (this.refreshTask != null)
				this.refreshTask.cancel(true);
			this.refreshTask = null;
		}

		/**
		 * refresh data with controling cache mechanism
		 * @param cacheControl cache enum
		 */
		public void refresh(CacheControl cacheControl) {
			// Once data exists the throttle is skipped entirely. Any running task is cancelled so
			// only the newest one delivers results.
			if (this.data != null || !this.isRefreshTooOffen()) {
				if (refreshTask != null && !refreshTask.isCancelled())
					refreshTask.cancel(true);
				refreshTask = new FetchDataTask(cacheControl);

				try {
					refreshTask.execute();
				} catch (RejectedExecutionException reject) {
					refreshTask.reason = reject;
					refreshTask.onPostExecute(null);
				}
			}

		}

		/**
		 * Clean cache for the request.
		 */
		public void cleanCache() {
			NetworkHelper.passdueCache(this.url);
		}
	}

	/**
	 * CacheControl Cache mechanism when data request start
	 *
	 */
	public static enum CacheControl {
		NoCache, AcceptCache, AcceptCacheRefreshTwice, AcceptShortCache, AcceptShortCacheRefreshTwice, AnyCacheIsEnough
	}

	/**
	 * DynamicDataObject: fetch server data (object) and cache it, get and refresh flexibly
	 *
	 * @param <T>
	 */
	public static abstract class DynamicDataObject<T extends AbstractDataObject>
			extends DynamicData<T> {
		private Class<T> objectClass;

		/**
		 * DynamicDataObject constructor. a subclass of DynamicDataObject.
		 * @param objectClass AbstractDataObject class
		 */
		public DynamicDataObject(Class<T> objectClass) {
			this.objectClass = objectClass;
		}

		@Override
		protected T construct(String result) throws Exception {
			return AbstractDataObject.construct(this.objectClass, result);
		}
	}

	/**
	 * DynamicDataList: fetch server data (object list) and cache it, get and refresh flexibly
	 *
	 * @param <T>
	 */
	public static abstract class DynamicDataList<T extends AbstractDataObject>
			extends DynamicData<List<T>> {

		private Class<T> objectClass;

		/**
		 * DynamicDataList constructor. a subclass of DynamicDataList.
		 * @param tClass AbstractDataObject class
		 */
		public DynamicDataList(Class<T> tClass) {
			objectClass = tClass;
		}

		@Override
		protected List<T> construct(String result) throws Exception {
			return AbstractDataObject.getListFromString(objectClass, result);
		}
	}

	/**
	 * Each one-off request gets a new integer tag. Both maps keep the caller's Request and its
	 * DynamicData until the completion callback removes them.
	 */
	private static int requestId = 0;
	private static final Map<Integer, DynamicData> dynamicDataMap = new HashMap<Integer, DynamicData>();
	private static final Map<Integer, Request> requestMap = new HashMap<Integer, Request>();

	/**
	 * Looks up the caller's Request by the tag shared with the DynamicData, notifies it, then
	 * drops both entries.
	 */
	private static <T> void request_onRequestComplete(
			DynamicData<T> request, T data, Exception reason) {
		Request<T> r = requestMap.get(request.tag);
		r.onCompleted(data, reason);
		requestMap.remove(request.tag);
		dynamicDataMap.remove(request.tag);
	}

	@SuppressWarnings("unchecked")
	private static void request_start(DynamicData d, Request r) {
		int tag = requestId++;
		d.setTag(tag);
		r.setTag(tag);
		requestMap.put(tag, r);
		dynamicDataMap.put(tag, d);
		// URL, method and params are copied from the caller's Request, so changing r after this
		// point has no effect on the fetch.
		d.url = r.url;
		d.post = r.post;
		d.params = r.params;
		// One-off requests use the default 75 s cache window.
		d.refresh(CacheControl.AcceptCache);
	}

	/**
	 * requestList: fetch a list of AbstractDataObject from server
	 *
	 * @param <T>
	 *            list object type
	 * @param tClass
	 *            list object class
	 * @param r
	 *            DataHelper.Request<List<T>>
	 */

	@SuppressWarnings("unchecked")
	public static <T extends AbstractDataObject> void requestList(
			final Class<T> tClass, Request<List<T>> r) {

		DynamicData<List<T>> d = new DynamicDataList<T>(tClass) {

			@Override
			public void onDataChanged(List<T> data, Exception reason) {
			}

			@Override
			public void onDataLoadingStatusChanged(boolean loading) {
			}

			@Override
			public void onCompleted(List<T> data, Exception reason) {
				request_onRequestComplete(this, data, reason);
			}
		};

		request_start(d, r);
	}

	/**
	 * request AbstractDataObject from server
	 *
	 * @param <T>
	 *            json object class
	 * @param tClass
	 *            AbstractDataObject class
	 * @param r
	 *            DataHelper.Request<T>
	 */
	@SuppressWarnings("unchecked")
	public static <T extends AbstractDataObject> void request(
			final Class<T> tClass, Request<T> r) {
		DynamicData<T> d = new DynamicDataObject<T>(tClass) {

			@Override
			public void onDataChanged(T data, Exception reason) {
			}

			@Override
			public void onDataLoadingStatusChanged(boolean loading) {
			}

			@Override
			public void onCompleted(T data, Exception reason) {
				request_onRequestComplete(this, data, reason);

			}
		};
		request_start(d, r);
	}
}
