package com.bradetec.mx.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Base class that provides a basic command line interpreter.
 * 
 * <P>Commands consist of one or more space-separated keywords and are kept
 * in a lookup tree.  Subclasses register their commands with addCommand(),
 * passing the keywords, the implementation method and the help method.
 * 
 * <P>Tokens on the command line that follow a resolved command are passed
 * to the implementation method as String parameters, in the order they're
 * input.  Missing parameters are passed as null.
 */
public abstract class CLI
{

    /**
     * addCommand adds a command to the lookup tree.
     *
     * @param cmd    IN  the command to add
     * @param method IN  the method to call to implement that method
     * @param help   IN  the help to call to implement the help for that
     *                   method.  If help is null, requesting help will simply
     *                   list the tree-node's children.
     *
     * The tree is a set of HashMaps, one per keyword.
     *
     * The implementation and help methods are put against the node of
     * the last keyword of the command.  If the implementation is not in the
     * tree, the display is just the subitems in the tree.
     */
    protected static void addCommand( String cmd, Method method, Method help )
    {
        // Tokens are split on spaces only, so "show  help" and "show help" build the same path. An
        // empty or all-space cmd adds no node but still gets an m_helpMap entry.
        Map currentNode = m_rootNode;
        StringTokenizer st = new StringTokenizer( cmd, " " );
        while ( st.hasMoreTokens() )
        {
            String token = st.nextToken();
            // Each keyword is kept once, in first-registration order; showKeywords sorts them for
            // display.
            if ( !m_keywords.contains( token ) )
            {
                m_keywords.add( token );
            }

            // If there's no node by this key, we need it
            HashMap pathItem = (HashMap)currentNode.get( token );
            // Existing nodes are reused, so "show help" and "show keywords" share one "show" node.
            if ( pathItem == null )
            {
                pathItem = new HashMap();
                // Put it in the tree, in place.
                currentNode.put( token, pathItem );
            }
            // A node can hold a method and children at once, so a command may also be the prefix
            // of a longer one. Registering the same cmd again replaces its method and help.
            if ( !st.hasMoreTokens() ) {
                // We're here.  Insert the method and help method here.
                pathItem.put( METHOD_KEY, method );
                pathItem.put( HELP_KEY, help );
            }
            else
            {
                currentNode = pathItem;
            }
        }
        // Keyed by the full command string, so showHelp gives one entry per registered command.
        m_helpMap.put( cmd, help );
    }

    /**
     * returns a copy of the command line used for the most recent call
     * @return copy of arraylist
     */
    protected static ArrayList getCmdLine()
    {
       // Null until the reader has parsed its first line.
       return  (m_cmdLine == null) ? null: new ArrayList(m_cmdLine);    
    }

    /**
     * returns a copy of the arraylist of params for latest command
     * @return copy of arraylist.
     */
    protected static ArrayList getParams()
    {
    // return a copy, so the caller cannot change the original
    return   (m_params== null)? null: new ArrayList(m_params);
    }

    /**
     * allows dynamic setting of prompt string
     * @param prompt
     */
    public static void setPrompt(String prompt)
    {
    m_promptString=prompt;
    }
    
    
    private static final String HELP_REQUEST_CHAR = "?";
    private static final String COMMENT_TOKEN = "//";

       // other useful constants 
        protected static final String DEFAULT_PROMPT = "> ";
        
	/***** cancelReadParseExecute will stop the reading of the input stream without closing it ****/
	public static void cancelReadParseExecute()
	{
		// Without a running reader there is nothing to pause.
		if ( m_readerThread == null )
		{
			return;
		}
		
		OStream.println();
		// The reader only sees this flag after its pending readLine returns. That next line is
		// discarded and the thread ends. System.in stays open.
		m_paused = true;
	}

	/**
	 * readParseExecute will prompt the user for input, parse the tokens and execute the command;
	 * if the processing happens in a separate thread then the call will return immediately; if
	 * input/output are to be restored all new output should happen by invoking one of the methods
	 * contained in OStream class;
	 */
    public static synchronized void readParseExecute()
    {
		// Clearing the flag first undoes a cancel whose reader is still blocked in readLine. That
		// reader then carries on, and no second reader is started.
		m_paused = false;

		if ( m_readerThread != null )
		{
			// m_prompt is set only by the reader thread, so no prompt is printed before the reader
			// has started.
			if ( m_prompt )
			{
				prompt();
			}
			
			return;
		}

		m_readerThread = new Thread ( "Command Line Reader" )
		{
			public void run()
			{
			    BufferedReader inputReader = null;
	                     
			    // The inputEncoding system property selects the charset for System.in. An unknown
			    // name prints a message and falls back to the platform default.
			    String enc = System.getProperty("inputEncoding");
			    if ( enc == null ) {
				inputReader = new BufferedReader(new InputStreamReader(
								    System.in));
			    } else {
		  		try {
					inputReader = 
					    new BufferedReader(new InputStreamReader(
					    System.in, enc));
		    		} catch (UnsupportedEncodingException ex) {
					OStream.println("Unsupported encoding:" + enc);
					inputReader = new BufferedReader(new InputStreamReader(
					    System.in));
				}
			    } 
			    boolean bye = false;

			    m_prompt = true;
				readLoop:
				while (!bye && !m_paused)
				{
					if (m_prompt)
						prompt ();
					String cmd = null;
					try {
						cmd = inputReader.readLine ();
						// A line read after a cancel is dropped without being processed.
						if ( m_paused )
						{
							m_readerThread = null;
							return;
						}
					}
					catch (IOException ex) {
						// An interrupted reader ends quietly, while other read errors are printed.
						// Either way, the next readParseExecute starts a new reader.
						if ( !isInterrupted() )
						{
							OStream.printStackTrace(ex);
						}
						m_readerThread = null;
						return;
					}
					// End of input: the reader marks itself paused and ends.
					if (cmd == null) {
						m_paused = true;
						m_readerThread = null;
						return;
					} else if (cmd.length() == 0)
						continue;
					// Only a truly empty line is skipped before trimming. A line of spaces trims
					// to "" and then shows the command list.
					cmd = cmd.trim();
	
					if ( ECHO_CMD ) more (cmd);
					// Because of this check, lines starting with "//" never reach the tree. The
					// "//" command registered there only supplies help text.
					if ( cmd.startsWith(COMMENT_TOKEN) )
						continue;
	
					// re-initialize the current node
					m_currentNode = Collections.synchronizedMap(m_rootNode);
					m_commandMethod = null;
					m_helpMethod = null;
					m_cmdLine = Collections.synchronizedList(new ArrayList());
					m_params = Collections.synchronizedList(new ArrayList());
					boolean unbalancedQuotes = false;
					char c = 0;
					StringBuffer cmdToken = new StringBuffer();
					// Only ' ' ends a token; tabs stay inside it. Quotes and backslashes join text
					// into the current token: a"b c"d gives the single token "ab cd", and hello\
					// world gives "hello world". Empty quotes add nothing, so "" cannot pass an
					// empty parameter.
					for ( int i = 0;  i < cmd.length();  ++i ) {
						c = cmd.charAt (i);
						switch ( c ) {
							// End of a space-delineated token: either a
							//   tree-based keyword or a parameter.
							case ' ' : 
								// If the token can't be handled, help has
								//   been shown; go on with the next line.
								if ( cmdToken.length() > 0 && !handleNextToken(cmdToken.toString(), m_commandMethod == null)) {
									// Goes on with the next input line, skipping the rest of this
									// one.
									continue readLoop;
								}
								
								cmdToken = new StringBuffer();
								break;
							case '"' :
							// a quoted section of text.  Copy all text
							//  verbatim (save for the first backslash),
							// 
							// Parameter text begins and ends with quotes.
							//   Nothing matters during here but finding
							//   the next quote.  Escapes undo the search
							//   section.
							
							
								// begin quote.
								for ( ++i;  i < cmd.length() && cmd.charAt(i) != '"'; ++i ) {
									char blindChar = cmd.charAt(i);
									
									switch ( blindChar ) {
										case '\\':
											// A backslash as the last character is dropped.
											if ( ++i < cmd.length() ) {
												// not end of string
												cmdToken.append(cmd.charAt(i));
											}
											break;
										default:
											cmdToken.append(blindChar);
									}
								}
								// The inner loop leaves i on the closing quote, and the outer ++i
								// steps past it. Reaching the end means no closing quote was
								// found.
								if ( i == cmd.length() ) {
									// we hit EOS
									unbalancedQuotes = true;
								}
							
								break;
							case '\\':
								// begin Unix Escape (C style).
								if ( ++i < cmd.length() ) {
									// not end of string
									cmdToken.append(cmd.charAt(i));
								}
								break;
							default:
								cmdToken.append(c);
								break;
						}
					}
					// flush the buffer
					if ( cmdToken.length() > 0 ) {
						if ( !handleNextToken( cmdToken.toString(), m_commandMethod == null ) ) {
							continue;
						}
					}
					// This is checked after the last token was handled, so a line with an open
					// quote runs no command even if it resolved one.
					if ( unbalancedQuotes ) {
						OStream.println ("Unbalanced quotes");
						continue;
					}
					// Find the first keyword.  If no token matches, check curnode for help
					// or an implementation method.

					if ( m_commandMethod != null ) {
					    // this can be an error condition - a command to be executed 
					    // when there are too many parameters could be the prefix to
					    // a longer command that has not been entered at the prompt yet;
					    // since only the last entered parameter from the command line has
					    // been consumed at this time, it's probable that the user enters
					    // more input at the current prompt to resolve the error
					    invokeCommand();
					}
					else {
					    displayGenericHelp();
					}
				}
				m_readerThread = null;
			};
		};

		// As a daemon, the reader never keeps the JVM alive on its own.
		m_readerThread.setDaemon(true);
		m_readerThread.start();
    }
	
	private static boolean handleNextToken(String token, boolean cmdRequired)
	{
		// The token is looked up among the children of the node reached so far. At the root, "?"
		// is itself a command, so "? show help" runs help("show", "help", null, null, null).
		HashMap node = (HashMap)m_currentNode.get ( token );
		if ( node == null ) {

			// A help request or an unknown command: display the help of
			//   the command built up so far, or the command tree.
			if ( token.equals ( HELP_REQUEST_CHAR ) || cmdRequired ) {
				if ( m_helpMethod != null ) {
					displayCommandHelp();
				}
				else {
					displayGenericHelp();
				}
				return false;
			
			}
			// OK, since we can handle parameters by having the last
			//   impl describe what they'd like as a param, then add
			//   this token to the parameter list.
			m_params.add ( token );
		}
		else {
			// we got a command or a keyword, hold on to it
			//   for the end.  If it's a keyword, it gets
			//   installed, then replaced.  If it's an actual
			//   implementation request, then it remains in place
			//   until it encounters a parameter unresolved token.
			m_commandMethod = (Method)node.get(METHOD_KEY);
			// A keyword-only node has no method. Passing through it clears m_commandMethod, so the
			// next token must again be a keyword.
			m_helpMethod = (Method)node.get(HELP_KEY);
			m_currentNode = Collections.synchronizedMap(node);
		}	
		m_cmdLine.add( token );
		return true;
	}

    /**
     * redoPrompt() puts out the prompt again.
     * It can be used as part of a signal handler
     * to clean up after a (synchronous) info message
     * is put up by a thread.
     */
	public static void redoPrompt()
	{
		// m_commandFinished is false while a command or help method runs, so no prompt is printed
		// into its output.
		if ( m_prompt && m_commandFinished )
		{
			prompt();
		}
	}
	
	public static void crAfterPrompt() 
	{
	    if ( SHOW_PROMPT && m_prompt && m_commandFinished )
	    {
	        OStream.println();
	    }
	}

    /**
     * As a default implementation, we'll print the string with
     * OStream.println.
     *
     * @param toPrint IN  The string to print.
     */
    private static void more(String toPrint)
    {
        OStream.println ( toPrint );
    }

    /**
     * displayGenericHelp generates the list of keywords found in the current
     * tree element and passes them to more() for display.
     */
    private static void displayGenericHelp()
    {
        OStream.println ( "\nCommands are: \n");
        Vector helpStrings = new Vector (m_currentNode.keySet());
                
        more( helpStrings, true );

        OStream.println();
    }

    /**
     * displayCommandHelp invokes, on behalf of the user, the help
     * method of the command previously built up leading to the user's
     * request for help (HELP_REQUEST_CHAR).
     */
    private static void displayCommandHelp()
    {
    	String commandOutput = null;
    	
		m_commandFinished = false;
    	
        try
        {
        	// Invoke the help method
        	commandOutput = (String)m_helpMethod.invoke(m_cliClassObject,IEmptyArray.EMPTY_OBJECT_ARRAY);
        }

        catch ( InvocationTargetException e )
        {
            // for internal errors e.g. JVM matters
            Throwable ex = e.getTargetException();
            
            OStream.printStackTrace(ex);
        }

        catch ( IllegalAccessException iae )
        {
           OStream.printStackTrace(iae);
        }

		OStream.println();
		OStream.println(commandOutput);
		OStream.println();
   	
		m_commandFinished = true;
	}

    /**
     * invokeCommand builds the parameters for the command and
     * invokes it.
     */
    private static void invokeCommand()
    {
    	String commandOutput = null;

		m_commandFinished = false;
	    try
        {
			// With too many tokens, nothing is invoked. The command's help is shown, or nothing at
			// all when the command has no help.
			if ( m_params.size() > m_commandMethod.getParameterTypes().length ) {	
				if ( m_helpMethod != null ) {
		            displayCommandHelp();
				}
	    	}
		    else {	
				// fill up a String array with our answer
		        String [] params = new String[m_commandMethod.getParameterTypes().length];
		        System.arraycopy (m_params.toArray(IEmptyArray.EMPTY_STRING_ARRAY), 0, params, 0, 
		                m_params.size());
				
		        // Invoke the command.
		        commandOutput = (String) m_commandMethod.invoke( m_cliClassObject,(Object[])params);
			}
			
			// A null result, as from showKeywords, prints nothing extra.
			if ( commandOutput!= null ) {
				OStream.println();
		    	OStream.println (commandOutput);
		    	OStream.println();
			}
        }
        catch(InvocationTargetException e)
        {
            // for internal errors e.g. JVM matters
            Throwable ex = e.getTargetException();
            
            OStream.printStackTrace(ex);
        }
		catch (Exception e)
		{
            OStream.printStackTrace(e);
		}

		m_commandFinished = true;
    }

    /**
     * prompt emits the prompt.
     */
    private static void prompt()
    {
    	if ( SHOW_PROMPT ) {
    		OStream.print ( m_promptString );
    		OStream.flush();
    	}
    }
 
    /**
     * more prints out the Vector of Strings passed to it in alphabetical order.
     *
     * @param toPrint IN The strings to print.
     * @param columns IN tries to put things into a bunch of columns.
     */
    private static void more(Vector toPrint,boolean columns)
        {
        if (columns)
        {
        String[] alpha_ordered = Sorter.sort(toPrint);
        String[] columnized = putInColumns(alpha_ordered, 0);
        moreNoAlpha(columnized);
        }
        else
        more(toPrint);
    }

    /**
     * Puts the String elements in array into left-justified columns.
     * If cols is 0, then the columns will be 15 characters wide.
     *
     * @param items IN  The strings which have to be listed in columns
     * @param cols IN  number of columns, or 0 for the default. 
     *
     * @return the lines of text; unused entries are null.
     */
    protected static String[] putInColumns(String[] items, int cols)
    {
        // With cols 0, each column is 15 characters wide and TEXT_WIDTH/15 columns fit, which is 5
        // at the default width of 79. Otherwise the width is 79/cols.
        int columns, columnLength;    
        if(cols!=0)
        {
        columns = cols;
        columnLength = 79 /cols;
        }
        else
        {
        columnLength = 15;
        columns = TEXT_WIDTH/ columnLength;
        }
            // The array is sized for one item per line. Only the first ceil(n/columns) entries are
            // filled; the rest stay null, and moreNoAlpha skips them.
            String itemsInColumns[] = new String[items.length];
            String currentItem ;
            
            int lineIndex = 0;
            String currentLine = "";
    
            int itemIndex = 0;

            for(itemIndex = 0; itemIndex < items.length; itemIndex++)
            {
                currentItem = items[itemIndex];
                
                if(itemIndex % columns == 0)
                {
                    if(itemIndex > 0)
                    {
                    	itemsInColumns[lineIndex] = currentLine;
                         lineIndex++;
                    }
                    currentLine = "";
                }

                currentLine += currentItem;
                // Pads to the next multiple of columnLength: "show" (4 chars) is padded to 15,
                // then adding "help" gives 19, padded to 30. An item ending exactly on a multiple
                // gets no padding, and a longer item pushes the next ones right.
                for(int i = currentLine.length(); 
                    i % columnLength != 0; i++)
                {
                    currentLine += " ";
                }
            }

			// The last, possibly partial, line is stored after the loop.
			itemsInColumns[lineIndex] = currentLine;
            return itemsInColumns;
        }

    protected static void moreNoAlpha( String[] toPrint )
    {

		for ( int counter = 0;  counter < toPrint.length;  ++counter )
            if (toPrint[counter] != null)
            OStream.println ( toPrint[counter] );
	}

    private static void more( Vector toPrint )
    {
        String[] alpha_ordered = Sorter.sort( toPrint );

		for ( int index = 0;  index < alpha_ordered.length;  ++index )
        {
			OStream.println ( alpha_ordered[index] );
        }
    }

    /**
     * showHelp is the show help command.
     * It goes through the list of keywords with corresponding help
     * strings and lists the help for all of the commands.
     */
    public static String showHelp() {
        // Entries are sorted by full command string and separated by blank lines. An exception
        // from a help method stops the loop, and the text gathered so far is returned.
        String [] commands = (String[])Sorter.sort(
            (String[]) m_helpMap.keySet().toArray(IEmptyArray.EMPTY_STRING_ARRAY));
        StringBuffer buffer = new StringBuffer();
        try
        {
            for(int i=0;i<commands.length;i++)
            {
                if (i > 0)
                {
                    buffer.append("\n\n\n");
                }
                Method helpMethod = (Method)m_helpMap.get(commands[i]);
                if ( helpMethod != null )
                {
                    buffer.append( (String) helpMethod.invoke(m_cliClassObject,IEmptyArray.EMPTY_OBJECT_ARRAY) );
                }
                else
                    buffer.append( "Help not implemented for "+commands[i] );
            }
        }

        catch ( InvocationTargetException e )
        {
            // for internal errors e.g. JVM matters
            Throwable ex = e.getTargetException();

            ex.printStackTrace();
        }

        catch ( Exception e )
        {
            e.printStackTrace();
        }       
        return buffer.toString();
    }
    
    public static String showKeywords()
    {
    	OStream.println ( "\nKeywords are: \n");
    	more( m_keywords, true );
        OStream.println();
        // Returns null so invokeCommand prints nothing after the list.
        return null;
    }
    
    /**
     * help command, display help for the specified command,
     * or the list of known commands if the command is not found. 
     */
    public static String help( String token1, String token2, String token3, String token4,
        	String token5 )
    {
        // An unmatched token is skipped, and the next one is tried against the same node: "? show
        // xyz help" ends at "show help". If token1 does not match, every later token is ignored.
        HashMap node = null;
        if ( token1 != null && token1.length() > 0 )
        {
        	if ( m_rootNode.containsKey(token1) )
        	{
	        	node = (HashMap)m_rootNode.get( token1 );
        	}
        }

        if ( token2 != null && token2.length() > 0 )
        {
        	if ( node != null && node.containsKey(token2) )
        	{
	        	node = (HashMap)node.get( token2 );
        	}
        }

        if ( token3 != null && token3.length() > 0 )
        {
        	if ( node != null && node.containsKey(token3) )
        	{
	        	node = (HashMap)node.get( token3 );
        	}
	    }

        if ( token4 != null && token4.length() > 0 )
        {
        	if ( node != null && node.containsKey(token4) )
        	{
	        	node = (HashMap)node.get( token4 );
        	}
    	}

        if ( token5 != null && token5.length() > 0 )
        {
        	if ( node != null && node.containsKey(token5) )
        	{
	        	node = (HashMap)node.get( token5 );
        	}
    	}
    	
    	if ( node == null )
    	{
    		// Not a valid command
			m_currentNode = Collections.synchronizedMap(m_rootNode);
    		displayGenericHelp();
    		return null;
    	}

        m_helpMethod = (Method)node.get( HELP_KEY );
        
        if ( m_helpMethod == null )
        {
    		// Not a full command
			m_currentNode = Collections.synchronizedMap(node);
        	displayGenericHelp();
    		return null;
        }
        
        displayCommandHelp();
    	return null;
    }

    
    public static String comment()
    {
    	return null;
    }    
    
    /**
     * showHelpHelp emits the help for the "show help" command.
     *
     * Nothing is executed, we get the help strings and print them out.
     *
     * @return String containing a reasonable reply a -help.
     */

    public static String showHelpHelp()
    {
        String text = "Usage: " +  "show help\n\n" +
                      "Displays help for all commands.";
        return text;
    }    

    public static String showKeywordsHelp()
    {
        String text = "Usage: " +  "show keywords\n\n" +
                      "Displays all the known command keywords.";
        return text;
    }

    public static String helpHelp()
    {
        String text = "Usage: " + "{? <command> | <command> ?}" + "\n\n" +
                      "Displays help for a command.";
        return text;
    }

    public static String commentHelp()
    {
        String text = "Usage: " + "//\n\n" +
                      "Treats the text to the end of the line as a comment.";
        return text;
    }

	/**
	 * null and "" cannot collide with keywords, because StringTokenizer never yields a null or
	 * empty token.
	 */
	private static final Object METHOD_KEY = null;
	private static final Object HELP_KEY = "";
    private static Map m_helpMap = Collections.synchronizedMap( new HashMap() );
    private static Vector m_keywords = new Vector();
    private static Map m_rootNode = Collections.synchronizedMap( new HashMap() );
    private static Map m_currentNode = null;

    private static volatile Method m_commandMethod ;
    private static volatile Method m_helpMethod;
    private static List<String> m_cmdLine;
    private static List<String> m_params;

    private static volatile String m_promptString=DEFAULT_PROMPT;
	private static boolean m_prompt;
	private static boolean m_commandFinished = true;
	private static volatile Thread m_readerThread;
	private static BufferedReader m_inputReader;
    private static boolean m_paused = false;
    
    /**
     * The built-in commands below are looked up on CLI itself.
     */
    protected static Class m_thisClassObject = CLI.class;
    protected static Class m_cliClassObject = CLI.class;
        
	// adding some flexibility and fine tuning the CLI
	private static final String CMD_TOKEN_DELIMITERS = " \n\t\r";
	/**
	 * These properties are read once, when the class loads. For the booleans, any value other than
	 * "true" (ignoring case) means false. A non-numeric wrap value makes class initialization
	 * fail.
	 */
	public static final String ECHO_CMD_PROP = "bradetec.mx.cli.echo";
	public static final String SHOW_PROMPT_PROP = "bradetec.mx.cli.prompt";
	public static final String TEXT_WIDTH_PROP = "bradetec.mx.cli.wrap";
	// do not echo commands to stdout by default
	protected static final boolean ECHO_CMD = new Boolean(System.getProperty(ECHO_CMD_PROP,"false")).booleanValue();
	// by default print the prompt
	protected static boolean SHOW_PROMPT = new Boolean(System.getProperty(SHOW_PROMPT_PROP,"true")).booleanValue();
	// maximum line length to print
	protected static int TEXT_WIDTH = Integer.parseInt(System.getProperty(TEXT_WIDTH_PROP,"79"));
    
    // Explicit cmd names, only once            
    private static final String cmdShowKeywords = "show keywords";
    private static final String cmdShowHelp = "show help";
    private static final String cmdHelp = HELP_REQUEST_CHAR;
    private static final String cmdComment = COMMENT_TOKEN;
    
    // Static Initializer
    // First parameter to addCommand is the keyword for the command.
    // Second parameter is the implementation method
    // Third parameter is the help method for that command.
    static 
    {
        // The built-ins are registered in this order. A missing method ends the block, leaving the
        // later commands unregistered.
        try 
        {                                                                     	
            addCommand(cmdShowHelp, m_thisClassObject.getDeclaredMethod("showHelp", 
            		IEmptyArray.EMPTY_CLASS_ARRAY), m_thisClassObject.getDeclaredMethod("showHelpHelp", IEmptyArray.EMPTY_CLASS_ARRAY));
            addCommand(cmdShowKeywords, m_thisClassObject.getDeclaredMethod("showKeywords", 
            		IEmptyArray.EMPTY_CLASS_ARRAY), m_thisClassObject.getDeclaredMethod("showKeywordsHelp", IEmptyArray.EMPTY_CLASS_ARRAY));
            addCommand( cmdHelp, m_thisClassObject.getDeclaredMethod("help",
            	new Class[] { String.class, String.class, String.class, String.class, String.class } ),
                m_thisClassObject.getDeclaredMethod("helpHelp", IEmptyArray.EMPTY_CLASS_ARRAY ) );
                
            addCommand( cmdComment, m_thisClassObject.getDeclaredMethod("comment", 
            	IEmptyArray.EMPTY_CLASS_ARRAY), m_thisClassObject.getDeclaredMethod("commentHelp", IEmptyArray.EMPTY_CLASS_ARRAY));            
        }    
        catch(NoSuchMethodException expAddCmds)
        {
            expAddCmds.printStackTrace();
        }
    }

    
}
