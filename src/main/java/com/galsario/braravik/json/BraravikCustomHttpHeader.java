package com.galsario.braravik.json;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Extra HTTP headers that a policy or a deploy reply asks every request to carry. The raw text is
 * the toString() of the reply's custom_http_header value: a JSON object as Gson's map prints it
 * ("{X-A=1, X-B=2.0}"), JSON object text ("{"X-A":"1"}"), or a string of "Name: value" lines.
 */
public class BraravikCustomHttpHeader {
	private static final Pattern TOKEN = Pattern.compile("[!#$%&'*+.^_`|~0-9A-Za-z-]+");
	private static final Pattern WHOLE_NUMBER = Pattern.compile("-?\\d+\\.0");

	private final Map<String, String> keyValueMap = new LinkedHashMap<>();

	public BraravikCustomHttpHeader(String raw) {
		if (raw == null) {
			return;
		}
		String text = raw.trim();
		String[] entries;
		if (text.startsWith("{") && text.endsWith("}")) {
			entries = text.substring(1, text.length() - 1)
					.split(",(?=\\s*(?:\"[^\"]*\"|" + TOKEN.pattern() + ")\\s*[=:])");
		} else {
			entries = text.split("[\\r\\n]+");
		}
		for (String entry : entries) {
			int separator = firstSeparator(entry);
			if (separator <= 0) {
				continue;
			}
			String key = unquote(entry.substring(0, separator));
			String value = unquote(entry.substring(separator + 1));
			if (TOKEN.matcher(key).matches()) {
				// Gson reads JSON numbers as doubles: 1 comes back as "1.0".
				keyValueMap.put(key, text.startsWith("{") && entry.charAt(separator) == '='
						&& WHOLE_NUMBER.matcher(value).matches()
						? value.substring(0, value.length() - 2) : value);
			}
		}
	}

	/** The headers by name, or null when the text held none. */
	public Map<String, String> getKeyValueMap() {
		return keyValueMap.isEmpty() ? null : keyValueMap;
	}

	/** All headers as one line, "Name: value, Name: value", fit for a header value. */
	public String toSingleLineString() {
		StringBuilder line = new StringBuilder();
		for (Map.Entry<String, String> entry : keyValueMap.entrySet()) {
			if (line.length() > 0) {
				line.append(", ");
			}
			line.append(entry.getKey()).append(": ").append(entry.getValue());
		}
		return line.toString();
	}

	private static int firstSeparator(String entry) {
		int equals = entry.indexOf('=');
		int colon = entry.indexOf(':');
		if (equals < 0) {
			return colon;
		}
		return colon < 0 ? equals : Math.min(equals, colon);
	}

	private static String unquote(String text) {
		String value = text.trim();
		if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
			value = value.substring(1, value.length() - 1);
		}
		return value.replaceAll("[\\r\\n]", "");
	}
}
