package com.bradetec.mx.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The CLI class provides a command line interface that reads commands from
 * System.in, parses them into keywords and parameters and invokes the methods
 * registered for them, writing output to the OStream.
 */

public abstract class CLI {
	// Map: keyword -> method
	// Child map: keyword -> method or map

	private static HashMap m_helpMap = new HashMap();
	/**
	 * Every distinct token of every registered command, in registration order.
	 */
	private static Vector m_keywords = new Vector();
	/**
	 * Root of the command tree. Each node maps a token to its child node, and a node that ends a
	 * command also holds its command and help methods under METHOD_KEY and HELP_KEY. Tokens are
	 * never empty, so neither key can collide with a token.
	 */
	private static HashMap m_rootNode = new HashMap();
	/**
	 * Node reached by the tokens parsed so far; reset to the root for each line.
	 */
	private static HashMap m_currentNode = null;
	private static Method m_commandMethod;
	private static Method m_helpMethod;
	private static ArrayList m_cmdLine;
    private static ArrayList m_params;
    
	protected static final String DEFAULT_PROMPT = "> ";
	private static String m_promptString = DEFAULT_PROMPT;
	private static boolean m_prompt;

	private static final String HELP_REQUEST_CHAR = "?";
    private static final String COMMENT_TOKEN = "//";
	/**
	 * False while a command or help method runs, so redoPrompt and crAfterPrompt print nothing
	 * during it.
	 */
	private static boolean m_commandFinished = true;
	private static Thread m_readerThread;
	private static BufferedReader m_inputReader;
	private static boolean m_paused = false;

    protected static Class m_thisClassObject = CLI.class;
    /**
     * Target passed to Method.invoke; the registered methods are static, so reflection ignores it.
     */
    protected static Class m_cliClassObject = CLI.class;

    private static final String CMD_TOKEN_DELIMITERS = " \n\t\r";

    public static final String ECHO_CMD_PROP = "bradetec.mx.cli.echo";
    public static final String SHOW_PROMPT_PROP = "bradetec.mx.cli.prompt";
    public static final String TEXT_WIDTH_PROP = "bradetec.mx.cli.wrap";
    
    /**
     * True only for "true" in any case; read once, when the class loads.
     */
    protected static final boolean ECHO_CMD = new Boolean(System.getProperty(ECHO_CMD_PROP, "false")).booleanValue();
    protected static boolean SHOW_PROMPT = new Boolean(System.getProperty(SHOW_PROMPT_PROP, "true")).booleanValue();
    /**
     * A non-numeric value throws NumberFormatException during class initialization.
     */
    protected static int TEXT_WIDTH = Integer.parseInt(System.getProperty(TEXT_WIDTH_PROP, "79"));

    // For a command node, METHOD_KEY's value is the Method to invoke
	private static final Object METHOD_KEY = null;

	// For a command node, HELP_KEY's value is the Method that returns the help text
	private static final Object HELP_KEY = "";

    // Add the static commands to the command map
	static {
		// Built in commands
		try {
			// A missing method skips every registration after it in this block and only prints the
			// trace.
			addCommand("show help", m_thisClassObject.getDeclaredMethod("showHelp", IEmptyArray.EMPTY_CLASS_ARRAY),
					m_thisClassObject.getDeclaredMethod("showHelpHelp", IEmptyArray.EMPTY_CLASS_ARRAY));
			addCommand("show keywords", m_thisClassObject.getDeclaredMethod("showKeywords", 
					IEmptyArray.EMPTY_CLASS_ARRAY),
				m_thisClassObject.getDeclaredMethod("showKeywordsHelp",
					IEmptyArray.EMPTY_CLASS_ARRAY));
			// "?" takes up to five parameters, the longest command path help() walks.
			addCommand(HELP_REQUEST_CHAR, m_thisClassObject.getDeclaredMethod("help", 
					new Class[] {String.class, String.class, String.class, 
					String.class, String.class}),
				m_thisClassObject.getDeclaredMethod("helpHelp", IEmptyArray.EMPTY_CLASS_ARRAY));
            // Lines starting with // are skipped before parsing, so this entry only makes the
            // token show up in help and keyword listings.
            addCommand(COMMENT_TOKEN, m_thisClassObject.getDeclaredMethod("comment", 
            		IEmptyArray.EMPTY_CLASS_ARRAY),
                m_thisClassObject.getDeclaredMethod("commentHelp", IEmptyArray.EMPTY_CLASS_ARRAY));
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Walks or creates one node per space-separated token; only the last token's node gets the
	 * methods. Registering the same command again replaces its methods. A command can also be a
	 * prefix of a longer one, because its methods sit beside the child keys.
	 */
	protected static void addCommand(String command, Method command_method, Method help_method) {
		HashMap node = m_rootNode;

		StringTokenizer t = new StringTokenizer(command, " ");
		String key;
		HashMap child;

		for (; t.hasMoreTokens();) {
			key = t.nextToken();

			if(!m_keywords.contains(key))
				m_keywords.add(key);

			child = (HashMap)node.get(key);
			if (child == null) {
				child = new HashMap();
				node.put(key, child);
			}

			if (!t.hasMoreTokens()) {
				child.put(METHOD_KEY, command_method);
				child.put(HELP_KEY, help_method);
			}
			else {
				node = child;
			}
		}
		// Keyed by the full command text, so showHelp gives one entry per command.
		m_helpMap.put(command, help_method);
	}
	
	/**
	 * Returns a copy of the tokens of the current command line, both the command
	 * keywords and the parameters that follow them.
	 *
	 * @return ArrayList the command line
	 * @see #getParams()
	 */
	protected static ArrayList getCmdLine() {
		// Returns a copy so callers cannot change the parser's list; null before the first line is
		// parsed.
		return(m_cmdLine == null ? null : (ArrayList) m_cmdLine.clone());
	}
	
	
	/**
	 * Returns the tokens which immediately follow the command path. For the command string "show help tags", the command parameters would be  
     * <br><br>
	 *       { "tags" } 
	 *
	 * @return ArrayList the command parameters
	 * @see #getCmdLine()
	 */
	protected static ArrayList getParams() {
		return(m_params == null ? null : (ArrayList) m_params.clone());
	}

	/**
	 * Sets the command line prompt string
	 *
	 * @param prompt the new prompt string
	 */
	public static void setPrompt(String prompt) {
		m_promptString = prompt;
	}

	/**
	 * Signals that the reader thread should exit after it completes the current command.
	 */
	public static void cancelReadParseExecute() {
		if (m_readerThread == null) {
			return;
		}

		OStream.println();
		// The reader checks this only after readLine returns. The thread stays blocked until one
		// more line or end of input arrives, and that line is discarded.
		m_paused = true;
	}

	/**
	 * Starts the command reader thread, which reads, parses and executes commands
     * 
	 */
	public static void readParseExecute() {
		// If the reader is still blocked in readLine, clearing the flag lets it go on with the
		// next line instead of exiting; only a fresh prompt is shown.
		m_paused = false;
		
		if (m_readerThread != null) {
			if (m_prompt) {
				prompt();
			}
			
			return;
		}

		m_readerThread = new Thread("Command Line Reader") {
			public void run() {
				String line = null;
				BufferedReader in;
				// An unknown encoding falls back to the platform default.
				String encoding = System.getProperty("inputEncoding");
				if(encoding != null)
				{
					try
					{
						in =new BufferedReader(
							new InputStreamReader(System.in, encoding));
					}
					catch (UnsupportedEncodingException e)
					{
						OStream.println("Unsupported encoding:" + encoding);
						in = new BufferedReader(new InputStreamReader(System.in));
					}
				}
				else
				{
					in = new BufferedReader(new InputStreamReader(System.in));
				}

				boolean eof = false;
				m_prompt = true;

				// While not finished with the input, parse out the tokens to make up the command line and
				// execute the command itself.
				commandloop:
					while ((!eof) && !m_paused) {
						if (m_prompt) {
							prompt();
						}

						line = null;

						try {
							line = in.readLine();
							if (m_paused) {
								// we stop reading only when {@link cancelReadParseExecute} is called
								// not when a command fails for example
								m_readerThread = null;
								return;
							}
						} catch (IOException e) {
							// An interrupted thread exits quietly. Either way the thread ends, and
							// a later readParseExecute starts a new one.
							if (!isInterrupted()) {
							    OStream.printStackTrace(e);
                            }

							m_readerThread = null;
							return;
						}

						// line is null at the end of the input stream
						if (line == null) {
							m_paused = true;
							m_readerThread = null;
							
							return;
						}

						// A line of only blanks passes here, trims to empty and ends in generic
						// help at the root.
						if (line.length() == 0) {
							continue;
						}

						line = line.trim();
					    
						// Echo comes before the comment check, so comment lines are echoed too.
						if (ECHO_CMD) {
							more(line);
						}

                        if (line.startsWith(COMMENT_TOKEN)) {
                            continue;
                        }
                        
						m_currentNode = m_rootNode;
						m_commandMethod = null;
						m_helpMethod = null;
						m_cmdLine = new ArrayList();
						m_params = new ArrayList();

						StringBuffer token = new StringBuffer();
						boolean openquote = false;

						// Can't use a StringTokenizer, as it doesn't handle escape sequences and
						// quotes easily. So have to do this manually. 
						for (int i = 0; i < line.length(); i++) {
							char c = line.charAt(i);

							switch (c) {
								case ' ':
								// Only spaces split tokens inside a line. Before a command method
								// is reached, an unknown token shows help and drops the line;
								// after it, unknown tokens are parameters. For example, "show help
								// tags" passes "tags" as a parameter, while "show foo" prints
								// help.
								if ((token.length() > 0) && !handleNextToken(token.toString(), (m_commandMethod == null) ? true : false)) {
                                     continue commandloop;
								}

								token = new StringBuffer();
								break;

								// Quoted text, spaces included, joins the current token rather
								// than ending it, so a"b c"d is one token, "ab cd". A backslash
								// takes the next character literally.
								case '\"':
									while (++i < line.length()) {
										char quoted_char = line.charAt(i);

										if (quoted_char == '\"') {
											break;
										} else if (quoted_char == '\\') {
											i++;
											if (i < line.length()) {
												token.append(line.charAt(i));
											}
										} else {
											token.append(quoted_char);
										}
									}

									if (i == line.length()) {
										openquote = true;
									}

								break;

								case '\\' :
									i++;
									if (i < line.length()) {
										token.append(line.charAt(i));
									}
								break;

								default:
									token.append(c);
							}
						}

						// The last token is handled here because no space follows it.
						if ((token.length() > 0) && !handleNextToken(token.toString(), (m_commandMethod == null) ? true : false)) {
                            continue;
						}

						// An open quote stops the command from running.
						if (openquote) {
							OStream.println("Unbalanced quotes");
							continue;
						}

						if (m_commandMethod != null) {
							invokeCommand();
							continue;
						}
					
						// The tokens ended on a node that is not a command, e.g. "show" alone, so
						// the node's child keywords are listed.
						displayGenericHelp();
					} // while   	          	
				m_readerThread = null;
			} // run
		};

		m_readerThread.setDaemon(true);

		m_readerThread.start();
	}

	/**
	 * Processes the token identified by the command line within the map.
	 * 
     * @param token command line portion that when combined in order with the previous tokens forms the command
     * @param tokenIsCommandComponent true if the token can be a component of the command and not a parameter 
     *
     * @return true if help has not been requested, false otherwise
	 */
	private static boolean handleNextToken(String token, boolean tokenIsCommandComponent) {

        // Move the reference from the current node to the node indicated by the current token
		HashMap node = (HashMap) m_currentNode.get(token);
		// An unknown token shows help and ends the line if it is "?" or still part of the command
		// path. The help is that of the deepest command reached, e.g. "show help ?", otherwise a
		// list of the current node's keywords.
		if (node == null) {
			if (token.equals(HELP_REQUEST_CHAR) || tokenIsCommandComponent) {
				if (m_helpMethod != null) {
					displayCommandHelp();
				}
				else {
					displayGenericHelp();
				}

				return false;
			}
            
			m_params.add(token);
		}
		else {
			m_commandMethod = (Method) node.get(METHOD_KEY);
			m_helpMethod = (Method) node.get(HELP_KEY);

			m_currentNode = node;
		}

		// Every accepted token, keyword or parameter, is recorded.
		m_cmdLine.add(token);
		
		return true;
	}

	/**
	 * Display the prompt
	 *
	 */
	public static void redoPrompt() {
		// Does nothing while a command runs or before the reader has started.
		if (m_prompt && m_commandFinished) {
			prompt();
		}
	}

	/**
	 * Writes a blank line.
	 */
	public static void crAfterPrompt() {
		if ((SHOW_PROMPT) && m_prompt && m_commandFinished) {
			OStream.println();
		}
	}
	
	/**
	 * Display the prompt.
	 * if {@link #SHOW_PROMPT} is set to false then nothing will be displayed
	 */
	private static void prompt() {
		if (SHOW_PROMPT) {
			OStream.print(m_promptString);
			OStream.flush();
		}
	}

	/**
	 * Prints the line to the OStream.
	 */
	private static void more(String line) {
		OStream.println(line);
	}

	/**
	 * Display the generic help (based on the current node) to the OStream surrounded by blank lines.
	 */
	private static void displayGenericHelp() {
		OStream.println("\nCommands are: \n");

		// more for vectors writes the strings in a sorted order
		more(new Vector(m_currentNode.keySet()), true);

		OStream.println();
	}

	/**
	 * Display the help for the current command found in m_helpMethod surrounded by blank lines.
	 */
	private static void displayCommandHelp() {
		String help = null;

		m_commandFinished = false;

		try {
			help = (String) m_helpMethod.invoke(m_cliClassObject, IEmptyArray.EMPTY_OBJECT_ARRAY);
		}
		catch (InvocationTargetException e) {
			OStream.printStackTrace(e.getTargetException());
		}
		catch (IllegalAccessException e) {
		    OStream.printStackTrace(e);
		}
	
		OStream.println();
		OStream.println(help);
		OStream.println();

		m_commandFinished = true;
	}


	/**
	 * Invoke the command itself using the command token list.
	 */
	private static void invokeCommand() {
		String s = null;

		m_commandFinished = false;

		try {
			// Missing parameters are passed as null, e.g. "? show help" calls help("show", "help",
			// null, null, null). Surplus parameters show the command's help instead of running it.
			int numParams = m_commandMethod.getParameterTypes().length;
			int cmdParams = m_params.size();
			if (cmdParams > numParams) {
				if (m_helpMethod != null) {
					displayCommandHelp();
				}
			}
			else {
				String[] params = new String[numParams];
				System.arraycopy(m_params.toArray(IEmptyArray.EMPTY_STRING_ARRAY), 0, params, 0, cmdParams);
				s = (String) m_commandMethod.invoke(m_cliClassObject, (Object[]) params);
			}
			// A null result prints nothing; commands that write their own output return null.
			if (s != null) {
				OStream.println();
				OStream.println(s);
				OStream.println();
			}
		}
		catch (InvocationTargetException e) {
			OStream.printStackTrace(e.getTargetException());
		}
		catch (Exception e) {
            OStream.printStackTrace(e);
		}

		m_commandFinished = true;
	}

	/**
	  * Display the strings from the vector in the OStream
	  *
	  * @param args the vector of strings to display
	  * @param inColumns if true, strings are displayed sorted in columns, else sorted one per line
	  */
	private static void more(Vector args, boolean inColumns) {
		if (inColumns) {
			String[] sorted = putInColumns(Sorter.sort(args), 0);
			moreNoAlpha(sorted);
		}
		else {
			more(args);
		}
	}

	/**
	 * With numRows 0, cells are 15 characters wide, TEXT_WIDTH / 15 per row, 5 at the default 79.
	 * Otherwise numRows cells per row, each 79 / numRows wide. Needs TEXT_WIDTH of at least 15 and
	 * at least one string. Unused tail slots of the result stay null.
	 */
	protected static String[] putInColumns(String[] strings, int numRows) {
		int numCols;
		int length;

		if (numRows == 0) {
			numCols = TEXT_WIDTH / 15;
			length = 15;
		}
		else {
			numCols = numRows;
			length = 79 / numCols;
		}

		String[] cols = new String[strings.length];

		int count = 0;
		String columnString = "";

		for (int i = 0; i < strings.length; i++) {
			String item = strings[i];

			if (i % numCols == 0) {
				if (i > 0) {
					cols[count] = columnString;
					count++;
				}

				columnString = "";
			}
			columnString += item;

			// Pads to the next multiple of the cell width from the row start: "show" then "help"
			// ends at 30. An item ending exactly on a boundary gets no space after it.
			for (int j = columnString.length(); j % length != 0; j++) {
				columnString += " ";
			}
		}

		cols[count] = columnString;

		return(cols);
	}

	protected static void moreNoAlpha(String[] strings) {
		for (int i = 0; i < strings.length; i++) {
			// Skips the null tail slots that putInColumns leaves.
			if (strings[i] != null) {
				OStream.println(strings[i]);
			}
		}
	}

	/**
	  * Display the strings from the vector in the OStream in alphabetical order
	  *
	  * @param strings the vector of strings to display
	  */
	private static void more(Vector strings) {
		String[] keywords = Sorter.sort(strings);
		for (int i = 0; i < keywords.length; i++) {
			OStream.println(keywords[i]);
		}
	}

    /**
     * This method is what we are mapping to "show help". It creates a string containing all of the
	 * help for all of the commands. 
	 * 
     * @return help text for all commands
     */
	public static String showHelp() {
		String[] keys = Sorter.sort((String[])m_helpMap.keySet().toArray(IEmptyArray.EMPTY_STRING_ARRAY));
		StringBuffer sb = new StringBuffer();

		try {
			for(int i=0; i<keys.length; i++) {
				if (i > 0) {
					sb.append("\n\n\n");
				}

				Method method = (Method) m_helpMap.get(keys[i]);

				if (method != null) {
					sb.append((String) method.invoke(m_cliClassObject, IEmptyArray.EMPTY_OBJECT_ARRAY));
				} else {
					sb.append("Help not implemented for " + keys[i]);
				}
			}
		} catch (InvocationTargetException e) {
			e.getTargetException().printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return(sb.toString());
	}

	/**
     * This method is what we are mapping to "show keywords".
     * It prints a listing of keywords (from m_keywords) to 
	 * the OStream and returns null.
	 * 
	 * @return null
	 */
	public static String showKeywords() {
		OStream.println("\nKeywords are: \n");

		more(m_keywords, true);

		OStream.println();

		return(null);
	}

	/**
     * This method is what we are mapping to "?". It displays the help for
	 * the particular command that we enter. Example: '? show help'
	 *
     * @return null dummy value, called for display details
	 */
	public static String help(String arg0, String arg1, String arg2, String arg3, String arg4) 	{
	    HashMap m = null;
	    
	    // Tries each argument against the current node. An unknown first word gives root help.
	    // Later unknown words are skipped, so "? show foo help" still reaches "show help".
	    if (arg0 != null && arg0.length() > 0 && m_rootNode.containsKey(arg0)) {
	        m = (HashMap) m_rootNode.get(arg0);
	    }
	    if (arg1 != null && arg1.length() > 0 && m != null && m.containsKey(arg1)) {
	            m = (HashMap) m.get(arg1);
	    }
	 
	    if (arg2 != null && arg2.length() > 0 && m != null && m.containsKey(arg2)) {
	            m = (HashMap) m.get(arg2);
	    }
	    if (arg3 != null && arg3.length() > 0 && m != null && m.containsKey(arg3)) {
	        m = (HashMap) m.get(arg3);
	    }
	    if (arg4 != null && arg4.length() > 0 && m != null && m.containsKey(arg4)) {
	        m = (HashMap) m.get(arg4);
	    }
	    if (m == null) {
	        m_currentNode = m_rootNode;
	        displayGenericHelp();
	        return null;
	    }
	    
		// A node with no help method, e.g. "show", lists its child keywords instead.
		m_helpMethod = (Method) m.get(HELP_KEY);
		
		if (m_helpMethod == null)
		{
			m_currentNode = m;
			displayGenericHelp();
		}
		else
		{
			displayCommandHelp();
		}
		
		return(null);
    }

    /**
     * Ignore the comment by returning null
     * 
     * @return null
     */
    public static String comment() {
        // ignore comments, return null
        return(null);
   }

	/**
	 * Help method for the "show help" command.
	 *
	 * @return help text describing the "show help" command
	 */
    public static String showHelpHelp() {
		String usage = "Usage: show help\n\nDisplays help for all commands.";
		return usage;
	}

	/**
	 * Help method for the "show keywords" command.
	 *
	 * @return help text describing the "show keywords" command
	 */
	public static String showKeywordsHelp() {
		String usage = "Usage: show keywords\n\nDisplays all the known command keywords.";
		return usage;
	}

	/**
	 * Help method for the "?" command.
	 *
	 * @return help text describing the "?" command
	 */
	public static String helpHelp() {
		String usage = "Usage: {? <command> | <command> ?}\n\nDisplays help for a command.";
		return usage;
	}

	/**
	 * Help method for the "//" command.
     * @return help text describing the "//" comment command
     */
    public static String commentHelp() {
        String usage = "Usage: //\n\nTreats the text to the end of the line as a comment.";
        return usage;
    }

}
