// Part of the stand-in of the game's server (see StandInServer): its tiny JSON writer.
package standin;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in of the game's server: a tiny JSON writer for its replies. Maps become
 * objects, lists arrays, CharSequences strings, Booleans booleans and other Numbers numbers; a
 * null or a NaN value leaves its key out (the app reads a missing key as its default).
 */
final class Json {
	private Json() {
	}

	/** An object from key, value, key, value, ... in that order. */
	static Map<String, Object> obj(Object... keysAndValues) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return m;
	}

	static String write(Object value) {
		StringBuilder sb = new StringBuilder();
		write(sb, value);
		return sb.toString();
	}

	private static boolean absent(Object v) {
		return v == null || (v instanceof Double && (((Double) v).isNaN() || ((Double) v).isInfinite()));
	}

	private static void write(StringBuilder sb, Object v) {
		if (absent(v)) {
			sb.append("null");
		} else if (v instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) v).entrySet().iterator(); it.hasNext();) {
				Map.Entry<?, ?> e = it.next();
				if (absent(e.getValue())) {
					continue;
				}
				if (!first) {
					sb.append(',');
				}
				first = false;
				string(sb, e.getKey().toString());
				sb.append(':');
				write(sb, e.getValue());
			}
			sb.append('}');
		} else if (v instanceof List) {
			sb.append('[');
			boolean first = true;
			for (Object o : (List<?>) v) {
				if (!first) {
					sb.append(',');
				}
				first = false;
				write(sb, o);
			}
			sb.append(']');
		} else if (v instanceof Boolean || v instanceof Number) {
			sb.append(v.toString());
		} else {
			string(sb, v.toString());
		}
	}

	private static void string(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"':
				sb.append("\\\"");
				break;
			case '\\':
				sb.append("\\\\");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			default:
				if (c < 0x20 || c == 0x2028 || c == 0x2029) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		sb.append('"');
	}
}
