/*
 * Cache in which every method locks the map, values are held through soft references, and get
 * drops an entry whose value was cleared; callers must treat null as a miss and rebuild the value.
 */
package com.evvirel.util;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Map from int keys to softly referenced values; a value the collector has cleared reads as null.
 */
public class SoftHashMap<V> {
	private final HashMap<Integer, SoftReference<V>> map = new HashMap<Integer, SoftReference<V>>();

	public synchronized V get(int key) {
		SoftReference<V> ref = map.get(key);
		if (ref == null) return null;
		V value = ref.get();
		if (value == null) map.remove(key);
		return value;
	}

	public synchronized void put(int key, V value) {
		map.put(key, new SoftReference<V>(value));
	}

	public synchronized void clear() {
		map.clear();
	}
}
