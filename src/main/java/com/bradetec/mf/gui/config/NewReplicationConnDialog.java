/*
 * Dialog for entering one replication connection: a name, a TCP or SSL protocol, a primary and a
 * backup address and port, and a weight. The layout method lays out the seven inputs as labelled
 * rows. The form method binds each input to the attribute with the same key, so the row labels and
 * the bindings match. The port and weight fields go through an integer converter, and all fields
 * but weight get the FOR_INIT edit rule.
 */
package com.bradetec.mf.gui.config;

import com.bradetec.ma.gui.config.propsheets.JConfigDialog;
import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.mx.config.IAttributeDescription;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import modelobjects.framework.EditRule;
import modelobjects.framework.IntToStringConverter;

public class NewReplicationConnDialog extends JConfigDialog
{
  private JTextField name = new JTextField(); // DSReplicationConnectionsPlugin.NAME

  /**
   * Package-private rather than private like the other inputs, and limited to the two listed
   * protocol strings.
   */
  JComboBox protocol = new JComboBox(new String[] { "TCP", "SSL"}); // DSReplicationConnectionsPlugin.PROTOCOL

  private JTextField primaryAddr = new JTextField();
  private JTextField primaryPort = new JTextField();

  private JTextField backupAddr = new JTextField();
  private JTextField backupPort = new JTextField();

  private JTextField weight = new JTextField();

  public NewReplicationConnDialog(JMAFrame p, String title, IAttributeDescription desc)
  {
    super(p, title, desc);
  }

  protected void initUI() throws Exception
  {
    JPartitionPanel p = new JPartitionPanel(true, "p,r", null, 0, 0, 0);

    JPartitionPanel connpp = new JPartitionPanel("Replication Connection");

    // Rows appear in the order they are added, and each label comes from the same key used for the
    // field's binding in initForm.
    connpp.addRow(getResourceLabel(DSReplicationConnectionsPlugin.NAME), name);
    connpp.addRow(getResourceLabel(DSReplicationConnectionsPlugin.PROTOCOL), protocol);
    connpp.addRow(getResourceLabel(DSReplicationConnectionsPlugin.PRIMARY_ADDR), primaryAddr);
    connpp.addRow(getResourceLabel(DSReplicationConnectionsPlugin.PRIMARY_PORT), primaryPort);
    connpp.addRow(getResourceLabel(DSReplicationConnectionsPlugin.BACKUP_ADDR), backupAddr);
    connpp.addRow(getResourceLabel(DSReplicationConnectionsPlugin.BACKUP_PORT), backupPort);
    connpp.addRow(getResourceLabel(DSReplicationConnectionsPlugin.WEIGHT), weight);

    p.add(connpp);
  
    getContentPane().add(JPartitionPanel.wrap(p));
  }

  protected void initForm() throws Exception
  {
    // A null converter binds the text as a plain string.
    createJTextFieldAdapter(DSReplicationConnectionsPlugin.NAME, name, null).setEditRule(EditRule.FOR_INIT);

    createJComboBoxAdapter(DSReplicationConnectionsPlugin.PROTOCOL, protocol, null).setEditRule(EditRule.FOR_INIT);

    createJTextFieldAdapter(DSReplicationConnectionsPlugin.PRIMARY_ADDR, primaryAddr, null).setEditRule(EditRule.FOR_INIT);

    // The converter maps between the field text and an int, so "7001" is held as 7001.
    createJTextFieldAdapter(DSReplicationConnectionsPlugin.PRIMARY_PORT, primaryPort, new IntToStringConverter()).setEditRule(EditRule.FOR_INIT);

    createJTextFieldAdapter(DSReplicationConnectionsPlugin.BACKUP_ADDR, backupAddr, null).setEditRule(EditRule.FOR_INIT);

    createJTextFieldAdapter(DSReplicationConnectionsPlugin.BACKUP_PORT, backupPort, new IntToStringConverter()).setEditRule(EditRule.FOR_INIT);

    // No edit rule is set here, so weight keeps the adapter's default rule, unlike the other six
    // fields.
    createJTextFieldAdapter(DSReplicationConnectionsPlugin.WEIGHT, weight, new IntToStringConverter());
  }

  public void editInstance(IPlugin plugin, Object object, boolean isNew)
    throws Exception
  {
    // Only delegates to the superclass and adds no behaviour.
    super.editInstance(plugin, object, isNew);
  }
}
