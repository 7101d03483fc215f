package com.welmerio.sdk.billing.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Lazily created holder of one fixed-size executor shared by callers.
 */
public class ThreadPoolManager {
	private ExecutorService executor;
	private static ThreadPoolManager instance;
	private ThreadPoolManager() {
		// get the number of cpu core of system
		int cpuCount = Runtime.getRuntime().availableProcessors();
		// The pool holds four threads per core, for example 4 cores give 16 threads.
		executor = Executors.newFixedThreadPool(cpuCount << 2);
	}
	
	public static ThreadPoolManager getInstance() {
		if (instance == null) {
			instance = new ThreadPoolManager();
		}
		return instance;
	}
	
	public void addTask(Runnable task) {
		executor.submit(task);
	}
	
	/**
	 * This shuts down the whole pool rather than one task. Later addTask calls are rejected by the
	 * executor.
	 */
	public void removeTask() {
		executor.shutdown();
	}
}
