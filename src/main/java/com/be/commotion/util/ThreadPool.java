package com.be.commotion.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * One shared executor for the app's background work (downloads and server calls). Its threads
 * are daemons, so an idle pool never keeps the process alive.
 */
public class ThreadPool {
	/**
	 * A cached pool has no thread limit: each task gets an idle thread or a new one, and threads
	 * idle for 60 s end. All threads share one name.
	 */
	private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "commotion-pool");
			t.setDaemon(true);
			return t;
		}
	});

	/**
	 * Runs the given work on a pool thread and returns at once.
	 */
	public static void startProcess(Runnable process) {
		executor.execute(process);
	}
}
