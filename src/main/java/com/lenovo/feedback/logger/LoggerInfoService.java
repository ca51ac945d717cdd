package com.lenovo.feedback.logger;

/**
 * Holds whether a log has already been caught elsewhere ("real log") and where it is, so the
 * feedback form attaches it instead of catching a new one.
 */
public class LoggerInfoService {
	private static LoggerInfoService sInstance;
	private boolean mCatchRealLog;
	private String mRealLogPath;

	public static synchronized LoggerInfoService getInstance() {
		if (sInstance == null) {
			sInstance = new LoggerInfoService();
		}
		return sInstance;
	}

	public boolean getCatchRealLogFlag() {
		return mCatchRealLog;
	}

	public String getRealLogPath() {
		return mRealLogPath;
	}

	public void setCatchRealLogFlag(boolean flag) {
		mCatchRealLog = flag;
	}
}
