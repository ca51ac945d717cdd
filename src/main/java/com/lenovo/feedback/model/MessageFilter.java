/*
 * Read-only holder for attachment types and keywords. Both lists start as null, and no method in
 * this class sets them.
 */
package com.lenovo.feedback.model;

import com.lenovo.feedback.model.Attachment.AttachmentType;

import java.util.List;

/**
 * Filter model
 */
public class MessageFilter {
	private List<AttachmentType> attachmentTypes;
	private List<String> keywords;
	
	public List<AttachmentType> getAttachmentTypes() {
		return attachmentTypes;
	}
	public List<String> getKeywords() {
		return keywords;
	}
}
