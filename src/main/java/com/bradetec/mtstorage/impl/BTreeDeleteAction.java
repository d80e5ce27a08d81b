/*
 * Undoes a tree deletion by recreating it under the same page number, uniqueness setting and
 * transaction through BTreeManager.createBTree.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;

final class BTreeDeleteAction extends BTreeLifeCycleAbstractAction
{
    @Override
    public void undoAction(Storage storage) throws IOException
    {    
        BTreeManager btreeManager = (BTreeManager)storage.getBTreeManager();
        btreeManager.createBTree(this.m_uniqueIndex, m_transID, m_treeDbkey);
    }
}
