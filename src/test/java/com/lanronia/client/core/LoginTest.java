/*
 * Tests login, token handling and logout of JSON connect clients against a local TeamServerStandIn
 * that knows one user and gives tokens a lifetime in seconds. A new server is made before each
 * test and stopped after it. Converter registration and the app data folder are set once for the
 * class. Each test uses its own client names, because the factory keeps one client per name and a
 * reused name would carry login state over. Tokens are read off the API token delimiter.
 */
package com.lanronia.client.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanronia.client.core.json.JSONConnectClient;
import com.lanronia.client.core.json.impl.JSONConnectClientImpl;
import com.lanronia.client.core.service.AuthCache;
import com.lanronia.client.stubs.TeamServerStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoginTest {

    @ClassRule
    public static final TemporaryFolder APPDATA = new TemporaryFolder();

    private TeamServerStandIn server;

    @BeforeClass
    public static void registerConvertersAndCacheFolder() {
        ConverterRegistry.registerDefaultConverters();
        // Points the app data folder at the temporary folder for the whole class, before any
        // client is made.
        System.setProperty("embt.appdata.dir", APPDATA.getRoot().getPath());
    }

    @Before
    public void startServer() throws Exception {
        // Knows only alice with password secret; tokens last 3600 seconds, longer than any test
        // runs.
        server = new TeamServerStandIn(0, Map.of("alice", "secret"), 3600);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private JSONConnectClient client(String name) throws ConnectException {
        JSONConnectClient client = JSONConnectClientFactory.getInstanceFor(name);
        client.setConnectURL(server.getUrl());
        return client;
    }

    private static String token(ConnectClient client) {
        // The API delimiter is "&access_token=" followed by the token, so dropping that prefix
        // leaves the bare token.
        return client.getAPITokenDelimiter().substring("&access_token=".length());
    }

    @Test
    public void factorySharesOneClientPerNameAndSetsTheServer() throws Exception {
        assertSame(JSONConnectClientFactory.getInstanceFor("j1"), JSONConnectClientFactory.getInstanceFor("j1"));
        // A null name maps to the one shared ClientSingleton instance.
        assertSame(JSONConnectClientFactory.getInstanceFor(null), ClientSingleton.getInstance());

        JSONConnectClient client = JSONConnectClientFactory.getInstanceFor("j1");
        // Trailing slashes are expected to be dropped, so the stored URL equals the server's own.
        client.setConnectURL(server.getUrl() + "//");
        assertEquals(server.getUrl(), client.getConnectURL());
        try {
            // A URL without a scheme throws and leaves the previously set URL unchanged.
            client.setConnectURL("no scheme here");
            fail("a malformed URL");
        } catch (ConnectException expected) {
            assertEquals(server.getUrl(), client.getConnectURL());
        }
    }

    @Test
    public void loginRegistersTheClientAndRejectsBadCredentials() throws Exception {
        JSONConnectClient client = client("j2");
        client.login("alice", "secret", true);
        assertTrue(client.isLoggedIn());
        assertEquals("alice", client.getUser());
        assertTrue(client.isSavedCredentials());

        JSONConnectClient other = client("j2-bad");
        try {
            other.login("alice", "wrong", false);
            fail("bad credentials");
        } catch (ConnectException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Bad credentials"));
        }
        assertFalse(other.isLoggedIn());

        // Correct user credentials now fail with a client-credentials error instead, so the two
        // failures are told apart by their messages.
        server.changeClientSecrets();
        try {
            other.login("alice", "secret", false);
            fail("a client secret the server no longer knows");
        } catch (ConnectException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Bad client credentials"));
        }
    }

    @Test
    public void savedLoginLogsInAnotherClientAndIsPickedUpFromTheCache() throws Exception {
        JSONConnectClient first = client("j3");
        first.login("alice", "secret", true);
        // Read as ISO-8859-1 so any byte maps to a character; the user name must not appear in
        // plain text in the file, yet AuthCache.load still gives back the URL, token and password.
        assertFalse(new String(Files.readAllBytes(new File(AuthCache.getCacheFilePath("j3")).toPath()),
                StandardCharsets.ISO_8859_1).contains("alice"));
        Map<AuthCache.EnumAuthField, String> cached = AuthCache.load("j3");
        assertEquals(server.getUrl(), cached.get(AuthCache.EnumAuthField.CONNECT_URL));
        assertEquals(token(first), cached.get(AuthCache.EnumAuthField.ACCESS_TOKEN));
        assertEquals("secret", cached.get(AuthCache.EnumAuthField.PASSWORD));

        // Built directly rather than through the factory, so it is a second client under the same
        // name; it is expected to log in from the cache alone, with a token of its own.
        JSONConnectClient second = new JSONConnectClientImpl("j3");
        assertTrue(second.isLoggedIn());
        assertEquals("alice", second.getUser());
        assertEquals(server.getUrl(), second.getConnectURL());
        assertNotEquals(token(first), token(second));

        // as another process writing the cache later would leave it
        new File(AuthCache.getCacheFilePath("j3")).setLastModified(System.currentTimeMillis() + 2000);
        // first now sees the cache as written after its own last read, so isLoggedIn takes the
        // token that second stored.
        assertTrue(first.isLoggedIn());
        assertEquals(token(second), token(first));
    }

    @Test
    public void anotherNamesLaterWriteDoesNotHideAnotherProcessesWrite() throws Exception {
        JSONConnectClient alpha = client("j3-alpha");
        alpha.login("alice", "secret", true);
        JSONConnectClient otherProcess = new JSONConnectClientImpl("j3-alpha");
        assertTrue(otherProcess.isLoggedIn());
        File alphaCache = new File(AuthCache.getCacheFilePath("j3-alpha"));
        // as another process writing the cache after this one's last read, but before beta's write, would leave it
        alphaCache.setLastModified(alphaCache.lastModified() + 1);
        // The pause puts beta's write after alpha's bumped modification time.
        Thread.sleep(10);
        // Beta writes its own cache file; alpha is still expected to notice the change to its file
        // and take the other process's token.
        client("j3-beta").login("alice", "secret", true);
        assertTrue(alpha.isLoggedIn());
        assertEquals(token(otherProcess), token(alpha));
    }

    @Test
    public void expiredTokenIsRefreshedAndDelimitersCarryTheToken() throws Exception {
        server.stop();
        // Tokens from this server expire after 2 seconds.
        server = new TeamServerStandIn(0, Map.of("alice", "secret"), 2);
        JSONConnectClient client = client("j4");
        client.login("alice", "secret", false);
        String issued = token(client);
        // The plain token delimiter carries the same token under authToken.
        assertEquals("&authToken=" + issued, client.getTokenDelimiter());
        assertEquals("/home/view.spg?tab=stream", client.getUserStreamLink());

        // 2.5 seconds outlasts the 2-second lifetime, so isLoggedIn has to refresh the token to
        // stay true.
        Thread.sleep(2500);
        assertTrue(client.isLoggedIn());
        String refreshed = token(client);
        assertNotEquals(issued, refreshed);
        assertTrue(server.isValidAccessToken(refreshed));

        // isLoggedIn(true) is expected to get a new token even though the current one is still
        // valid.
        assertTrue(client.isLoggedIn(true));
        assertNotEquals(refreshed, token(client));
    }

    @Test
    public void logoutRevokesAndLogoutFalseKeepsSavedCredentials() throws Exception {
        JSONConnectClient client = client("j5");
        client.login("alice", "secret", true);
        String issued = token(client);
        client.logout();
        // logout revokes the token on the server and forgets the user.
        assertFalse(server.isValidAccessToken(issued));
        assertFalse(client.isLoggedIn());
        assertNull(client.getUser());

        client.login("alice", "secret", true);
        // logout(false) ends the session but keeps the user and the saved credentials, so login()
        // without arguments logs in again.
        client.logout(false);
        assertFalse(client.isLoggedIn());
        assertEquals("alice", client.getUser());
        client.login();
        assertTrue(client.isLoggedIn());
    }

    @Test
    public void logFileRecordsCarryTheirThread() throws Exception {
        client("j15").login("alice", "secret", false);
        // The log file is looked up under the APPDATA environment variable, not under the
        // temporary folder.
        String log = new String(Files.readAllBytes(new File(System.getenv("APPDATA"), "Lanronia/Logs/ConnectClient_0.log")
                .toPath()), StandardCharsets.UTF_8);
        // Each record is expected to carry the id of the thread that wrote it.
        assertTrue(log.contains("[ThreadID = " + Thread.currentThread().getId() + "] "));
        assertTrue(log.contains("LOGGED IN TO TEAM SERVER"));
    }
}
