// Stand-in for com.bradetec.ma.gui.config.BootFileChooser of the management console: the file
// chooser for boot files (*.xml).
package com.bradetec.ma.gui.config;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

public class BootFileChooser extends JFileChooser
{
    public BootFileChooser()
    {
        setFileFilter(new FileNameExtensionFilter("Boot files (*.xml)", new String[] { "xml" }));
    }
}
