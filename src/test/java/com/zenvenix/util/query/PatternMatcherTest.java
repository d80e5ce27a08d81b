package com.zenvenix.util.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class PatternMatcherTest {

    @Test
    public void mainMatchesEachTextAgainstThePattern() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream saved = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            // "&i" makes the match case-insensitive, "?" takes exactly one character and "*" any
            // run. abz fails because "?" needs a character between b and z.
            PatternMatcher.main(new String[] { "&iab?*z", "ABcz", "abXyyZ", "abz" });
        } finally {
            System.setOut(saved);
        }
        assertEquals("Pattern:\n  &iab?*z\nMatch results:\n  ABcz => true\n  abXyyZ => true\n  abz => false\n",
                     out.toString().replace("\r\n", "\n"));
    }

    @Test
    public void wildcardsEscapesAndErrors() {
        assertTrue(new PatternMatcher("*123*").match("x1234"));
        // "123" must appear contiguously. In "x12x3" it is split.
        assertFalse(new PatternMatcher("*123*").match("x12x3"));
        // "&" escapes the next character, so "a&*" matches only the literal "a*".
        assertTrue(new PatternMatcher("a&*").match("a*"));
        assertFalse(new PatternMatcher("a&*").match("ab"));
        // Without "&i", case matters.
        assertFalse(new PatternMatcher("abc").match("ABC"));
        // The constant prefix ends at the first wildcard.
        assertEquals("ab", PatternMatcher.constantPrefix("ab*c"));
        try {
            // An unescaped "(" is refused when the matcher is constructed.
            new PatternMatcher("a(b");
            fail("unescaped ( accepted");
        } catch (InvalidPatternException e) {
            // expected
        }
    }
}
