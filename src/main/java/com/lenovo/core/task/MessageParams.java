/*
 * Holds the fields of one outgoing message. The body, title and label setters flatten line breaks
 * so the stored text is single-line. The other fields are kept as given, and null or empty input
 * is stored unchanged.
 */
package com.lenovo.core.task;

import android.text.TextUtils;

import com.lenovo.feedback.model.Attachment;
import com.lenovo.feedback.protocol.MessageRequest;

import java.util.List;

public class MessageParams {
	private String body;
	private List<Attachment> attachments = null;
	private String label;
	private String messageID;
	private MessageRequest.RequestMode mode;
	private String title;

	public String getBody() {
		return this.body;
	}

	public List<Attachment> getAttachments() {
		return this.attachments;
	}

	public String getLabel() {
		return this.label;
	}

	public String getMessageID() {
		return this.messageID;
	}

	public MessageRequest.RequestMode getMode() {
		return this.mode;
	}

	public String getTitle() {
		return this.title;
	}

	public void setBody(String body) {
		this.body = body;
		if (!TextUtils.isEmpty(body)) {
			// CRLF is replaced before LF; in the other order, "a\r\nb" would become "a\r b" and
			// keep the carriage return. A lone CR is not touched.
			this.body = body.replace("\r\n", " ").replace("\n", " ");
		}
	}

	public void setAttachments(List<Attachment> attachments) {
		this.attachments = attachments;
	}

	public void setLabel(String label) {
		this.label = label;
		if (!TextUtils.isEmpty(label)) {
			// Unlike body and title, a CRLF pair is dropped rather than turned into a space:
			// "a\r\nb" becomes "ab", while "a\nb" becomes "a b".
			this.label = label.replace("\r\n", "").replace("\n", " ");
		}
	}

	public void setMessageID(String messageID) {
		this.messageID = messageID;
	}

	public void setMode(MessageRequest.RequestMode mode) {
		this.mode = mode;
	}

	public void setTitle(String title) {
		this.title = title;
		if (!TextUtils.isEmpty(title)) {
			this.title = title.replace("\r\n", " ").replace("\n", " ");
		}
	}
}
