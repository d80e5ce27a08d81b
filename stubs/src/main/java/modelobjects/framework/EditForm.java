// Stand-in for modelobjects.framework.EditForm of the bundled modelobjects library: a form that
// edits model objects of one edit type.
package modelobjects.framework;

import java.awt.Component;

/**
 * A form editing model objects of one edit type through its model edit mediator.
 */
public interface EditForm {

    /** The key of the kind of model objects this form edits. */
    Object getEditTypeKey();

    /** The component showing the form. */
    Component getFormComponent();

    /** The mediator binding the form's views to the model object edited. */
    ModelEditMediator getModelEditMediator();
}
