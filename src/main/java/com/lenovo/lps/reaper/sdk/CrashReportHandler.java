/*
 * Uncaught-exception handler that passes the throwable to a CrashReporter first, then forwards the
 * same thread and throwable to the handler it wraps.
 */
package com.lenovo.lps.reaper.sdk;

final class CrashReportHandler implements Thread.UncaughtExceptionHandler {
	private Thread.UncaughtExceptionHandler defaultHandler;
	private CrashReporter reporter;

	CrashReportHandler(CrashReporter crashReporter,
			Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler) {
		this.reporter = crashReporter;
		this.defaultHandler = defaultUncaughtExceptionHandler;
	}

	@Override
	public final void uncaughtException(Thread paramThread,
			Throwable paramThrowable) {
		// The reporter always runs first; the wrapped handler must be non-null, or the forwarding
		// call throws a NullPointerException.
		CrashReporter.access$3300(this.reporter, paramThrowable, 0);
		this.defaultHandler.uncaughtException(paramThread, paramThrowable);
	}
}
