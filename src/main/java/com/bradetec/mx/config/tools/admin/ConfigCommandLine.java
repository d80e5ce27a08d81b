/*
 * Runs an interactive administration console that reads lines from standard input or from script
 * files named with -s, splits each line into a command word and its arguments, and invokes the
 * matching no-argument method by reflection. The constructor fills a table that maps command words
 * to Methods. For each line, getCommand resets the parser state through cleanInput, feeds each
 * word to dealWithInput and parseArgument, and then invokes the method that was chosen. Command
 * methods are static and read their inputs from the shared m_arguments array, where an argument
 * that was not typed is null. They work against the single shared connection in m_csu, which
 * connect creates and disconnect clears, and showError reports their failures, printing the full
 * exception chain only while debug mode is on.
 */
package com.bradetec.mx.config.tools.admin;

import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.MFProxyException;
import com.bradetec.mf.common.MFProxyRuntimeException;
import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.common.Version;
import com.bradetec.mf.mgmtapi.runtime.ProxyRuntimeException;
import com.bradetec.mx.config.ConfigServerUtility;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigType;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.management.MBeanException;
import javax.management.ReflectionException;
import javax.management.RuntimeErrorException;
import javax.management.RuntimeMBeanException;
import javax.management.RuntimeOperationsException;

/**
 * Interactive console for configuration administration.
 */
public final class ConfigCommandLine
{

	// Constants
    private final static String OVERRIDE = "override";
    /**
     * Defaults that connect applies when the matching argument slot is null, that is, when fewer
     * than four arguments were typed.
     */
    private final static String DEFAULT_URL = "localhost";
    private final static String DEFAULT_USER = "Administrator";
    private final static String DEFAULT_PASSWORD = "Administrator";
    private final static String DEFAULT_DOMAIN = "Domain1";
    /**
     * This word is registered both under itself and under "?", and dealWithInput also compares it
     * literally in its fallback.
     */
    private final static String HELP_STRING = "help";
    private final static String PROMPT_WORD = "ConfigAdmin> ";
   
    // Member variables
    private static String[] m_arguments;
    /**
     * Toggled by echo(); when on, each line that is read is printed to standard output before it
     * is parsed.
     */
    private static boolean m_echo = false;
    /**
     * Toggled by debug(); when on, showError prints the whole unwrapped exception chain with stack
     * traces before its one-line message.
     */
    private static boolean m_debug = false;

    // The current connection state indicator
    private static ConfigServerUtility m_csu = null;


    /**
     * The method chosen for the current line. It stays null until a word matches a command, and
     * the line is executed only if it is non-null once parsing ends.
     */
    private Method m_commandMethod;
    /**
     * The words of the current line, joined by single spaces. While no argument has been stored,
     * the whole text is lowercased and looked up in m_commands.
     */
    private String m_inputCommand;
    /**
     * The number of values stored in m_arguments for the current line. Once it is above zero,
     * every further word is treated as argument text and no lookup is made.
     */
    private int m_argumentCount;
    /**
     * Set just before exit() ends the process, so the read loop in getCommand has no other way to
     * finish.
     */
    private boolean m_bye = false;
    /**
     * Set when dealWithInput selects help through its fallback; while it is true, the token loop
     * in getCommand stops.
     */
    private boolean m_help = false;
    /**
     * Holds the result of the table lookup. It replaces m_commandMethod only when the lookup
     * succeeds, so a failed lookup on a later word keeps the command that was already found.
     */
    private Method m_newCommandMethod ;
    /**
     * Keys are lowercase command words and values are no-argument Methods of this class. Several
     * keys can map to one Method, as exit and bye do.
     */
    private Hashtable m_commands = new Hashtable();	// method lookup table
    /**
     * Resolves this class once through loadClass and caches it in the static
     * s_configCommandLineClass, so later instances reuse it. The constructor and dealWithInput
     * look up methods on it.
     */
    private Class m_clClass = ((s_configCommandLineClass == null) ? (s_configCommandLineClass = loadClass("com.bradetec.mx.config.tools.admin.ConfigCommandLine")) : s_configCommandLineClass);

    public ConfigCommandLine()
    {
        super();
        
        // Each registration looks up a declared no-argument method by name. If one name is
        // missing, the NoSuchMethodException leaves the block, so that entry and every entry after
        // it stay unregistered while the console still starts.
        try
        {
            // exit
            m_commands.put("exit", m_clClass.getDeclaredMethod("exit"));
            // getCommand handles exit and bye on its own only when they make up the whole line
            // exactly. This entry therefore serves forms such as EXIT or exit followed by more
            // text.
            m_commands.put("bye", m_clClass.getDeclaredMethod("exit"));
            
            // help
            m_commands.put(HELP_STRING, m_clClass.getDeclaredMethod(HELP_STRING));
            // Registers ? as a second name for help. Lookups lowercase the typed word, so HELP and
            // Help also reach help.
            m_commands.put("?", m_clClass.getDeclaredMethod(HELP_STRING));

            // connect
            m_commands.put("connect",
                m_clClass.getDeclaredMethod("connect"));

            // disconnect
            m_commands.put("disconnect",
                m_clClass.getDeclaredMethod("disconnect"));
            
            // bean commands
            m_commands.put("import-bean", m_clClass.getDeclaredMethod("importBean"));
            // The singular names act on one bean and one file, while the plural names act on a
            // whole bean path or file root.
            m_commands.put("import-beans", m_clClass.getDeclaredMethod("importBeans"));
            m_commands.put("export-bean", m_clClass.getDeclaredMethod("exportBean"));
            m_commands.put("export-beans", m_clClass.getDeclaredMethod("exportBeans"));
            m_commands.put("delete-bean", m_clClass.getDeclaredMethod("deleteBean"));
            m_commands.put("delete-beans", m_clClass.getDeclaredMethod("deleteBeans"));
            
            // list
            m_commands.put("list", m_clClass.getDeclaredMethod("list"));
            // type commands
            m_commands.put("import-type",
                    m_clClass.getDeclaredMethod("importType"));
            m_commands.put("import-type-properties",
                    m_clClass.getDeclaredMethod("importTypeProperties"));
            m_commands.put("import-ivalues",
                    m_clClass.getDeclaredMethod("importInitialValues"));
            m_commands.put("delete-type",
                    m_clClass.getDeclaredMethod("deleteType"));
            
            m_commands.put("dump-ds", m_clClass.getDeclaredMethod("dumpDS"));
            m_commands.put("seed-ds", m_clClass.getDeclaredMethod("seedDS"));
            m_commands.put("set-workspace", m_clClass.getDeclaredMethod("setWorkspace"));
            m_commands.put("import-file", m_clClass.getDeclaredMethod("importFile"));
            
            // These methods toggle their flag on every call. Any ON or OFF text typed after them
            // is stored in m_arguments but never read.
            m_commands.put("echo", m_clClass.getDeclaredMethod("echo"));
            m_commands.put("debug", m_clClass.getDeclaredMethod("debug"));
            
        }
        catch (NoSuchMethodException e)
        {
            // Only the message is printed, and the constructor still completes with a partly
            // filled table.
            System.err.println(e.getMessage());
        }
    }

    public void getCommand()
    {
        // Wraps standard input in a reader; reading goes on until end of input or an exit command
        // ends the process.
        getCommand(new BufferedReader(new InputStreamReader(System.in)));
    }

    /**
     * Reads and runs one command per line. The loop ends only through exit(), which calls
     * System.exit, so end of input, an exit or bye line, and a read error all end the JVM instead
     * of returning to the caller.
     */
    public void getCommand(BufferedReader in)
    {
        m_bye = false;
        while (!m_bye)
        {
            // Resetting before the prompt gives every line a fresh argument array with all slots
            // null, so arguments from an earlier line never reach the next command.
            cleanInput();
            prompt();

            try
            {
                String input = in.readLine();
                // This test matches the whole line exactly, and a null from readLine means end of
                // input. exit() does not return, so nothing below runs for these lines.
                if (input == null || input.equals("exit") || input.equals("bye"))
                {
                    m_bye = true;
                    exit();
                }
                if (m_echo)
                {
                    System.out.println(input);
                    System.out.flush();
                }

                // Parse the input
                String delimiters = " \n\t\r";
                // Delimiters are returned as tokens. This lets the quote handling below switch the
                // delimiter set partway through the line and still see the closing quote as a
                // token of its own.
                StringTokenizer tok = new StringTokenizer(input, delimiters,
                        true);     

                boolean unbalancedQuotes = false;
                // The loop stops early when a quote is left open or help was selected. It also
                // breaks out when dealWithInput rejects the first word.
                while (tok.hasMoreElements() && !m_help && !unbalancedQuotes)
                {
                    String commandPart = tok.nextToken(delimiters);
                    // Skips the single-character whitespace tokens, so only real words reach
                    // dealWithInput.
                    if (delimiters.indexOf(commandPart) == -1)
                    {
                        // a token with an odd number of quotes is extended up to the closing quote
                        int pos;
                        // Counts the quotes in the word. An odd count means a quoted value that
                        // holds whitespace goes on past this token.
                        if ((pos = commandPart.indexOf("\"")) != -1)
                        {
                            int cnt = 1;
                            while (pos != -1)
                            {
                                pos = commandPart.indexOf("\"", pos + 1);
                                if (pos != -1)
                                {
                                    ++cnt;
                                }
                            }

                            // Example: for the line import-bean "my file.xml", the word "my has
                            // one quote, so nextToken with only the quote as delimiter returns "
                            // file.xml" and the next token is the closing quote. The word becomes
                            // "my file.xml" with both quotes still in it, and parseArgument strips
                            // them later.
                            if (cnt % 2 != 0)
                            {
                                if (tok.hasMoreTokens())
                                {
                                    commandPart = commandPart
                                            + tok.nextToken("\"");
                                    // The closing quote must be the very next token. If the line
                                    // ends first, the word is marked as unbalanced and the whole
                                    // line is dropped.
                                    if (tok.hasMoreTokens()
                                            && tok.nextToken().equals("\""))
                                    {
                                        commandPart = commandPart + "\"";
                                    }
                                    else
                                    {
                                        unbalancedQuotes = true;
                                    }
                                }
                                else
                                {
                                    unbalancedQuotes = true;
                                }
                            }
                        }

                        // Starts as true so that a word with unbalanced quotes, which never
                        // reaches dealWithInput, falls through to the loop test, where
                        // unbalancedQuotes ends the loop.
                        boolean needToContinue = true;

                        try{
                        
                            if (!unbalancedQuotes)
                            {
                                needToContinue = dealWithInput(commandPart);
                            }
                            
                        } catch (NoSuchMethodException ns){
                            
                            // This exception can come only from dealWithInput's own
                            // getDeclaredMethod call for help. Its message is printed and parsing
                            // goes on with the next word.
                            System.err.println(ns.getMessage());
                            needToContinue = true; // ignore
                        }
                        if (needToContinue)
                        {
                            continue;
                        }
                        else
                        {
                            // A false result means the first word is not a known command. The
                            // remaining words are ignored and m_commandMethod stays null, so
                            // nothing is invoked.
                            break;
                        }
                    }
                }

                if (unbalancedQuotes)
                {
                    // An open quote drops the whole line, and no command runs even if one was
                    // already recognized.
                    System.err.println("UNBALANCED_QUOTES");
                }
                else if (null != m_commandMethod)
                {
                    try
                    {
                        // The registered methods are static and take no parameters, so the
                        // receiver is ignored and a null argument array means no arguments. The
                        // methods read their inputs from m_arguments instead.
                        m_commandMethod.invoke(this, null);
                    }
                    catch (InvocationTargetException e)
                    {
                        // Unwraps the reflection wrapper so the user sees the command's own
                        // exception message.
                        showError(e.getTargetException());
                    }
                    catch (Exception e)
                    {
                        // Catches failures of the reflective call itself, such as
                        // IllegalAccessException.
                        showError(e);
                    }
                }
            } catch (IOException e)
            {
                System.err.println(new StringBuffer().append(
                        "cannot process the command ").append(e.getMessage())
                        .toString());
                // A failed read ends the process, just as end of input does.
                exit();
            }
        }

    }

    /**
     * Feeds one word of the line into the parser state and returns false only when the first word
     * is not a known command. Example: for connect host user, the first call selects connect. The
     * second call stores host in slot 0, because the lookup of "connect host" fails but a command
     * is already set, and the third call stores user in slot 1.
     */
    private boolean dealWithInput(String commandPart) throws NoSuchMethodException
    {
        boolean doTheSameCommand = true;
        // if the command has more than one part then:

        if (m_inputCommand != null && !m_inputCommand.equals(""))
        {
            // Words are joined again with single spaces, however much whitespace separated them on
            // the line.
            m_inputCommand = m_inputCommand + " " + commandPart;
        }
        else
        {
            m_inputCommand = commandPart;
        }

        if (m_argumentCount == 0)
        {
            // try to search the command
            m_newCommandMethod = (Method) m_commands.get(m_inputCommand
                    .toLowerCase());
            // Lowercasing makes command words case-insensitive, while argument text is kept as
            // typed.
            if (m_newCommandMethod == null)
            {
                if (m_commandMethod == null)
                {
                    System.err.println(new StringBuffer().append(
                            "Unknown command : ").append(m_inputCommand)
                            .toString());
                    System.err.println("  Type 'help' to view the list of available commands");
                    // The rejected word is left in m_inputCommand, but cleanInput clears it before
                    // the next line is read.
                    doTheSameCommand = false;
                }
                else
                {
                    parseArgument(commandPart);
                }
            }
            else
            {

                m_commandMethod = m_newCommandMethod;
            }
        }
        else
        {
            // Once at least one argument is stored, even a word spelled like a command name is
            // taken as an argument.
            parseArgument(commandPart);
        }

        if (m_commandMethod == null)
        {
            // check if command == help, so we can show it to user
            if (commandPart.compareTo(HELP_STRING) == 0)
            {
                // This fallback selects help when no command has been resolved and the word is
                // exactly help in lower case. m_help then stops the token loop in getCommand.
                m_commandMethod = m_clClass.getDeclaredMethod(HELP_STRING);
                if (m_inputCommand.compareTo(HELP_STRING) == 0)
                {
                    m_inputCommand = "";
                }
                else
                {
                    // Any other joined text is shortened by its last two characters.
                    m_inputCommand = m_inputCommand.substring(0,
                            m_inputCommand.length() - 2);
                }
                m_help = true;
            }
        }
        return doTheSameCommand;
    }

    /**
     * Splits one word into comma-separated values and appends each non-empty value to m_arguments.
     * Commas inside double quotes stay in the value, and a value wrapped in quotes loses its outer
     * pair. Example: a,"b,c" yields a and b,c in the next two slots. a,,b yields only a and b,
     * because the empty value is skipped and does not keep its position.
     */
    private void parseArgument(String commandPart)
    {
        // Space and tab are listed as delimiters, but they are appended to the value like text, so
        // a quoted word rebuilt in getCommand keeps its inner spaces.
        StringTokenizer tok = new StringTokenizer(commandPart, ",\"\t ", true);
        String value;
        boolean inQuotes;
        boolean exit;
        while (tok.hasMoreTokens())
        {
            value = "";
            inQuotes = false;
            exit = false;
            while (!exit)
            {
                String s = tok.nextToken();
                if (s.compareTo(",") == 0)
                {
                    if (inQuotes)
                    {
                        value = value + s;
                    }
                    else
                    {
                        // An unquoted comma ends the current value, and the comma itself is not
                        // kept.
                        exit = true;
                    }
                }
                else
                {
                    if (s.compareTo("\"") == 0)
                    {
                        // Quote characters are kept while the value is built and only an outer
                        // pair is stripped afterwards, so the inner quotes in a"b"c stay.
                        inQuotes = !inQuotes;
                        value = value + s;
                    }
                    else
                    {
                        value = value + s;
                    }
                }
                // The last token also ends the value, so a value needs no trailing comma.
                if (!tok.hasMoreTokens()) exit = true;
            }
            // An empty value, such as one between two commas, stores nothing and does not advance
            // m_argumentCount.
            if (value.length() > 0)
            {
                if (value.charAt(0) == '\"'
                        && value.charAt(value.length() - 1) == '\"')
                {
                    // A pair of quotes with nothing inside becomes an empty string. The commands
                    // that check for a missing value treat it as missing, but connect checks only
                    // for null, so it keeps the empty string instead of a default.
                    if (value.length() == 2)
                    {
                        value = "";
                    }
                    else
                    {
                        value = value.substring(1, value.length() - 1);
                    }
                }
                // The array holds 75 values for one line. A further value throws
                // ArrayIndexOutOfBoundsException, which getCommand does not catch.
                m_arguments[m_argumentCount++] = value;
            }
        }
    }

    private void cleanInput()
    {
        // A fresh array for each line means that any argument not typed reads as null in the
        // command methods.
        m_arguments = new String[75];
        m_argumentCount = 0;
        m_commandMethod = null;
        m_newCommandMethod = null;
        m_inputCommand = "";
    }

    // actions by the command

    public void exit()
    {
        // Ends the JVM with status 0, including when reached from a read error or the end of a
        // script, so callers of getCommand never get control back.
        System.err.println("Shutting down...");
        System.exit(0);
    }

    private void showError(Throwable e)
    {
    	String errMsg = null;

    	// For this proxy wrapper, the message of the wrapped exception is shown instead of the
    	// wrapper's own message.
    	if ( e instanceof ProxyRuntimeException )
    	{
    		errMsg = ((ProxyRuntimeException) e).getTargetException().getMessage();
    	}
    	else
    	{
    		errMsg = e.getMessage();
    	}
        
        if ( m_debug )
        {
        	// The full chain goes to standard error before the one-line summary.
        	printExceptionInfo( e );
        }

        System.err.println("Error: " + errMsg );
    }

   
	/////////////////////////////////////////////////////////////////////////////
    //
    // Functional methods
    //
    /////////////////////////////////////////////////////////////////////////////

	private static void checkNotConnected() throws Exception
	{
		// Only one connection is allowed at a time; a second connect is refused until disconnect
		// clears m_csu.
		if (m_csu != null)
		{
			throw new Exception("Already connected to a domain.");
		}
	}

	private static void checkConnected() throws Exception
	{
		// Each server command in this class calls this check first. Without a connection it fails
		// with this message, which showError prints, before any argument is read.
		if (m_csu == null)
		{
			throw new Exception("Not connected to a domain.");
		}
	}


    /**
     * Arguments are positional: URL, user name, password, domain. Only null slots take defaults,
     * so a password cannot be given without a user name before it.
     */
    public static void connect() throws Exception
    {
        checkNotConnected();

	    String url = m_arguments[0];  // URL
	    String username = m_arguments[1];  // user name
	    String password = m_arguments[2];  // password
	    String domain = m_arguments[3]; // domain
	    
	    if (url == null) url = DEFAULT_URL;
	    if (username == null) username = DEFAULT_USER;
	    if (password == null) password = DEFAULT_PASSWORD;
	    if (domain == null) domain = DEFAULT_DOMAIN;

	    System.out.println("Connecting to domain " + domain + " on " + url + " ...");
	    try
	    {
	        // m_csu is set before the call. If connect fails, it is reset below so that a failed
	        // attempt does not leave the console marked as connected.
	        m_csu = new ConfigServerUtility();
			m_csu.connect(domain, url, username, password, true);
	        System.out.println("    Connected to Configuration Server for domain " + domain + " on " + url);
	    }
	    catch (Exception ex)
	    {
	        m_csu = null;
	        throw ex;
	    }
    }

    public static void disconnect() throws Exception
    {
		checkConnected();
		
        System.out.println("Disconnecting from domain ...");
        // If this call throws, the next line does not run and m_csu stays set.
        m_csu.disconnect();
        m_csu = null;
        System.out.println("    Done");
    }

    public static void importBean() throws Exception
    {
        checkConnected();

        String filename = m_arguments[0];
        
        if (filename == null || filename.length() == 0)
        {
            throw new Exception("Filename is not specified");
        }

        // Optional parameter
        boolean override = false;
        // The optional second argument must equal override, ignoring case. Any other text is
        // accepted and treated as no override.
        if (m_arguments[1] != null && m_arguments[1].equalsIgnoreCase(OVERRIDE))
        {
            override = true;
        }
        
        IConfigBean bean = m_csu.importBean(filename, override);
        
        System.out.println("Imported Bean ...");
        System.out.println("    name    = " + bean.getName());
        System.out.println("    type    = " + bean.getConfigType().getName());
        System.out.println("    version = " + bean.getConfigType().getVersion());
    }
    
    public static void importBeans() throws Exception
    {
        checkConnected();

        String fileRoot = m_arguments[0];
        
        if (fileRoot == null || fileRoot.length() == 0)
        {
            throw new Exception("File root is not specified");
        }

        // Optional parameter
        boolean override = false;
        
        if (m_arguments[1] != null && m_arguments[1].equalsIgnoreCase(OVERRIDE))
        {
            override = true;
        }
        
        m_csu.importBeanPath(fileRoot, override);
        System.out.println("Checking and fixing any broken bean references...");
        // The repair runs only after the whole path has been imported; if importBeanPath throws,
        // this step is skipped.
        m_csu.repairDanglingBeanReferences();
        System.out.println("Imported Beans...");
        System.out.println("    file root = " + fileRoot);
        
    }

    public static void exportBean() throws Exception
    {
        checkConnected();

        String beanName = m_arguments[0];
        
        if (beanName == null || beanName.length() == 0)
        {
            throw new Exception("Bean name is not specified");
        }

        String filename = m_arguments[1];

        if (filename == null || filename.length() == 0)
        {
            throw new Exception("Filename is not specified");
        }

        // Both checks above run before this call, so a missing file name fails without contacting
        // the server.
        m_csu.exportBean(beanName, filename);        
        
        System.out.println("Exported Bean ...");
        System.out.println("    bean name = " + beanName);
        System.out.println("    filename  = " + filename);
    }
    
    public static void exportBeans() throws Exception
    {
        checkConnected();

        String beanPath = m_arguments[0];
        
        if (beanPath == null || beanPath.length() == 0)
        {
            throw new Exception("Bean path is not specified");
        }
        
        String fileRoot = m_arguments[1];
        
        if (fileRoot == null || fileRoot.length() == 0)
        {
            throw new Exception("File root is not specified");
        }

        m_csu.exportBeanPath(beanPath, fileRoot);
        System.out.println("Exported Beans...");
        System.out.println("    bean path = " + beanPath);
        System.out.println("    file root = " + fileRoot);
    }
    
    public static void deleteBean() throws Exception
    {
        checkConnected();

        String beanName = m_arguments[0];

        if (beanName == null || beanName.length() == 0)
        {
            throw new Exception("Bean name is not specified");
        }

        m_csu.deleteBean(beanName);

        System.out.println("Deleted Bean ...");
        System.out.println("    name = " + beanName);
    }
    
    public static void deleteBeans() throws Exception
    {
        checkConnected();

        String beanRoot = m_arguments[0];

        if (beanRoot == null || beanRoot.length() == 0)
        {
            throw new Exception("Bean root is not specified");
        }

        m_csu.deleteBeanPath(beanRoot);

        System.out.println("Deleted Beans...");
        System.out.println("    bean root = " + beanRoot);
    }

    public static void importType() throws Exception
    {
        checkConnected();

        String docUrl = m_arguments[0];
        
        if (docUrl == null || docUrl.length() == 0)
        {
            throw new Exception("Document URL is not specified");
        }
        
        String nsUri = m_arguments[1];
        
        if (nsUri == null || nsUri.length() == 0)
        {
            throw new Exception("Namespace URI is not specified");
        }
        
        // Optional parameter
        boolean override = false;
        // For import-type, the override flag is the third argument, after the document URL and the
        // namespace URI.
        if (m_arguments[2] != null && m_arguments[2].equalsIgnoreCase(OVERRIDE))
        {
            override = true;
        }

        // One import can return several types, and each is printed with its version.
        IConfigType[] types = m_csu.importType(docUrl, nsUri, override);

        System.out.println("Imported Type ...");

        for (int i=0; i < types.length; i++)
        {
	        System.out.println("    type = " + types[i].getName() +
	                			" version = " + types[i].getVersion());
        }
    }
    
    public static void importTypeProperties() throws Exception
    {
        checkConnected();

        String docUrl = m_arguments[0];
        
        if (docUrl == null || docUrl.length() == 0)
        {
            throw new Exception("Document URL is not specified");
        }
        
        String nsUri = m_arguments[1];
        
        if (nsUri == null || nsUri.length() == 0)
        {
            throw new Exception("Namespace URI is not specified");
        }
        
        String path = m_arguments[2];
        
        if (path == null || path.length() == 0)
        {
            throw new Exception("Path is not specified");
        }
        
        // Nothing is printed when this call succeeds.
        m_csu.importTypeProperties(docUrl, nsUri, path);

    }

    public static void importInitialValues() throws Exception
    {
		checkConnected();

        String urlString = m_arguments[0]; 
        
        if (urlString == null || urlString.length() == 0)
        {
            throw new Exception("Document URL is not specified");
        }
    
        // Only the document URL is passed. The type it belongs to comes back from the server and
        // is named in the message.
        IConfigType type = m_csu.importInitialValues(urlString);

        System.out.println("Imported initial values for '" + type.getName() + "', v" + type.getVersion());
    }

    public static void list() throws Exception
    {
		checkConnected();
        
        String path = m_arguments[0];
        
        if (path == null || path.length() == 0)
        {
            // A missing or empty path falls back to the root path.
            path = "/";
        }
        
        String[] names = m_csu.listConfigElements(path);

        System.out.println("Listing for path " + path + " ...");
        
        for (int i=0;  i < names.length; i++)
        {
            System.out.println("    " + names[i]);
        }
    }

    public static void deleteType() throws Exception
    {
        checkConnected();

	    String typeName = m_arguments[0];

	    if (typeName == null || typeName.length() == 0)
	    {
	        throw new Exception("Name is not specified");
	    }

	    // Both name and version are required, and the version is passed on as text without
	    // parsing.
	    String typeVersion = m_arguments[1];

	    if (typeVersion == null || typeVersion.length() == 0)
	    {
	        throw new Exception("Version is not specified");
	    }
	    
	    m_csu.deleteType(typeName , typeVersion);
	    
        System.out.println("Deleted Type ...");
        System.out.println("    type    = " + typeName);
        System.out.println("    version = " + typeVersion);
    }
    
    public static void dumpDS() throws Exception
    {
        checkConnected();

        String dsPath = m_arguments[0];
        
        if (dsPath == null || dsPath.length()==0)
        {
            throw new Exception("Path is not specified");
        }
        
        String location = m_arguments[1];
        
        if (location == null || location.length()==0)
        {
            throw new Exception("Output location is not specified");
        }
        
        m_csu.dumpDirectoryService(dsPath, location);
        
        System.out.println("Dump DS complete...");
        System.out.println("    path   = " + dsPath);
        System.out.println("    output = " + location);
    }

    public static void seedDS() throws Exception
    {
        checkConnected();

        String filename = m_arguments[0];

        if (filename == null || filename.length() == 0)
        {
            throw new Exception("File is not specified");
        }
    
        m_csu.seedDirectoryService(filename);
        
        System.out.println("Seed DS complete...");
        System.out.println("    file = " + filename);
    }
    
    public static void setWorkspace() throws Exception
    {
        checkConnected();

        String path = m_arguments[0];
        
        if (path == null || path.length()==0)
        {
            throw new Exception("Path is not specified");
        }

        m_csu.setDSHandlerWorkspace(path);
        
        System.out.println("Workspace location set to: " + path);
    }
    
    public static void deletePlugin() throws Exception
    {
        checkConnected();

        String name = m_arguments[0];

        if (name == null || name.length() == 0)
        {
            throw new Exception("Name is not specified");
        }
    
        // Nothing is printed when this call succeeds.
        m_csu.deletePlugin(name);
    }
    
    public static void importFile() throws Exception
    {
        checkConnected();

        String path = m_arguments[0];
        
        if (path == null || path.length()==0)
        {
            throw new Exception("Path is not specified");
        }

        String filename = m_arguments[1];
        
        if (filename == null || filename.length()==0)
        {
            throw new Exception("Filename is not specified");
        }
        
        m_csu.importFile(path, filename, true);
        
        System.out.println("Import file complete...");
        System.out.println("    path     = " + path);
        System.out.println("    filename = " + filename);
    }
    
     /////////////////////////////////////////////////////////////////////////////
     //
     // Helpers
     //
     /////////////////////////////////////////////////////////////////////////////
    
    private static void prompt()
    {
        // The prompt is printed without a newline and flushed, so it shows before readLine blocks.
        System.out.print(PROMPT_WORD);
        System.out.flush();
    }

    public static void help()
    {
		// The header includes the text returned by Version.getVersionText.
		System.out.println("ConfigAdmin (" + Version.getVersionText() + ")");
        System.out.println("Available commands:");
        System.out.println("  connect <url> [username] [password] [domain]");
        System.out.println("  disconnect");
		System.out.println("  list <path>");
		System.out.println("  import-bean  <filename> [override]");
		System.out.println("  import-beans <fileRoot> [override]");
		System.out.println("  export-bean  <beanName> <filename>");
		System.out.println("  export-beans <beanPath> <fileRoot>");
		System.out.println("  delete-bean  <beanName>");
		System.out.println("  delete-beans <beanPath>");
	
	    System.out.println("  import-type <filename> <namespaceURI> [override]");
	    System.out.println("  import-type-properties <schema-filename> <namespaceURI> <path>");
	    System.out.println("  import-ivalues <path>");
        System.out.println("  delete-type <typeName> <typeVersion>");
	
        System.out.println("  dump-ds <path> <filename>");
	    System.out.println("  seed-ds <filename>");
	    System.out.println("  set-workspace <path>");
        System.out.println("  import-file <path> <filename>");
        
		System.out.println("  debug <ON | OFF>");
		System.out.println("  echo  <ON | OFF>");
	    
        System.out.println("  help");
        System.out.println("  exit | bye");
        System.out.println();
        System.out.println("NOTE:");
        System.out.println("To use the import-type command ensure that the current working");
        System.out.println("directory is the schema root directory (e.g. <sonic install>/schema)");      
    }

    public static void echo()
    {
        m_echo = !m_echo;

        System.out.println((m_echo) ? "echo ON" : "echo OFF");
    }

    public static void debug()
    {
        m_debug = !m_debug;

        System.out.println((m_debug) ? "debug ON" : "debug OFF");
    }

    public static void main(String[] args)
    {
        ConfigCommandLine csl = new ConfigCommandLine();
                
        // Walks the arguments from last to first, and each -s takes the argument after it as a
        // script path. The first script that opens runs to its end, which calls exit(), so only
        // one script runs, normally the one named by the last -s.
        for (int argNum=args.length; argNum-- > 0;)
        {
            if (args[argNum].startsWith("-s"))
            {
                try
                {
                    // A -s with nothing after it throws ArrayIndexOutOfBoundsException here, and
                    // the catch below prints it.
                    BufferedReader in = new BufferedReader(
                    		new InputStreamReader(
                    				new FileInputStream(args[argNum + 1])));
                    csl.getCommand(in);
                }
                catch (Exception e)
                {
                    // A missing or unreadable file is reported, and the loop moves on to any
                    // earlier -s option.
                    e.printStackTrace(System.err);
                }
            }
        }

        // then read commands from STDIN
        csl.getCommand();
        return;
    }
    
	private static void printExceptionInfo( Throwable throwable )
	{	
	    // Creates a new PrintWriter over System.err for each call; the recursive helper flushes
	    // it, so nothing stays buffered.
	    printExceptionInfo( throwable, new PrintWriter(System.err), false );
	}
	
	/**
	 * method to collect information about the exception and print to a PrintWriter
	 * 
	 * @param throwable    Throwable instance 
	 * @param pw           a PrintWriter that message are being printed to
	 * @param caused_by    whether the output is prefixed with "Caused by: "
	 */
	private static void printExceptionInfo(Throwable throwable, PrintWriter pw, boolean caused_by)
	{
		// Replaces a proxy wrapper with the exception it carries before printing, so the wrapper's
		// own stack is not shown. Only one level is unwrapped here.
		if ( throwable instanceof MFProxyException 
				&& ((MFProxyException) throwable).getActualException() != null )
	    {
	        throwable = ((MFProxyException) throwable).getActualException();
	    }              			
	    else if ( throwable instanceof MFProxyRuntimeException
	    		&& ((MFProxyRuntimeException) throwable).getActualException() != null )
	    {
	        throwable = ((MFProxyRuntimeException) throwable).getActualException();
	    }
	    else if ( throwable instanceof ProxyRuntimeException
	    		&& ((ProxyRuntimeException) throwable).getTargetException() != null )
	    {
	        throwable = ((ProxyRuntimeException) throwable).getTargetException();
	    }
	        
	    // Locking the writer keeps the header and stack lines of one exception together when the
	    // same writer is shared.
	    synchronized ( pw )
	    {
	        if ( caused_by )
	        	pw.print( "Caused by: " );
	            
	        pw.println(throwable);
	        StackTraceElement[] stack = throwable.getStackTrace();

	        for ( int i=0; i<stack.length; i++ )
	        {
	           pw.println("\tat " + stack[i]);
	        }
		        
	        pw.flush();
	    }    
	        
	    // Recurses into at most one nested exception, chosen by the first test in this chain that
	    // matches, and each nested level is printed with a Caused by: prefix. getCause is used
	    // only when none of the specific accessors applies.
	    if ( throwable instanceof ConfigServiceException
	            && ((ConfigServiceException) throwable).getLinkedException() != null )
	    {
	        printExceptionInfo(((ConfigServiceException) throwable).getLinkedException(), pw, true);
	    }
	    else if ( throwable instanceof MFProxyException 
	            && ((MFProxyException) throwable).getActualException() != null )
	    {
	        printExceptionInfo( ((MFProxyException) throwable).getActualException(), pw, true );
	    }                 
	    else if ( throwable instanceof MFException 
				&& ((MFException) throwable).getLinkedException() != null )
		{
		    printExceptionInfo( ((MFException) throwable).getLinkedException(), pw, true );
		} 
	    else if ( throwable instanceof MFRuntimeException 
				&& ((MFRuntimeException) throwable).getLinkedException() != null )
		{
		    printExceptionInfo( ((MFRuntimeException) throwable).getLinkedException(), pw, true );
		}     
	    //dig deeper
	    else if ( (throwable instanceof ReflectionException) )
	    {
	        // JMX wrapper types are followed through their own accessor for the wrapped exception,
	        // or through getTargetError for RuntimeErrorException.
	        printExceptionInfo( ((ReflectionException) throwable).getTargetException(), pw, true );
	    }
	    else if ( (throwable instanceof MBeanException) )
		{
		    printExceptionInfo( ((MBeanException) throwable).getTargetException(), pw, true );
		}
	    else if ( (throwable instanceof InvocationTargetException) )
		{
		    printExceptionInfo( ((InvocationTargetException) throwable).getTargetException(), pw, true );
		}
	    else if ( (throwable instanceof RuntimeOperationsException) )
		{
		    printExceptionInfo( ((RuntimeOperationsException) throwable).getTargetException(), pw, true );
		}
	    else if ( (throwable instanceof RuntimeMBeanException) )
		{
		    printExceptionInfo( ((RuntimeMBeanException) throwable).getTargetException(), pw, true );
		}
	    else if ( (throwable instanceof RuntimeErrorException) )
		{
		    printExceptionInfo( ((RuntimeErrorException) throwable).getTargetError(), pw, true );
		}
	    else if ( throwable.getCause() != null ) // just in case
	    {
	        // see if there is a cause and print exception information from there
	        printExceptionInfo(throwable.getCause(), pw, true);
	    }
	}
	/**
	 * Filled on first use by the m_clClass initializer and shared by all instances.
	 */
	static Class s_configCommandLineClass; // cached class reference
	    	
	static Class loadClass(String className)
	    {
	        try {
	            return Class.forName(className);
	        }
	        catch (ClassNotFoundException e) {
	            // A missing class is rethrown as an Error that carries the original exception as
	            // its cause, so construction fails instead of going on with a null class.
	            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
	        }
	    }
}
