package modelobjects.util.swing;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellEditor;

/** A reasonable default edit for nodes in a tree of
<code>DynamicTreeNode</code>'s. */

public class DynamicTreeCellEditor extends DefaultTreeCellEditor {
public DynamicTreeCellEditor(JTree tree,
        DynamicTreeCellRenderer renderer) {
    super(tree, renderer);
}

/** Display with the value's node icon.
@return the component used to edit the value displayed */

public Component getTreeCellEditorComponent(JTree tree, Object value,
        boolean isSelected, boolean expanded,
        boolean leaf, int row) {
    Component component = super.getTreeCellEditorComponent(
            tree, value, isSelected, expanded, leaf, row);

    // Assumes every edited value is a DynamicTreeNode; any other type throws ClassCastException.
    // The icon is set after the superclass call so it is not overwritten.
    editingIcon = ((DynamicTreeNode)value).getNodeIcon(
            expanded, isSelected, leaf, true);

    return component;
}
}
