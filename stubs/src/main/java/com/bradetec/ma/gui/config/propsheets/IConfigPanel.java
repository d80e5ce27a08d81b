// Stand-in for com.bradetec.ma.gui.config.propsheets.IConfigPanel of the management console: one
// page of a configuration property sheet.
package com.bradetec.ma.gui.config.propsheets;

import javax.swing.JPanel;

public interface IConfigPanel
{
    public String getTitle();

    public JPanel getPanelComponent();

    /** Builds the page's fields. */
    public void initUI(JConfigDialog owner) throws Exception;

    /** Binds the page's fields to the owner's model. */
    public void initForm(JConfigDialog owner) throws Exception;

    public void cleanup() throws Exception;
}
