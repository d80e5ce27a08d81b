package com.bradetec.mf.interceptor.actional.soniclog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.actional.lg.interceptor.sdk.UplinkConfig;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The log interceptor hands container log messages to the uplink, cut to the maximum message size
 * with an ellipsis, and asks for the container's own log output to be dropped only when told to
 * and the uplink took the entry.
 */
public class SonicLogInterceptorTest
{
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    /**
     * These settings are static, so the uplink property and both logging settings are reset for
     * the next test.
     */
    @After
    public void tearDown()
    {
        System.clearProperty(UplinkConfig.UPLINK_PROPERTY);
        SonicLogInterceptor.updateLoggingProperty(SonicLogInterceptor.MAX_MSG_SIZE_ATTR, null);
        SonicLogInterceptor.updateLoggingProperty(SonicLogInterceptor.DISABLE_LOG_OUTPUT_ATTR, null);
    }

    @Test
    public void cutsLongMessagesAndDropsOutputOnlyWhenAsked() throws Exception
    {
        // No uplink is set yet, so nothing is written and the container's own output is kept
        // (false).
        assertFalse(SonicLogInterceptor.beforeLogMessage("AGENT", "no uplink yet", 3));

        File uplink = new File(m_tmp.getRoot(), "uplink.log");
        System.setProperty(UplinkConfig.UPLINK_PROPERTY, uplink.getPath());
        // With a limit of 10, the 16-character message keeps its first 10 characters plus "...":
        // "0123456789...".
        SonicLogInterceptor.updateLoggingProperty(SonicLogInterceptor.MAX_MSG_SIZE_ATTR, new Integer(10));
        // Still false, because dropping output has not been asked for yet.
        assertFalse(SonicLogInterceptor.beforeLogMessage("AGENT", "0123456789abcdef", 2));
        SonicLogInterceptor.updateLoggingProperty(SonicLogInterceptor.DISABLE_LOG_OUTPUT_ATTR, Boolean.TRUE);
        // A null source is recorded as CONTAINER; true because dropping was asked and the uplink
        // took the entry.
        assertTrue(SonicLogInterceptor.beforeLogMessage(null, "short", 3));

        // Only two lines are expected, since the first call wrote nothing. Fields are
        // tab-separated: 1 is the level passed, 2 the source, 5 the message.
        List lines = Files.readAllLines(uplink.toPath());
        assertEquals(2, lines.size());
        String[] first = ((String)lines.get(0)).split("\t");
        assertEquals("2", first[1]);
        assertEquals("AGENT", first[2]);
        assertEquals("0123456789...", first[5]);
        String[] second = ((String)lines.get(1)).split("\t");
        assertEquals("CONTAINER", second[2]);
        assertEquals("short", second[5]);
    }
}
