package modelobjects.util.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

/**
 * Utility class to handle popup menu events on JTree and JTable.  This
 * class is useful if your popup menu does not contain many items that
 * vary with context.
 *
 */
public class PopupMenuShower extends MouseAdapter
                             implements ActionListener
{
    /**
     * Constructor for popups that are not bound to a table or tree.
     */
    public PopupMenuShower(JPopupMenu popup)
    {
        // The cast picks the table constructor; with no table or tree, only the popup is shown and
        // selection is left unchanged.
        this((JTable)null, popup);
    }

    /**
     * Constructor for fixed-table context popups.
     */
    public PopupMenuShower(JTable table, JPopupMenu popup)
    {
        this.table = table;
        this.popup = popup;

        Object comp = table != null ? table.getParent() : null;
        // Listening on the viewport lets a click below the last row of a short table still open
        // the popup.
        if (comp != null && comp instanceof JViewport) {
            ((JViewport)comp).addMouseListener(this);
        }
    }

    /**
     * Constructor for tree context popups.
     */
    public PopupMenuShower(JTree tree, JPopupMenu popup)
    {
        this.tree = tree;
        this.popup = popup;
    }

    /**
     * Show the popup if the popup menu returns true from isPopupTrigger.
     */
    protected void showMenuIfPopupTrigger(MouseEvent event)
    {
        if (popup != null && popup.isPopupTrigger(event)) {
            // Selection is moved to the clicked row only when fewer than two rows are selected, so
            // a right-click keeps an existing multi-row selection.
            if (table != null && table.getSelectedRowCount() < 2) {
                int row = table.rowAtPoint(new Point(event.getX(), event.getY()));
                if (row >= 0) {
                    table.setRowSelectionInterval(row, row);
                }
            } else if (tree != null && tree.getSelectionCount() < 2) {
                int row = tree.getRowForLocation(event.getX(), event.getY());
                if (row >= 0) {
                    tree.setSelectionRow(row);
                }
            }

            // An empty popup is never shown.
            if (popup.getComponentCount() > 0) {
                popup.show(event.getComponent(), event.getX(), event.getY());
                // The popup is shown first so its size is known before its position is checked.
                ensurePopupFullyOnScreen(event);
            }
        }
    }

    /**
     * Ensure that the popup is entirely on the screen.
     */
    protected void ensurePopupFullyOnScreen(MouseEvent event)
    {
        Component comp = event.getComponent();
        Dimension ssz = comp.getToolkit().getScreenSize();
        Dimension psz = popup.getSize();
        Point loc = new Point(event.getX(), event.getY());

        SwingUtilities.convertPointToScreen(loc, comp);

        boolean mustFix = false;
        // Overflow is checked against the full screen size in screen coordinates; an overflowing
        // popup is flipped to open above or to the left of the click.
        if (loc.y + psz.height > ssz.height) {
            loc.y -= psz.height;
            mustFix = true;
        }
        if (loc.x + psz.width > ssz.width) {
            loc.x -= psz.width;
            mustFix = true;
        }

        if (mustFix) {
            // The adjusted point is converted back to component coordinates, as show expects.
            SwingUtilities.convertPointFromScreen(loc, comp);
            if (popup.getComponentCount() > 0) {
                popup.show(event.getComponent(), loc.x, loc.y);
            }
        }
    }

    //
    // MouseListener implementation
    //

    @Override
    public void mousePressed(MouseEvent event)
    {
        // Both press and release are checked because platforms differ on which one is the popup
        // trigger.
        showMenuIfPopupTrigger(event);
    }

    @Override
    public void mouseReleased(MouseEvent event)
    {
        showMenuIfPopupTrigger(event);
    }

    //
    // ActionListener implementation
    //

    /**
     * Show the popup menu beneath the event source.
     */
    @Override
    public void actionPerformed(ActionEvent event)
    {
        Component comp = (Component)event.getSource();
        // A synthetic event at the component's bottom-left corner, y equal to height minus 1,
        // places the menu just beneath a button.
        MouseEvent mouseEvent = new MouseEvent(comp, 0,
                                               0L, 0, 0,
                                               comp.getHeight() - 1,
                                               0, true);
        if (popup.getComponentCount() > 0) {
            popup.show(comp, mouseEvent.getX(), mouseEvent.getY());
            ensurePopupFullyOnScreen(mouseEvent);
        }
    }

    //
    // Misc methods
    //

    public void setPopupMenu(JPopupMenu menu)
    {
        popup = menu;
    }

    public JPopupMenu getPopupMenu()
    {
        return popup;
    }

    public JTree getTree()
    {
        return tree;
    }

    public JTable getTable()
    {
        return table;
    }

    //
    // Private members
    //

    private JTree tree;
    private JTable table;
    private JPopupMenu popup;
}
