/*
 * Contract for a holder that exposes its token, reports fitness for the password locker and
 * decrypts values.
 */
package com.lanronia.client.core.passwordlocker;

public interface PasswordLockerTokenContainer {
	public static final String STRING_0 ="0";
	public static final String STRING_MINUS_1 ="-1";
	
	public PasswordLockerToken getToken();
	public String decrypt(String encryptedValue);
	public boolean isValidForPasswordLocker();
}
