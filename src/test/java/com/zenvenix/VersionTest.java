package com.zenvenix;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class VersionTest {

    @Test
    public void mainPrintsTheVersionNumbers() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream saved = System.out;
        // Autoflush, so everything main prints is in the buffer. The finally block restores
        // System.out even if main throws.
        System.setOut(new PrintStream(out, true));
        try {
            Version.main(new String[0]);
        } finally {
            System.setOut(saved);
        }
        // CRLF is normalized so the comparison holds on every platform.
        assertEquals("MAJOR_VERSION=8\nMINOR_VERSION=6\nPOINT_VERSION=0\nBUILD_NUMBER=299\n",
                     out.toString().replace("\r\n", "\n"));
    }
}
