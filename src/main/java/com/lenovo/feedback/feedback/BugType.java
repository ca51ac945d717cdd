package com.lenovo.feedback.feedback;

import java.io.Serializable;

/** One feedback category: its fixed key, its shown name and its icon. */
public class BugType implements Serializable {
	private static final long serialVersionUID = 1L;

	public String type;
	public String name;
	public int iconRes;

	public BugType(String type, String name, int iconRes) {
		this.type = type;
		this.name = name;
		this.iconRes = iconRes;
	}
}
