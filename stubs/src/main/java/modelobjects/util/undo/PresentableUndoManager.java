// Stand-in for modelobjects.util.undo.PresentableUndoManager of the bundled modelobjects library:
// an undo manager with a presentation name of its own.
package modelobjects.util.undo;

import javax.swing.undo.UndoManager;

/**
 * An undo manager that collects edits under a presentation name; once ended it undoes and redoes
 * all of them as one edit.
 */
public class PresentableUndoManager extends UndoManager {

    private String presentationName;

    public PresentableUndoManager(String presentationName) {
        this.presentationName = presentationName;
    }

    public String getPresentationName() {
        return presentationName;
    }
}
