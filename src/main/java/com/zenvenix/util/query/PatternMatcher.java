package com.zenvenix.util.query;

import com.zenvenix.util.CharIterator;
import com.zenvenix.util.StringCharIterator;

import java.util.BitSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

/**
   PatternMatcher matches character sequences against a pattern.
   This is a simple form of regular expression matcher that
   supports just a few wildcard characters.  The wildcard characters
   are "?" and "*".  "?" matches one character, and "*" matches any
   number of characters, including zero.  All other characters match
   themselves.
   <p>
   The characters "?", "*", "&", "[", "]", "(", ")", and "|" may be
   preceded by "&" to unhide their special meanings.  That is, "&?"
   matches the "?" character, etc.  The "&" character itself must be
   followed by one of the "?", "*", "&", "[", "]", "(", ")", or "|"
   characters, or "i", but "i" is only permitted at the beginning of
   the pattern, otherwise, an exception is thrown.
   <p>
   All matches must be whole-string matches, that is, the entire
   text is always matched against the pattern.
   <p>
   The escape sequence "&i" at the start of the pattern causes case
   insensitive matches.  That is, upper and lower case letters will
   match each other.
   <p>
   Example patterns and matching strings:
   <pre>
     Pattern                    Matches
     ===========                =============================
     ?                          one-character string
     &?                         "?"
     &iaa                       aa, AA, Aa, aA

     *                          any string, including empty string
     abc*                       abc, and strings beginning with abc
     *xyz                       xyz, and strings ending with xyz
     *123*                      strings containing the string "123"
     &iabc*                     strings starting with "abc" in any case
   </pre>
   <p>
   The char[] array CHARS_NEEDING_ESCAPE contains the characters that
   may be preceded by "&" to unhide them (to cause the following
   character to be treated as an ordinary literal character).
   Any other character after "&", except a leading "i", causes an
   InvalidPatternException to be thrown.
   <p>
   The char[] array CHARS_ILLEGAL_UNESCAPED contains characters
   that are simply illegal unless preceded by "&" to unhide them.
 */
public final class PatternMatcher
{
  /**
     The "one character" wildcard character.
     The value is '?'.
   */
  public static final char ONE_CHAR = '?'; 

  /**
     The "any number of characters" wildcard character.
     The value is '*'.
   */
  public static final char MANY_CHARS = '*'; 

  /**
     The escape character that unhides special metacharacters.
     The value is '&'.
   */
  public static final char ESCAPE_CHAR = '&'; 

  /**
     The character that after the escape character at
     the *start of the pattern* indicates that the remainder
     of the pattern is to be matched case insensitively.
   */
  public static final char CASE_INSENSITIVE_ESCAPE_CHAR = 'i'; 

  /**
    The characters that are taken literally when preceded by
    ESCAPE_CHAR.
   */
  public static final char[] CHARS_NEEDING_ESCAPE = {
    ONE_CHAR, MANY_CHARS, ESCAPE_CHAR, '[', ']', '(', ')', '|'
  };

  /**
     Illegal input values, unless preceded by the
     ESCAPE_CHAR.  Note that this array
     does *not* include any of the wildcards.
   */
  public static final char[] CHARS_ILLEGAL_UNESCAPED = {
    '[', ']', '(', ')', '|'
  };

  /** Pattern element: One-character wildcard (a.k.a. '?'). */
  static final int ONE_INPUT          = 65536;
  /** Pattern element: Any-number of characters (a.k.a. '*'). */
  static final int MANY_INPUTS        = 131072;
  /** Marks a pattern character that yields no pattern element. */
  static final int ILLEGAL_INPUT      = -1;


  /** Debugging flag. */
  static boolean debug = Boolean.getBoolean ("com.zenvenix.util.query.PatternMatcher.debug");


  /** The matcher. */
  DFA dfa;
  /** True to case-insensitively match by making everything lower case. */
  private boolean caseInsensitive;

  /** Reused iterator for matching strings; guarded by this object's lock. */
  private StringCharIterator stringCharIterator;


  //
  //  Main
  //
  public static void main (String[] args)
  {
    // The first argument is the pattern; each later argument is a text whose match result is
    // printed.
    System.out.println ("Pattern:\n" + "  " + args[0]);

    PatternMatcher m;
    try
    {
      m = new PatternMatcher (args[0]);
    }
    catch (InvalidPatternException pe)
    {
      System.out.println (
        "Invalid pattern:" + "\n" +
        "  " + pe.getMessage());
      return;
    }

    // With only a pattern, nothing is matched. With the debug property set, the parse result and
    // both automata have already been printed.
    if (args.length == 1)
      return;

    System.out.println ("Match results:");
    for (int i = 1; i < args.length; i++)
    {
      System.out.println ("  " + args[i] + " => " + m.match (args[i]));
    }
  }


  /**
     Constructs a pattern matcher from the given pattern string.
     A null pattern produces a matcher that never matches.
   */
  public PatternMatcher (String pattern)
  {
    // dfa stays null; both match methods test for that and return false.
    if (pattern == null)
    {
      return;
    }

    // parse throws InvalidPatternException for a malformed pattern, so no matcher is built from
    // one.
    int[] intPattern = parse (pattern);
    // Case insensitivity is read from the raw pattern because parse returns only elements. parse
    // has already lowered the literals, and the DFA lowers each text character to meet them.
    this.dfa = new DFA (intPattern, isCaseInsensitive (pattern));
  }



  /**
     Matches the matcher's pattern to the characters of the
     given iterator.
   */
  public boolean match (CharIterator text)
  {
    // With the debug property set, the iterator is wrapped. Each character read, the end of input
    // and a null text are then logged as they are consumed.
    if (debug)
    {
      System.err.println ("Debug matcher: Reading text:");
      final CharIterator original = text;
      text = new CharIterator()
      {
        public boolean hasNext()
        {
          return original.hasNext();
        }

        public char next()
        {
          try
          {
            char result = original.next();
            System.err.println ("  " + inputString (result));
            return result;
          }
          catch (NoSuchElementException ex)
          {
            System.err.println ("  Done");
            // Rethrown so the wrapper ends iteration exactly as the wrapped iterator does.
            throw ex;
          }
        }

        public boolean isNull()
        {
          boolean result = original.isNull();
          if (result)
            System.err.println ("  Null");
          return result;
        }
      };
    }

    boolean result;
    if (dfa == null) 
    {
      // Any match against a null pattern fails.
      result = false;
    }
    else if (text.isNull())
    {
      // A null text never matches.
      result = false;
    }
    else
    {
      result = dfa.match (text);
    }

    if (debug)
    {
      System.err.println ("Debug matcher: Match result: " + result);
    }
    return result;
  }


  /**
     Returns true if this matcher's pattern matches the given string.
     A null string never matches.
   */
  public boolean match (String text)
  {
    boolean result;

    if (text == null)
    {
      // A null text never matches.
      result = false;
    }
    else if (dfa == null)
    {
      // Any match against a null pattern fails.
      result = false;
    }
    else
    {
      // The one cached iterator is reset on each call, so the lock keeps concurrent matches on
      // this matcher from resetting it under each other. Matches through the CharIterator overload
      // take no lock.
      synchronized (this)
      {
	if (stringCharIterator == null)
	{
	  stringCharIterator = new StringCharIterator (text);
	}
	else
	{
	  stringCharIterator.reset (text);
	}
	result = dfa.match (stringCharIterator);
      }
    }

    if (debug)
    {
      System.err.println ("Debug matcher: Text: " + text);
      System.err.println ("Debug matcher: Match result: " + result);
    }
    return result;
  }


  /**
     Returns the constant prefix for the given pattern, or
     null if the pattern is null.
   */
  public static String constantPrefix (String pattern)
  {
    if (pattern == null)
    {
      return null;
    }

    int[] inputPattern = parse (pattern);
    boolean caseInsensitive = isCaseInsensitive (pattern);

    int max = inputPattern.length;
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < max; i++)
    {
      int input = inputPattern[i];
      // The prefix ends at the first wildcard: "ab?c*" gives "ab" and "*abc" gives "". A pattern
      // with no wildcard gives all of its literals.
      if (input == ONE_INPUT || input == MANY_INPUTS)
      { break;   }
      char c = (char) input;
      // Letters were already lowered by parse. Each is replaced by whichever of its two cases has
      // the smaller code, so "&iabc*" gives "ABC" ('A' is 0x41, 'a' is 0x61).
      if (caseInsensitive) 
      {
        char upper = Character.toUpperCase (c);
        char lower = Character.toLowerCase (c);
        c = lower < upper ? lower : upper;
      }
      buf.append (c);
    }
    return buf.toString();
  }

  /**
     Returns if this pattern's main test, if any, is a simple
     immediate substring test, that is, if it has the form
     "*string*".
     <p>
     Returns the substring 'string' without the leading
     and trailing '*' characters.  Returns null if the
     pattern is null, or if the pattern is not a simple
     immediate substring test.
   */
  public static String simpleSubstring (String pattern)
  {
    if (pattern == null)
    {
      return null;
    }

    int[] inputPattern = parse (pattern);
 
    int max = inputPattern.length;
    // Fewer than two elements, or no leading '*', is not a substring test; "*" alone returns null.
    if (max < 2 || inputPattern[0] != MANY_INPUTS)
    {
      return null;
    }

    // A trailing '*' is dropped if present, so "*abc*" leaves elements 1 through 3.
    if (inputPattern[max-1] == MANY_INPUTS)
    {
      max--;
    }

    for (int i = 1; i < max; i++)
    {
      // Literal elements are char codes 0 to 65535, below ONE_INPUT (65536) and MANY_INPUTS
      // (131072). This test therefore rejects any '?' or inner '*', while escaped wildcards such
      // as "&?" are literals and pass.
      if (inputPattern[i] < 0 || inputPattern[i] >= ONE_INPUT)
      {
        return null;
      }
    }

    char[] result = new char[max - 1];
    for (int i = 1; i < max; i++)
    {
      result[i - 1] = (char) inputPattern[i];
    }
    return new String (result);
  }


  /**
   * Converts a pattern into an int array of elements, each a literal char code, ONE_INPUT or
   * MANY_INPUTS. Escape characters and a leading "&i" produce no element. Returns null for a null
   * pattern, and throws InvalidPatternException carrying the index of the offending character.
   */
  public static int[] parse (String pattern)
  {
    if (pattern == null)
    {
      return null;
    }

    if (debug)
      System.err.println ("Debug matcher: Parsing \"" + pattern + "\"");

    boolean inEscape = false;
    boolean caseInsensitive = false;
    int resultLength = 0;
    int length = pattern.length();
    // Each pattern character yields at most one element, so the pattern length bounds the result;
    // the array is trimmed after the loop.
    int[] result = new int[length];
    for (int i = 0; i < length; i++)
    {
      char c = pattern.charAt (i);
      int input = ILLEGAL_INPUT;
      // Characters are literal characters, unless they are wildcards.
      boolean literal = true;

      // An escaped character from CHARS_NEEDING_ESCAPE keeps literal true, so an escaped '?' or
      // '*' becomes its plain char code, not a wildcard.
      if (inEscape)
      {
        if (member (c, PatternMatcher.CHARS_NEEDING_ESCAPE))
          input = c;
        else if (c == CASE_INSENSITIVE_ESCAPE_CHAR)
        {
          // Index 1 means the pattern starts with "&i". "a&i" throws at index 2, and a second "&i"
          // anywhere also throws.
          if (i != 1)
          {
            throw new InvalidPatternException (
              "The escape sequence for a case insensitive search, " +
              "\"" + ESCAPE_CHAR + CASE_INSENSITIVE_ESCAPE_CHAR + "\", " +
              "must appear at the start of the pattern.",
              i);
          }
          // Only literals after this point are lowered; since "&i" must come first, that is every
          // literal of the pattern.
          caseInsensitive = true;
        }
        else
        {
          throw new InvalidPatternException (
            "The '" + c + "' character is not permitted " +
            "after the escape character '" + ESCAPE_CHAR + "'.",
            i);
        }
        inEscape = false;
      }
      else if (c == ESCAPE_CHAR)
      {
        inEscape = true;
      }
      else if (c == ONE_CHAR)
      {
        literal = false;
        input = ONE_INPUT;
      }
      else if (c == MANY_CHARS)
      {
        literal = false;
        input = MANY_INPUTS;
      }
      else if (member (c, CHARS_ILLEGAL_UNESCAPED))
      {
        throw new InvalidPatternException (
          "The '" + c + "' character is only permitted " +
          "after the escape character '" + ESCAPE_CHAR + "'.",
          i);
      }
      else
        input = c;

      // ILLEGAL_INPUT is left by '&' and by the "&i" sequence, which add nothing to the result.
      if (input != ILLEGAL_INPUT)
      {
        // Wildcard elements lie above the char range and are never lowered; "&iAB" parses to 'a',
        // 'b'.
        if (literal && caseInsensitive)
          input = Character.toLowerCase ((char) input);
        result[resultLength++] = input;
      }
    }

    // A final unpaired '&', as in "ab&", is reported at the last index, here 2.
    if (inEscape)
    {
      throw new InvalidPatternException (
        "The pattern ends with the escape character '" + ESCAPE_CHAR + "'.",
        length-1);
    }

    // Escapes make the result shorter: "&iab" has length 4 but yields two elements.
    if (resultLength != length)
    {
      int[] realResult = new int[resultLength];
      System.arraycopy (result, 0, realResult, 0, resultLength);
      result = realResult;
    }

    if (debug)
    {
      if (caseInsensitive)
        System.err.println ("Debug matcher: Pattern is case insensitive");
      System.err.print ("Debug matcher: Parse result:");
      for (int i = 0; i < result.length; i++)
      {
        int input = result[i];
        System.err.print (' ');
        System.err.print (inputString (input));
      }
      System.err.println ("");
    }

    return result;
  }


  /**
   * Only the first two characters are checked. The rest is validated by parse, which must also
   * accept the pattern.
   */
  public static boolean isCaseInsensitive (String pattern)
  {
    return 
      pattern != null &&
      pattern.length() >= 2 &&
      pattern.charAt(0) == ESCAPE_CHAR &&
      pattern.charAt(1) == CASE_INSENSITIVE_ESCAPE_CHAR;
  }


  private static boolean member (char c, char[] array)
  {
    int max = array.length;
    for (int i = 0; i < max; i++)
      if (array[i] == c)
        return true;
    return false;
  }


  /*
     Returns a string used for debugging display of the given
     input value.
   */
  static String inputString (int input)
  {
    // The two wildcard values are tested first since they lie above the char range. Other values
    // below 256 print as the character, the rest in hex.
    if      (input == ONE_INPUT)  return "ONE"; 
    else if (input == MANY_INPUTS) return "MANY";
    else if (input < 256)         return " '" + (char) input + '\'';
    else                          return "'\\u" + Integer.toHexString (input) + '\'';
  }



  //-------------------------------------------------------------------
  //  Class FA -- Base Class of Finite State Automaton Subclasses
  //-------------------------------------------------------------------

  /**
     The Class FA contains the common data structures and
     methods used by the subclasses NFA and DFA.
   */
  abstract static class FA
  {
    private static final int STATES_INCREMENT = 20;
    private static final int TRANSITIONS_INCREMENT = 3;

    protected static final int ILLEGAL_STATE = -1;
    protected static final int ACCEPT_NONE  = 0;
    protected static final int ACCEPT_FINAL = 1;
    /**
     * ACCEPT_ANY (3) includes the ACCEPT_FINAL bit. A test against ACCEPT_NONE therefore treats an
     * accept-any state as accepting at the end of input, and ORing the two gives ACCEPT_ANY.
     */
    protected static final int ACCEPT_ANY   = 2 | ACCEPT_FINAL;
    /**
     * The low two bits of a state's first int hold its accept value; the transition count is
     * stored above them.
     */
    protected static final int ACCEPT_MASK  = 2 + 1;

    /* 
       Each entry in this vector is the state data for one state,
       an int[] array with the following fields:
       +------------------------------------+
       | accept(0-2 bits) numTransitions(*) |
       +------------------------------------+
       | input | state |  ...         | 
       +-------+-------+
       accept:         one of ACCEPT_NONE, ACCEPT_FINAL, ACCEPT_ANY
       numTransitions: 30 most-significant bits of first int
       The remainder of the array is repeatedly two int's, an
       input value and a state number.  One such pair for each
       transition out of this state.  Thus, the size (Java 
       array.length) of the array is at least 1 + numTransitions * 2. 
     */
    private int[][] states = new int[STATES_INCREMENT][];

    public int numStates;

    /**
     * Returns the new state's number. States are numbered from 0 in creation order, and the table
     * grows by STATES_INCREMENT when full.
     */
    final int addState()
    {
      if (numStates == states.length)
      {
        // Expand the states array.
        int[][] newStates = new int[numStates + STATES_INCREMENT][];
        System.arraycopy (states, 0, newStates, 0, numStates);
        states = newStates;
      }

      // Set initial state data to accept = ACCEPT_NONE
      // and numTransitions = 0.  The state is then ready
      // for transitions to be added via addTransition().
      int[] data = new int[1 + TRANSITIONS_INCREMENT * 2];
      // The array is 1 + 3 * 2 = 7 ints, room for three transitions before addTransition must grow
      // it.
      states[numStates] = data;
 
      return numStates++;
    }

    /**
     * Appends a transition from state on input to next. Duplicates are not checked, so a state may
     * hold several transitions on the same input.
     */
    final void addTransition (int state, int input, int next)
    {
      int[] stateData = getStateData (state);

      int numTransitions = getStateNumTransitions (stateData);

      // Transition t occupies ints 1 + 2t and 2 + 2t. With three transitions the next one starts
      // at 7, which equals the initial length and triggers growth.
      int offset = 1 + numTransitions * 2;

      // Expand the state data if needed.
      if (offset == stateData.length)
      {
        int[] newData = new int[stateData.length + TRANSITIONS_INCREMENT * 2];
        System.arraycopy (stateData, 0, newData, 0, stateData.length);
        // The grown array is stored back into states so later lookups see it; an array reference
        // held elsewhere is stale.
        stateData = states[state] = newData;
      }
 
      // Add one transition to the end of the state data.
      stateData[offset++] = input;
      stateData[offset++] = next;

      incrStateNumTransitions (stateData);
    }

    final int [] getStateData (int state)
    {
      return states[state];
    }

    //
    //  Functions for accessing the state data of this automaton.
    //

    /**
       Returns ACCEPT_NONE, ACCEPT_FINAL, or ACCEPT_ANY from the
       given stateData.
     */
    static final int getStateAccepting (int[] stateData)
    {
      return stateData[0] & ACCEPT_MASK;
    }

    /**
     * Bits are ORed in and never cleared, so a DFA state built from several NFA states ends up
     * with the union of their accept values.
     */
    static final void updateStateAccepting (int[] stateData, int value)
    {
      stateData[0] |= value;
    }

    static final int getStateNumTransitions (int[] stateData)
    {
      // Example: ACCEPT_FINAL with two transitions is stored as 2 * 4 + 1 = 9, and 9 >> 2 = 2.
      return stateData[0] >> 2;
    }

    private static void incrStateNumTransitions (int[] stateData)
    {
      // Adding 4 increments the count in bits 2 and up without touching the accept bits.
      stateData[0] += 4;
    }

    static final int getStateTransitionInput (int[] stateData, int transition)
    {
      return stateData[1 + transition * 2];
    }

    static final int getStateTransitionNext (int[] stateData, int transition)
    {
      return stateData[2 + transition * 2];
    }


    public final String toString()
    {
      StringBuffer buf = new StringBuffer (super.toString());
      buf.append (" {\n");
      for (int state = 0; state < numStates; state++)
      {
        int[] stateData = getStateData (state);

        buf.append("  "); buf.append (state); 
        if (getStateAccepting (stateData) == ACCEPT_FINAL)
        { buf.append (" (accepting final):\n"); }
        else if (getStateAccepting (stateData) == ACCEPT_ANY)
        { buf.append (" (accepting any):\n"); }
        else
        { buf.append (":\n");           }

        int numTransitions = getStateNumTransitions (stateData);
        for (int i = 0; i < numTransitions; i++)
        {
          int input = getStateTransitionInput (stateData, i);
          int next = getStateTransitionNext (stateData, i);
          buf.append ("    ");
          buf.append (inputString (input));
          buf.append (" => "); buf.append (next); buf.append ('\n');
        }
      }
      buf.append ('}');
      return buf.toString();
    }
  }


  //-------------------------------------------------------------------
  //  Class NFA -- Nondeterministic Finite State Matcher
  //-------------------------------------------------------------------

  /**
     Non-deterministic finite state automaton built directly
     from the pattern elements.
   */
  static final class NFA extends FA
  {
    /**
       Creates an NFA from the given pattern; the pattern
       elements are characters, ONE_INPUT, and MANY_INPUTS.
       MANY_INPUTS becomes a ONE_INPUT loop on the current state.
     */
    NFA (int[] pattern)
    {
      // State 0 is the start. Each literal or '?' adds a state, and each '*' adds a ONE_INPUT loop
      // on the current state. Example: "a*b" gives 0 -a-> 1, 1 -ONE-> 1, 1 -b-> 2, with 2
      // accepting.
      int state = addState();
      int max = pattern.length;
      int input = -1;
      for (int i = 0; i < max; i++)
      {
        input = pattern[i];
        if (input == MANY_INPUTS)
          addTransition (state, ONE_INPUT, state);
        else
        {
          int next = addState();
          addTransition (state, input, next);
          state = next;
        }
      }
      // input is the last element, or -1 for an empty pattern, whose start state then accepts only
      // empty text. A trailing '*' makes the final state accept any rest of the text.
      updateStateAccepting (getStateData (state), 
        input == MANY_INPUTS ? FA.ACCEPT_ANY : FA.ACCEPT_FINAL);

      if (debug)
        System.err.println ("Debug matcher: " + this);
    }
  }


  //-------------------------------------------------------------------
  //  Class DFA -- Deterministic Finite State Matcher
  //-------------------------------------------------------------------

  /*
     Deterministic finite state automaton built from an NFA by
     the subset construction.  Transitions are on characters, or
     on ONE_INPUT, which is taken when no exact character
     transition exists.
   */
  static final class DFA extends FA
  {
    private boolean caseInsensitive;


    /**
       Constructs a deterministic finite-state automaton
       from the given pattern.
     */
    DFA (int[] pattern, boolean caseInsensitive)
    {
      this.caseInsensitive = caseInsensitive;

      NFA nfa = new NFA (pattern);

      Hashtable unmarked           = new Hashtable();
      Hashtable stateSetToDFAState = new Hashtable();

      // DFA state 0 corresponds to the set containing NFA state 0.
      BitSet startSet = new BitSet (nfa.numStates);

      // This is the first addState call, so the DFA start state is 0, where match begins.
      addState();
      startSet.set (0);

      // Compute data for NFA state 0 for newly created DFA state 0.
      updateStateAccepting (getStateData (0), 
	getStateAccepting (nfa.getStateData (0)));

      // Initial DFA state is in the set of unprocessed sets of NFA states.
      stateSetToDFAState.put (startSet, new Integer (0));
      // BitSet equality depends only on the set bits, so equal NFA state sets map to one DFA
      // state. A set must not change once used as a key; move returns a new one each time.
      unmarked.put (startSet, startSet);

      InputIterator inputs = new InputIterator();

      // Search...
      while (!unmarked.isEmpty())
      {
        // For each unprocessed set of NFA states...
        Enumeration e = unmarked.elements();
        // unmarked changes while it is enumerated. The outer loop repeats until it is empty, so a
        // set added now is processed in this pass or a later one.
        while (e.hasMoreElements())
	{
	  BitSet stateSet = (BitSet) e.nextElement();
	  int DFAState = ((Integer) stateSetToDFAState.get (stateSet)).intValue();

          // Done with this set.
          unmarked.remove (stateSet);

          // The inputs are the distinct transition inputs of the set. They may include ONE_INPUT
          // but never MANY_INPUTS, as the NFA turns '*' into ONE_INPUT loops.
          inputs.reset (nfa, stateSet);
          while (inputs.hasNext())
          {
            int input = inputs.next();

            // Move to the set of NFA states.
            BitSet nextSet = move (nfa, stateSet, input);

            // Has the set of NFA states already been assigned a DFA state?
            Object nextDFAStateObject = stateSetToDFAState.get (nextSet);
            int nextDFAState;
            if (nextDFAStateObject == null)
            {
              nextDFAState = addState();
              stateSetToDFAState.put (nextSet, new Integer (nextDFAState));
              // The DFA state accepts with the union of its NFA states' values. The loop stops at
              // ACCEPT_ANY since that already has every bit, so accepting equals ACCEPT_ANY
              // afterwards only through that break.
              int accepting = ACCEPT_NONE;
              for (int state = 0; state < nfa.numStates; state++)
              {
                if (nextSet.get (state))
                {
                  accepting = getStateAccepting (nfa.getStateData (state));
                  updateStateAccepting (getStateData (nextDFAState), accepting);
                  if (accepting == ACCEPT_ANY)
                    break;
                }
              }
              if (accepting != ACCEPT_ANY)
	      {
                // Accept-any states need no outgoing transitions.
                unmarked.put (nextSet, nextSet);
              }
            }
            else
            {
              nextDFAState = ((Integer) nextDFAStateObject).intValue();
            }

            // Add a transition.
            addTransition (DFAState, input, nextDFAState);
	  }
	}
      }

      if (debug)
      {
        System.err.println ("Debug matcher: " + this);
        System.err.println ("Debug matcher: NFA state sets to DFA states:" + "\n" +
          stateSetToDFAState);
      }
    }


    /**
       Matches the given iterator against this DFA.
       Returns true if the DFA can transition on every
       character in the complete input, winding up in
       an accepting state, or if it reaches an accept-any
       state.
     */
    boolean match (CharIterator iterator)
    {
      // ILLEGAL_STATE (-1) from getNext ends the loop. Accept-any is checked only while text
      // remains; at the end of the text the final test covers it, since ACCEPT_ANY also has the
      // final bit.
      int state = 0;
      // Read the entire string.
      while (iterator.hasNext() && state >= 0)
      {
        int[] stateData = getStateData (state);
	// If in an accept-any state, return true.
        if (getStateAccepting (stateData) == ACCEPT_ANY)
	{
          return true;
	}

        state = getNext (state, iterator.next());
      }

      // Determine if any transition was taken on every input.
      if (state < 0)
      {
	// False since a transition failed.
	return false;
      }

      if (getStateAccepting (getStateData (state)) != ACCEPT_NONE)
      {
	// All transitions taken, and accepting state reached for last input.
        return true;
      }

      if (debug)
      {
        System.err.println ("Debug matcher: Mismatch: No more input in state " + state);
      }
      return false;
    }


    /**
       Returns the next state from the given state, using
       the given input character.  This ignores any
       upper-lower case differences of the input character
       if this DFA is a case-insensitive DFA.
     */
    private int getNext (int state, char input)
    {
      // Pattern literals were lowered by parse, so lowering the text character lets "&iAbC" match
      // "aBc".
      if (caseInsensitive)
      {
        input = Character.toLowerCase (input);
      }

      int[] stateData = getStateData (state);
      int max = getStateNumTransitions (stateData);

      int result = ILLEGAL_STATE;
      for (int i = 0; i < max; i++)
      {
          int transitionInput = getStateTransitionInput (stateData, i);
          // An exact character transition wins over ONE_INPUT. move sent that character along
          // ONE_INPUT transitions too, so its target already covers what ONE_INPUT would reach.
          if (transitionInput == input)
            return getStateTransitionNext (stateData, i);

        // Remember the ONE_INPUT transition in case no
        // exact character transition is found.
          if (transitionInput == ONE_INPUT)
            result = getStateTransitionNext (stateData, i);
      }

      if (debug && result == ILLEGAL_STATE)
      {
        System.err.println ("Debug matcher: Mismatch: Input " + inputString (input) +
          ", state = " + state);
      }
      return result;
    }


    /**
       Returns the states reachable from the given set of NFA
       states for the given input character.
       <p>
       "from" and "input" are unchanged.
       <p>
       The "nfa" used must match the nfa used to construct
       this DFA.
     */
    private BitSet move (NFA nfa, BitSet from, int input)
    {
      BitSet result = new BitSet (nfa.numStates);

      for (int state = 0; state < nfa.numStates; state++)
      {
        if (from.get (state))
        {
          int[] stateData = nfa.getStateData (state);

          int numTransitions = getStateNumTransitions (stateData);

          for (int i = 0; i < numTransitions; i++)
          {
            int transitionInput = getStateTransitionInput (stateData, i);
            // A character follows both its own transitions and ONE_INPUT ones, since '?' and '*'
            // loops accept any character. ONE_INPUT follows only ONE_INPUT transitions, giving the
            // target for characters without a transition of their own.
            if (transitionInput == input || transitionInput == ONE_INPUT)
              result.set (getStateTransitionNext (stateData, i));
          }
        }
      }
      return result;
    }


    //-------------------------------------------------------------------
    //  Class DFA.InputIterator -- matched-alphabet iterator
    //-------------------------------------------------------------------

    /**
       Iterates over the distinct transition inputs of
       the given set of NFA states.
       <p>
       The iterator can be reset and reused.
     */
    static class InputIterator
    {
      /** Used to gather set of unique inputs for a state. */
      private BitSet found;
      /** Used to gather set of unique inputs for a state. */
      private int[] unique;
      /** Iterator state. */
      private int pos;
      /** Iterator state. */
      private int length;


      InputIterator()
      {
        // 65536 bits cover every char value; the BitSet grows by itself when ONE_INPUT (65536) is
        // set.
        found = new BitSet (65536);
        unique = new int[128];
      }


      boolean hasNext()
      {
        return pos < length;
      }


      int next()
      {
        if (pos < length)
          return unique[pos++];
        else
          throw new NoSuchElementException();
      }


      /**
         Re-initializes this iterator to iterate over the
         possible inputs to the given set of NFA states.
       */
      void reset (NFA nfa, BitSet stateSet)
      {
        // Unset all input values, without cost of allocation.
        found.xor (found);

        // pos and length are reset along with found, so no input from the previous set is
        // returned.
        pos = 0;
        length = 0;
        for (int state = 0; state < nfa.numStates; state++)
        {
          if (stateSet.get (state))
          {
            int[] stateData = nfa.getStateData (state);
            int numTransitions = FA.getStateNumTransitions (stateData);
            for (int i = 0; i < numTransitions; i++)
            {
              int input = FA.getStateTransitionInput (stateData, i);
              if (!found.get (input))
              {
                found.set (input);
                // unique grows by 128 entries each time it fills.
                if (length >= unique.length)
                {
                  // Expand "unique".
                  int[] newUnique = new int[unique.length + 128];
                  System.arraycopy (unique, 0, newUnique, 0, unique.length);
                  unique = newUnique;
                }
                unique[length++] = input;
              }
            }
          }
        }
      }
    }
  }
}
