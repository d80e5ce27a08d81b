package modelobjects.framework;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.util.Arrays;

import javax.swing.Action;
import javax.swing.JTable;

import org.junit.Before;
import org.junit.Test;

import modelobjects.framework.model.ModelObjectAdapter;
import modelobjects.util.swing.ModelListTableModel;
import modelobjects.util.swing.TableColumnAdapter;

/**
 * A table whose selection drives an edit form, the form manager refusing some switches.
 */
public class TableFormMediatorTest {

    /** Keeps the model object in the form; refuses to edit the one set in vetoed. */
    static class VetoingFormManager implements EditFormManager, EditForm {
        Object inForm;
        Object vetoed;

        public Object getEditTypeKey(Object modelObject) { return "row"; }

        public void editModelObject(Object modelObject, Object editTypeKey) throws PropertyVetoException {
            if (modelObject == vetoed) {
                throw new PropertyVetoException("vetoed", null);
            }
            inForm = modelObject;
        }

        public EditForm getActiveEditForm() { return this; }
        public ModelObjectAdapter getModelObjectAdapter() { return null; }
        public Action getNewInstanceAction() { return null; }
        public boolean hasUnappliedChanges() { return false; }
        public void addModelEditListener(ModelEditListener listener) { }
        public void addPropertyChangeListener(PropertyChangeListener listener) { }

        public Object getEditTypeKey() { return "row"; }
        public Component getFormComponent() { return null; }
        public ModelEditMediator getModelEditMediator() { return null; }
    }

    private JTable table;
    private VetoingFormManager form;

    @Before
    public void selectFirstRow() {
        table = new JTable(new ModelListTableModel(Arrays.asList(new Object[] { "a", "b" }), new TableColumnAdapter[0]));
        form = new VetoingFormManager();
        form.vetoed = "none";
        new TableFormMediator(table, form);
        table.setRowSelectionInterval(0, 0);
        assertEquals("a", form.inForm);
    }

    @Test
    public void vetoedSwitchReselectsTheRowInTheForm() {
        form.vetoed = "b";
        table.setRowSelectionInterval(1, 1);

        assertEquals("a", form.inForm);
        assertEquals(1, table.getSelectedRowCount());
        assertEquals(0, table.getSelectedRow());
    }

    @Test
    public void vetoedClearingReselectsTheRowInTheForm() {
        form.vetoed = null;
        table.addRowSelectionInterval(1, 1);

        assertEquals("a", form.inForm);
        assertEquals(1, table.getSelectedRowCount());
        assertEquals(0, table.getSelectedRow());
    }
}
