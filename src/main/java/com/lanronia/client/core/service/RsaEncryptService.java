package com.lanronia.client.core.service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;

/**
 * RSA encryption and decryption.
 */
public final class RsaEncryptService {
  private static final Logger LOG = Logger.getLogger(RsaEncryptService.class.getName());
  public static final String ENCODING = "UTF-8";
  private static final String ALGORITHM = "RSA";
  private static final int BUFFER_SIZE = 64;
  private static final String EMPTY = "";
  private static final String REGEX_PADDING = "\0";

  /**
   * Default constructor.
   *
   * Must remain private to prevent instantiation.
   */
  private RsaEncryptService() {
    super();
  }

  /**
   * Write to the specified stream the encrypted version of the input <code>String</code>.
   *
   * @param value to be encrypted.
   * @param os stream to write the encrypted value.
   * @param modulus modulus for public key.
   * @param exponent public exponent for public key.
   * @throws InvalidKeyException
   * @throws IOException
   */
  public static void encrypt(final String value, final OutputStream os, final BigInteger modulus,
      final BigInteger exponent) throws InvalidKeyException, IOException {
    if (value == null || os == null) {
      return;
    }
    KeyFactory keyFactory;
    CipherOutputStream cipherValueOS = null;
    try {
      keyFactory = KeyFactory.getInstance(ALGORITHM);
      RSAPublicKeySpec pubKeySpec = new RSAPublicKeySpec(modulus, exponent);
      Cipher cipherEncrypt = Cipher.getInstance(ALGORITHM);
      cipherEncrypt.init(Cipher.ENCRYPT_MODE, keyFactory.generatePublic(pubKeySpec));
      cipherValueOS = new CipherOutputStream(os, cipherEncrypt);
      cipherValueOS.write(value.getBytes(ENCODING));
    } catch (NoSuchAlgorithmException e) {
      LOG.log(Level.SEVERE, e.getLocalizedMessage(), e);
    } catch (NoSuchPaddingException e) {
      LOG.log(Level.SEVERE, e.getLocalizedMessage(), e);
    } catch (InvalidKeySpecException e) {
      LOG.log(Level.SEVERE, e.getLocalizedMessage(), e);
    } finally {
      if (cipherValueOS != null) {
        cipherValueOS.close();
      }
    }
  }

  /**
   * Read from the specified stream the encrypted value and decrypt it.
   *
   * @param is stream from where to read the encrypted value.
   * @param modulus modulus for private key.
   * @param exponent private exponent for the private key.
   * @return the decrypted value.
   * @throws InvalidKeyException
   * @throws IOException
   */
  public static String decrypt(final InputStream is, final BigInteger modulus,
      final BigInteger exponent) throws InvalidKeyException, IOException {
    if (is == null) {
      return null;
    }
    KeyFactory keyFactory;
    CipherInputStream cipherValueIS = null;
    try {
      keyFactory = KeyFactory.getInstance(ALGORITHM);
      RSAPrivateKeySpec privKeySpec = new RSAPrivateKeySpec(modulus, exponent);
      Cipher cipherDecrypt = Cipher.getInstance(ALGORITHM);
      cipherDecrypt.init(Cipher.DECRYPT_MODE, keyFactory.generatePrivate(privKeySpec));
      cipherValueIS = new CipherInputStream(is, cipherDecrypt);
      byte[] tmp = new byte[BUFFER_SIZE];
      ByteArrayOutputStream buff = new ByteArrayOutputStream();
      int read;
      while ((read = cipherValueIS.read(tmp)) != -1) {
        buff.write(tmp, 0, read);
      }
      return buff.toString(ENCODING).replaceAll(REGEX_PADDING, EMPTY);
    } catch (NoSuchAlgorithmException e) {
      LOG.log(Level.SEVERE, e.getLocalizedMessage(), e);
    } catch (NoSuchPaddingException e) {
      LOG.log(Level.SEVERE, e.getLocalizedMessage(), e);
    } catch (InvalidKeySpecException e) {
      LOG.log(Level.SEVERE, e.getLocalizedMessage(), e);
    } finally {
      if (cipherValueIS != null) {
        cipherValueIS.close();
      }
    }
    return null;
  }
}
