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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * RSA encryption and decryption.
 */
public final class RsaEncryptService {
  public static final String ENCODING = "UTF-8";
  private static final String ALGORITHM = "RSA";
  private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
  /** Bytes of each block that PKCS#1 v1.5 padding takes. */
  private static final int PADDING_SIZE = 11;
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
   * Write to the specified stream the encrypted version of the input <code>String</code>, one
   * block of the key's length for each part that fits in a block.
   *
   * @param value to be encrypted.
   * @param os stream to write the encrypted value.
   * @param modulus modulus for public key.
   * @param exponent public exponent for public key.
   * @throws InvalidKeyException
   * @throws IOException also when the key spec, the algorithm or the padding is not valid.
   */
  public static void encrypt(final String value, final OutputStream os, final BigInteger modulus,
      final BigInteger exponent) throws InvalidKeyException, IOException {
    if (value == null || os == null) {
      return;
    }
    KeyFactory keyFactory;
    try {
      keyFactory = KeyFactory.getInstance(ALGORITHM);
      RSAPublicKeySpec pubKeySpec = new RSAPublicKeySpec(modulus, exponent);
      Cipher cipherEncrypt = Cipher.getInstance(TRANSFORMATION);
      cipherEncrypt.init(Cipher.ENCRYPT_MODE, keyFactory.generatePublic(pubKeySpec));
      byte[] bytes = value.getBytes(ENCODING);
      int blockSize = getBlockSize(modulus) - PADDING_SIZE;
      int offset = 0;
      do {
        os.write(cipherEncrypt.doFinal(bytes, offset, Math.min(blockSize, bytes.length - offset)));
        offset += blockSize;
      } while (offset < bytes.length);
    } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeySpecException
        | IllegalBlockSizeException | BadPaddingException e) {
      throw new IOException(e);
    } finally {
      os.close();
    }
  }

  /**
   * Read from the specified stream the encrypted value and decrypt it, block by block.
   *
   * @param is stream from where to read the encrypted value.
   * @param modulus modulus for private key.
   * @param exponent private exponent for the private key.
   * @return the decrypted value, or <code>null</code> for a <code>null</code> stream.
   * @throws InvalidKeyException
   * @throws IOException also when the key spec, the algorithm or the padding is not valid, or the
   *         value was not encrypted with this key.
   */
  public static String decrypt(final InputStream is, final BigInteger modulus,
      final BigInteger exponent) throws InvalidKeyException, IOException {
    if (is == null) {
      return null;
    }
    KeyFactory keyFactory;
    try {
      keyFactory = KeyFactory.getInstance(ALGORITHM);
      RSAPrivateKeySpec privKeySpec = new RSAPrivateKeySpec(modulus, exponent);
      Cipher cipherDecrypt = Cipher.getInstance(TRANSFORMATION);
      cipherDecrypt.init(Cipher.DECRYPT_MODE, keyFactory.generatePrivate(privKeySpec));
      byte[] tmp = new byte[BUFFER_SIZE];
      ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
      int read;
      while ((read = is.read(tmp)) != -1) {
        encrypted.write(tmp, 0, read);
      }
      byte[] bytes = encrypted.toByteArray();
      int blockSize = getBlockSize(modulus);
      ByteArrayOutputStream buff = new ByteArrayOutputStream();
      for (int offset = 0; offset < bytes.length; offset += blockSize) {
        buff.write(cipherDecrypt.doFinal(bytes, offset, Math.min(blockSize, bytes.length - offset)));
      }
      return buff.toString(ENCODING).replaceAll(REGEX_PADDING, EMPTY);
    } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeySpecException
        | IllegalBlockSizeException | BadPaddingException e) {
      throw new IOException(e);
    } finally {
      is.close();
    }
  }

  /** @return the length in bytes of the key with this modulus, and so of each encrypted block. */
  private static int getBlockSize(final BigInteger modulus) {
    return (modulus.bitLength() + Byte.SIZE - 1) / Byte.SIZE;
  }
}
