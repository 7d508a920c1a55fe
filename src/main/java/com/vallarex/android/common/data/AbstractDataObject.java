/*
 * Backs data objects with a JSON object, so subclasses read fields straight from parsed server
 * text through typed getters. Static helpers build any subclass by reflection from JSON text
 * through its public String constructor, either one at a time or across a JSON array. The instance
 * helpers do the same for a nested object or array under a key. Lookups go through an overridden
 * opt that follows dot-separated paths, and optString returns null instead of an empty string for
 * absent values. Custom serialization writes the JSON text and rebuilds the map from it, since the
 * JSON base class is not itself serializable.
 */
package com.vallarex.android.common.data;

import com.vallarex.android.common.util.NetworkHelper;
import com.vallarex.android.common.util.NickHelper;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @see JSONObject
 */
public abstract class AbstractDataObject extends JSONObject implements Serializable {

	private static final long serialVersionUID = -7767531054717743472L;
	protected static final int INT_NOT_SET = -19851108;
	
	public AbstractDataObject(String json) throws JSONException {
		super(json);
	}
	
	public AbstractDataObject() throws JSONException {
	}
	
	/**
	 * Writes the length and then each char of the JSON text, the exact layout readObject reads
	 * back, so the two methods must change together.
	 */
	private void writeObject(java.io.ObjectOutputStream out) throws IOException {
		String s = super.toString();
		
		out.writeInt(s.length());
		out.writeChars(s);
	}
	
	/**
	 * JSONObject is not serializable, so its no-arg constructor runs on deserialization and leaves
	 * the map empty; the text is therefore reparsed and each key copied in. putOpt drops keys
	 * whose value is Java null, while JSON null values are kept, and a parse failure becomes an
	 * IOException.
	 */
	private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
		int count = in.readInt();
		char[] cs = new char[count];
		for (int i = 0; i < cs.length; i++) {
			cs[i] = in.readChar();
		}
		
		try {
			JSONObject other = new JSONObject(new String(cs));
			
			Iterator<?> i = other.keys();
			while (i.hasNext()) {
				String name = i.next().toString();
				
				this.putOpt(name, other.opt(name));
			}
			
		} catch (JSONException e) {
			throw new IOException("data mismatch");
		}
	}
	
	/**
	 * The class needs a public constructor that takes one String, or this fails with
	 * NoSuchMethodException; a parse error inside that constructor arrives wrapped in
	 * InvocationTargetException.
	 */
	public static <T extends AbstractDataObject> T construct(Class<T> clazz, String data) throws IllegalArgumentException, SecurityException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		Constructor<T> c = clazz.getConstructor(String.class);
		
		return c.newInstance(data);
	}
	
	public static <T extends AbstractDataObject> List<T> getListFromString(Class<T> clazz, String data) throws Exception {
		JSONArray json = new JSONArray(data);
		return getListFromString(clazz, json);
	}
	/**
	 * Each element must be a JSON object, and its text is reparsed by the subclass constructor, so
	 * an array of five objects yields five new instances in the same order and an empty array
	 * yields an empty list.
	 */
	public static <T extends AbstractDataObject> List<T> getListFromString(Class<T> clazz, JSONArray json) throws Exception {
		int count = json.length();
		List<T> ret = new ArrayList<T>();
		for (int i = 0; i < count; i++) {
			ret.add(construct(clazz, json.getJSONObject(i).toString()));
		}
		
		return ret;
	}
	
	/**
	 * Throws if name is missing or is not an object, because it uses getJSONObject rather than the
	 * opt form.
	 */
	public <T extends AbstractDataObject> T get(Class<T> clazz, String name) throws Exception {
		return construct(clazz, getJSONObject(name).toString());
	}
	
	public <T extends AbstractDataObject> List<T> getList(Class<T> clazz, String name) throws Exception {
		JSONArray json = getJSONArray(name);
		return getListFromString(clazz, json);
	}
	
	/** 
	 * Get a string by a dot-separated path of nested object keys, e.g. passing
	 * <code>picture.normal.url</code> to get <code>url</code> in the <code>normal</code> object
	 * of the <code>picture</code> object.
	 * 
	 * @param path
	 * @return Value, which is cast to {@link String}
	 */
	@Override
	public String optString(String path) {
		// Absent paths and JSON null both become null here; a non-string value such as a number
		// makes the cast throw ClassCastException.
		Object o = opt(path);
		if (o == null || o == NULL) {
			o = null;
		}
		
		return (String) o;
	}
	
	/** 
	 * @see #optString(String)
	 */
	@Override
	public Object opt(String path) {
		// Walks the path one segment at a time: for "picture.normal.url" it descends into picture,
		// then into normal, and returns the url value found there. If any intermediate segment is
		// missing or is not an object, it returns null. An empty path, or one ending in a dot,
		// also returns null, and keys that themselves contain a dot cannot be reached.
		int posCurrentChar = 0;
		
		Object o = null;
		JSONObject object = this;
		
		while (posCurrentChar < path.length()) {
			int posDot = path.indexOf('.', posCurrentChar);
			if (posDot == -1) {
				String name = path.substring(posCurrentChar);
				// The top level must use super.opt, because calling this.opt would re-enter this
				// override; nested objects are plain JSONObjects and use their own opt.
				if (object == this) {
					o = super.opt(name);
				} else {
					o = object.opt(name);
				}
				
				return o;
			}
			
			String name = path.substring(posCurrentChar, posDot);
			// optJSONObject on this calls the overridden opt with a name that has no dot, which
			// ends in the super.opt branch, so the lookup does not loop.
			object = object.optJSONObject(name);
			if (object == null) {
				return o;
			}
			
			posCurrentChar = posDot + 1;
		}
		
		return o;
	}
	
	public Date getCreatedAt() {
		
		// Parses the created_at text with the string-parsing Date constructor, so the stored
		// format must be one that Date.parse accepts.
		return new Date(optString("created_at"));
	}
	
	
	public String getCreatedAtString() {
		
		// Returns a dash when created_at is absent, so getCreatedAt only runs when a value exists;
		// NickHelper builds the text from that date and NetworkHelper.latestServerDate.
		if (optString("created_at") == null) return "-";
		
		return NickHelper.convertDateToLovelyString(getCreatedAt(), NetworkHelper.latestServerDate);
	}
}
