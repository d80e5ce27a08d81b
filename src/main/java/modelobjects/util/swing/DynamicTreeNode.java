package modelobjects.util.swing;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;

/** A node in a model tree.  Compatible with <code>DynamicTreeCellRenderer</code>,
to show a node's icon and string.

*/

public abstract class DynamicTreeNode extends DefaultMutableTreeNode {
/** Constructor taking the modeled object. */

public DynamicTreeNode(Object userObject, boolean allowsChildren) {
    super(userObject, allowsChildren);
}

/** Compute children.  This is called the first time the children are needed,
such as when {@link #getChildCount} is called.  This way, a node is only opened
(counting children) if the user is actually interested in what is underneath the
node and forces a JTree to count or draw it. 

To do this, {@link #getAllowsChildren} must return true.
*/

protected abstract List computeChildren();

/**
 * Nodes of the same class are equal when their user objects are equal; refresh relies on this to
 * match freshly computed children with existing ones. A null user object throws here.
 */
public boolean equals(Object value) {
    if (value == null || getClass() != value.getClass())
        return false;
    
    DynamicTreeNode other = (DynamicTreeNode)value;
    
    return getUserObject().equals(other.getUserObject());
}

public int hashCode() {
    return Objects.hash(getUserObject());
}
/** Determine if children should be sorted using {@link #getInsertIndex}({@link MutableTreeNode}).  Default is yes, true. */

public boolean isSortChildren() {
    return sortChildren;
}

/** Set children sorted using {@link #getInsertIndex}({@link MutableTreeNode}). */

public void setSortChildren(boolean value) {
    sortChildren = value;
}

//
// Icon
//

public Icon getNodeIcon(boolean expanded, boolean isSelected, boolean leaf, boolean hasFocus) {
    return getAllowsChildren()?
            (expanded? getOpenIcon(): getClosedIcon()): getLeafIcon();
}

/**  Get string for node.  Default is {@link #toString}(). */

public String getNodeString(boolean expanded, boolean isSelected, boolean leaf, boolean hasFocus) {
    return toString();
}

/** Get the leaf icon, taking it from Tree.leafIcon if not set. */

public Icon getLeafIcon() {
    if (leafIcon == null)
        leafIcon = UIManager.getIcon("Tree.leafIcon");

    return leafIcon;
}

/** Get the open (expanded) icon, taking it from Tree.openIcon if not set. */

public Icon getOpenIcon() {
    if (openIcon == null)
        openIcon = UIManager.getIcon("Tree.openIcon");

    return openIcon;
}

/** Get the closed (collapsed) icon, taking it from Tree.closedIcon if not set. */

public Icon getClosedIcon() {
    if (closedIcon == null)
        closedIcon = UIManager.getIcon("Tree.closedIcon");

    return closedIcon;
}

/** Set leaf icon (may be null).  Default is to build it from Tree.leafIcon. */

public void setLeafIcon(Icon icon) {
    leafIcon = icon;
}

/** Set open (expanded) icon (may be null). Default is to build it from Tree.openIcon. */

public void setOpenIcon(Icon icon) {
    openIcon = icon;
}

/** Set closed (collapsed icon).  Default is to build it from Tree.closedIcon. */

public void setClosedIcon(Icon icon) {
    closedIcon = icon;
}

//
// Children
//

/** Remove all computed children, so they are computed again when next needed.  
Call me when the state of this node is no longer of interest to release memory 
if children were computed.
<p>
<b>Note</b>: because this changes the structure of the tree, those 
implementing a GUI for this tree must take care that no views depend on
the removed children.  
*/

public void releaseChildren() {
    if (hasComputedChildren) {
        removeAllChildren();
        hasComputedChildren = false;
    }
}

/** Bring already computed children up to date with {@link #computeChildren},
recursively.  Does nothing if children have not been computed. */

public void refresh(JTree tree, DefaultTreeModel treeModel) {
    // Nodes never expanded are left alone so refresh does not force children to be computed.
    if (!hasComputedChildren) {
        return; }

    List currentChildren = computeChildren();

    // Remove children not in current children

    for (int i=getChildCount()-1; i >= 0; --i) {
        DynamicTreeNode node = (DynamicTreeNode)getChildAt(i);

        if (!currentChildren.contains(node))
            treeModel.removeNodeFromParent(node);
    }

    // Add children not in children

    for (int i=currentChildren.size()-1; i >= 0; --i) {
        DynamicTreeNode node = (DynamicTreeNode)currentChildren.get(i);

        // Passing the index from getInsertIndex keeps sorted order even when sorting is off.
        if (children == null || !children.contains(node))
            treeModel.insertNodeInto(node, this, getInsertIndex(node));
    }

    // Recursion only reaches children already computed, since each refresh returns early
    // otherwise.
    refreshChildren(tree, treeModel);
}

protected void refreshChildren(JTree tree, DefaultTreeModel treeModel) {
    for (int i=0; i < getChildCount(); ++i) {
        DynamicTreeNode child = (DynamicTreeNode)getChildAt(i);

        child.refresh(tree, treeModel);
    }
}

public boolean isLeaf() {
    // A node allowing children counts as a non-leaf until computed, so the tree shows it as
    // expandable without computing children.
    if (hasComputedChildren && getChildCount() > 0)
        return false;

    if (!getAllowsChildren())
        return true;

    else
        return false;
}

public final  List getchildren() {
    int count = getChildCount();

    // Returns null rather than an empty list when there are no children; calling this also
    // computes children.
    if (count == 0)
        return null;

    ArrayList result = new ArrayList();

    for (int i=0; i < count; ++i)
        result.add(getChildAt(i));

    return result;
}

public boolean getHasComputedChildren() {
    return hasComputedChildren;
}

/** Build dynamic children if some are needed. */

protected final void computeChildrenIfNecessary() {
    if (getAllowsChildren() && !hasComputedChildren) {
        List computedChildren = computeChildren();

        if (computedChildren == null)
            throw new IllegalStateException("computeChildren " +
                    "returned null");

        // Set before adding, because add calls back into this method and would otherwise recurse
        // into computeChildren.
        hasComputedChildren = true;

        int n = computedChildren.size();

        for (int i=0; i < n; ++i)
            add((DynamicTreeNode)computedChildren.get(i));
    }
}

public final int getChildCount() {
    // Counting children is what triggers lazy computation, so JTree only computes a node once it
    // asks for its count.
    if (getAllowsChildren())
        computeChildrenIfNecessary();

    return super.getChildCount();
}

public final Enumeration children() {
    if (getAllowsChildren())
        computeChildrenIfNecessary();

    return super.children();
}

public final void add(MutableTreeNode child) {
    computeChildrenIfNecessary();

    if (!isSortChildren())
        super.add((DynamicTreeNode)child);
    else
        super.insert((DynamicTreeNode)child, getInsertIndex(child));
}

public final void insert(MutableTreeNode child, int index) {
    computeChildrenIfNecessary();

    // With sorting on, the requested index is ignored and the sorted position is used instead.
    if (!isSortChildren() && index != -1)
        super.insert((DynamicTreeNode)child, index);
    else
        super.insert((DynamicTreeNode)child, getInsertIndex(child));
}
/** Find insertion point for a child using the default collator.  Append to the end if no match is found. */

protected int getInsertIndex(MutableTreeNode child) {
    int match = getChildCount();

    for (int i=0; i < getChildCount(); ++i) {
        MutableTreeNode childAt = (MutableTreeNode)getChildAt(i);

        // Uses <= so a new child goes before equal names. For "b" among "a","b","c" the index is
        // 1.
        if (collator.compare(child.toString(), childAt.toString()) <= 0) {
            match = i;
            break;
        }
    }

    return match;
}

/**
 * Shared by all nodes; Collator instances are not thread-safe, so sorting should stay on one
 * thread.
 */
private static final Collator collator = Collator.getInstance();
protected boolean hasComputedChildren;
protected boolean sortChildren = true;
private transient Icon leafIcon;
private transient Icon openIcon;
private transient Icon closedIcon;
}
