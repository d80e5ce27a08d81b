// Stand-in for modelobjects.util.swing.AbstractCellEditor of the bundled modelobjects library: the
// base of cell editors, here the JDK's own AbstractCellEditor (listener list, stop and cancel).
package modelobjects.util.swing;

/**
 * Base class of cell editors: keeps the cell editor listeners and tells them when editing stops
 * or is cancelled.
 */
public abstract class AbstractCellEditor extends javax.swing.AbstractCellEditor {
}
