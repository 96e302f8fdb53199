/*
 * Tests the Mobile facade against the native core, whose state outlives each test within the JVM.
 * setUp therefore runs setup again and stops a core that an earlier test left running. The tests
 * pin down SetupOptions' value behaviour, that setup copies its options, which configs start
 * accepts, the exact self-test string, pause and wake, and the key rules. Error messages are
 * compared exactly, so they work as the contract of each failure.
 */
package app.calrenix.core.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.calrenix.core.libbox.PlatformInterface;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MobileTest {
    /**
     * PlatformInterface declares no methods, so an empty anonymous class is enough to satisfy it.
     */
    private final PlatformInterface platform = new PlatformInterface() {};

    private static SetupOptions options(String basePath) {
        SetupOptions options = new SetupOptions();
        options.setBasePath(basePath);
        options.setWorkingDir("/work");
        options.setTempDir("/tmp");
        options.setListen("127.0.0.1:9090");
        options.setSecret("s3cret");
        options.setDebug(true);
        options.setMode(3);
        options.setFixAndroidStack(true);
        return options;
    }

    /**
     * Checks both that the call throws and its exact message.
     */
    private static void assertFails(String message, ThrowingRunnable call) {
        Exception e = assertThrows(Exception.class, call::run);
        assertEquals(message, e.getMessage());
    }

    /**
     * A local interface whose run is passed to assertThrows through the method reference
     * call::run.
     */
    private interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Before
    public void setUp() throws Exception {
        // A new setup also makes a new server key and clears the client keys, so each test starts
        // with "client keys: 0".
        Mobile.setup(options("/base"), platform);
        // Calling stop on a core that is not running fails, so it is only called when the
        // self-test reports "running: yes".
        if (Mobile.test().contains("running: yes")) {
            Mobile.stop();
        }
    }

    @Test
    public void setupOptionsKeepTheirValues() {
        SetupOptions a = options("/base");
        assertEquals("/base", a.getBasePath());
        assertEquals("/work", a.getWorkingDir());
        assertEquals("/tmp", a.getTempDir());
        assertEquals("127.0.0.1:9090", a.getListen());
        assertEquals("s3cret", a.getSecret());
        assertTrue(a.getDebug());
        assertEquals(3, a.getMode());
        assertTrue(a.getFixAndroidStack());
        // The format puts a comma after every field, the last one included.
        assertEquals("SetupOptions{BasePath:/base,WorkingDir:/work,TempDir:/tmp,"
                + "Listen:127.0.0.1:9090,Secret:s3cret,Debug:true,Mode:3,FixAndroidStack:true,}",
                a.toString());

        SetupOptions b = options("/base");
        // equals and hashCode compare field by field, as the Mode and Secret changes below show.
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        b.setMode(4);
        assertNotEquals(a, b);
        b.setMode(3);
        // A null Secret differs from "s3cret" but equals another null.
        a.setSecret(null);
        assertNull(a.getSecret());
        assertNotEquals(a, b);
        b.setSecret(null);
        assertEquals(a, b);
    }

    @Test
    public void setupTakesACopyOfTheOptions() throws Exception {
        SetupOptions options = options("/first");
        Mobile.setup(options, platform);
        options.setBasePath("/changed");
        // The later change to the options does not reach the core, so the base path stays
        // "/first".
        assertTrue(Mobile.test().contains("base path: /first"));
        assertFails("setup: the options are null", () -> Mobile.setup(null, platform));
    }

    @Test
    public void coreStartsOnAJsonObjectAndStops() throws Exception {
        assertFails("stop: the core is not running", Mobile::stop);
        assertFails("start: the config is empty", () -> Mobile.start(" \n", null));
        assertFails("start: the config is empty", () -> Mobile.start(null, null));
        // None of these is a JSON object: a bare word, an array, a missing value, trailing commas
        // in an object and in an array, a leading zero, single quotes, a bad escape, and two
        // objects in a row.
        for (String config : new String[] {"log", "[{}]", "{\"a\":}", "{\"a\":1,}", "{\"a\":01}",
                "{'a':1}", "{\"a\":\"\\x\"}", "{} {}", "{\"a\":[1,]}"}) {
            assertFails("start: the config is not a JSON object", () -> Mobile.start(config, ""));
        }
        Mobile.start(" {\"log\": {\"level\": \"info\"}, \"dns\": [1.5e3, -0, true, null, \"\\u00e9\"]} ", null);
        assertTrue(Mobile.test().contains("running: yes"));
        // A second start fails even with a valid config.
        assertFails("start: the core is already running", () -> Mobile.start("{}", "{}"));
        Mobile.stop();
        assertTrue(Mobile.test().contains("running: no"));
    }

    @Test
    public void selfTestTellsTheCoreState() throws Exception {
        // The field order and separators are fixed, so tests can match on prefixes and suffixes.
        assertEquals("set up: yes, base path: /base, running: no, paused: no, client keys: 0",
                Mobile.test());
        Mobile.start("{}", null);
        // Thirty-two zero bytes are accepted as a key. The core is left running here, and the next
        // setUp stops it.
        Mobile.addGrpcClientPublicKey(new byte[32]);
        assertEquals("set up: yes, base path: /base, running: yes, paused: no, client keys: 1",
                Mobile.test());
    }

    @Test
    public void pauseAndWakeSetThePausedState() {
        Mobile.pause();
        assertTrue(Mobile.test().contains("paused: yes"));
        Mobile.wake();
        assertTrue(Mobile.test().contains("paused: no"));
    }

    @Test
    public void closeReturnsForAnyHandle() {
        // Neither 0 nor a negative handle makes close throw.
        Mobile.close(0);
        Mobile.close(-1);
    }

    @Test
    public void serverKeyLastsUntilTheNextSetupAndClientKeysAre32Bytes() throws Exception {
        byte[] key = Mobile.getServerPublicKey();
        assertEquals(32, key.length);
        // Repeated calls give the same bytes until the next setup.
        assertArrayEquals(key, Mobile.getServerPublicKey());

        Mobile.addGrpcClientPublicKey(new byte[32]);
        // Rejected keys are not counted, so the count stays at 1 below.
        assertFails("addGrpcClientPublicKey: a client key must be 32 bytes",
                () -> Mobile.addGrpcClientPublicKey(new byte[31]));
        assertFails("addGrpcClientPublicKey: the key is null",
                () -> Mobile.addGrpcClientPublicKey(null));
        assertTrue(Mobile.test().endsWith("client keys: 1"));

        // Setup replaces the server key and clears the client keys.
        Mobile.setup(options("/base"), platform);
        assertFalse(Arrays.equals(key, Mobile.getServerPublicKey()));
        assertTrue(Mobile.test().endsWith("client keys: 0"));
    }
}
