/*
 * Read access, by index, to the events attached to an item.
 */
package com.evvirel.vieshow.data;

public interface IEventHolder {
	public boolean hasEvents();
	public int eventCount();
	public EventData getEvent(int idx);
}
