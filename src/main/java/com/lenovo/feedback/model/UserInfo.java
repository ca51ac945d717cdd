/*
 * User contact and login details. Each setter rejects null or empty text with false and keeps the
 * previous value; otherwise it stores the value and returns true. For example, setEmail("")
 * returns false and the email is unchanged. Fields never set stay null.
 */
package com.lenovo.feedback.model;

import android.text.TextUtils;

/**
 * User info
 * 
 * 
 */
public class UserInfo {
	private String email;
	private String loginID;
	private String loginIDType;
	private String name;
	private String phone;
	private String qq;

	public String getEmail() {
		return email;
	}
	public String getLoginID() {
		return loginID;
	}
	public String getLoginIDType() {
		return loginIDType;
	}
	public String getName() {
		return name;
	}
	public String getPhone() {
		return phone;
	}
	public boolean setEmail(String email) {
		// TextUtils.isEmpty treats both null and "" as empty, but a blank string such as " " is
		// accepted.
		if (TextUtils.isEmpty(email))
			return false;
		this.email = email;
		return true;
	}
	public boolean setLoginID(String loginID) {
		if (TextUtils.isEmpty(loginID))
			return false;
		this.loginID = loginID;
		return true;
	}
	public boolean setLoginIDType(String loginIDType) {
		if (TextUtils.isEmpty(loginIDType))
			return false;
		this.loginIDType = loginIDType;
		return true;
	}
	public boolean setName(String name) {
		if (TextUtils.isEmpty(name))
			return false;
		this.name = name;
		return true;
	}
	public boolean setPhone(String phone) {
		if (TextUtils.isEmpty(phone))
			return false;
		this.phone = phone;
		return true;
	}
	public boolean setQq(String qq) {
		if (TextUtils.isEmpty(qq))
			return false;
		this.qq = qq;
		return true;
	}

}
