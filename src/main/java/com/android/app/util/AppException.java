/*
 * Checked exception carrying an optional message; only the no-argument and message constructors
 * are public, so outside code cannot attach a cause.
 */
package com.android.app.util;

/**
 * 程序异常
 *
 */
public final class AppException extends Exception {

 
	private static final long serialVersionUID = 1L;

	public AppException() {
		super();
	}

	public AppException(String message) {
		super(message);
	}

	private AppException(String message, Throwable throwable) {
		super(message, throwable);
	}

	private AppException(Throwable throwable) {
		super(throwable);
	}
}
