package com.lanronia.client.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanronia.client.core.service.AuthCache.EnumAuthField;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.EnumMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EncryptionTest {

    @Rule
    public final TemporaryFolder appdata = new TemporaryFolder();

    @Test
    public void aesRoundTripsAndRefusesAnotherKey() throws Exception {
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
        assertEquals(256, out.size());
        assertEquals("1=token\n4=alice\n", RsaEncryptService.decrypt(new ByteArrayInputStream(out.toByteArray()),
                privateKey.getModulus(), privateKey.getPrivateExponent()));
        String accented = "p".repeat(63) + "\u00e4" + "p".repeat(15);
        out.reset();
        RsaEncryptService.encrypt(accented, out, publicKey.getModulus(), publicKey.getPublicExponent());
        assertEquals(accented, RsaEncryptService.decrypt(new ByteArrayInputStream(out.toByteArray()),
                privateKey.getModulus(), privateKey.getPrivateExponent()));
        assertNull(RsaEncryptService.decrypt(null, privateKey.getModulus(), privateKey.getPrivateExponent()));
    }

    @Test
    public void authCacheRoundTripsAndNoticesLaterWrites() throws Exception {
        System.setProperty("embt.appdata.dir", appdata.getRoot().getPath());
        Map<EnumAuthField, String> fields = new EnumMap<>(EnumAuthField.class);
        fields.put(EnumAuthField.CONNECT_URL, "http://ts:8080");
        fields.put(EnumAuthField.USER, "alice");
        fields.put(EnumAuthField.PASSWORD, null);
        fields.put(EnumAuthField.SAVE_CREDENTIALS, "false");
        AuthCache.cache("cached", fields);
        File file = new File(AuthCache.getCacheFilePath("cached"));
        assertEquals(new File(appdata.getRoot(), "ConnectClient/cached_cache.txt"), file);

        fields.remove(EnumAuthField.PASSWORD);
        assertEquals(fields, AuthCache.load("cached"));
        assertTrue(AuthCache.load("unknown").isEmpty());
        assertFalse(AuthCache.hasChanged("cached"));
        file.setLastModified(file.lastModified() + 2000);
        assertTrue(AuthCache.hasChanged("cached"));
    }
}
