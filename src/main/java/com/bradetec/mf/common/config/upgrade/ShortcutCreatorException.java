package com.bradetec.mf.common.config.upgrade;

/**
 * Thrown when a shortcut to a file can't be made; the message names the file and the directory
 * of the shortcut.
 */
public class ShortcutCreatorException extends Exception
{
    /**
     * The three parts are joined as given; a null part appears as the text "null".
     */
    public ShortcutCreatorException(String targetFileName, String shortcutDirectoryName, String message)
    {
        super("Can't create a shortcut to " + targetFileName + " in " + shortcutDirectoryName + ": " + message);
    }
}
