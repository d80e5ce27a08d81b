/*
 * Dialog with a single text field that collects a notification type, or a metric name when the
 * title contains "metric". The field is filled from m_text when maInitialize builds it, so setText
 * must be called before that to show a value; getText reads the built field. The OK button checks
 * the trimmed text against the attribute description and passes on to the default OK action only
 * when that check succeeds.
 */
package com.bradetec.mf.gui.config;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.config.propsheets.JConfigDialog;
import com.bradetec.ma.gui.util.BasicGuiAction;
import com.bradetec.ma.gui.util.JMADialog;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.mx.config.IAttributeDescription;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.JTextField;

public class JTextDialog extends JMADialog
{	
	String m_text = "";
	private JTextField m_textField;
	private Action m_okAction;
	IAttributeDescription m_type = null;
	private boolean isMetric = false;

	public JTextDialog(JConfigDialog dialog, String title, IAttributeDescription type)
	{
		super(dialog, title);
		
		m_okAction = new OKAction(this, getDefaultOKAction());
		
		m_type = type;

		// The match is case-sensitive on lowercase "metric", so a title containing only "Metric"
		// leaves the dialog in notification-type mode.
		if (title.indexOf("metric") != -1)
			isMetric = true;
	}

	/**
	 * @see com.bradetec.ma.gui.util.JMADialog#maInitialize()
	 */
	public void maInitialize()
	{	
		JPartitionPanel partition = new JPartitionPanel(true,"p,r", null, 0, 0, 0);
		
		JPartitionPanel pPanel = new JPartitionPanel("");
		m_textField = new JTextField(30);
		m_textField.setText(m_text);
		
		pPanel.addRow(isMetric ? "Metric Name" : "Notification Type", m_textField);
		
		partition.add(pPanel);

		getContentPane().add(partition);		
	}
	
	/**
	 * Cleans up any underlying resources.
	 */
	public void maCleanup()
	{
		m_type = null;
	}


	public void setText(String value)	{ m_text = value;	}
	
	public String getText()	{	return m_textField.getText().trim();	}
	  
	public Action[] getButtonActions()
	{
		ArrayList actions = new ArrayList();
		actions.add(m_okAction);
		actions.add(getDefaultCancelAction());

		return (Action[]) actions.toArray(new Action[actions.size()]);
	}
	  
	/**
	 * OKAction - validates the text and closes the dialog.
	 */
	static class OKAction extends BasicGuiAction
	{
		private final JTextDialog textDialog;
		public OKAction(JTextDialog textDialog, Action delegate)
		{
			super("dialog.ok", delegate);
			this.textDialog = textDialog;
		}
		public void actionPerformed(ActionEvent evt)
		{
			try {
				// If validation throws, the default OK action is skipped. The dialog stays open
				// and the console shows an error message naming the field type.
				textDialog.m_type.validate(textDialog.getText() );
				super.actionPerformed(evt);
			} catch (Exception e) {
				String fieldType = !textDialog.isMetric ? "notification type." : "metric name";
				
        MgmtConsole masterView = MgmtConsole.getMgmtConsole();
				masterView.notifyMessage(4,
					"Invalid format for "+fieldType, e,true);
			}
		}
	}
	
}
