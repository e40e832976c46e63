/*
 * Keeps a list of items together with lookup maps by getId and by getNameZh, updating all three
 * together on add, remove and clear. Every method here is synchronized on the manager, so these
 * calls exclude one another.
 */
package com.evvirel.vieshow.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class DataManager<D extends IData> implements Serializable {

	private static final long serialVersionUID = 3328481662042026072L;
	
	protected final ArrayList<D> dataList = new ArrayList<D>();
	protected final HashMap<String, D> idHash = new HashMap<String, D>();
	protected final HashMap<String, D> nameHash = new HashMap<String, D>();
	
	public synchronized int size() {
		return dataList.size();
	}
	
	public synchronized boolean contains(D data) {
		return dataList.contains(data);
	}
	
	public synchronized boolean containsName(String name) {
		return nameHash.get(name) != null;
	}
	
	public synchronized boolean containsId(String id) {
		return idHash.get(id) != null;
	}

	public synchronized void add(D data) {
		// containsValue scans the stored values, so only an object already stored (by equals) is
		// skipped. A different object with an existing id is still appended and replaces the map
		// entry for that id; names behave the same way.
		if (!idHash.containsValue(data)) {
			dataList.add(data);
			idHash.put(data.getId(), data);
			nameHash.put(data.getNameZh(), data);
		}
	}
	
	public synchronized void remove(D data) {
		dataList.remove(data);
		idHash.remove(data.getId());
		nameHash.remove(data.getNameZh());
	}

	public synchronized void clear() {
		dataList.clear();
		idHash.clear();
		nameHash.clear();
	}

	public synchronized D getByIndex(int idx) {
		return dataList.get(idx);
	}
	
	public synchronized D getById(String id) {
		return idHash.get(id);
	}
	
	public synchronized D getByNameZh(String nameZh) {
		return nameHash.get(nameZh);
	}
	
	/**
	 * Linear search from the front, so the first item with this id wins; -1 means no item has it.
	 */
	public synchronized int getIndex(String id) {
		for (int i = 0; i < dataList.size(); i++) {
			if (dataList.get(i).getId().equals(id)) {
				return i;	
			}
		}
		return -1;
	}
}
