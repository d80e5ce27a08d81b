package com.bradetec.mtstorage.impl;

import java.io.IOException;

/**
 * the BTree remove action
 *
 */
final class BTreeRemoveAction extends BTreeKeyValuePairAbstractAction {
    
    /**
     * undo the remove
     *
     * @param storage 
     *
     * @exception IOException if something went wrong
     */
    public void undoAction(Storage storage) throws IOException {
        // When no change was made, there is nothing to put back.
        if (!m_noAction) {
            // Undoing a remove puts the removed key and value back in the same transaction.
            storage.getBTreeManager().put(new Long(m_transID), m_treeDbkey, m_key, m_value, null, false);
        }
    }
}
