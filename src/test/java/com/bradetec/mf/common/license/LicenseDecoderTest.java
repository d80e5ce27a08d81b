package com.bradetec.mf.common.license;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class LicenseDecoderTest {

    @Test
    public void refusesAControlCodeThatIsNotValid() {
        try {
            // Any exception passes, as long as its message starts with the control code refusal.
            new LicenseDecoder("10.0", "abcdefghijklmnopqrstuvwxyz");
            fail("a made-up control code was accepted");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("password is not valid for control code"));
        }
    }
}
