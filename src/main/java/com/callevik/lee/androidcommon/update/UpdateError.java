/*
 * Immutable value holding a numeric error code and an optional message; the one-argument
 * constructor leaves the message null.
 */
package com.callevik.lee.androidcommon.update;

/**
 * 更新错误：1 url地址错误，3 无SDCard，4 无网络连接，5 网络请求失败
 */
public class UpdateError {
	private final int code;
	private final String message;

	public UpdateError(int code) {
		this(code, null);
	}

	public UpdateError(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
