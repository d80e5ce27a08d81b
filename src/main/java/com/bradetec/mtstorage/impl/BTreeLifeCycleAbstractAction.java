/*
 * Base class for undo actions tied to a B-tree's lifecycle. init records the unique-index flag,
 * the transaction ID and the tree dbkey, and getTransactionID and toString report them back.
 * Subclasses provide undoAction. Both before-image accessors throw, because these actions carry no
 * object image.
 */
package com.bradetec.mtstorage.impl;

import com.bradetec.mtstorage.IObjectInfo;

import java.io.IOException;

abstract class BTreeLifeCycleAbstractAction implements IAction {

    protected long m_treeDbkey;
    protected long m_transID;
    protected boolean m_uniqueIndex;

    //////////////////////////////////////////////////////////////
    //
    // Implementation of IAction
    //
    //////////////////////////////////////////////////////////////

    @Override
    public long getTransactionID() {
        return m_transID;
    }

    @Override
    public abstract void undoAction(Storage storage) throws IOException;

    @Override
    
    public IObjectInfo getObject(byte[] destination, int offset) {
        // Throws an Error rather than returning null, so any caller that asks this action for a
        // before image fails at once.
        throw new Error("There is no before image object");
    }

    @Override
    
    public IObjectInfo getObjectInfo() {
        throw new Error("There is no before image object");
    }


    //////////////////////////////////////////////////////////////
    //
    // Non public implementation
    //
    //////////////////////////////////////////////////////////////

    void init(boolean uniqueIndex, long transID, long treeDbkey) {
        m_uniqueIndex = uniqueIndex;
        m_transID = transID;
        m_treeDbkey = treeDbkey;
    }

    public String toString() {
        return this.getClass().getName() + ": tree dbk: " + m_treeDbkey;
    }
}
