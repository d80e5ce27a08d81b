// Stand-in for modelobjects.framework.EditRule of the bundled modelobjects library: decides
// whether a view aspect may be edited.
package modelobjects.framework;

/**
 * Decides whether the view of an aspect is editable in the editor of a model edit mediator. The
 * mediator asks its rules each time it loads a model object.
 */
public abstract class EditRule {

    /** Always editable. */
    public static final EditRule ALWAYS = new EditRule() {
        public boolean isEditableInEditor(ViewAspectAdapter viewAspectAdapter,
                                          ModelEditMediator modelEditMediator) {
            return true;
        }
    };

    /** Never editable. */
    public static final EditRule NEVER = new EditRule() {
        public boolean isEditableInEditor(ViewAspectAdapter viewAspectAdapter,
                                          ModelEditMediator modelEditMediator) {
            return false;
        }
    };

    /** Editable only while a new model object is being made, not once it exists. */
    public static final EditRule FOR_INIT = new EditRule() {
        public boolean isEditableInEditor(ViewAspectAdapter viewAspectAdapter,
                                          ModelEditMediator modelEditMediator) {
            return modelEditMediator.getEditModelAsNewObject();
        }
    };

    public abstract boolean isEditableInEditor(ViewAspectAdapter viewAspectAdapter,
                                               ModelEditMediator modelEditMediator);
}
