package modelobjects.util.swing;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/** A reasonable default renderer for nodes in a tree of
<code>DynamicTreeNode</code>'s.

<p>To install:<br>
<pre>
JTree tree = ...create a TreeModel containing DynamicTreeNode's
tree.setCellRenderer(new DynamicTreeCellRenderer());
</pre>

*/

public class DynamicTreeCellRenderer extends DefaultTreeCellRenderer {
/** Configures the renderer as {@link DefaultTreeCellRenderer} does, then
sets the text and icon from the node's {@link DynamicTreeNode#getNodeString}
and {@link DynamicTreeNode#getNodeIcon}.
@return the component used to render the value */

public Component getTreeCellRendererComponent(JTree tree, Object value,
        boolean isSelected, boolean expanded, boolean leaf, int row,
        boolean hasFocus) {
    // The superclass returns this renderer, so the cast holds and text and icon set here replace
    // the defaults it applied.
    DynamicTreeCellRenderer result =
        (DynamicTreeCellRenderer)super.getTreeCellRendererComponent(tree, value,
                isSelected, expanded, leaf, row, hasFocus);

    // A null value keeps the superclass defaults; any non-null value must be a DynamicTreeNode.
    if (value != null) {
        DynamicTreeNode entry = (DynamicTreeNode)value;
        
        result.setText(entry.getNodeString(expanded, isSelected, leaf,
                hasFocus));
        
        result.setIcon(entry.getNodeIcon(expanded, isSelected, leaf,
                hasFocus));
    }
    
    return result;
}

}
