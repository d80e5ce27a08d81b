// Stand-in for modelobjects.framework.swing.MessagePane of the bundled modelobjects library: a
// panel listing status, information, warning and error messages.
package modelobjects.framework.swing;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows messages one per line, each marked with its kind; the message of an exception given with
 * it follows on the same line.
 */
public class MessagePane extends JPanel {

    private JTextArea messageArea;

    public MessagePane() {
        super(new BorderLayout());
        messageArea = new JTextArea(5, 40);
        messageArea.setEditable(false);
        add(new JScrollPane(messageArea), BorderLayout.CENTER);
    }

    public void addStatusMessage(String message, Throwable error) {
        addMessage("Status", message, error);
    }

    public void addInformatoryMessage(String message, Throwable error) {
        addMessage("Info", message, error);
    }

    public void addWarningMessage(String message, Throwable error) {
        addMessage("Warning", message, error);
    }

    public void addErrorMessage(String message, Throwable error) {
        addMessage("Error", message, error);
    }

    private void addMessage(String kind, String message, Throwable error) {
        StringBuffer line = new StringBuffer();
        line.append(kind).append(": ").append(message == null ? "" : message.trim());
        if (error != null) {
            line.append(" (").append(error).append(')');
        }
        line.append('\n');
        messageArea.append(line.toString());
        messageArea.setCaretPosition(messageArea.getDocument().getLength());
    }
}
