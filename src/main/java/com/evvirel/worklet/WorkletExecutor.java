/*
 * Queues worklets by id and runs them one at a time in ascending priority value, either on a
 * single worker thread or on the calling thread. A run drains the whole queue into a sorted list,
 * runs or cancels each worklet, stores the ids that ran as one completion record, and then tells
 * each OnCompleteListener. All shared state is guarded by the lock on workletList.
 */
package com.evvirel.worklet;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

/**
 * This class executes works one at a time, either on a worker thread
 * or on the current thread.
 *
 */
public class WorkletExecutor {

	final int category;

	public WorkletExecutor(int category){
		this.category=category;
	}
	
	private final SparseArray<Worklet>
		workletList=new SparseArray<Worklet>();

	private final ArrayList<int[]>
		completionList=new ArrayList<int[]>();
	
	private final ArrayList<OnCompleteListener>
		listeners=new ArrayList<OnCompleteListener>();
	
	private final Comparator<Worklet> comp=new Comparator<Worklet>(){

		@Override
		public int compare(Worklet lhs, Worklet rhs) {
			return lhs.priority - rhs.priority;
		}
	};
	
	/**
	 * add a Worklet to the Executor
	 * @param worklet
	 */
	public void addWorklet(Worklet worklet){
		synchronized(workletList){
			worklet.setExecutor(this);
			// Keyed by id, so adding a worklet whose id is already queued replaces the earlier
			// one.
			workletList.put(worklet.id, worklet);
		}
	}
	
	public void cancelWorklet(Worklet worklet){
		synchronized(workletList){
			workletList.delete(worklet.id);
			worklet.cancel();
		}
	}
	
	
	private Worker worker;
	
	/**
	 * start a worker thread for execution if none is running
	 */
	public boolean execute(){
		synchronized(workletList){
			if(size()==0)
				return false;
			
			// At most one worker is alive; worklets added while it runs stay queued and execute
			// starts no second thread for them.
			if(worker==null){
				worker=new Worker();
				worker.start();
			}
			return true;
		}
		
	}
	
	public boolean executeOnCurrentThread(){
		synchronized(workletList){
			if(size()==0)
				return false;
			
			doExecute();
			return true;
		}
	}
	
	/**
	 * Needs at least one queued worklet, because the first remove(0) is made without a size check.
	 */
	private void doExecute(){
		ArrayList<Integer> completeIds=new ArrayList<Integer>();
		Worklet w=null;
		
		ArrayList<Worklet> wList=new ArrayList<Worklet>();
		HashSet<Integer> exclusionSet=new HashSet<Integer>();
		
		synchronized(workletList){
			for(int i=0;i<workletList.size();i++)
				wList.add(workletList.valueAt(i));
			// Taking a snapshot and clearing the queue lets other threads add worklets while this
			// run works outside the lock.
			workletList.clear();

			Collections.sort(wList,comp);
			
			
			w=wList.remove(0);
		}
		
		
		while(true){
			
			// The set holds every id handled so far in this run, canceled or not, so a worklet
			// whose exclusor was handled earlier is canceled.
			exclusionSet.add(w.id);
			if(exclusionSet.contains(w.getExclusor()))
				w.cancel();
			else{
				w.doWork();
				completeIds.add(w.id);
			}
			
			// A worklet returning true ends the run here, before any later worklet in the sorted
			// list is handled.
			if(w.breakOnFinish())
				break;
			
			synchronized(workletList){
				w=wList.size()==0?null:
					wList.remove(0);
				if(w!=null)
					workletList.remove(w.id);
				else
					break;
			}
		}
		
		int[] ids=new int[completeIds.size()];
		for(int i=0;i<ids.length;i++)
			ids[i]=completeIds.get(i);
		// One record per run holding only the ids that ran, in run order; if ids 5 and 7 ran and 6
		// was canceled, the record is [5, 7].
		completionList.add(ids);
		
		
		synchronized(workletList){
			// The worker's run is over, so an execute from here on starts a new one.
			if(worker==Thread.currentThread())
				worker=null;
			for(OnCompleteListener lis:listeners)
				lis.onCompleted(category, ids);
		}
	
	}
	
	public int size(){
		synchronized(workletList){
			return workletList.size();
		}	
	}
	
	public int getCompletionRecordSize(){
		synchronized(workletList){
			return completionList.size();
		}
	}
	
	public int[] getCompletionRecord(int idx){
		synchronized(workletList){
			return completionList.get(idx);
		}
	}
	
	public void clearRecords(){
		synchronized(workletList){
			completionList.clear();
		}
	}
	
	private class Worker extends Thread{

		@Override
		public void run() {
			doExecute();
		}
		
	}
	
	public void addOnCompleteListener(OnCompleteListener listener){
		synchronized(workletList){
			listeners.add(listener);
		}
	}
	
	public void removeOnCompleteListener(OnCompleteListener listener){
		synchronized(workletList){
			listeners.remove(listener);
		}
	}

	public static interface OnCompleteListener{
		public void onCompleted(int category, int[] ids);
	}
	
}
