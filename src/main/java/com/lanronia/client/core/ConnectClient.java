/*
 * Declares the operations of a connect client: setting and reading its URL, building stream links
 * and token delimiters, choosing a cache path, and logging in and out with optional saved
 * credentials. Setting the URL, login and logout may fail with ConnectException.
 */
package com.lanronia.client.core;

/**
 * Network agnostic RPC client interface for connect
 * 
 */
public interface ConnectClient {

	void setConnectURL(String connectURL) throws ConnectException;

	String getConnectURL();

	String getUserStreamLink();

	String getUserStreamLink(boolean includeCalendarStream);

	String getTokenDelimiter();

	String getTokenDelimiter(boolean includeToken);

	String getAPITokenDelimiter();

	String getAPITokenDelimiter(boolean includeToken);

	void setCachePath(String cachePath);

	String getUser();

	void login(String user, String password, boolean saveCredentials)
			throws ConnectException;

	void login() throws ConnectException;

	boolean isLoggedIn();

	boolean isLoggedIn(boolean online);

	boolean isSavedCredentials();

	void logout() throws ConnectException;

	void logout(boolean deleteToken) throws ConnectException;
}
