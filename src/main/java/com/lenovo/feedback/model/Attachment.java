package com.lenovo.feedback.model;

import android.text.TextUtils;

import com.lenovo.common.DebugLog;

import java.io.File;

/**
 * Attachment
 * 
 * 
 */
public class Attachment {
	public enum AttachmentType {
		UNKNOWN, PIC, LOG, OTHER
	}

	private String filePath;
	private AttachmentType type;

	/**
	 * Judge whether or not local file exists
	 * 
	 * @return boolean value of if file exist
	 */
	public boolean fileExists() {
		// String.valueOf lets the log line print "null" when no path has been set.
		DebugLog.debug("FileAttachment", String.valueOf(filePath));
		// setFilePath must have succeeded first, because new File with a null path throws
		// NullPointerException.
		File file = new File(filePath);
		return file.exists();
	}

	public String getFilePath() {
		return filePath;
	}

	public AttachmentType getType() {
		return type;
	}

	/**
	 * Judge whether file size satisfied the requests
	 * 
	 * @return true if the file is smaller than 30 MB
	 */
	public boolean isSmallEnough() {
		File file = new File(filePath);
		// The limit is 30 * 1024 * 1024 = 31457280 bytes. File.length() returns 0 for a missing
		// file, so a missing file passes.
		return (file.length() < (30 * 1024 * 1024));
	}

	public boolean setFilePath(String filePathInput) {
		// A null or empty path returns false and the previous path is kept.
		if (TextUtils.isEmpty(filePathInput))
			return false;
		filePath = filePathInput;
		return true;

	}

	public boolean setType(AttachmentType type) {
		this.type = type;
		return true;
	}
}
