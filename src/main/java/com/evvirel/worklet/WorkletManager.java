/*
 * Routes worklets to one executor per category, creating each executor on first use, and keeps an
 * id index so a worklet can be canceled by id. execute starts the background executors and then
 * runs the UI-thread category on the caller.
 */
package com.evvirel.worklet;

import android.util.Log;
import android.util.SparseArray;

/**
 * manager to manage Worklets
 * 
 * <p>
 * It maintains multiple WorkletExecutors to execute Worklets if
 * the category is different. 
 * 
 * @see com.evvirel.worklet.WorkletExecutor class
 * 
 *
 */
public class WorkletManager {

	private final SparseArray<WorkletExecutor>
		executors=new SparseArray<WorkletExecutor>();
	
	private final SparseArray<Worklet>
		worklets=new SparseArray<Worklet>();
	
	public void addWorklet(Worklet worklet){
		
		Log.i(getClass().getSimpleName(), "addWorklet, id="+worklet.id);
		
		WorkletExecutor we=executors.get(worklet.category);
		if(we==null){
			we=new WorkletExecutor(worklet.category);
			executors.put(worklet.category, we);
			// A new category invalidates the cached array so getCategories rebuilds it.
			categories=null;
		}
		we.addWorklet(worklet);
		
		worklets.put(worklet.id, worklet);
	}
	
	public void cancelWorklet(Worklet worklet){
		Log.i(getClass().getSimpleName(), "cancelWorklet, id="+worklet.id);
		WorkletExecutor we=executors.get(worklet.category);
		we.cancelWorklet(worklet);
		worklets.delete(worklet.id);
		
	}
	
	public void cancelWorklet(int workletId){
		Worklet worklet=worklets.get(workletId);
		if(worklet!=null)
			cancelWorklet(worklet);
	}
	
	private int[] categories;
	
	/**
	 * Built lazily from the executor keys in SparseArray key order, and the same cached array is
	 * returned until a new category appears.
	 */
	public int[] getCategories(){
		if(categories==null){
			categories=new int[executors.size()];
			for(int i=0;i<categories.length;i++)
				categories[i]=executors.keyAt(i);
		}
		return categories;
	}
	
	public int getCategoryCount(){
		return getCategories().length;
	}
	
	public WorkletExecutor getWorkletExecutor(int category){
		return executors.get(category);
	}

	public void execute(){
		WorkletExecutor ui=null;
		for(int i=0;i<executors.size();i++){
			WorkletExecutor we=executors.valueAt(i);
			if(we.category==Worklet.CATEGORY_UI_THREAD)
				ui=we;
			else
				we.execute();
		}
		// Runs after the other executors have been started, so the caller blocks only on
		// UI-category work.
		if(ui!=null)
			ui.executeOnCurrentThread();
	}
	
}
