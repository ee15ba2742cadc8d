/*
 * Builds key=value strings from parameter maps, both for signing and for request bodies.
 */
package com.bramelio.plugin.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class PluginTools {

	/**
	 * 把参数拼成 key=value&key=value
	 * 
	 * @param sort 是否按 key 排序（签名用）
	 * @param encode 是否对值做 UTF-8 URL 编码（请求体用）
	 */
	public static String joinParams(Map<String, String> params, boolean sort,
			boolean encode) {
		// Without sort the keys follow the map's own iteration order, so a HashMap gives no fixed
		// order.
		List<String> keys = new ArrayList<String>(params.keySet());
		if (sort) {
			Collections.sort(keys);
		}
		StringBuilder sb = new StringBuilder();
		for (String key : keys) {
			String value = params.get(key);
			if (encode) {
				try {
					// Only values are encoded, never keys; a null value throws here, while without
					// encoding it is appended as "null".
					value = URLEncoder.encode(value, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					throw new IllegalStateException(e);
				}
			}
			// The separator goes before every pair but the first, so an empty map gives "" and a
			// single entry gives no '&'.
			if (sb.length() > 0) {
				sb.append("&");
			}
			sb.append(key).append("=").append(value);
		}
		return sb.toString();
	}
}
