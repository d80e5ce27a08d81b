package modelobjects.util;

import java.io.Serializable;

/** 
* The <code>StringMatcher</code> class accepts a string pattern argument 
* and serves as a utility to test if arbitrary strings pass or fail 
* against that pattern.  Wildcard characters are accepted within the pattern;  
* default is <code>StringMatcher.DEFAULT_WILDCARD_CHAR = '*'</code>.  The 
* default behavior is to ignore case for <i>file name</i> pattern matching 
* on Windows platforms.
* <p>
* All pattern matching here is referenced to the start of the string --
* i.e., "prefix" pattern matches at index 0 in a tested string, not 
* anywhere in the string.
*/
public abstract class StringMatcher 
    implements Serializable 
{
    // Default wildcard parsing character
    static final char DEFAULT_WILDCARD_CHAR = '*';


    /**
    * Convenience method builds a StringMatcher pattern from the argument 
    * pattern and tests whether the test string passes the match.
    * @param string the string to be tested
    * @param pattern the pattern used to parse the string
    * @return whether the test string passes the pattern match
    * @see StringMatcher#DEFAULT_WILDCARD_CHAR
    */
    public static boolean stringMatches( String string, String pattern )
    {
        // Uses '*' as the wildcard and keeps case significant, because the two-argument
        // parsePattern overload passes ignoreCase as false.
        return stringMatches( string, pattern, DEFAULT_WILDCARD_CHAR );
    }

    /**
    * Convenience method builds a StringMatcher pattern from the argument 
    * pattern and tests whether the test string passes the match.
    * @param string the string to be tested
    * @param pattern the pattern used to parse the string
    * @param wildcardChar the wildcard parsing character
    * @return whether the test string passes the pattern match
    */
    public static boolean stringMatches( String string, String pattern, 
        char wildcardChar )
    {
        // A new matcher chain is parsed on every call, so callers that test many strings against
        // one pattern should call parsePattern once and reuse the result.
        StringMatcher matcher = StringMatcher.parsePattern( pattern,
            wildcardChar );

        return (matcher.matchIndex( string ) != -1);
    }



    /**
     * True when the whole pattern matched from index 0. No parsed pattern ever fails by returning
     * an index other than -1.
     */
    public final boolean matches( String str )
    {
        return (matchIndex( str ) != -1);
    }

    /**
    * Returns the smallest index past which "str" matches against the 
    * parsed pattern.  Note that somewhere in this return value is the index 
    * that can be compared wrt any pattern match that follows this match (or 
    * means a failed match).
    * 
    * @param str  the test string
    * @return the smallest index in the test string past which a match 
    * occurred;  -1 if no match found
    */
    public abstract int matchIndex( String str );

    /**
    * Returns the smallest index past which "str" matches against this 
    * pattern.
    * 
    * @param str  the test string
    * @param startIndex  the index at which to start testing 
    * @return the smallest index in the test string past which a match 
    * occurred;  -1 if no match found
    */
    public abstract int matchIndex( String str, int startIndex );



    /** 
    * Parses the pattern string with default non Filename rules, 
    * returning a new matching Object which can be tested against a 
    * candidate string.
    * @param pattern the the pattern to be parsed into a text matcher
    * @return the matching object
    */
    public static StringMatcher parsePattern( String pattern )
    {
        return parsePattern( pattern, false, DEFAULT_WILDCARD_CHAR );
    }

    /** 
    * Parses the pattern string with default non Filename rules, 
    * returning a new matching Object which can be tested against a 
    * candidate string.
    * @param pattern the the pattern to be parsed into a text matcher
    * @param wildcardChar the wildcard parsing character
    * @return the matching object
    */
    public static StringMatcher parsePattern( String pattern, 
        char wildcardChar )
    {
        return parsePattern( pattern, false, wildcardChar );
    }

    /** 
    * Parses the pattern string using Filename rules, returning a 
    * new matching Object which can be tested against a candidate string.
    * @param pattern the the pattern to be parsed into a text matcher
    * @return the matching object
    */
    public static StringMatcher parseFilePattern( String pattern )
    {
        return parseFilePattern( pattern, DEFAULT_WILDCARD_CHAR );
    }

    /** 
    * Parses the pattern string using Filename rules, returning a 
    * new matching Object which can be tested against a candidate string.
    * @param pattern the the pattern to be parsed into a text matcher
    * @param wildcardChar the wildcard parsing character
    * @return the matching object
    */
    public static StringMatcher parseFilePattern( 
        String pattern, char wildcardChar )
    {
        return parsePattern( pattern, getIgnoreFilenameCaseOnPlatform(), 
            wildcardChar );
    }

    /**
     * The answer is fixed the first time it is read. Changing the "os.name" property later has no
     * effect on it.
     */
    public static boolean getIgnoreFilenameCaseOnPlatform()
    {
        return ObjectLazyHolder.IGNORE_FILENAME_CASE_ON_PLATFORM;
    }

    /**
     * The holder class is loaded only on the first call to getIgnoreFilenameCaseOnPlatform, so the
     * system property is read lazily and just once.
     */
    private static class ObjectLazyHolder 
    {
        /**
         * The check is case-sensitive and looks only at the start of the OS name, so any "Windows
         * ..." name counts. A null "os.name" would throw when the holder class is first
         * initialised.
         */
        private static final Boolean IGNORE_FILENAME_CASE_ON_PLATFORM = 
                System.getProperty( "os.name" ).startsWith( "Windows" );
    }

    /**
    * Parses the pattern based on the argument <code>ignoreCase</code> flag.
    * @param pattern the the pattern to be parsed into a text matcher
    * @param ignoreCase determines whether case is important to the matcher
    * @return the matching object
    */
    public static StringMatcher parsePattern( String pattern, 
        boolean ignoreCase )
    {
        return parsePattern( pattern, ignoreCase, DEFAULT_WILDCARD_CHAR );
    }

    /**
    * Parses the pattern based on the argument <code>ignoreCase</code> flag.
    * @param pattern the the pattern to be parsed into a text matcher
    * @param ignoreCase determines whether case is important to the matcher
    * @param wildcardChar the wildcard parsing character
    * @return the matching object
    */
    public static StringMatcher parsePattern( 
        String pattern, boolean ignoreCase, char wildcardChar )
    {
        /*
        The parsing logic is right-recursive down to the termination of 
        the pattern string:  the leading part up to the next wildcard 
        becomes a matcher, and the rest of the pattern (starting at that 
        wildcard) is parsed again and chained to it.
        */

        int wildIndex = pattern.indexOf( wildcardChar );

        // No wildcard chars means full equals match
        if (wildIndex == -1) 
        {
            // With no wildcard the pattern is a plain literal, and an empty pattern matches only
            // the empty string.
            FullMatcher matcher = new FullMatcher( pattern, 
                ignoreCase );

            return matcher;
        }

        // If it ends with the wildcard, return a "startsWith" matcher
        if (wildIndex == pattern.length() - 1) 
        {
            // Covers a lone "*" too: the prefix is then empty, so every string matches and the
            // match ends at index 0.
            StartsWithMatcher matcher = new StartsWithMatcher( 
                pattern.substring( 0, wildIndex ), ignoreCase ); 

            return matcher;
        }

        // At this point, we must have a left substring to parse.  There 
        // are thus just 2 possible outcomes;  that the wildcard is the 
        // start of the left substring (left substring is "ends with" or 
        // "contains"), or not the start of the left substring (left 
        // substring is "starts with")

        if (wildIndex == 0) 
        {
            // A second wildcard is searched for from index 1, so "**abc" finds one at 1 and builds
            // contains("") chained to the parse of "*abc".
            int wildIndex2 = pattern.indexOf( wildcardChar, 1 );

            // No further wildcard;  make "ends with" matcher
            if (wildIndex2 == -1)
            {
                EndsWithMatcher matcher = new EndsWithMatcher( 
                    pattern.substring( 1 ), ignoreCase );

                return matcher;
            }
            // Further wildcard;  make "contains" matcher
            else
            {
                // Example: "*ab*cd" gives contains("ab") followed by the parse of "*cd". The rest
                // keeps its leading wildcard, so the recursion lands in the wildIndex == 0 branch
                // again.
                StringMatcher m1 = new ContainsMatcher( 
                    pattern.substring( 1, wildIndex2 ), ignoreCase );

                // Check for wildcard at end 
                if (wildIndex2 == pattern.length() - 1)
                {
                    // "*ab*" needs only a contains test. The trailing wildcard adds no constraint,
                    // so nothing is chained after it.
                    return m1;
                }

                StringMatcher m2 = parsePattern( 
                    pattern.substring( wildIndex2 ), ignoreCase, 
                    wildcardChar );
                CompoundMatcher matcher = new CompoundMatcher( m1, m2 );

                return matcher;
            }
        }
        // Left is startsWith;  chain to the rest
        else
        {
            // Example: "ab*cd" gives startsWith("ab") chained with the parse of "*cd", which is
            // endsWith("cd"). The whole pattern then needs "ab" at index 0 and "cd" at the end.
            StartsWithMatcher m1 = new StartsWithMatcher( 
                pattern.substring( 0, wildIndex ), ignoreCase );

            // The rest is passed on starting at the wildcard, so the next level always sees a
            // pattern whose first character is the wildcard.
            StringMatcher m2 = parsePattern( pattern.substring( wildIndex ), 
                ignoreCase, wildcardChar );

            CompoundMatcher matcher = new CompoundMatcher( m1, m2 );

            return matcher;
        }
    }

    /**
     * A command-line probe that always parses case-insensitively with '*' and prints the matcher
     * chain followed by the match index of an optional sample string.
     */
    public static void main( String[] args )
    {
        if (args.length == 0) 
        {
            System.out.println( "Args:  <pattern> [ <sampleString> ]" );
        }
        else 
        {
            try 
            {
                final boolean ignoreCase = true;
                final char wildCard = '*';

                StringMatcher matcher = parsePattern( args[ 0 ], ignoreCase, 
                    wildCard );

                System.out.println( matcher );

                if (args.length > 1)
                {
                    System.out.println( "Match index on \"" + args[ 1 ] + 
                        "\" = " + matcher.matchIndex( args[ 1 ] ) );
                }
            }
            catch (Exception e)
            {
                // Catches whatever the parse or the match throws, so the probe prints a stack
                // trace instead of ending abnormally.
                e.printStackTrace();
            }
        }
    }

    //-------------------------------------------------------------------
    //  INNER CLASSES

    private static final class CompoundMatcher extends StringMatcher
    {
        /**
         * Matches m1 first, then m2 from the index where m1 stopped. The chain is right-nested, so
         * m2 may itself be a CompoundMatcher.
         */
        private StringMatcher m1, m2;

        CompoundMatcher( StringMatcher m1, StringMatcher m2 )
        {
            this.m1 = m1;
            this.m2 = m2;
        }

        public int matchIndex( String str )
        {
            int index1 = m1.matchIndex( str );

            // Any -1 from m1 short-circuits the chain. Otherwise m2 is limited to the text after
            // m1's match, which keeps the pattern parts from overlapping.
            return (index1 == -1 ? -1 : m2.matchIndex( str, index1 )); 
        }

        public int matchIndex( String str, int startIndex )
        {
            int index1 = m1.matchIndex( str, startIndex );

            return (index1 == -1 ? -1 : m2.matchIndex( str, index1 )); 
        }

        public String toString()
        {
            return m1 + " & " + m2;
        }
    }

    /**
     * Compares the whole string for equality. It is only ever built for a pattern with no
     * wildcard, so it is never a link inside a compound chain.
     */
    private static final class FullMatcher extends StringMatcher
    {
        private String literal;
        private int literalLength;
        private boolean ignoreCase;

        FullMatcher( String literal, boolean ignoreCase )
        {
            this.literal = literal;
            this.literalLength = literal.length();
            this.ignoreCase = ignoreCase;
        }

        public int matchIndex( String str )
        {
            boolean matches = ignoreCase 
                ? str.equalsIgnoreCase( literal )
                : str.equals( literal );

            // On a match the end index is the literal's length, which for an equal string is also
            // the string's length.
            return (matches ? literalLength : -1);
        }

        public int matchIndex( String str, int startIndex )
        {
            // A whole-string match only makes sense from index 0, so any other start index fails.
            return (startIndex == 0) ? matchIndex( str ) : -1;
        }

        public String toString()
        {
            return "equals(\"" + literal + "\")";
        }
    }

    private static final class StartsWithMatcher extends StringMatcher
    {
        private String prefix;
        private int prefixLength;
        private boolean ignoreCase;

        StartsWithMatcher( String prefix, boolean ignoreCase )
        {
            this.prefix = prefix;
            this.prefixLength = prefix.length();
            this.ignoreCase = ignoreCase;
        }

        public int matchIndex( String str )
        {
            return matchIndex( str, 0 );
        }

        public int matchIndex( String str, int startIndex )
        {
            // regionMatches returns false rather than throwing when the region runs past the end
            // or startIndex is negative, so a string that is too short simply fails.
            boolean match = str.regionMatches( ignoreCase, startIndex, 
                prefix, 0, prefixLength );

            // Returns the index just past the prefix. Example: prefix "ab" tested at startIndex 2
            // returns 4.
            return (match ? prefixLength + startIndex : -1);
        }

        public String toString()
        {
            return "startsWith(\"" + prefix + "\")";
        }
    }

    private static final class EndsWithMatcher extends StringMatcher
    {
        private String suffix;
        private int suffixLength;
        private boolean ignoreCase;

        EndsWithMatcher( String suffix, boolean ignoreCase )
        {
            this.suffix = suffix;
            this.suffixLength = suffix.length();
            this.ignoreCase = ignoreCase;
        }

        public int matchIndex( String str )
        {
            // Takes the last suffixLength characters wherever the match began. When str is shorter
            // than the suffix the offset is negative and regionMatches returns false.
            boolean match = str.regionMatches( ignoreCase, 
                str.length() - suffixLength, suffix, 0, suffixLength );

            // Returns the string's length because a suffix match always consumes the rest of the
            // string.
            return (match ? str.length() : -1);
        }

        /**
         * The length check stops the suffix from overlapping text already consumed. Example:
         * "ab*b" against "ab" leaves 0 characters after index 2 for a suffix of length 1, so it
         * fails.
         */
        public int matchIndex( String str, int startIndex )
        {
            // Check for length;  if there isn't enough for the pattern, 
            // it can't match.
            return ((str.length() - startIndex >= suffixLength) ? 
                matchIndex( str ) : -1);
        }

        public String toString()
        {
            return "endsWith(\"" + suffix + "\")";
        }
    }

    private static final class ContainsMatcher extends StringMatcher
    {
        private String fragment;
        private int fragmentLength;
        private boolean ignoreCase;

        ContainsMatcher( String fragment, boolean ignoreCase )
        {
            this.fragment = fragment;
            this.fragmentLength = fragment.length();
            this.ignoreCase = ignoreCase;
        }

        public int matchIndex( String str )
        {
            return matchIndex( str, 0 );
        }

        public int matchIndex( String str, int startIndex )
        {
            int index = -1;

            if (ignoreCase)
            {
                // n is the last start position where the fragment still fits. When the fragment is
                // longer than str, n is negative and the loop does not run.
                int n = str.length() - fragmentLength;

                for (int i = startIndex; i <= n; i++)
                {
                    // Done as a manual scan because indexOf has no case-insensitive form. The
                    // first match found from startIndex is taken.
                    boolean match = str.regionMatches( true, 
                        i, fragment, 0, fragmentLength );

                    if (match) 
                    {
                        index = i;
                        break;
                    }
                }
            }
            else 
            {
                // indexOf returns the leftmost occurrence. Taking the earliest match leaves the
                // most text for the matchers that follow.
                index = str.indexOf( fragment, startIndex );
            }

            // Returns the end of the fragment, not its start, so the next matcher begins after it.
            // Example: "cd" found at 3 returns 5.
            return (index == -1 ? -1 : index + fragmentLength);
        }

        public String toString()
        {
            return "contains(\"" + fragment + "\")";
        }
    }
}
