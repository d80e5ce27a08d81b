package modelobjects.util.swing;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractAction;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableCellEditor;
import javax.swing.text.Document;
import javax.swing.text.StyledEditorKit;

/**
 * Table cell editor that uses a multiline JTextPane, and dynamically adjusts
 * row height to accommodate the editor.
 *
 */
public class MultilineTextCellEditor extends AbstractCellEditor
                                     implements TableCellEditor
{
    protected JTextPane textPane;
    protected JTable table;

    public MultilineTextCellEditor()
    {
        // The pane is created once and reused for every cell this editor edits.
        textPane = new CellEditorJTextPane();
        textPane.setEditorKit(new StyledEditorKit());
        // The watcher reattaches to whichever document the pane holds when editing starts, so row
        // height follows the text being typed.
        docSizeWatcher = new DocSizeWatcher(textPane);
    }

    public JTextPane getJTextPane()
    {
        return textPane;
    }

    //
    // CellEditor implementation
    //

    @Override
    public Object getCellEditorValue()
    {
        return textPane.getText();
    }

    //
    // TableCellEditor implementation
    //

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
    {
        this.table = table;

        // A non-null value must be a String, or the cast throws ClassCastException; null shows as
        // empty text.
        textPane.setText(value == null ? "" : (String)value);
        Document doc = textPane.getDocument();
        textPane.setDocument(doc);
        // Moves the listener to the current document and detaches it from the previous one, so
        // edits to an earlier document no longer resize rows.
        docSizeWatcher.setDocument(doc);

        // Focus and repaint are deferred until the table has added the pane to its hierarchy;
        // requesting focus on a component not yet shown has no effect.
        SwingUtilities.invokeLater(
            new Runnable()
            {
                @Override
                public void run()
                {
                    textPane.requestFocus();
                    textPane.repaint();
                }
            });

        return textPane;
    }

    //
    // Bean property: clickCountToStart
    //

    public int getClickCountToStart()
    {
        return clickCountToStart;
    }

    public void setClickCountToStart(int clickCount)
    {
        clickCountToStart = clickCount;
    }

    //
    // Event handling methods
    //

    /**
     * Test whether the trigger event qualifies for editing mode.
     * Double click by default.
     */
    @Override
    public boolean isCellEditable(EventObject anEvent)
    {
        // Mouse events need at least clickCountToStart clicks, two by default; keyboard and
        // programmatic starts are always accepted.
        if (anEvent instanceof MouseEvent) {
            return ((MouseEvent)anEvent).getClickCount() >= clickCountToStart;
        }
        return true;
    }

    //
    // Misc methods
    //

    /**
     * Recompute row height.
     */
    void adjustRowHeight()
    {
        // Document events are delivered later through invokeLater, so editing may already have
        // stopped; resizing is only done while a cell is still being edited.
        if (table != null && table.isEditing()) {
            int row = table.getEditingRow();
            int currentRowHeight = table.getRowHeight(row);
            // The row never shrinks below the table's default row height.
            int preferredHeight = Math.max(textPane.getPreferredSize().height,
                                           table.getRowHeight());

            // Only resize when the height differs by more than a couple of pixels.
            if (Math.abs(currentRowHeight - preferredHeight) > 2) {
                table.setRowHeight(row, preferredHeight);
            }
        }
    }

    //
    // Inner classes
    //

    /**
     * Listen to the underlying Document for changed events, and initiate
     * row height recalculation.
     */
    class DocSizeWatcher implements DocumentListener, Runnable
    {
        private JTextPane textPane;
        private Document doc;

        DocSizeWatcher(JTextPane textPane)
        {
            this.textPane = textPane;
        }

        public void setDocument(Document doc)
        {
            if (this.doc != null) {
                this.doc.removeDocumentListener(this);
            }
            this.doc = doc;
            if (this.doc != null) {
                this.doc.addDocumentListener(this);
            }
        }

        @Override
        public void run()
        {
            adjustRowHeight();
        }

        @Override
        public void changedUpdate(DocumentEvent e)
        {
            // Every change is deferred so the pane's preferred size reflects the new text before
            // the height is measured.
            SwingUtilities.invokeLater(this);
        }

        @Override
        public void removeUpdate(DocumentEvent e)
        {
            SwingUtilities.invokeLater(this);
        }

        @Override
        public void insertUpdate(DocumentEvent e)
        {
            SwingUtilities.invokeLater(this);
        }
    }

    /**
     * Action that stops editing of the table's current cell.
     */

    class FinishEditingAction extends AbstractAction
    {
        @Override
        public void actionPerformed(ActionEvent event)
        {
            // Stops whatever editor the table currently holds, which may not be this one.
            TableCellEditor editor = table.getCellEditor();
            if (editor != null) {
                editor.stopCellEditing();
            }
        }
    }

    /**
     * Text pane that finishes editing on the Tab key and passes the key
     * on to the table.
     */

    protected class CellEditorJTextPane extends JTextPane
    {
        @Override
        public boolean isManagingFocus()
        {
            // Reports that the pane manages focus so Tab reaches processKeyEvent instead of moving
            // focus.
            return true;
        }

        @Override
        protected void processKeyEvent(KeyEvent e)
        {
            if (e.getKeyCode() == KeyEvent.VK_TAB) {
                // If the value is rejected, the edit is cancelled so the table always leaves
                // editing mode.
                if (!stopCellEditing()) {
                    cancelCellEditing();
                }
                // The Tab is passed to the table so it can move to the next cell; consuming it
                // afterwards keeps the pane from inserting a tab character.
                table.dispatchEvent(e);
                e.consume();
            }

            if (!e.isConsumed()) {
                super.processKeyEvent(e);
            }
        }

        /**
         * Only handle mouse motion events while the pane is showing.
         */
        @Override
        protected void processMouseMotionEvent(MouseEvent event)
        {
            if (isShowing()) {
                super.processMouseMotionEvent(event);
            }
        }
    }

    //
    // Fields
    //

    protected int clickCountToStart = 2;
    protected DocSizeWatcher docSizeWatcher;
}
