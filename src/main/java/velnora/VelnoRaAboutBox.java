package velnora;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

/**
 * Names the application, its version and vendor, read from the application's resources.
 */
public class VelnoRaAboutBox extends JDialog {

    public VelnoRaAboutBox(Frame parent) {
        super(parent);
        initComponents();
        // Enter closes the dialog through the default button.
        getRootPane().setDefaultButton(closeButton);
    }

    /**
     * showAboutBox keeps this instance and shows it again after dispose.
     */
    @Action
    public void closeAboutBox() {
        dispose();
    }

    private void initComponents() {
        // Title and texts come from this class's resources in the application context.
        ResourceMap resourceMap = Application.getInstance(VelnoRaApp.class).getContext().getResourceMap(VelnoRaAboutBox.class);
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(resourceMap.getString("title")); // NOI18N
        // Modal, so the owner frame waits until the box is closed.
        setModal(true);
        setName("aboutBox"); // NOI18N
        setResizable(false);

        JPanel text = new JPanel(new GridLayout(0, 1, 4, 4));
        text.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        text.add(new JLabel(resourceMap.getString("Application.title"))); // NOI18N
        text.add(new JLabel(resourceMap.getString("Application.description"))); // NOI18N
        text.add(new JLabel("Version: " + resourceMap.getString("Application.version"))); // NOI18N
        text.add(new JLabel("Vendor: " + resourceMap.getString("Application.vendor"))); // NOI18N

        closeButton = new JButton();
        // The action is looked up by the name "closeAboutBox", which must match the @Action method
        // name.
        closeButton.setAction(Application.getInstance(VelnoRaApp.class).getContext().getActionMap(VelnoRaAboutBox.class, this).get("closeAboutBox")); // NOI18N
        closeButton.setName("closeButton"); // NOI18N
        JPanel buttons = new JPanel();
        buttons.add(closeButton);

        getContentPane().add(text, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
    }

    private JButton closeButton;
}
