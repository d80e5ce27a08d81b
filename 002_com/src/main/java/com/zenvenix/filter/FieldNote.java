/*
 * Holds note flags for a single FieldAction (transient, persistent, indexable) plus an optional
 * embedded length; each setter returns this so calls can be chained.
 */
package com.zenvenix.filter;

final class FieldNote {
    private boolean noteFieldTransient;
    private boolean noteFieldPersistent;
    private boolean noteFieldIndexable;
    /**
     * Boxed, so it stays null until set, unlike the boolean flags, which start false.
     */
    private Integer noteFieldEmbeddedLength;
    private FieldAction theField;

    FieldNote(FieldAction field){theField = field;}

    FieldAction getFieldAction(){return(theField);}

    boolean getNoteFieldTransient() {return(noteFieldTransient);}
    FieldNote setNoteFieldTransient(boolean b) {
	noteFieldTransient=b;
	return(this);
    }

    boolean getNoteFieldPersistent() {return(noteFieldPersistent);}
    FieldNote setNoteFieldPersistent(boolean b) {
	noteFieldPersistent=b;
	return(this);
    }

    boolean getNoteFieldIndexable() {return(noteFieldIndexable);}
    FieldNote setNoteFieldIndexable(boolean b) {
	noteFieldIndexable=b;
	return(this);
    }

    Integer getNoteFieldEmbeddedLength() {return(noteFieldEmbeddedLength);}
    /**
     * Accepts null, which puts the length back to unset.
     */
    FieldNote setNoteFieldEmbeddedLength(Integer i) {
	noteFieldEmbeddedLength=i;
	return(this);
    }
}
