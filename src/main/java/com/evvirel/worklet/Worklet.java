/*
 * Defines a unit of work with an id, a category that picks its executor and a priority that orders
 * it, and notifies its listeners when it completes or is canceled. An executor calls doWork, which
 * runs the subclass's work and passes the boolean result to each listener, while cancel reports a
 * cancellation instead.
 */
package com.evvirel.worklet;

import java.util.ArrayList;

public abstract class Worklet implements Comparable<Worklet>{

	/**
	 * Lower values sort first, so PRI_HIGHEST runs before PRI_LOWEST.
	 */
	public static final int
		PRI_HIGHEST=0,
		PRI_HIGHER=1,
		PRI_HIGH=2,
		PRI_MEDIUM=3,
		PRI_LOW=4,
		PRI_LOWER=5,
		PRI_LOWEST=6;
	
	public static final int
		CATEGORY_UI_THREAD=0,
		CATEGORY_LOAD_DATA=1,
		CATEGORY_OTHERS=2;
	
	protected WorkletExecutor executor;
	
	protected int id;
	protected int category;
	protected int priority;
	
	protected ArrayList<WorkletListener> listenerList;

	/**
	 * Checked against the ids already handled in an executor run; a match makes the executor
	 * cancel this worklet rather than run it.
	 */
	protected int exclusor=Integer.MIN_VALUE;
	
	protected int[] exclusees=new int[0];

	
	public Worklet(int id,int category,int priority){
		this.id=id;
		this.category=category;
		this.priority=priority;
	}
	
	public Worklet(int id,int category,int priority,WorkletListener listener){
		this.id=id;
		this.category=category;
		this.priority=priority;
		addListener(listener);
	}

	public Worklet(int id,int category){
		this(id, category,PRI_MEDIUM);
	}
	
	
	public int getCategory(){
		return category;
	}
	
	public int getPriority(){
		return priority;
	}

	/**
	 * Orders by ascending priority value: a PRI_HIGH (2) worklet against a PRI_LOW (4) one gives
	 * -2, so the higher priority comes first.
	 */
	@Override
	public int compareTo(Worklet another) {
		return priority - another.priority;
	}
	
	public void cancel(){
		if(listenerList!=null)
			for(WorkletListener lis:listenerList)
				lis.workCanceled(category, id);
	}
	
	public void doWork(){
		boolean result=work();
		
		if(listenerList!=null)
			for(WorkletListener lis:listenerList)
				lis.workCompleted(result,category, id);		
	}

	public boolean breakOnFinish(){
		return false;
	}
	
	/**
	 * 
	 * the method for actual work to be executed
	 * It's supposed to do the work here and return a boolean to determine if the work was 
	 * done successfully or not. 
	 * 
	 * @return
	 * 		true if the work was done successfully
	 * 		false otherwise
	 */
	public abstract boolean work();

	public ArrayList<WorkletListener> getListeners(){
		return listenerList;
	}

	/**
	 * The list is created on the first add, so getListeners returns null until then.
	 */
	public void addListener(WorkletListener lis){
		if(listenerList==null)
			listenerList=new ArrayList<WorkletListener>();
		listenerList.add(lis);
	}

	public synchronized void removeListener(WorkletListener lis){
		if(listenerList!=null)
			listenerList.remove(lis);
	}
	
	public int getExclusor(){
		return exclusor;
	}
	
	public void setExclusor(int id){
		exclusor=id;
	}
	
	/**
	 * Copies into a new array one element longer, so an array returned by getExclusees before the
	 * call is left unchanged.
	 */
	void addExclusee(int id){
		int[] tmp=new int[exclusees.length+1];
		for(int i=0;i<exclusees.length;i++)
			tmp[i]=exclusees[i];
		tmp[exclusees.length]=id;
		exclusees=tmp;
	}
	
	int[] getExclusees(){
		return exclusees;
	}
	
	void setExecutor(WorkletExecutor executor){
		this.executor=executor;
	}
	
}
