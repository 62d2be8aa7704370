/*
 * Tests three things: AES string encryption, RSA encryption streamed in 256-byte blocks, and
 * AuthCache. For AuthCache, the embt.appdata.dir system property points the cache at a temporary
 * folder, and the test checks file placement, null fields, change detection, that the user's own
 * key is used, the key file's permissions, and loading a file encrypted with the built-in key.
 */
package com.lanronia.client.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanronia.client.core.service.AuthCache.EnumAuthField;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.EnumMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EncryptionTest {

    /**
     * Each test gets a fresh empty folder, which JUnit deletes after the test.
     */
    @Rule
    public final TemporaryFolder appdata = new TemporaryFolder();

    @Test
    public void aesRoundTripsAndRefusesAnotherKey() throws Exception {
        // Keys come as Base64 text. Decrypting with a different key gives null instead of
        // throwing, and encrypting null gives null.
        String key = AbstractEncryptService.generateKeyBase64("AES", 128);
        String encrypted = AesEncryptService.encrypt("{\"password\":\"s3cret\"}", key);
        assertNotEquals("{\"password\":\"s3cret\"}", encrypted);
        assertEquals("{\"password\":\"s3cret\"}", AesEncryptService.decrypt(encrypted, key));
        assertNull(AesEncryptService.decrypt(encrypted, AbstractEncryptService.generateKeyBase64("AES", 128)));
        assertNull(AesEncryptService.encrypt(null, key));
    }

    @Test
    public void rsaRoundTripsThroughStreams() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        java.security.KeyPair pair = generator.generateKeyPair();
        RSAPublicKey publicKey = (RSAPublicKey) pair.getPublic();
        RSAPrivateKey privateKey = (RSAPrivateKey) pair.getPrivate();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        RsaEncryptService.encrypt("1=token\n4=alice\n", out, publicKey.getModulus(), publicKey.getPublicExponent());
        // A 2048-bit modulus gives 256-byte blocks, and this short text fits in one block, so the
        // output is exactly 256 bytes.
        assertEquals(256, out.size());
        assertEquals("1=token\n4=alice\n", RsaEncryptService.decrypt(new ByteArrayInputStream(out.toByteArray()),
                privateKey.getModulus(), privateKey.getPrivateExponent()));
        // 63 one-byte letters, then one two-byte UTF-8 character, then 15 more letters: 80 bytes
        // in all. The round trip must keep the two-byte character whole.
        String accented = "p".repeat(63) + "\u00e4" + "p".repeat(15);
        out.reset();
        RsaEncryptService.encrypt(accented, out, publicKey.getModulus(), publicKey.getPublicExponent());
        assertEquals(accented, RsaEncryptService.decrypt(new ByteArrayInputStream(out.toByteArray()),
                privateKey.getModulus(), privateKey.getPrivateExponent()));
        assertNull(RsaEncryptService.decrypt(null, privateKey.getModulus(), privateKey.getPrivateExponent()));
        // 600 bytes cannot fit in one 256-byte RSA block, so this text has to span several blocks.
        String token = "t".repeat(600);
        out.reset();
        RsaEncryptService.encrypt(token, out, publicKey.getModulus(), publicKey.getPublicExponent());
        assertEquals(token, RsaEncryptService.decrypt(new ByteArrayInputStream(out.toByteArray()),
                privateKey.getModulus(), privateKey.getPrivateExponent()));
    }

    @Test
    public void authCacheRoundTripsAndNoticesLaterWrites() throws Exception {
        // AuthCache then writes under this test's folder, at ConnectClient/<name>_cache.txt.
        System.setProperty("embt.appdata.dir", appdata.getRoot().getPath());
        Map<EnumAuthField, String> fields = new EnumMap<>(EnumAuthField.class);
        fields.put(EnumAuthField.CONNECT_URL, "http://ts:8080");
        fields.put(EnumAuthField.USER, "alice");
        fields.put(EnumAuthField.PASSWORD, null);
        fields.put(EnumAuthField.SAVE_CREDENTIALS, "false");
        AuthCache.cache("cached", fields);
        File file = new File(AuthCache.getCacheFilePath("cached"));
        assertEquals(new File(appdata.getRoot(), "ConnectClient/cached_cache.txt"), file);

        // The null PASSWORD is not stored, so the loaded map equals the input without that key. A
        // name that was never cached loads as an empty map.
        fields.remove(EnumAuthField.PASSWORD);
        assertEquals(fields, AuthCache.load("cached"));
        assertTrue(AuthCache.load("unknown").isEmpty());
        assertFalse(AuthCache.hasChanged("cached"));
        // Moving the modification time 2000 ms forward must make hasChanged report true.
        file.setLastModified(file.lastModified() + 2000);
        assertTrue(AuthCache.hasChanged("cached"));
    }

    @Test
    public void authCacheIsReadOnlyWithTheUsersOwnKey() throws Exception {
        System.setProperty("embt.appdata.dir", appdata.getRoot().getPath());
        BigInteger builtInModulus = builtIn("PRIVATE_MODULUS");
        Map<EnumAuthField, String> fields = new EnumMap<>(EnumAuthField.class);
        fields.put(EnumAuthField.USER, "alice");
        fields.put(EnumAuthField.PASSWORD, "s3cret");
        AuthCache.cache("own", fields);
        // Decrypting with the built-in private key must throw IOException, which shows the cache
        // was encrypted with another key.
        try (InputStream in = new FileInputStream(AuthCache.getCacheFilePath("own"))) {
            RsaEncryptService.decrypt(in, builtInModulus, builtIn("PRIVATE_EXPONENT"));
            fail("the built-in key read the cache");
        } catch (IOException expected) {
        }
        // Files.getPosixFilePermissions throws on file systems without POSIX attributes, so this
        // check runs only on such systems.
        assertFalse(Files.getPosixFilePermissions(new File(appdata.getRoot(), "ConnectClient/.key").toPath())
                .contains(PosixFilePermission.OTHERS_READ));

        // A file encrypted with the built-in modulus and public exponent 65537 is also loaded. Its
        // "4=bob" line gives USER "bob".
        try (OutputStream out = new FileOutputStream(AuthCache.getCacheFilePath("older"))) {
            RsaEncryptService.encrypt("4=bob\n", out, builtInModulus, BigInteger.valueOf(65537));
        }
        assertEquals("bob", AuthCache.load("older").get(EnumAuthField.USER));
    }

    /**
     * Reads a private static BigInteger of AuthCache through reflection.
     */
    private static BigInteger builtIn(String name) throws Exception {
        Field field = AuthCache.class.getDeclaredField(name);
        field.setAccessible(true);
        return (BigInteger) field.get(null);
    }
}
