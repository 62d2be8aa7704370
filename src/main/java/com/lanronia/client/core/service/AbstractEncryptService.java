package com.lanronia.client.core.service;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Abstract utility class for symmetric encryption and decryption.
 */
public abstract class AbstractEncryptService {
  private static final Log LOGGER = LogFactory.getLog(AbstractEncryptService.class);

  /** 2^3 == 8, where 8 represents number of bits in a byte. */
  protected static final int BIT_TO_BYTE_SHIFT = 3;

  /** Disable constructor to prevent instantiation. */
  protected AbstractEncryptService() {
    super();
  }

  /**
   * Encrypts the specified <code>String</code> using the specified <code>Cypher</code>.
   *
   * @param value and arbitrary <code>String</code>.
   * @param key an encryption key.
   * @return a Base64 encrypted <code>String</code> or <code>null</code> if the input parameters are
   *         not valid or the encryption process encountered an error.
   */
  protected static String encrypt(final String value, final SecretKey key) {
    String originalString = null;
    if (null != value && null != key) {
      try {
        byte[] encryptedValue = getCypher(Cipher.ENCRYPT_MODE, key).doFinal(value.getBytes());
        originalString = new String(Base64.encodeBase64(encryptedValue));
      } catch (Exception e) {
        LOGGER.error("Error while encrypting: " + e.toString());
      }
    }
    return originalString;
  }

  /**
   * Decrypts the specified Base64 encrypted <code>String</code> using the specified
   * <code>Cypher</code>.
   *
   * @param value a Base64 encrypted <code>String</code>.
   * @param key an encryption key.
   * @return the decrypted <code>String</code> or <code>null</code> if the input parameters are not
   *         valid or the decryption process encountered an error.
   */
  protected static String decrypt(final String value, final SecretKey key) {
    String originalString = null;
    if (null != value && null != key) {
      try {
        byte[] encryptedValue =
            getCypher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decodeBase64(value.getBytes()));
        originalString = new String(encryptedValue);
      } catch (Exception e) {
        LOGGER.error("Error while decrypting: " + e.toString());
      }
    }
    return originalString;
  }

  /**
   * Initialize a new <code>Cypher</code> for the specified transformation mode and key.
   *
   * @param mode encryption or decryption.
   * @param key an encryption key.
   * @return the instance of the <code>Cypher</code> ready to encrypt or decrypt.
   * @throws NoSuchAlgorithmException
   * @throws NoSuchPaddingException
   * @throws InvalidKeyException
   */
  private static Cipher getCypher(final int mode, final SecretKey key)
      throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
    if (null == key) {
      return null;
    }
    Cipher result = Cipher.getInstance(key.getAlgorithm());
    result.init(mode, key);
    return result;
  }

  /**
   * Builds a secret key for the specified algorithm from a Base64 encoded key, truncated or
   * zero-padded to the specified size.
   *
   * @param algorithm as required.
   * @param keySize in bits.
   * @param encodedKey the Base64 encoded key material.
   * @return the symmetric key.
   */
  protected static SecretKey getKey(final String algorithm, final int keySize,
      final String encodedKey) {
    byte[] binaryKey = Base64.decodeBase64(encodedKey.getBytes());
    byte[] targetKey = Arrays.copyOf(binaryKey, keySize >> BIT_TO_BYTE_SHIFT);
    return new SecretKeySpec(targetKey, 0, targetKey.length, algorithm);
  }

  /**
   * Generates a secret key for the specified algorithm with the specified size and encodes it as a
   * Base64 <code>String</code>.
   *
   * @param algorithm as required.
   * @param keySize in bits.
   * @return the symmetric key Base64 encoded.
   * @throws NoSuchAlgorithmException
   */
  protected static String generateKeyBase64(final String algorithm, final int keySize)
      throws NoSuchAlgorithmException {
    KeyGenerator keygen = KeyGenerator.getInstance(algorithm);
    keygen.init(keySize);
    SecretKey key = keygen.generateKey();
    return new String(Base64.encodeBase64(key.getEncoded()));
  }
}
