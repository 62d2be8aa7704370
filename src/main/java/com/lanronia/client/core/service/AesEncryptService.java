/*
 * Encrypts and decrypts strings with AES, keyed by a Base64 string that the parent's key builder
 * truncates or zero-pads to the fixed key size before the parent's cipher routines run; bad input
 * or errors yield null.
 */
package com.lanronia.client.core.service;

/**
 * Utility class for AES encryption and decryption.
 */
public abstract class AesEncryptService extends AbstractEncryptService {
  protected static final String ALGORITHM = "AES";
  protected static final int BYTE_TO_BLOCK_SIZE_SHIFT = 2;
  protected static final int BIT_TO_BLOCK_SIZE_SHIFT = BIT_TO_BYTE_SHIFT + BYTE_TO_BLOCK_SIZE_SHIFT;
  protected static final Integer KEY_SIZE = 128;

  /** Disable constructor to prevent instantiation. */
  protected AesEncryptService() {
    super();
  }

  public static String encrypt(final String originalString, final String keyString) {
    // KEY_SIZE 128 shifted right by 3 makes getKey copy 16 bytes of the decoded key.
    return encrypt(originalString, getKey(ALGORITHM, KEY_SIZE.intValue(), keyString));
  }

  public static String decrypt(final String encryptedString, final String keyString) {
    return decrypt(encryptedString, getKey(ALGORITHM, KEY_SIZE.intValue(), keyString));
  }
}
