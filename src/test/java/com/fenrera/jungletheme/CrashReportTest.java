/*
 * Checks that an uncaught exception in one app start is reported by the next start:
 * didCrashOnLastLoad turns true and a tracking record carries kingdom "crash", the exception
 * class, the message cut to 80 characters and the count "1".
 */
package com.fenrera.jungletheme;

import static com.fenrera.jungletheme.TestSupport.lastRecord;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Test
    public void crashInOneStartIsReportedByTheNext() throws Exception {
        TestSupport.start();
        assertFalse(Util.didCrashOnLastLoad());
        // A 120-character message makes the 80-character cut visible in the stored record.
        String reason = "x".repeat(120);
        // Calling the default handler directly stands in for a thread dying; the handler is the
        // one in place after TestSupport.start.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException(reason));

        TestSupport.start();
        assertTrue(Util.didCrashOnLastLoad());
        JSONObject crash = lastRecord();
        assertEquals("crash", crash.getString("Kingdom"));
        assertEquals("java.lang.IllegalStateException", crash.getString("Phylum"));
        assertEquals(reason.substring(0, 80), crash.getString("Class"));
        assertEquals("1", crash.getString("Order"));
    }
}
