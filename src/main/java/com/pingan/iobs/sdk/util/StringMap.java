package com.pingan.iobs.sdk.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 按插入顺序保存的参数表
 */
public final class StringMap {
	private final Map<String, Object> map = new LinkedHashMap<String, Object>();

	public void put(String key, Object value) {
		map.put(key, value);
	}

	/**
	 * null和""不放入
	 */
	public void putNotEmpty(String key, String value) {
		if (!StringUtils.isNullOrEmpty(value)) {
			map.put(key, value);
		}
	}

	public void forEach(Consumer consumer) {
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			consumer.accept(entry.getKey(), entry.getValue());
		}
	}

	public interface Consumer {
		void accept(String key, Object value);
	}
}
