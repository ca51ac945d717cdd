package com.lenovo.feedback.network.feedback;

/** Result of a feedback request: ret 0 is success, anything else the error code. */
public class BaseReplyPacket {
	public int ret;

	public BaseReplyPacket() {
	}

	public BaseReplyPacket(int ret) {
		this.ret = ret;
	}
}
