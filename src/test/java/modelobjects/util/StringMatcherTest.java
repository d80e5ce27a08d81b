package modelobjects.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringMatcherTest {

    @Test
    public void matchesWildcardPatternsFromTheStart() {
        StringMatcher matcher = StringMatcher.parsePattern("*con*er*.xml");
        // The leading * drops the start anchor, so no startsWith part appears; the trailing
        // literal becomes endsWith.
        assertEquals("contains(\"con\") & contains(\"er\") & endsWith(\".xml\")", matcher.toString());
        assertTrue(matcher.matches("agent-container-01.xml"));
        assertFalse(matcher.matches("agent-controller.txt"));

        assertTrue(StringMatcher.stringMatches("mf_container.log", "mf*.log"));
        // Matching is case-sensitive unless parsePattern is given true.
        assertFalse(StringMatcher.stringMatches("MF_container.LOG", "mf*.log"));
        assertTrue(StringMatcher.parsePattern("mf*.log", true).matches("MF_container.LOG"));
        // the parts of a pattern do not overlap: "ab*b" needs a second b after "ab"
        assertFalse(StringMatcher.stringMatches("ab", "ab*b"));
        assertTrue(StringMatcher.stringMatches("abb", "ab*b"));
    }
}
