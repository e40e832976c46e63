/*
 * Unchecked exception with no message or cause; callers need not declare it.
 */
package com.evvirel.net;

public class TaskCanceledException extends RuntimeException {
	public TaskCanceledException() {
		super();
	}
}
