/*
 * Callbacks a worklet makes after its work returns or when it is canceled.
 */
package com.evvirel.worklet;

public interface WorkletListener {
 
	void workCompleted(boolean result, int category, int id);
 
	void workCanceled(int category, int id);
}
