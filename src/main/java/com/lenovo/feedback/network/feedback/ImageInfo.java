package com.lenovo.feedback.network.feedback;

import java.io.Serializable;

/** One image attachment of a topic: its URL, its local file, and its download status. */
public class ImageInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final int STATUS_DOWNLOADING = 1;
	public static final int STATUS_DONE = 2;
	public static final int STATUS_FAILED = 3;

	public String image;
	public String path;
	public int status;
}
