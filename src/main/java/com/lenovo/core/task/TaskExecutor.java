/*
 * Routes tasks by type onto four separate fixed-size thread pools, so a backlog of one kind never
 * delays another. Each pool queues up to 1000 waiting tasks in FIFO order.
 */
package com.lenovo.core.task;

import com.lenovo.common.Constants.TaskConstants.TaskType;
import com.lenovo.common.DebugLog;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {

	/**
	 * Core and maximum size match, so the pool never grows; a third concurrent task waits in the
	 * queue.
	 */
	private final ThreadPoolExecutor configExecutor = new ThreadPoolExecutor(
			2, 2, 0L,
			TimeUnit.SECONDS, new LinkedBlockingQueue(1000));

	/**
	 * A single thread makes send tasks run one at a time in submission order.
	 */
	private final ThreadPoolExecutor sendExecutor = new ThreadPoolExecutor(
			1, 1, 0L,
			TimeUnit.SECONDS, new LinkedBlockingQueue(1000));

	private final ThreadPoolExecutor queryExecutor = new ThreadPoolExecutor(
			2, 2, 0L,
			TimeUnit.SECONDS, new LinkedBlockingQueue(1000));

	private final ThreadPoolExecutor voteExecutor = new ThreadPoolExecutor(
			2, 2, 0L,
			TimeUnit.SECONDS, new LinkedBlockingQueue(1000));

	public void addTask(TaskType taskType, Runnable task) {
		DebugLog.debug("TaskHandler", "addTask:" + taskType.name());
		try {
			// A task type without a case here is silently not run.
			switch (taskType) {
			case TASK_TYPE_MSG_SEND:
				// submit wraps the task in a Future that is discarded, so an exception thrown by
				// the task is held there and never logged.
				this.sendExecutor.submit(task);
				break;
			case TASK_TYPE_CONFIG:
				this.configExecutor.submit(task);
				break;
			case TASK_TYPE_MSG_QUERY:
				this.queryExecutor.submit(task);
				break;
			case TASK_TYPE_MSG_VOTE:
				this.voteExecutor.submit(task);
				break;
			}

		} catch (RejectedExecutionException rej) {
			// Reached when a pool has all threads busy and 1000 tasks queued; the task is dropped,
			// not retried.
			DebugLog.error("TaskHandler", "Too Many Task At a Time. Please Wait...");
		} catch (Exception ex) {
			DebugLog.logError("TaskHandler", "addTask Exception: " + ex.getMessage(), ex);
		}
	}
}
