/*
 * Checks under Robolectric that the app's application class is GameApplication and that starting
 * it initialises the AnFeng SDK before anything else logs under that tag.
 */
package com.pellevel.metalslug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameApplicationTest {

    @Test
    public void appStartInitialisesTheSdk() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof GameApplication);
        // The SDK's init logs "init" plus the context's package name, so this checks both that
        // init ran first and which context it got.
        assertEquals("init com.hjdt.bz1", ShadowLog.getLogsForTag("AnFengSDK").get(0).msg);
    }
}
