/*
 * Wraps the executor's Future for a DataRetrievalTask and forwards every Future call to it, except
 * cancel. cancel first asks the task to stop, so the task is told even when the executor cannot or
 * may not interrupt its thread.
 */
package com.evvirel.net;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The executor's future of a task, kept with the task so that cancelling also asks the task to
 * stop.
 */
public class DataRetrievalFuture implements Future<Void> {
	private final DataRetrievalTask task;
	private final Future<Void> future;

	public DataRetrievalFuture(DataRetrievalTask task, Future<Void> future) {
		this.task = task;
		this.future = future;
	}

	/**
	 * Returns the wrapped future itself, so cancelling through it skips task.cancel().
	 */
	public Future<Void> getFuture() {
		return future;
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		// Called before the future's cancel and whatever that returns, so the task hears about it
		// even if the future has already completed.
		task.cancel();
		return future.cancel(mayInterruptIfRunning);
	}

	@Override
	public boolean isCancelled() {
		return future.isCancelled();
	}

	@Override
	public boolean isDone() {
		return future.isDone();
	}

	@Override
	public Void get() throws InterruptedException, ExecutionException {
		return future.get();
	}

	@Override
	public Void get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		return future.get(timeout, unit);
	}
}
