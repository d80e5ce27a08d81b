package velnora;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Asks for the broker, the user, the domain to watch, the tracking topic, the notification type
 * filter and the refresh interval. The values are taken only when the dialog is confirmed; the
 * return status tells how it was closed.
 */
public class connectToSonicDialogBox extends JDialog {

    /** A return status code - returned if Cancel button has been pressed */
    public static final int RET_CANCEL = 0;
    /** A return status code - returned if OK button has been pressed */
    public static final int RET_OK = 1;

    public String brokerHostPort = "tcp://localhost:2506";
    public String DefaultUser = "Administrator";
    public String DefaultPassword = "Administrator";
    public String SonicDomain = "Domain1";
    public String trackingOn = "Tracking.Events";
    public String notificationsFilterOn = ".*";
    /** The pause between two metric cycles, in milliseconds. */
    public String RefreshInterval = "10000";

    /**
     * Starts as cancel, so a dialog closed without OK reports RET_CANCEL.
     */
    private int returnStatus = RET_CANCEL;
    private JTextField jTextBroker;
    private JTextField jTextUser;
    private JPasswordField jPassword;
    private JTextField jTextDomain;
    private JTextField jTextTracking;
    private JTextField jTextFilter;
    private JTextField jTextRefresh;

    public connectToSonicDialogBox(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    /** @return the return status of this dialog - one of RET_OK or RET_CANCEL */
    public int getReturnStatus() {
        return returnStatus;
    }

    private void initComponents() {
        setTitle("Connect to the domain");
        setName("connectToSonicDialogBox"); // NOI18N
        // Closing the window counts as Cancel.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                doClose(RET_CANCEL);
            }
        });

        // Instance field initializers run before the constructor body, so each field shows the
        // default values above. Assigning the public fields after construction does not update
        // these text fields.
        jTextBroker = new JTextField(brokerHostPort, 24);
        jTextUser = new JTextField(DefaultUser, 24);
        jPassword = new JPasswordField(DefaultPassword, 24);
        jTextDomain = new JTextField(SonicDomain, 24);
        jTextTracking = new JTextField(trackingOn, 24);
        jTextFilter = new JTextField(notificationsFilterOn, 24);
        jTextRefresh = new JTextField(RefreshInterval, 24);

        JPanel fields = new JPanel(new GridBagLayout());
        addRow(fields, 0, "Broker URL:", jTextBroker);
        addRow(fields, 1, "User:", jTextUser);
        addRow(fields, 2, "Password:", jPassword);
        addRow(fields, 3, "Domain:", jTextDomain);
        addRow(fields, 4, "Tracking topic:", jTextTracking);
        addRow(fields, 5, "Notification types:", jTextFilter);
        addRow(fields, 6, "Refresh interval (ms):", jTextRefresh);

        JButton okButton = new JButton("OK");
        okButton.setName("okButton"); // NOI18N
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // The public fields are written only on OK. Cancel and closing the window leave
                // the earlier values in place.
                brokerHostPort = jTextBroker.getText().trim();
                DefaultUser = jTextUser.getText().trim();
                // The password is not trimmed, unlike the other fields, so leading and trailing
                // spaces are kept.
                DefaultPassword = new String(jPassword.getPassword());
                SonicDomain = jTextDomain.getText().trim();
                trackingOn = jTextTracking.getText().trim();
                notificationsFilterOn = jTextFilter.getText().trim();
                // Kept as text; nothing here checks that it parses as a number, so callers must
                // handle empty or non-numeric input.
                RefreshInterval = jTextRefresh.getText().trim();
                doClose(RET_OK);
            }
        });
        JButton cancelButton = new JButton("Cancel");
        cancelButton.setName("cancelButton"); // NOI18N
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                doClose(RET_CANCEL);
            }
        });
        JPanel buttons = new JPanel();
        buttons.add(okButton);
        buttons.add(cancelButton);

        getContentPane().add(fields, java.awt.BorderLayout.CENTER);
        getContentPane().add(buttons, java.awt.BorderLayout.SOUTH);
        // Pressing Enter in any field confirms the dialog as if OK were pressed.
        getRootPane().setDefaultButton(okButton);
        pack();
    }

    private void addRow(JPanel panel, int row, String label, JTextField field) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = row;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(4, 8, 4, 4);
        panel.add(new JLabel(label), c);
        c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = row;
        // Only the field column stretches when the dialog is widened; the labels keep their width.
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.insets = new Insets(4, 4, 4, 8);
        panel.add(field, c);
    }

    private void doClose(int retStatus) {
        // The status is set before hiding, because hiding ends a modal setVisible(true) call and
        // the caller then reads getReturnStatus().
        returnStatus = retStatus;
        setVisible(false);
        dispose();
    }
}
