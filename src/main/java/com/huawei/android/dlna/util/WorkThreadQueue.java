package com.huawei.android.dlna.util;

import java.util.LinkedList;

/**
 * A simple fixed-size thread pool working off a shared task queue.
 */
public class WorkThreadQueue {
	private final PoolWorker[] threads;
	private final LinkedList<Runnable> queue;
	private final int nThreads;
	/**
	 * Read outside the queue lock at the top of each worker loop; every write happens under the
	 * lock, and workers recheck it after waking.
	 */
	private boolean mIsStop = false;

	public WorkThreadQueue(int nThreads) {
		this.nThreads = nThreads;
		queue = new LinkedList<Runnable>();
		threads = new WorkThreadQueue.PoolWorker[nThreads];
		for (int i = 0; i < nThreads; i++) {
			threads[i] = new PoolWorker();
			threads[i].start();
			threads[i].setName("worker:" + i);
		}
	}

	public void execute(Runnable r) {
		synchronized (queue) {
			queue.addLast(r);
			queue.notifyAll();
		}
	}

	/**
	 * Queues r ahead of all pending tasks, so it runs next once a worker is free.
	 */
	public void executeFirst(Runnable r) {
		synchronized (queue) {
			queue.addFirst(r);
			queue.notifyAll();
		}
	}

	
	/**
	 * clear all tasks without stop this pool 
	 */
	public void clearAllTask() {
		synchronized (queue) {
			queue.clear();
			// Waking the workers here only makes them see an empty queue and wait again.
			queue.notifyAll();
		}
	}

	/**
	 * clear all tasks and kill this pool
	 */
	public void stopWorkQueue() {
		synchronized (queue) {
			queue.clear();
			mIsStop = true;
			queue.notifyAll();
		}
	}

	private class PoolWorker extends Thread {
		public void run() {
			Runnable r;
			while (true) {
				if (mIsStop) {
					break;
				}
				synchronized (queue) {
					// Loops rather than checks once, since wakeups can be spurious and another
					// worker may take the task first.
					while (queue.isEmpty() && !mIsStop) {
						try {
							queue.wait();
						} catch (InterruptedException ignored) {
						}
					}
					// Stop wins over pending work; stopWorkQueue also clears the queue, so queued
					// tasks are dropped.
					if (mIsStop) {
						break;
					}
					r = queue.removeFirst();
				}

				// If we don't catch RuntimeException,
				// the pool could leak threads
				try {
					// Runs outside the lock so other workers can take tasks meanwhile; a
					// RuntimeException is swallowed so the worker keeps running.
					r.run();
				} catch (RuntimeException e) {
				}
			}
		}
	}
}
