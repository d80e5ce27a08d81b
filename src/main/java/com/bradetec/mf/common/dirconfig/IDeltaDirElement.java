package com.bradetec.mf.common.dirconfig;

import com.bradetec.mf.common.config.IDeltaElement;

/**
 * The changes made to a directory service element (IDirElement.doneUpdate), sent back to the
 * service to update the stored element.
 */
public interface IDeltaDirElement extends IDeltaElement {
}
