package com.bradetec.mf.framework.util;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A standalone rolling file logger writing to a log directory. */
public class RollingFileLoggerTest {

    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    @Test
    public void logKeepsWritingAfterAFailedSave() throws Exception {
        File dir = m_tmp.newFolder("logs");
        RollingFileLogger logger = new RollingFileLogger(dir.getPath(), "t");
        // The save targets a folder that does not exist, so it is expected to throw; whatever
        // happens, the logger must keep writing to t.log afterwards.
        try {
            logger.saveLogFile(new File(dir, "missing/saved.log").getPath());
        } catch (IOException expected) {
        }
        logger.logMessage("after save");
        logger.close();
        assertTrue(new String(Files.readAllBytes(new File(dir, "t.log").toPath())).contains("after save"));
    }
}
