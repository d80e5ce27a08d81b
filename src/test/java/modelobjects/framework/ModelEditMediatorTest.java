package modelobjects.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.swing.JTextField;

import org.junit.Before;
import org.junit.Test;

import modelobjects.framework.model.ModelAspectAdapter;
import modelobjects.framework.model.ModelAspectId;
import modelobjects.framework.model.ModelDescriptor;
import modelobjects.framework.model.ModelObjectAdapter;
import modelobjects.framework.model.ModelValidationException;
import modelobjects.framework.swing.JTextFieldAdapter;

/**
 * The binding the console plug-ins rest on: text fields bound to a model object's aspects.
 */
public class ModelEditMediatorTest {

    static final ModelAspectId NAME = ModelAspectId.forName("Name");
    static final ModelAspectId PORT = ModelAspectId.forName("Port");

    static class Host {
        String name = "alpha";
        Integer port = Integer.valueOf(2506);
    }

    /**
     * The setters cast without converting, so each aspect's value must already have its model type
     * when set: a String for Name and an Integer for Port.
     */
    static final ModelDescriptor HOST = new ModelDescriptor(new ModelAspectAdapter[] {
        new ModelAspectAdapter(NAME, false) {
            public Object getAspectValue(Object host) { return ((Host) host).name; }
            public void setAspectValue(Object host, Object value) { ((Host) host).name = (String) value; }
        },
        new ModelAspectAdapter(PORT, false) {
            public Object getAspectValue(Object host) { return ((Host) host).port; }
            public void setAspectValue(Object host, Object value) { ((Host) host).port = (Integer) value; }
        }
    });

    /** A host needs a name. */
    static class HostAdapter extends ModelObjectAdapter {
        final Host host = new Host();
        public Object getModelObject() { return host; }
        public ModelDescriptor getModelDescriptor() { return HOST; }
        /**
         * Only an empty name is rejected. A null name would throw NullPointerException here rather
         * than ModelValidationException.
         */
        public void validateModel() throws ModelValidationException {
            if (host.name.length() == 0) {
                throw new ModelValidationException("a host needs a name");
            }
        }
    }

    ModelEditMediator mediator;
    JTextField nameField;
    JTextField portField;
    HostAdapter model;

    @Before
    public void bind() {
        mediator = new ModelEditMediator();
        nameField = new JTextField();
        portField = new JTextField();
        // The port field is bound in every test, with a converter so that the text "2507" reaches
        // setAspectValue as the Integer 2507. Each test binds the name field itself, with its own
        // edit rule and no converter.
        new JTextFieldAdapter(PORT, portField, EditRule.ALWAYS, new IntToStringConverter(), mediator);
        model = new HostAdapter();
    }

    @Test
    public void writesEditedFieldsIntoTheModelAndUndoesThem() throws Exception {
        new JTextFieldAdapter(NAME, nameField, EditRule.ALWAYS, null, mediator);
        mediator.editModelObject(model);
        assertEquals("alpha", nameField.getText());
        assertEquals("2506", portField.getText());
        // Filling the fields from the model is not an edit; only text changed after
        // editModelObject counts as unapplied.
        assertFalse(mediator.hasUnappliedChanges());

        nameField.setText("beta");
        portField.setText("2507");
        assertTrue(mediator.hasUnappliedChanges());
        // The action ignores its event, so null will do.
        mediator.getApplyAction().actionPerformed(null);
        assertEquals("beta", model.host.name);
        assertEquals(Integer.valueOf(2507), model.host.port);
        assertFalse(mediator.hasUnappliedChanges());

        // One undo takes back both aspects written by the last apply, and puts the old text back
        // into the fields.
        mediator.getUndoAction().actionPerformed(null);
        assertEquals("alpha", model.host.name);
        assertEquals(Integer.valueOf(2506), model.host.port);
        assertEquals("alpha", nameField.getText());
    }

    @Test
    public void anInvalidEditLeavesTheModelAsItWas() throws Exception {
        new JTextFieldAdapter(NAME, nameField, EditRule.ALWAYS, null, mediator);
        mediator.editModelObject(model);
        nameField.setText("");
        portField.setText("2507");
        // A failed validation leaves every aspect unchanged, not just the invalid one: port stays
        // 2506 although 2507 was acceptable.
        try {
            mediator.apply();
            fail("a host without a name was applied");
        } catch (ModelValidationException e) {
            assertEquals("a host needs a name", e.getMessage());
        }
        assertEquals("alpha", model.host.name);
        assertEquals(Integer.valueOf(2506), model.host.port);
        // the edit is kept in the view, to be mended and applied again
        assertEquals("", nameField.getText());
        assertTrue(mediator.hasUnappliedChanges());
    }

    @Test
    public void anEditRuleThatForbidsEditingLeavesTheFieldReadOnly() throws Exception {
        new JTextFieldAdapter(NAME, nameField, EditRule.NEVER, null, mediator);
        mediator.editModelObject(model);
        // NEVER makes only this field read-only; the port field's ALWAYS rule still holds.
        assertFalse(nameField.isEditable());
        assertTrue(portField.isEditable());

        // a field editable only while the object is being made
        mediator.getViewAspectAdapter(NAME).setEditRule(EditRule.FOR_INIT);
        // editModelAsNewObject counts as making the object, so FOR_INIT allows editing;
        // editModelObject on an existing object takes it away again.
        mediator.editModelAsNewObject(new HostAdapter());
        assertTrue(nameField.isEditable());
        mediator.editModelObject(model);
        assertFalse(nameField.isEditable());
    }
}
