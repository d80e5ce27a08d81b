/*
 * Lets the user type diagnostics instructions in an upper text area, run them against the plugin's
 * target, and read the returned text in a read-only lower area. initUI, called from maInitialize,
 * builds both areas in a split pane, adds a menu, a toolbar and a hidden progress row, and wires
 * the separate action classes back to this dialog. runInstructions sends the instruction text as a
 * "diagnose" operation on a SwingWorker, either collectively through the agent manager for a
 * CollectionContainerPlugin or through the plugin's invokeAction, and writes the combined output
 * into the result area. enableActions and disableAllActions keep actions in step with which areas
 * hold non-blank text, while caret and focus listeners toggle cut, copy and paste. One shared file
 * chooser loads instructions from a file and saves instructions and results to one.
 */
package com.bradetec.mf.gui.runtime;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.runtime.AbstractRuntimePlugin;
import com.bradetec.ma.gui.util.BasicGuiAction;
import com.bradetec.ma.gui.util.JMADialog;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.ma.gui.util.ResourceManager;
import com.bradetec.ma.gui.util.SwingWorker;
import com.bradetec.mf.common.runtime.ICollectiveOpStatus;
import com.bradetec.mf.common.runtime.impl.CanonicalName;
import com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

public class InvokeDiagnosticsDialog extends JMADialog
{
    // instruction input area
    JTextArea instructionTextArea = null;
    /**
     * Scroll wrappers are created in initUI and placed into titled panels by
     * createInstructionsPane and createResultsPane.
     */
    private JScrollPane instructionScrollPane = null;
   
    // diagnostics result area
    JTextArea resultTextArea  = null;
    private JScrollPane resultScrollPane = null;
    /**
     * Plugin under diagnosis: its path appears in the title and is converted into the invoke
     * target, and its runtime type picks between the collective and single-invoke branches of
     * runInstructions.
     */
    AbstractRuntimePlugin plugin = null;  
    /**
     * One chooser instance serves both OpenAction and SaveAction, so a directory visited in one
     * dialog is where the other opens.
     */
    private DignosticsFileChooser chooser = null;   
    
    //dialog actions
    private CopyClipboardAction copyClipboardAction = null;
    /**
     * Package-visible because the worker's finished callback re-enables it directly.
     */
    RunAction runAction = null ;   
    private ResetAction resetAction = null;
    private SaveAction saveAction = null; 
    private OpenAction openAction = null; 
   
    /**
     * Taken from the instruction area's action map when createMenuBar runs and null before that,
     * so the focus listeners and enableEditActions depend on the menu bar being built first.
     */
    private Action cutAction = null;
    private Action copyAction = null;
    private Action pasteAction = null;
    
    //Progress components
    private JSplitPane jSplitPane = null;
    /**
     * Progress bar and status label stay hidden except while a run is pending; runInstructions
     * shows them, and both the worker's finally block and finished hide them.
     */
    JProgressBar jProgressBar = null;
    JLabel statusLabel = null;
        
    /**
     * Only records the plugin; every component field stays null until maInitialize calls initUI.
     */
    public InvokeDiagnosticsDialog(AbstractRuntimePlugin plugin)
    {
        super(MgmtConsole.getMgmtConsole(), "diagnostics");
        this.plugin = plugin;
    }
    
    /**
     * Sets the window title to the localized diagnostics title, a dash and the plugin path, then
     * returns a separate resource looked up with m_name in the key.
     */
    public String getTitle()
    {
        // build title 
        StringBuffer buf = new StringBuffer();
        buf.append(ResourceManager.getString(getClass(), "dialog.diagnostics.title"));
        buf.append(" - ").append(plugin.getPluginPath());
        
        setTitle(buf.toString());
        
        return ResourceManager.getString(getClass(), "dialog." + m_name + ".title");
    }
    
    /**
     * Builds components in dependency order: text areas first, then the actions that refer back to
     * this dialog, then panes, listeners, menu and toolbar, and last resetValues, which needs
     * every action field set.
     */
    public void initUI() 
    {   
        //create instruction text area in the top portion
        instructionTextArea = new JTextArea();
        instructionTextArea.getDocument().addDocumentListener(new CustomDocumentListener(this));
        instructionScrollPane = new JScrollPane(instructionTextArea);
        // Both scroll panes share the same preferred and minimum sizes, so with a 0.5 resize
        // weight the halves start equal and neither shrinks below 70 pixels tall.
        instructionScrollPane.setPreferredSize(new Dimension(750,250));
        instructionScrollPane.setMinimumSize(new Dimension(750,70));
        
        //create diagnotic result text area in the bottom portion
        resultTextArea = new JTextArea();
        // Read-only, so results come only from runInstructions or resetValues.
        resultTextArea.setEditable(false);
        resultScrollPane = new JScrollPane(resultTextArea);
        resultScrollPane.setPreferredSize(new Dimension(750,250));
        resultScrollPane.setMinimumSize(new Dimension(750,70));
        
        //create actions
        copyClipboardAction = new CopyClipboardAction(this);
        runAction = new RunAction(this);
        resetAction = new ResetAction(this);
        saveAction = new SaveAction(this);
        openAction = new  OpenAction(this);
        chooser = new DignosticsFileChooser();
        // The filter receives the extension with its leading dot, ".txt".
        chooser.addChoosableFileFilter(new CustomFileFilter("." + "txt"));
        
        //FocusListener 
        resultTextArea.addFocusListener(new FocusListener()
   				{ 
	   				// The editor-kit cut, copy and paste actions act on whichever text component
	   				// has focus, so paste is switched off while the read-only result area is
	   				// focused and back on when the instruction area gains focus.
	   				public void focusGained(FocusEvent event)
	   				{
                        //disable paste action
	   				    pasteAction.setEnabled(false);
	   				}
	   				public void focusLost(FocusEvent event)
	   				{}  
   				});
        instructionTextArea.addFocusListener(new FocusListener()
				{ 
	   				public void focusGained(FocusEvent event)
	   				{
                        //enable paste action
	                    pasteAction.setEnabled(true);
	   				}
	   				public void focusLost(FocusEvent event)
	   				{}  
				}); 
        
        //Set up the dialog split pane holding the two text areas
        jSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        jSplitPane.setUI(new BasicSplitPaneUI() 
		{
            public BasicSplitPaneDivider createDefaultDivider() 
            {
                return new BasicSplitPaneDivider(this) 
                {
                    public void setBorder(Border b) 
                    {
                        Border border = BorderFactory.createEtchedBorder(EtchedBorder.RAISED);
                    }
                };
           }
        });
        jSplitPane.setTopComponent(createInstructionsPane());
        jSplitPane.setBottomComponent(createResultsPane());
        jSplitPane.setBorder(null);
        // Extra height from resizing is split evenly between the instruction and result panes.
        jSplitPane.setResizeWeight(0.5); 
        jProgressBar = new JProgressBar(JProgressBar.HORIZONTAL);
        jProgressBar.setVisible(false);
        statusLabel = new JLabel("Diagnostics in progress          ");
        statusLabel.setVisible(false);
        
        //CaretListener for action enabling and disabling
        instructionTextArea.addCaretListener(new TextCaretListener(this));
        resultTextArea.addCaretListener(new TextCaretListener(this));
              
        //add menu bar 
        setJMenuBar(createMenuBar());
        
        //Add tool-bar, split pane and progress panel to dialog
        JPartitionPanel dialogPanel = new JPartitionPanel(true, "p,r,p", null);
        dialogPanel.add(createToolBar());
        dialogPanel.add(jSplitPane);
        dialogPanel.add(createProgressPanel());
        
        super.getContentPane().add(dialogPanel);
        // Clears both areas and sets initial action states: with both empty, only open stays
        // enabled.
        this.resetValues();
       
        //set non-resizable
        setResizable(false);        
       
    }
   
    public Dimension getMinimumSize()
    {
        return new Dimension(200,200);
    }
   
    /**
     * Constructs instruction panel
     * @return Instruction Panel 
     */
    private JPanel createInstructionsPane()
    {
        JPanel instructionPane;
        
        //create an instructions panel for top scroll pane 
        JPartitionPanel optionsPanel = new JPartitionPanel(false, "r", null);
        optionsPanel.setBorder(BorderFactory.createTitledBorder("Instructions"));
       
        optionsPanel.add(instructionScrollPane);
        instructionPane = optionsPanel;
        return instructionPane;      
    }
    
    /** 
     * Constructs results panel
     * @return Results Panel 
     */
    private JPanel createResultsPane()
    {
        JPanel resultPane;
        
        JPartitionPanel statusPanel = new JPartitionPanel(false, "r", null);
        statusPanel.setBorder(BorderFactory.createTitledBorder("Diagnostic Status"));
    
        statusPanel.add(resultScrollPane);
        resultPane = statusPanel;
        
        return resultPane;
    }
    
    /** 
     * Constructs progress panel 
     * @return Progress information Panel 
     */
    private JPanel createProgressPanel()
    {
        JPartitionPanel jPanel = new JPartitionPanel();
        // One merged row: an empty panel in the first slot, then the status label and the progress
        // bar.
        jPanel.addRow((String)null,
                  JPartitionPanel.merge("r,p,p", false, 0,0,0, 
                                    new JComponent[] 
                                   { 
                                      new JPanel(),
                                      statusLabel,
                                      jProgressBar }));
        return jPanel;
    }
    
    /** Get text from instruction text area 
     *  @return instruction text 
     */
    public String getInstructionText()
    {
       return (instructionTextArea.getText());
    }
    
    /**
     * Reads the contents of the file and sets the instruction text
     * @param file - file
     */
    public void setInstructions(File file)
    {
        //clear old contents;
        instructionTextArea.setText("");
        
        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
       
        try
        {
            fileReader = new FileReader(file);
            bufferedReader = new BufferedReader(fileReader);
            
            // fill in the text with contents of file
            String line = bufferedReader.readLine();
            // Each line is re-appended with "\n", so Windows line endings become plain newlines
            // and the text always ends with one; a file "a\r\nb" yields "a\nb\n", an empty file
            // yields "".
            while( line != null)
            {
                instructionTextArea.append(line +"\n");
                line = bufferedReader.readLine();
            }           
            
        } 
        catch (FileNotFoundException e) 
        {
            // Failures are only printed to the error stream; no message reaches the console.
            e.printStackTrace();
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
        }
        finally
        {
            // Each reader is closed separately and close failures are ignored, so one failing
            // close does not skip the other.
            if (fileReader != null)
            {
                try 
                {
                    fileReader.close();
                }
                catch (IOException e1) 
                {}  
            }
            if (bufferedReader != null)
            {
                try 
                {
                    bufferedReader.close();
                }
                catch (IOException e1) 
                {}    
            }
        }
    }
    
    /**
     * Saves instructions and diagnostics to desired location
     * @param file - file
     */
    public void saveAsFile(File file)
    {      
        PrintWriter printWriter = null;
        
        try
        {
            // FileWriter replaces any existing file at this path.
            printWriter = new PrintWriter(new FileWriter(file));
            printWriter.println("--------------------Instructions -------------------- "); 
            printWriter.println(instructionTextArea.getText());
            printWriter.println("---------------- Diagnostics Status ----------------- "); 
            // print rather than println, so the file ends exactly where the result text ends.
            printWriter.print(resultTextArea.getText());
        }
        catch (IOException e)
        {
            // The IOException can only come from opening the FileWriter, since PrintWriter does
            // not throw on writes; its message goes to the console.
            MgmtConsole.getMgmtConsole().notifyMessage(2, e.getMessage(), false);
        }
        finally
        { 
            if (printWriter != null)
                printWriter.close();
        }
    
    }
    
    /**
     * Copies instructions and diagnostics to clipboard
     */
    public void copyToClipboardAction()
    {
        StringBuffer text = new StringBuffer();
        // Mirrors saveAsFile's layout, but with "\n" separators rather than the platform line
        // separator that println writes.
        text.append("--------------------Instructions -------------------- " + "\n"); 
        text.append(instructionTextArea.getText() + "\n");
        text.append("---------------- Diagnostics Status ----------------- " + "\n"); 
        text.append(resultTextArea.getText());
        
        java.awt.datatransfer.StringSelection stringSelection = new java.awt.datatransfer.StringSelection(text.toString() );
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        // copyOwner fills setContents' owner argument and does nothing when another application
        // takes the clipboard.
        clipboard.setContents( stringSelection, new copyOwner());
    }
    
    /**
     * Erases instructions and diagnostics and resets actions on dialog
     */
    public void resetValues()
    {
        instructionTextArea.setText("");
        resultTextArea.setText("");
        enableActions();
    }
    
    /**
     * Runs the instructions and gets diagnostics
     */
    public void runInstructions()
    {       
        // construct performs the diagnose call and returns its text; finished then puts that text
        // into the result area.
        SwingWorker swingWorker = new SwingWorker()
        {
            public Object construct()
            {              
                StringBuffer returnString = new StringBuffer("");

                // Old results are cleared and all actions disabled before the call, so a second
                // run cannot start while this one is pending.
                resultTextArea.setText("");
                //disable instructionText area
                instructionTextArea.setEditable(false);
                disableAllActions();
                
                // Collection containers take the collective branch below; any other plugin type
                // goes through invokeAction, whose result StringBuffer.append turns into text.
                try
                {
                    // For a collection container, invoke the collective op directly on the
                    // agent manager with a timeout and collect one result per container.
                    if (plugin instanceof CollectionContainerPlugin)
                    {
                        // Connection details come from the plugin context: the agent manager, the
                        // plugin path converted with logicalToStorage into the invoke target, and
                        // the connection timeout multiplied by 750 for the call.
                        IAgentManagerProxy manager = plugin.getPluginContext().getConnectionInfo().getAgentManager();
                        String target = plugin.getPluginContext().getConnectionInfo().getAgentManagerConnection().logicalToStorage(plugin.getPluginPath());
                        long timeout = plugin.getPluginContext().getConnectionInfo().getTimeout() * 750;
                        // One collective "diagnose" invocation carries the instruction text with a
                        // single String signature; the result is cast to ICollectiveOpStatus and
                        // read per component by index.
                        ICollectiveOpStatus status = (ICollectiveOpStatus)manager.invoke(target, "diagnose", new Object [] { getInstructionText() }, new String [] {String.class.getName()}, Boolean.TRUE, new Long(timeout));
                        for (int i = 0; i < status.getCount(); i++)
                        {
                            // Each component name is parsed into a CanonicalName so its domain and
                            // container can label the output.
                            CanonicalName cname = new CanonicalName(status.getComponentName(i));
                            if (status.operationIsSuccessful(i))
                            {
                                // A success adds a starred banner, e.g. domain "d1" and container
                                // "c1" give "\n*** d1.c1 ***\n" with the full star runs, followed
                                // by that component's return value; a failure adds a one-line
                                // message instead, so each component yields exactly one section.
                                returnString.append("\n********************************* " + cname.getDomainName() + '.' + cname.getContainerName() + " *********************************\n");
                                returnString.append(status.getReturnValue(i));
                            }
                            else
                            {
                                returnString.append("\nFailed to execute diagnostics instructions on container '" + cname.getDomainName() + '.'  + cname.getContainerName() + "'; container may be unreachable.\n");
                            }
                        }
                        // Returning here skips the single-plugin append, but the finally block
                        // still restores the dialog.
                        return returnString.toString();
                    }
                    else
                        returnString.append(plugin.invokeAction("diagnose", new Object[] { getInstructionText() }, new String[] {String.class.getName()}));
                }
                catch (Exception ex)
                {
                    // On failure the error message goes to the console and the returned text is
                    // whatever was collected before the exception, possibly empty.
                    MgmtConsole.getMgmtConsole().notifyMessage(2, ex.getMessage(), false);
                }
                
                finally
                {
                    //disable and hide progress information
                    jProgressBar.setVisible(false);
                    statusLabel.setVisible(false);
                    // Editability and action states are restored on every exit path: normal
                    // return, the collective branch's early return, and an exception.
                    instructionTextArea.setEditable(true);
                    
                    enableActions();
                }
                
                return returnString.toString();
            }
            public void finished()
            {
                // getValue holds the string construct returned; the remaining calls repeat the
                // restoration done in the finally block.
                resultTextArea.setText(getValue().toString());
                instructionTextArea.setEditable(true);
                runAction.setEnabled(true);
                
                //disable and hide progress information
                jProgressBar.setVisible(false);
                statusLabel.setVisible(false);
                enableActions();
            }
        
        };
        
        //enable and show progress information 
        statusLabel.setVisible(true);
        jProgressBar.setVisible(true);
        // Indeterminate mode animates without a known percentage, as no progress count is reported
        // during the call.
        jProgressBar.setIndeterminate(true);
       
        //start the thread
        swingWorker.start();
    }
    
    /**
     * Enables the proper actions on parent dialog
     */
    public void enableActions()
    {
         // Rules use trimmed text: reset needs either area non-blank, run needs non-blank
         // instructions, save and clipboard copy need both; e.g. instructions "  " with results
         // "ok" enable only reset and open.
         String instructionText = instructionTextArea.getText();
         String resultText = resultTextArea.getText();

         resetAction.setEnabled(!(instructionText.trim().equals("")) ||   !(resultText.trim().equals("")));
         runAction.setEnabled(!(instructionText.trim().equals("")));
         saveAction.setEnabled(!(instructionText.trim().equals("")) && !(resultText.trim().equals("")));
         copyClipboardAction.setEnabled(!(instructionText.trim().equals("")) && !(resultText.trim().equals("")));
         openAction.setEnabled(true);
      
    }
    
    
    /**
     * Disables the all actions on parent dialog
     */
    public void disableAllActions()
    {
         // Used while a run is pending; enableActions afterwards brings back the text-based
         // states.
         resetAction.setEnabled(false);
         runAction.setEnabled(false);
         saveAction.setEnabled(false);
         copyClipboardAction.setEnabled(false);
         openAction.setEnabled(false);
      
    }
    
    /**
     *   Enables cut and copy while text is selected
     *   @param flag - whether text is selected
     */
    public void enableEditActions(boolean flag)
    {
        // Called by TextCaretListener on every caret move in either text area.
        cutAction.setEnabled(flag);
        copyAction.setEnabled(flag);
    }
    
    /** 
     *  @return the file chooser used for opening and saving
     */
    public JFileChooser getChooser()
    {
        return chooser;
    }
    
    /**
     * Menu entries reuse the same action objects as the toolbar, so enabling or disabling an
     * action affects both places.
     */
    private JMenuBar createMenuBar() 
    {
        JMenuBar menuBar = new JMenuBar();       
        
        JMenu menu = menuBar.add(new JMenu(new BasicGuiAction(
                "ContainerPlugin.invokeDiagnostics.actionmenu"){}));
        
        menu.setMnemonic(KeyEvent.VK_A);
        menu.add(resetAction);
        menu.add(openAction);
        menu.add(saveAction);
        menu.addSeparator();
        menu.add(runAction);
        menu.addSeparator();
        menu.add(new CloseAction(this));
        
        JMenu editMenu = menuBar.add(new JMenu(new BasicGuiAction(
                "ContainerPlugin.invokeDiagnostics.editmenu"){}));
        
        editMenu.setMnemonic(KeyEvent.VK_E);
        editMenu.add(createCutAction());
        editMenu.add(createCopyAction());
        editMenu.add(createPasteAction());
        editMenu.addSeparator();
        editMenu.add(copyClipboardAction);
        
        return menuBar;
    }
   
    // create tool bar 
    private JToolBar createToolBar()
    {
        // Holds the same shared actions as the action menu except Close, plus the clipboard copy
        // from the edit menu.
        JToolBar toolBar = new JToolBar();
        
        toolBar.setFloatable(false);
        toolBar.setRollover(true);
        toolBar.add(resetAction);
        toolBar.add(openAction);
        toolBar.add(saveAction);
        toolBar.addSeparator();
        toolBar.add(runAction);
        toolBar.addSeparator();
        toolBar.add(copyClipboardAction);
        
        return toolBar;
    }
    
    /*
     *   This dialog has no button panel actions
     */
    public Action[] getButtonActions()
    {
        return null;
    }

    protected void maCleanup()
    {
    }

    protected void maInitialize()
    {
        // Builds the whole UI; before this runs the component fields are null.
        initUI();
    }
    
    public Action createCutAction()
    {
        // The returned action is the text area's own editor action, relabelled and given a
        // mnemonic here; cut, copy and paste follow the same pattern.
        cutAction = instructionTextArea.getActionMap().get("cut-to-clipboard");
        cutAction.putValue(Action.NAME,
            ResourceManager.getString(getClass(), "action.ContainerPlugin.invokeDiagnostics.cut.name"));
        
        cutAction.putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_U));
        return cutAction;
    }
    
    public Action createCopyAction()
    {
        copyAction = instructionTextArea.getActionMap().get("copy-to-clipboard");
        copyAction.putValue(Action.NAME,
            ResourceManager.getString(getClass(), "action.ContainerPlugin.invokeDiagnostics.copy.name"));
        
        copyAction.putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_C));
        return copyAction;
    }
    
    public Action createPasteAction()
    {
        pasteAction = instructionTextArea.getActionMap().get("paste-from-clipboard");
        pasteAction.putValue(Action.NAME, 
            ResourceManager.getString(getClass(), "action.ContainerPlugin.invokeDiagnostics.paste.name"));
        
        pasteAction.putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_P));
        return pasteAction;
    }
    
    private class copyOwner implements ClipboardOwner 
    {
        public void lostOwnership( Clipboard aClipboard, Transferable aContents ) 
        {
         
        }
    }
    
}
