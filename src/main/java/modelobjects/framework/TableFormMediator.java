package modelobjects.framework;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.FocusManager;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import modelobjects.framework.model.ModelObjectAdapter;
import modelobjects.util.swing.ModelListTableModel;
import modelobjects.util.swing.RelayAction;

/**
 * Coordinates Selections in a JTable with an EditForm, and
 * EditForm to JTable editing of model.
 */
public class TableFormMediator implements
        ModelEditListener,
        ListSelectionListener,
        PropertyChangeListener {

    private JTable table;
    private ModelListTableModel tableModel;
    private EditFormManager formManager;

    // this is the model object in the form now (or null if none)
    private Object rowModelInForm;
    private Action deleteRowAction;
    private RelayAction newInstanceAction;

    private boolean hasPendingEdits;

    private ModelEditEventSupport modelEditEventSupport;
    private ModelEditFailureSupport modelEditFailureSupport;

    public TableFormMediator(JTable table, EditFormManager formManager) {

        this.table = table;
        // The table's model must be a ModelListTableModel; any other model fails here with a
        // ClassCastException.
        this.tableModel = (ModelListTableModel)table.getModel();
        this.formManager = formManager;

        modelEditEventSupport = new ModelEditEventSupport(this);
        modelEditFailureSupport = new ModelEditFailureSupport(this);

        // Registers for the form's edit events so applied edits, creations and deletions are
        // reflected in the table and relayed to this mediator's own listeners.
        formManager.addModelEditListener(this);

        table.getSelectionModel().addListSelectionListener(this);
        formManager.addPropertyChangeListener(this);

        // clear the table selection before the new instance is created,
        // then move the focus into the form.
        newInstanceAction =
                new RelayAction(formManager.getNewInstanceAction()) {
                    public void actionPerformed(ActionEvent ev) {
                        table.clearSelection();
                        super.actionPerformed(ev);
                        SwingUtilities.invokeLater(new FocusOnForm());
                    }
                };

        deleteRowAction = new DeleteRowAction();

        // Sets the initial enabled state of the delete action from the current selection.
        enableActions();
    }

    public void addModelEditListener(ModelEditListener l) {
        modelEditEventSupport.addModelEditListener(l);
    }

    public void removeModelEditListener(ModelEditListener l) {
        modelEditEventSupport.removeModelEditListener(l);
    }


    public void addModelEditFailureListener(ModelEditFailureListener l) {
        modelEditFailureSupport.addModelEditFailureListener(l);
    }

    public void removeModelEditFailureListener(ModelEditFailureListener l) {
        modelEditFailureSupport.removeModelEditFailureListener(l);
    }

    public Action getDeleteRowAction() {
        return deleteRowAction;
    }

    public Action getNewInstanceAction() {
        return newInstanceAction;
    }

    /**
     * Called when the selection would move away from a form with unapplied changes; returning
     * false keeps the current row selected, returning true lets the switch go ahead.
     */
    protected boolean handleUnappliedChanges() {
        // TODO: dialog
        // apply changes or revert changes? cancel, return false.
        System.out.println("Apply or reset changes first!");
        return false;
    }


    /**
     * Puts the selection back on the row whose model is in the form, or clears it when the form
     * holds none.
     */
    protected void revertTableSelection() {
        if (rowModelInForm != null) {
            final int index = tableModel.getIndexOf(rowModelInForm);
            table.setRowSelectionInterval(index, index);
        }
        else {
            table.clearSelection();
        }
    }

    public boolean confirmDelete(Object modelObject) {
        // always confirms; subclasses may ask the user.
        return true;
    }

    public void valueChanged(ListSelectionEvent evt) {
        // Only the final event of an adjusting sequence moves the form, so dragging a selection
        // does not load every row passed over.
        if (evt.getValueIsAdjusting()) {
            return;
        }

        if (table.getSelectionModel().getValueIsAdjusting()) {
            return;
        }

        try {
            // change form (and model) to new selection in table
            int numSelectedRows = table.getSelectedRowCount();

            // Zero or several selected rows leave no single model to edit, so the active form is
            // emptied.
            if (numSelectedRows != 1) {
                EditForm activeForm = formManager.getActiveEditForm();
                if (activeForm != null) {
                    // clears the form if any active one.
                    formManager.editModelObject(
                            null, activeForm.getEditTypeKey());
            }
                rowModelInForm = null;
            }
            else {

                int row = table.getSelectedRow();
                if (row >= 0 && row < tableModel.getRowCount()) {

                Object rowModel = tableModel.getRowModel(row);

                // make sure the form has not already been set to
                // this model object.
                if (rowModel == rowModelInForm) {
                    return;
                }

                // intercept selection switches when there are pending
                // changes; only one edit at a time is permitted.
                if (formManager.hasUnappliedChanges() &&
                        !handleUnappliedChanges()) {
                    revertTableSelection();
                    // do not allow selection switch
                } else {
                    Object editTypeKey =
                            formManager.getEditTypeKey(rowModel);
                    formManager.editModelObject(rowModel, editTypeKey);
                    // The row model is recorded once the form took it, so a vetoed switch reverts to
                    // the previous row; a later event for this row is ignored by the check above.
                    rowModelInForm = rowModel;
            }
                }
            }
        } catch (PropertyVetoException ex) {
            // A vetoed or unconvertible form change puts the selection back so the table and the
            // form keep showing the same object.
            revertTableSelection();
        } catch (ViewValueConversionException ex) {
            revertTableSelection();
        }

        // Runs on every non-adjusting event, including vetoed and reverted ones, so the delete
        // action tracks the final selection.
        enableActions();
    }


    public void modelEdited(ModelEditEvent ev) {
        // A new object that was applied is not in the table yet, so it is handled like a creation
        // and inserted as a row.
        if (ev.getObjectWasNew()) {
            // a new model object was applied, treat as created
            modelCreated(ev);
        }
        else {
            // Assumes the edited object is the selected row, which holds while the form follows
            // the single table selection.
            tableModel.rowChanged(table.getSelectedRow());
            modelEditEventSupport.fireModelEdited(ev);
        }
    }

    /**
     * Inserts a row, or updates it if already present, and selects it.
     */
    public void modelCreated(ModelEditEvent ev) {
        Object modelObject = ev.getModelObject();

        // A negative index means the object is not in the table yet.
        int row = tableModel.getIndexOf(modelObject);
        if (row < 0) {
            tableModel.insertRowMaintainSort(modelObject);
        }
        else {
            tableModel.rowChanged(row);
        }
        // The index is looked up again because a sorted insert can place the row anywhere.
        row = tableModel.getIndexOf(modelObject);
        table.setRowSelectionInterval(row, row);

        modelEditEventSupport.fireModelCreated(ev);
    }


    /**
     * Forwards the deletion event to listeners.
     */
    public void modelDeleted(ModelEditEvent ev) {
        modelEditEventSupport.fireModelDeleted(ev);
    }

    public void modelEditFailed(ModelEditFailureEvent ev) {
        // pass through to our own failure listeners
        modelEditFailureSupport.fireModelEditFailure(ev);
    }


    public void propertyChange(PropertyChangeEvent ev) {
        Object source = ev.getSource();
        if (source == formManager) {
            // Caches the form's unapplied state so the delete action is disabled while edits are
            // pending.
            hasPendingEdits = formManager.hasUnappliedChanges();
            enableActions();
        }
    }


    /**
     * Delete is enabled only for exactly one selected row and no pending form edits.
     */
    final void enableActions() {
        int numSelectedRows = table.getSelectedRowCount();
        deleteRowAction.setEnabled(numSelectedRows == 1 && !hasPendingEdits);
    }


    class DeleteRowAction extends AbstractAction {

        public DeleteRowAction() {
            super("Delete...");
        }

        public void actionPerformed(ActionEvent ev) {
            // Guards against a stale enabled state when the selection changed after the action was
            // enabled.
            if (table.getSelectedRowCount() != 1) {
                return;
            }
            int row = table.getSelectedRow();
            Object rowModel = tableModel.getRowModel(row);

            if (confirmDelete(rowModel)) {
                try {

                    ModelObjectAdapter rowModelAdapter =
                        formManager.getModelObjectAdapter();

                    // if the row's model is in the form, let its adapter
                    // validate and propagate the deletion.
                    if (rowModelAdapter != null &&
                            rowModelAdapter.getModelObject() == rowModel) {

                        rowModelAdapter.validateModelDeletion();

                        rowModelAdapter.propagateModelDeletion();
                    }

                    modelEditEventSupport.fireModelDeleted(
                            5,
                            rowModel,
                            false);

                    // The selection is cleared first so the form is emptied before its row
                    // disappears.
                    table.clearSelection();
                    tableModel.deleteRow(row);

                    // select the row now at the same position, or the
                    // previous one if the last row was deleted.
                    int rowCount = tableModel.getRowCount();
                    // Example: deleting row 4 of 5 leaves 4 rows, so the previous row 3 is
                    // selected; deleting the only row leaves nothing selected.
                    if (rowCount > row) {
                        table.setRowSelectionInterval(row, row);
                    }
                    else if (rowCount > 0) {
                        table.setRowSelectionInterval(row - 1, row - 1);
                    }
                }
                catch (Exception ex) {
                    modelEditFailureSupport.fireModelEditFailure(rowModel, ex);
                }
            }
            enableActions();
        }
    }


    /**
     * Defer focusing to end of queue so that newInstanceAction
     * has time to modify form and tab order state, prior to
     * focus walk.
     */
    class FocusOnForm implements Runnable {
        public void run() {
            Component comp =
                    formManager.getActiveEditForm().getFormComponent();
            FocusManager.getCurrentManager().focusNextComponent(comp);
        }
    }

}
