package com.quararex.recommend.task;

import android.util.Xml;

import com.quararex.lib.http.HttpUtil;
import com.quararex.recommend.Const;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;

/**
 * The recommendation server's replies: XML whose root is &lt;rsp code="0"&gt; on success, with the
 * reply's elements inside.
 */
final class ServerReply {

	private ServerReply() {
	}

	/**
	 * Reads the elements of a successful reply.
	 */
	interface Reader {
		void read(XmlPullParser parser) throws XmlPullParserException, IOException;
	}

	/**
	 * GETs Const.URL.BASE_ERVER_URL + strPath and hands a successful reply to reader; returns the
	 * HttpUtil result carrying nTaskType.
	 */
	static Map<String, Object> get(HttpUtil http, String strPath, int nTaskType, Reader reader) {
		Map<String, Object> result = http.doGetRequest(Const.URL.BASE_ERVER_URL + strPath);
		result.put(HttpUtil.KEY_TASK_TYPE, nTaskType);
		return read(result, reader);
	}

	/**
	 * Hands the reply held in an HttpUtil result to reader when it is a successful one; a reply
	 * that cannot be read marks the result so. Returns the result.
	 */
	static Map<String, Object> read(Map<String, Object> result, Reader reader) {
		try {
			XmlPullParser parser = open(result);
			if (parser != null) {
				reader.read(parser);
			}
		} catch (XmlPullParserException e) {
			setBadReply(result);
		} catch (IOException e) {
			setBadReply(result);
		}
		return result;
	}

	/**
	 * A parser standing on the root of a successful reply held in an HttpUtil result, or null
	 * when the request or the server failed (the result's error code then says which).
	 */
	private static XmlPullParser open(Map<String, Object> result) throws XmlPullParserException,
			IOException {
		Integer nErrcode = (Integer) result.get(HttpUtil.KEY_ERROR_CODE);
		if (nErrcode == null || nErrcode.intValue() != HttpUtil.ERROR_SUCCESS) {
			if (nErrcode == null) {
				result.put(HttpUtil.KEY_ERROR_CODE, HttpUtil.ERROR_SERVER_RETURN);
			}
			return null;
		}
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader((String) result.get(HttpUtil.KEY_CONTENT)));
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, null, "rsp");
		if (!"0".equals(parser.getAttributeValue(null, "code"))) {
			result.put(HttpUtil.KEY_ERROR_CODE, HttpUtil.ERROR_SERVER_RETURN);
			return null;
		}
		return parser;
	}

	/**
	 * Marks the result as a reply that could not be read.
	 */
	private static void setBadReply(Map<String, Object> result) {
		result.put(HttpUtil.KEY_ERROR_CODE, HttpUtil.ERROR_SERVER_PACKET);
	}
}
