package com.lorrirex.common.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs queued work on a shared pool of background threads.
 */
public class ThreadPool {

	/**
	 * A cached pool reuses idle threads and otherwise starts a new one, so work never waits behind
	 * other work.
	 */
	private static final ExecutorService mExecutor = Executors.newCachedThreadPool();

	public static void queueWork(Runnable work) {
		mExecutor.execute(work);
	}
}
