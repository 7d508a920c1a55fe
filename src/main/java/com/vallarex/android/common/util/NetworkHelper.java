/*
 * Sends HTTP GET and POST requests through Apache HttpClient and returns each response body as a
 * string. Every request URL first passes through formatUrl, which turns a leading-slash path into
 * a full address and appends the platform, model, version and SDK parameters when they are absent.
 * Each request asks for gzip and gets a Basic auth header when both static credentials are set.
 * Responses other than 200 become exceptions, and the Date header of each successful reply is
 * stored in latestServerDate. GET bodies are also saved through TempStorage, and all requests
 * share one HttpContext held by a soft reference.
 */
package com.vallarex.android.common.util;

import android.content.res.AssetManager;
import android.net.Uri;

import com.vallarex.android.R;
import com.vallarex.android.Settings;
import com.vallarex.android.common.error.HappyCheckinServerFaultException;
import com.vallarex.android.common.error.HappyCheckinUnauthorizedException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.AbstractContentBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class NetworkHelper {
	public static final String HOST = "api2.service.example";
	public static final boolean OverrideNetworkResult = false;
	public static AssetManager DebugOverrideNetworkResultAssertManager;

	/**
	 * Both credentials must be non-null for authenticateRequest to add an Authorization header;
	 * setting only one sends the request unauthenticated.
	 */
	public static String BasicAuth_Username = null;
	public static String BasicAuth_Password = null;

	private final static String getOverrittenNetworkResult(String url) {
		Uri uri = Uri.parse(url);
		String result = null;
		if (DebugOverrideNetworkResultAssertManager == null) {
			DebugOverrideNetworkResultAssertManager = ContextBridge.getApplication().getAssets();
		}
		InputStream is;
		try {
			StringBuilder builder = new StringBuilder();
			is = DebugOverrideNetworkResultAssertManager.open("fakeServer/" + uri.getHost() + uri.getPath().replaceAll("/\\d+$", ""));
			BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF8"));
			String temp;
			while ((temp = br.readLine()) != null) {
				builder.append(temp + "\n");
			}
			result = builder.toString();
		} catch (IOException exception) {
		}
		return result;
	}

	/**
	 * Cached GET body stored by putCache; Time holds the epoch milliseconds at creation.
	 */
	public static class NetworkCache implements Serializable {
		private static final long serialVersionUID = -5878873144557550537L;

		public String Content;

		public long Time;

		public NetworkCache(String content) {
			this.Content = content;
			this.Time = new Date().getTime();
		}
	}

	/**
	 * The key is "networkcache-" plus the formatted URL, and TempStorage hashes it into a file
	 * name. getCache formats the URL the same way, so a raw path and its formatted form reach the
	 * same entry.
	 */
	private static void putCache(String urlWithoutParams, NetworkCache c) {
		String formattedUrl = NetworkHelper.formatUrl(urlWithoutParams);
		TempStorage.getInstance().writeObject("networkcache-" + formattedUrl, c);
	}

	public static NetworkCache getCache(String urlWithoutParams) {
		String formattedUrl = NetworkHelper.formatUrl(urlWithoutParams);
		return (NetworkCache) TempStorage.getInstance().readObject("networkcache-" + formattedUrl);
	}

	/**
	 * 作废cache
	 * 
	 * @param urlWithoutParams
	 */
	public static void passdueCache(String urlWithoutParams) {
		NetworkCache nc = NetworkHelper.getCache(urlWithoutParams);
		if (nc != null) {
			nc.Time = 0;
			NetworkHelper.putCache(urlWithoutParams, nc);
		}
	}

	/**
	 * Appends the query map after "?" or "&" as needed, with keys sorted so the same map always
	 * gives the same URL: ("/a", {b=2, a=1}) gives "/a?a=1&b=2", and ("/a?x=1", same map) gives
	 * "/a?x=1&a=1&b=2". A null or empty map leaves the URL unchanged.
	 */
	private static String getUrl(String url, Map params) {
		if (params != null && params.size() > 0) {
			if (!url.contains("?")) {
				url = url + "?";
			} else if (!url.endsWith("&")) {
				url = url + "&";
			}
			url = url + getKeyValuePairString(params, true);
		}
		return url;
	}

	/**
	 * Builds "k1=v1&k2=v2" with keys and values URL-encoded; a null value becomes "k=" and a null
	 * map gives "". Sorting is used for GET query strings, while form bodies keep the map's own
	 * key order.
	 */
	private static String getKeyValuePairString(Map params, boolean sort) {
		if (params != null) {
			StringBuilder result = new StringBuilder();
			Iterable<String> keys = null;
			if (sort) {
				ArrayList<String> keysTmp = new ArrayList<String>(params.keySet());
				Collections.sort(keysTmp);
				keys = keysTmp;
			} else {
				keys = params.keySet();
			}

			for (String key : keys) {
				if (result.length() > 0) {
					result.append("&");
				}
				result.append(URLEncoder.encode(key));
				result.append("=");
				Object value = params.get(key);
				String valueStr = (value == null ? "" : value.toString());
				result.append(URLEncoder.encode(valueStr));
			}
			return result.toString();
		} else {
			return "";
		}
	}

	public static String formatUrl(String url) {
		if (url.charAt(0) == '/') {
			url = "http://" + System.getProperty("server.host", HOST) + url;
		}
		if (!url.contains("platform=")) {
			if (!url.contains("?")) {
				url = url + "?";
			}
			char endChar = url.charAt(url.length() - 1);
			if (endChar != '?' && endChar != '&') {
				url = url + "&";
			}
			url = url + "platform=" + urlencode(Settings.CURRENT_PLATFORM);
		}

		if (!url.contains("?platform-model=") && !url.contains("&platform-model=")) {
			if (!url.contains("?")) {
				url = url + "?";
			}
			char endChar = url.charAt(url.length() - 1);
			if (endChar != '?' && endChar != '&') {
				url = url + "&";
			}
			url = url + "platform-model=" + urlencode(Settings.CURRENT_MODEL);
		}

		if (!url.contains("?v=") && !url.contains("&v=")) {
			if (!url.contains("?")) {
				url = url + "?";
			}
			char endChar = url.charAt(url.length() - 1);
			if (endChar != '?' && endChar != '&') {
				url = url + "&";
			}
			url = url + "v=" + Settings.VERSION_CODE;
		}

		if (!url.contains("?sdk-level=") && !url.contains("&sdk-level=")) {
			if (!url.contains("?")) {
				url = url + "?";
			}
			char endChar = url.charAt(url.length() - 1);
			if (endChar != '?' && endChar != '&') {
				url = url + "&";
			}
			url = url + "sdk-level=" + Settings.CURRENT_SDK_LEVEL;
		}

		return url;
	}

	/**
	 * BasicScheme builds the Authorization header value from the credentials, and the header is
	 * added to the request before it is executed.
	 */
	private static void authenticateRequest(HttpRequestBase request) throws AuthenticationException {
		if (NetworkHelper.BasicAuth_Username != null && NetworkHelper.BasicAuth_Password != null) {
			BasicScheme scheme = new BasicScheme();
			UsernamePasswordCredentials creds = new UsernamePasswordCredentials(NetworkHelper.BasicAuth_Username,
					NetworkHelper.BasicAuth_Password);
			Header authorizationHeader = scheme.authenticate(creds, request);
			request.addHeader(authorizationHeader);
		}
	}

	public static String get(String url) throws Exception {
		return get(url, null);
	}

	/**
	 * Starts as the device time when the class loads and is replaced by the server's Date header
	 * after each successful request.
	 */
	public static Date latestServerDate = new Date();

	/**
	 * Uses the first header named "date" in any case. A reply without one throws, so the caller's
	 * result is discarded even though the status was 200.
	 */
	private static void fetchServerTime(HttpResponse response) throws HappyCheckinServerFaultException {
		Date serverDate = null;
		for (Header header : response.getAllHeaders()) {
			if (header.getName().equalsIgnoreCase("date")) {
				serverDate = new Date(Date.parse(header.getValue()));
				break;
			}
		}
		if (serverDate == null) {
			throw new HappyCheckinServerFaultException("server doesn't return time");
		}
		latestServerDate = serverDate;
	}

	/**
	 * Any status other than 200, including other 2xx codes, is treated as an error. The body is
	 * logged when possible, and logging failures are swallowed so the status-based exception is
	 * the one thrown: 401 gives the unauthorized exception, and any other code gives a server
	 * fault whose message contains the code.
	 */
	private static void checkForError(HttpResponse response) throws Exception {
		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode != 200) {
			DebugHelper.fatal("http error, code: %d", statusCode);
			try {
				DebugHelper.fatal("http error, content: %s", httpResponseToString(response));
			} catch (Exception ex) {
			}

			if (statusCode == 401) {
				throw new HappyCheckinUnauthorizedException();
			} else {
				throw new HappyCheckinServerFaultException(String.format(ContextBridge.getString(R.string.Errors_ServerFaultFormat),
						statusCode));
			}
		}
	}

	private static HttpClient getHttpClient() {
		return new DefaultHttpClient();
	}

	private static SoftReference<HttpContext> localContext;

	/**
	 * The soft reference lets the garbage collector reclaim the shared context under memory
	 * pressure. A fresh BasicHttpContext then replaces it, and any attributes the old one held are
	 * lost.
	 */
	private static HttpContext getHttpContext() {
		HttpContext context = null;
		if (NetworkHelper.localContext != null && NetworkHelper.localContext.get() != null) {
			context = NetworkHelper.localContext.get();
		} else {
			context = new BasicHttpContext();
			if (NetworkHelper.localContext != null) {
				localContext.clear();
			}
			NetworkHelper.localContext = new SoftReference<HttpContext>(context);
		}
		return context;
	}

	/**
	 * The cache key is the URL before getData is added, so calls that differ only in query
	 * parameters overwrite one shared entry. The status is checked before the body is read, so
	 * error replies are never cached. fetchServerTime runs before putCache, so a reply without a
	 * Date header is not cached either.
	 */
	public static String get(String url, Map getData) throws Exception {
		String theRawUrlWithoutParams = url;
		String theUrl = NetworkHelper.getUrl(url, getData);
		theUrl = NetworkHelper.formatUrl(theUrl);

		DebugHelper.info("NetworkHelper.get: %s", theUrl);

		// create Client
		HttpClient httpclient = NetworkHelper.getHttpClient();
		HttpContext localContext = NetworkHelper.getHttpContext();

		// form get http
		HttpGet httpget = new HttpGet(theUrl);
		HttpParams httpParams = new BasicHttpParams();
		httpget.addHeader("Accept-Encoding", "gzip");
		httpget.setParams(httpParams);
		NetworkHelper.authenticateRequest(httpget);
		HttpResponse response = httpclient.execute(httpget, localContext);
		NetworkHelper.checkForError(response);
		String content = NetworkHelper.httpResponseToString(response);
		NetworkHelper.fetchServerTime(response);

		NetworkHelper.putCache(theRawUrlWithoutParams, new NetworkCache(content));
		return content;
	}

	/**
	 * Wraps a byte array as a multipart part and reports the array's size as the part length
	 * instead of leaving it to the stream-based body.
	 */
	public static class ByteArrayBody extends InputStreamBody {
		private int lenght = 0;

		public ByteArrayBody(byte[] data, String mimeType, String filename) {
			super(new ByteArrayInputStream(data), mimeType, filename);
			lenght = data.length;
		}

		@Override
		public long getContentLength() {
			return lenght;
		}
	}

	public static String post(String url) throws Exception {
		return post(url, null);
	}

	/**
	 * Sends multipart when any value is an AbstractContentBody and a form-encoded body otherwise;
	 * a null map goes the form-encoded way.
	 */
	public static String post(String url, Map postData) throws Exception {
		boolean containsMinetypedData = false;
		if (postData != null) {
			for (Object value : postData.values()) {
				if (value instanceof AbstractContentBody) {
					containsMinetypedData = true;
					break;
				}
			}
		}
		return containsMinetypedData ? NetworkHelper.postMultiPartEncoded(url, postData) : postFormUrlEncoded(url, postData);
	}

	/**
	 * Only the content-body values go into the multipart entity. Every other value is moved into
	 * the query string as text, with null becoming "", and key reading stops at a null key. The
	 * finally block closes the stream of each InputStreamBody value whether or not the request
	 * succeeds, so those streams cannot be reused afterwards.
	 */
	private static String postMultiPartEncoded(String url, Map postData) throws Exception {
		String result;

		try {

			url = NetworkHelper.formatUrl(url);

			long timeStart = new Date().getTime();
			DebugHelper.info("NetworkHelper.postMultiPartEncoded: %s data: %s", url, (postData == null ? "" : postData.toString()));

			HashMap<String, String> paramsToPutToGet = new HashMap<String, String>();
			MultipartEntity entity = new MultipartEntity();
			for (Object rawKey : postData.keySet()) {
				if (rawKey == null) {
					break;
				}
				String key = rawKey.toString();
				Object value = postData.get(rawKey);
				if (value != null && value instanceof AbstractContentBody) {
					entity.addPart(key, (AbstractContentBody) value);
				} else {
					paramsToPutToGet.put(key, (value == null ? "" : value.toString()));
				}
			}
			url = NetworkHelper.getUrl(url, paramsToPutToGet);
			HttpClient httpclient = getHttpClient();
			HttpContext localContext = NetworkHelper.getHttpContext();
			HttpPost httppost = new HttpPost(url);
			httppost.setEntity(entity);
			httppost.addHeader("Accept-Encoding", "gzip");
			// Turning off expect-continue sends the body at once instead of waiting for an interim
			// 100 reply.
			httppost.getParams().setBooleanParameter("http.protocol.expect-continue", false);
			NetworkHelper.authenticateRequest(httppost);
			DebugHelper.log("NetworkHelper.post before execute: %d ms", (int) (new Date().getTime() - timeStart));
			HttpResponse response = httpclient.execute(httppost, localContext);
			NetworkHelper.checkForError(response);
			result = NetworkHelper.httpResponseToString(response);
			DebugHelper.info(result);
			NetworkHelper.fetchServerTime(response);
			DebugHelper.log("NetworkHelper.post done: %d ms", (int) (new Date().getTime() - timeStart));
		} finally {
			for (Object value : postData.values()) {
				if (value != null) {
					try {
						if (value instanceof InputStreamBody) {
							((InputStreamBody) value).getInputStream().close();
						}
					} catch (Exception ex) {
					}
				}
			}
		}
		return result;
	}

	/**
	 * The stream is wrapped in gzip decompression only when the reply's Content-Encoding says
	 * gzip; otherwise it is read as is.
	 */
	private static String httpResponseToString(HttpResponse r) throws IOException {
		InputStream instream = r.getEntity().getContent();
		Header contentEncoding = r.getFirstHeader("Content-Encoding");
		if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
			instream = new GZIPInputStream(instream);
		}
		return CommonHelper.convertStreamToString(instream);
	}

	/**
	 * The body keeps the map's own key order, and a null map sends an empty body.
	 */
	private static String postFormUrlEncoded(String url, Map postData) throws Exception {

		url = NetworkHelper.formatUrl(url);

		long timeStart = new Date().getTime();
		DebugHelper.info("NetworkHelper.postFormUrlEncoded: %s data: %s", url, (postData == null ? "" : postData.toString()));

		String result = null;
		HttpClient httpclient = getHttpClient();
		HttpContext localContext = NetworkHelper.getHttpContext();
		HttpPost httppost = new HttpPost(url);
		httppost.setEntity(new StringEntity(NetworkHelper.getKeyValuePairString(postData, false)));
		httppost.addHeader("Content-Type", "application/x-www-form-urlencoded");
		httppost.addHeader("Accept-Encoding", "gzip");
		httppost.getParams().setBooleanParameter("http.protocol.expect-continue", false);
		NetworkHelper.authenticateRequest(httppost);
		DebugHelper.log("NetworkHelper.post before execute: %d ms", (int) (new Date().getTime() - timeStart));
		HttpResponse response = httpclient.execute(httppost, localContext);
		NetworkHelper.checkForError(response);
		result = NetworkHelper.httpResponseToString(response);
		NetworkHelper.fetchServerTime(response);
		DebugHelper.log("NetworkHelper.post done: %d ms", (int) (new Date().getTime() - timeStart));
		return result;
	}

	/**
	 * Encodes as UTF-8, and returns null after logging if that encoding is unsupported.
	 */
	public static String urlencode(String str) {
		String result;
		try {
			result = URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			DebugHelper.fatal(e);
			result = null;
		}
		return result;
	}

}
