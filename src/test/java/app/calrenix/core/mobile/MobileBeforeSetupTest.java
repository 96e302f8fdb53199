/*
 * Checks how the core reports and refuses work while nothing has called Mobile.setup. The core's
 * state is process-wide, so one earlier setup in the same JVM would break every check here.
 */
package app.calrenix.core.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs in a JVM of its own (surefire's reuseForks is off), where nothing has set up the core.
 */
@RunWith(RobolectricTestRunner.class)
public class MobileBeforeSetupTest {

    @Test
    public void coreRefusesToStartBeforeSetup() {
        assertTrue(Mobile.test().startsWith("set up: no"));
        assertNull(Mobile.getServerPublicKey());
        // "{}" is a valid config, so only the missing setup can cause this failure.
        Exception e = assertThrows(Exception.class, () -> Mobile.start("{}", null));
        assertEquals("start: the core is not set up", e.getMessage());
    }
}
