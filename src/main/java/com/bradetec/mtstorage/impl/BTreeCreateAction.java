/*
 * Undoes a tree creation by deleting the tree with the recorded transaction ID and tree page
 * through the storage's BTreeManager.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;

final class BTreeCreateAction extends BTreeLifeCycleAbstractAction
{
    @Override
    public void undoAction(Storage storage) throws IOException
    {    
        BTreeManager btreeManager = (BTreeManager)storage.getBTreeManager();
        btreeManager.delete(new Long(m_transID), m_treeDbkey, null, false, true);

    }

}
