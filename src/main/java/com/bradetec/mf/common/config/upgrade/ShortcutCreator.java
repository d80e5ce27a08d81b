package com.bradetec.mf.common.config.upgrade;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.net.URI;
import java.util.Date;

/**
 * Creates shortcuts to specific files.
 */
public class ShortcutCreator
{
    //debugging
    private boolean m_debug = false;
    
    /**
     * This class creates shortcuts to files.
     * 
     * @param debug Enable debugging for this class.
     */
    public ShortcutCreator(boolean debug)
    {
        m_debug = debug;
    }
    
    /**
     * Validates the inputs, picks the icon and makes sure the directory exists, then writes a .url
     * file. A null shortcutFileName names the shortcut after the target. It returns true or
     * throws; it never returns false.
     */
    public boolean createShortcut(String targetFileName, String shortcutDirectoryName, String shortcutFileName, String iconFileName, boolean force)
    throws ShortcutCreatorException
    {
        traceln("createShortcut(\"" + targetFileName + "\", \"" + shortcutDirectoryName + "\", " + 
                (iconFileName == null ? "[icon unspecified]" : iconFileName) + "\", " +
                (force ? "true" : "false") + ")");
        
        // Only empty strings are rejected here. A null targetFileName or shortcutDirectoryName
        // fails later in the File constructor with NullPointerException.
        if("".equals(targetFileName) || "".equals(shortcutDirectoryName))
        {
            throw new ShortcutCreatorException(targetFileName, shortcutDirectoryName, "Empty file name.");
        }
        
        // the target must be an existing file
        File targetFile = new File(targetFileName);
        if(!targetFile.isFile())
        {
            throw new ShortcutCreatorException(targetFileName, shortcutDirectoryName, "The target for the shortcut is not a valid file.");
        }
        
        File iconFile = null;
        // A null icon means the target file itself is used. A named icon that does not exist
        // becomes null, so no IconFile line is written.
        if(iconFileName == null)
        {
             // no icon specified, it will be equal to the target file
            iconFile = targetFile;
        }
        else
        {
            iconFile = new File(iconFileName);
            if(!iconFile.exists())
            {
            // icon specified does not exist, so it will be replaced with default icon
                iconFile = null;
            }
        }
        
        File shortcutFile = new File(shortcutDirectoryName);
        // If the directories cannot be created, the failure shows up when the shortcut file is
        // opened for writing, as a ShortcutCreatorException.
        if(!shortcutFile.exists())
        {              
            // shortcut directory does not exist, so it will be created
            // the mkdirs method will create both the directory and all non existent parent directories
            shortcutFile.mkdirs();
        }
        

        // create the shortcut
        return createShortcut(targetFile, shortcutFile, shortcutFileName, iconFile, force);
    }
    
    /*
     * Creates the .url file shortcut to the target, using a given directory, shortcut file name, and icon
     * file. The shortcut file must not already exist (unless overwriting is enabled)
     * 
     * @param targetFile The file that will be run when the shortcut is clicked on 
     * @param shortcutDirectory The directory where the shortcut will be created
     * @param shortcutFilename The name of the shortcut that will be created; if null, it will be the name of the target
     * file with its last four characters replaced by .url
     * @param iconFile The icon that will be used for the shortcut; if null, no icon file is written
     * @param force If true and the shortcut already exists, overwrite it; otherwise, throw exception
     * @return true if the shortcut was created, throws exception otherwise
     */
    private boolean createShortcut(
            final File targetFile,
            final File shortcutDirectory,
            final String shortcutFilename,
            final File iconFile,
            final boolean force) throws ShortcutCreatorException
    {
        // convert the target file to a URI
        URI targetFileURI = targetFile.toURI();
        
        // check the filename to see if it's null; derive it from the target if so, otherwise append .url
        String shortcutPathName = null;
        if(shortcutFilename == null)
        {
            // drop the target's extension and use .url in its place
            String targetName = targetFile.getName();
            // Exactly the last four characters are dropped, for example "run.bat" becomes
            // "run.url". A target name shorter than four characters throws
            // StringIndexOutOfBoundsException.
            shortcutPathName = targetName.substring(0, targetName.length() - 4) + ".url";
        }
        else
        {
            // append .url to the specified name
            shortcutPathName = shortcutFilename + ".url";
        }
        
        
        // the shortcut file described by shortcutDirectory and shortcutPathName
        File shortcutPath = new File(shortcutDirectory, shortcutPathName);
        
        // throw an exception if the shortcut already exists and force is set to false
        if(!force && shortcutPath.exists())
        {
            throw new ShortcutCreatorException(targetFile.getAbsolutePath(), shortcutDirectory.getAbsolutePath(), "The file already exists.");
        }

        // the shortcut file could not be opened for writing
        PrintWriter writer = null;
        try
        {
            // Opening the writer creates the file or truncates an existing one, which is how force
            // overwrites. A path that cannot be opened becomes a ShortcutCreatorException.
            writer = new PrintWriter(shortcutPath);
        }
        catch(FileNotFoundException exception)
        {
            throw new ShortcutCreatorException(targetFile.getAbsolutePath(), shortcutDirectory.getAbsolutePath(), "Error when writing the shortcut: " + exception.getMessage());
        }
        
        // write the url with the appropriate file contents and prepended format
        writer.println("[InternetShortcut]");
        // The target is written as a file URI, for example "file:/C:/tools/run.bat".
        writer.println("URL=" + targetFileURI.toString());
        // IconIndex 0 selects the first icon in the icon file, or in the target when no icon was
        // given.
        writer.println("IconIndex=0");
        if(iconFile != null)
        {
            writer.println("IconFile=" + iconFile.getAbsolutePath());
        }
        writer.close();
        
        // end logging
        traceln("createShortcut(File, File, File, boolean): DONE");
        
        // return true to indicate success
        return true;
    }
    
    /**
     * Creates a timestamp formatted String
     * 
     * @return A string representing the current time
     */
    private String getTimeStamp()
    {
        return (new Date(System.currentTimeMillis())).toString();
    }

    /**
     * Creates a trace String for this class
     * 
     * @param message Optional message to be added in the trace message
     * @return Returns a trace String containing a timestamp, "ShortcutCreator", and a message
     */
    private String getTrace(String message)
    {
        return getTimeStamp() + ": " + "ShortcutCreator" + ": " + message;
    }

    /**
     * Prints a trace to STDOUT in the format "(time stamp): ShortcutCreator: message"
     * @param message Any string that represents what action is being traced
     */
    private void traceln(String message)
    {
        // Trace output appears only when debug was passed to the constructor.
        if(m_debug)
        {
            System.out.println(getTrace(message));
        }
    }
}
