/*
 * Links events to managed items by id and lists the items that have events.
 */
package com.evvirel.vieshow.data;

import java.util.ArrayList;

public interface IEventManager<D extends IData> {
	public void addEvent(String id, EventData eventData);
	public ArrayList<D> getDataWithEvent();
	public int size();
}
