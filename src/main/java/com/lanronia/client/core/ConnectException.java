package com.lanronia.client.core;

/**
 * Wrapper exception for exceptions thrown over network communication
 * 
 */
public class ConnectException extends Exception {
	private static final long serialVersionUID = -2552408669528977048L;
	
	private static final int GENERIC_ERROR_CODE = 0;

	private int httpResponseStatus;

	private String message;

	private int tsConnectionStatus;

	@Deprecated
	private ConnectException() {

	}

	public ConnectException(String message) {
		// Leaves the status at 0 and the connection status at -1.
		this(GENERIC_ERROR_CODE, message, null, null);
	}

	public ConnectException(String message, Throwable cause) {
		this(GENERIC_ERROR_CODE, message, cause, null);
	}

	public ConnectException(int httpResponseStatus, String message) {
		this(httpResponseStatus, message, null, null);
	}

	public ConnectException(int httpResponseStatus, String message,
			Throwable cause) {
		this(httpResponseStatus, message, cause, null);
	}

	public ConnectException(final String message, final Throwable cause, Boolean tsConnected) {
		this(GENERIC_ERROR_CODE, message, cause, tsConnected);
	}

	public ConnectException(final int httpResponseStatus, final String message,
			final Throwable cause, Boolean tsConnected) {
		super(message, cause);
		
		this.httpResponseStatus = httpResponseStatus;
		// Stored here as well so getMessage returns it and setMessage can replace it; the message
		// held by Throwable never changes.
		this.message = message;
		// Here tsConnected may be null as well as have an impact on the returned int value
		this.setTsConnectionStatus(tsConnected);
	}

	public int getStatus() {
		return this.httpResponseStatus;
	}

	@Deprecated
	public void setStatus(int httpResponseStatus) {
		this.httpResponseStatus = httpResponseStatus;
	}

	@Override
	public String getMessage() {
		return this.message;
	}
	
	@Deprecated
	public void setMessage(String message) {
		this.message = message;
	}
	
	public int getTsConnectionStatus() {
		return this.tsConnectionStatus;
	}
	
	/**
	 * Used to classify state of connection to Trust Service based on boolean flag:
	 * -1 unknown, 0 online and 1 offline
	 * @param tsConnected
	 * @return the boolean value converted to a int
	 */
	public int setTsConnectionStatus(Boolean tsConnected) {
		// The null check comes first, so unboxing tsConnected cannot fail; e.g. Boolean.FALSE
		// gives 1.
		this.tsConnectionStatus = (null == tsConnected) ? -1 : ((tsConnected) ? 0 : 1);
		return this.tsConnectionStatus;
	}

	@Override
	public String toString() {
		String s = super.toString();
		// Adds the status only when it is nonzero, e.g. 404 gives "...: 404"; the generic code 0
		// leaves the superclass text as is.
		return ((this.httpResponseStatus != 0) ? s + ": "
				+ this.httpResponseStatus : s);
	}
}
