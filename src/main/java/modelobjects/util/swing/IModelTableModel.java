package modelobjects.util.swing;

import java.util.Comparator;
import java.util.List;

import javax.swing.table.TableModel;

/** This interface extends {@link TableModel} to provide additional functions.
*/

public interface IModelTableModel extends TableModel
{

/** Get the list of row models.  See also {@link #setContents}. */

public List getContents();

/** Set the list of row models. */

public void setContents(List contents);

/** Get the column adapters. */

public TableColumnAdapter[] getColumnAdapters();

/** Get an adapter for a given column. */

public TableColumnAdapter getColumnAdapter(int column);

/** Get a model object that represents the row passed in. */

public Object getRowModel(int row);

/** Find a cell in the table.
@return the row found, or -1 if none. */

public int findCell(int startRow, int column, Object value);

/** Find the row number of the value.

@return (row) the row number or -1 if not found.
*/

public int getIndexOf(Object value);

/** Add a row and insert it at <code>row</code>. */

public void insertRow(Object line, int row);

/** Add a row and insert it at the position that maintains a sorted
list. */

public void insertRowMaintainSort(Object line);

/** Delete the row at <code>row</code>. */

public void deleteRow(int row);

/** Delete the row the row model is at. */

public void delete(Object rowModel);

/** Clear the GUI model list. */

public void clear();

/** Notify that a row has changed. */

public void rowChanged(int row);

/** Sort the list by <code>column</code>. */

public void sortByColumn(int column);

/** Sort the list by <code>column</code> in ascending or descending order. */

public void sortByColumn(int column, boolean sortedByAscending);

/** Set the column this is sorted by.

@param column the column to sort on or -1 to disable sorting */

public void setSortedByColumn(int column, boolean ascending);

/** Gets the comparator used for sorting. */

public Comparator getSortComparator();

/** Determines if the model is sorted.  If it is, see {@link #getSortColumn}()
and {@link #isSortedInAscendingOrder}().
 */
 
public boolean isSorted();

/** Determine what column this is sorted by (the sort column).
@return the column index sorted or -1 if no sort occurred.
*/

public int getSortColumn();

/** Determine if the model is sorted in ascending order. */

public boolean isSortedInAscendingOrder();
	 
} // end interface IModelTableModel
