/*
 * Base outcome of a request: a success flag, false until set, and an error code, 0 until set.
 * QueryResponse and SendResponse extend it.
 */
package com.lenovo.feedback.protocol;

public class Response {
	private boolean success;
	private int errorCode;
	
	public int getErrorCode() {
		return errorCode;
	}

	public boolean isSuccess() {
		return success;
	}
	
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}
}
