package com.evvirel.vieshow.data;

import android.util.Log;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * Manages all theaters' data objects. This is an in-memory data structure.
 */
public class TheaterDataManager extends DataManager<TheaterData> implements IEventManager<TheaterData>{

    
	/** Translates an old booking theater ID to a new booking theater ID. */
	public static String translateTheaterId(String theaterId) {
		// map outdated theater IDs used in JSON data to the current ones
		if (theaterId.equals("201009021049126"))
		{theaterId = "201008311027451";}
		else if (theaterId.equals("201009021055076"))
		{theaterId = "201008311055415";}
		else if (theaterId.equals("201501171453563"))
		{theaterId = "201410081120418";}
		else if (theaterId.equals("201401211451455"))
		{theaterId = "201008311021141";}         
		// IDs not in the table are returned unchanged.
		return theaterId;
	}
	
	@Override
    public synchronized void addEvent(String id, EventData data) {
    	ArrayList<String> theaterIds = data.getTheaterIds();
    	nextTheater:
    	for (int i = 0; i < theaterIds.size(); ++i) {
    		
    		// Each ID is translated before lookup, so events that still use an old ID attach to
    		// the current theater.
    		String theaterId = translateTheaterId(theaterIds.get(i));
    		TheaterData theater = getById(theaterId);
    		if (theater != null) {
    			// first check if the event is already added to the theater data
    			ArrayList<EventData> events = theater.getEvents();
    			// A duplicate found at a theater skips only that theater; the remaining theater IDs
    			// in the list are still processed.
    			for (int j = 0; j < events.size(); ++j)
    				if (events.get(j).getId().equals(data.getId())) continue nextTheater;
    			theater.addEvent(data);
    		}
    		else
    			Log.w(this.getClass().getSimpleName(), "Non-existing theater ID " + theaterIds.get(i) + ", ignoring");
    	}
    }
    
    @Override
    public synchronized ArrayList<TheaterData> getDataWithEvent() {
    	// A new list each call, so callers may add to it without changing the manager.
    	ArrayList<TheaterData> theaterList = new ArrayList<TheaterData>();
    	for(int i=0;i<dataList.size();i++)
    		if (dataList.get(i).hasEvents())
    			theaterList.add(dataList.get(i));
    	return theaterList;
    }
    
	/**
	 * Synchronized, so other synchronized readers never see the list while it is empty or half
	 * refilled.
	 */
	public synchronized void update(TheaterDataManager newTheaterDataManager) {
		clear();
		for (int i = 0; i < newTheaterDataManager.size(); ++i)
			add(newTheaterDataManager.getByIndex(i)); 
		
		// Posts this manager itself, and only after the replacement is complete.
		EventBus.getDefault().post(this); 
	}
}
