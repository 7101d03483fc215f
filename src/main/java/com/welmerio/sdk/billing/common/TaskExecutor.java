package com.welmerio.sdk.billing.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Lazily created holder of one fixed-size executor shared by callers.
 */
public class TaskExecutor {
	private ExecutorService executor;
	private static TaskExecutor instance;
	private TaskExecutor() {
		// get the number of cpu core of system
		int cpuCount = Runtime.getRuntime().availableProcessors();
		// The pool holds four threads per core, for example 4 cores give 16 threads.
		executor = Executors.newFixedThreadPool(cpuCount << 2);
	}
	
	/**
	 * The pool is built on the first call and kept for the life of the process. shutdown does not
	 * clear instance, so the pool is never rebuilt.
	 */
	public static TaskExecutor getInstance() {
		if (instance == null) {
			instance = new TaskExecutor();
		}
		return instance;
	}
	
	public void execute(Runnable task) {
		// submit wraps the task in a Future that is dropped here, so an exception thrown by the
		// task is reported nowhere.
		executor.submit(task);
	}
	
	/**
	 * Shuts down the whole pool: later execute calls are rejected by the executor.
	 */
	public void shutdown() {
		executor.shutdown();
	}
}
