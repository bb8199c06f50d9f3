/*
 * Carries a message with an ERROR_CODE, which the tests check for NETFS_ERROR_AUTH_FAILED.
 */
package com.pelvorix.android.pop.netfs;

public class NetFsException extends Exception {

	public enum ERROR_CODE {
		NETFS_ERROR_AUTH_FAILED
	}

	public final ERROR_CODE errorCode;

	public NetFsException(String message, ERROR_CODE errorCode) {
		super(message);
		this.errorCode = errorCode;
	}
}
