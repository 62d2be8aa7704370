package com.lanronia.client.core.oauth;

import com.lanronia.client.core.ConnectException;

/**
 * Represents a tokens given as a result to an OAuth flow execution
 */
public class OAuthAccessor {

	/**
	 * Every field is final and is set once in the constructor.
	 */
	private final String accessToken;
	private final String refreshToken;
	private final Integer expiresIn;

	// timestamp that represents first initialization of the instance
	private final long validFrom;

	private final String error;
	private final String errorDescription;

	/**
	 * Builds a failed accessor. The message goes into errorDescription, not error, and
	 * validateAccessToken reports it from there.
	 */
	public OAuthAccessor(String error) {
		this(null, null, null, null, error);
	}

	public OAuthAccessor(String accessToken, String refreshToken, Integer expiresIn, String error,
			String errorDescription) {
		super();
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
		this.expiresIn = expiresIn;
		this.error = error;
		this.errorDescription = errorDescription;
		// Taken when the response is parsed, not when the server issued the token. Expiry checks
		// count from this moment.
		this.validFrom = System.currentTimeMillis();
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public Integer getExpiresIn() {
		return expiresIn;
	}

	public long getValidFrom() {
		return validFrom;
	}

	public String getError() {
		return error;
	}

	public String getErrorDescription() {
		return errorDescription;
	}

	/**
	 * Do not allow access to HTTP clients if access token is not successfully
	 * retrieved.
	 * 
	 * @param shouldThrow - if {@code true} will throw {@link ConnectException}
	 *            instead of just return {@code false}
	 * @return {@code true} if accessor is valid. Otherwise {@code false} is
	 *         returned or an exception is thrown
	 * @throws ConnectException
	 */
	public boolean validateAccessToken(boolean shouldThrow)
			throws ConnectException {
		// The description wins over the short error code. With neither set and no token, the
		// ConnectException carries a null message.
		String error = getErrorDescription() != null ? getErrorDescription()
				: getError();
		if (null == error && null != getAccessToken()) {
			return true;
		}
		if (shouldThrow) {
			throw new ConnectException(error);
		}
		return false;
	}

}
