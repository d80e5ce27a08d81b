/*
 * A compound undo manager, labelled by its presentation name, that also keeps the
 * ModelObjectAdapter whose model its edits belong to.
 */
package modelobjects.framework;

import modelobjects.framework.model.ModelObjectAdapter;
import modelobjects.util.undo.PresentableUndoManager;

public class UndoableModelEdit extends PresentableUndoManager {

    private String presentationName;
    private ModelObjectAdapter modelObjectAdapter;


    public UndoableModelEdit(
            String presentationName,
            ModelObjectAdapter modelObjectAdapter) {

        super(presentationName);
        this.presentationName = presentationName;
        this.modelObjectAdapter = modelObjectAdapter;
    }

    /**
     * The adapter given at construction, so undo code can find the model object.
     */
    public ModelObjectAdapter getModelObjectAdapter() {
        return modelObjectAdapter;
    }
}
