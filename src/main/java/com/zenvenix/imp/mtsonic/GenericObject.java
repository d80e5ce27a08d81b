package com.zenvenix.imp.mtsonic;

import com.zenvenix.imp.MutatingObjRef;
import com.zenvenix.imp.ObjectManager;

import java.io.IOException;

/**
 *  GenericObject represents Java objects of classes which are unknown at object store schema creation time which share
 *  three characteristics:
 *      1) they can be treated generically, rather than being special cased to their specific class
 *      2) they reference only representation; any object references are only in the
 *          hash-style data structure.
 *      3) they don't remember anything about the values in their representation: they are serialized wholesale
 */
public final class GenericObject extends com.zenvenix.imp.GenericObject
{
    GenericObject(ObjectManager om)
    {
        super(om);
    }

    /*
     * Restore the representation of this generic object from the server.
     */
    @Override
    public void fetch()
    {
        Server sv = (Server)objectManager.sv;
        try
        {
            // Fills rep in place with getLength() bytes read from this object's current location;
            // an I/O error goes to the server's failure handler instead of being thrown.
            sv.objectTable.readObject(objRef.getLocation(), rep, getLength());
        }
        catch (IOException e)
        {
            sv.IOFailure(e);
        }
    }

    /*
    * Writes the representation of this object to its location in the server
    */
    @Override
    protected void serverStore(int alignment)
    {
        Server sv = (Server)objectManager.sv;
        int AFTypeCode = objRef.getAFTypeCode();
        try
        {
            sv.objectTable.writeObject(objRef.getLocation(), AFTypeCode, rep, getLength(), alignment);
        }
        catch (IOException e)
        {
            sv.IOFailure(e);
        }
    }

    /*
    * Creates a full object for this ObjRef in the server
    */
    @Override
    protected void serverCreateFullObject(int alignment)
    {
        Server sv = (Server)objectManager.sv;
        int AFTypeCode = objRef.getAFTypeCode();
        try
        {
            // Space is allocated first, then the ObjRef is moved to the new location before
            // writing, so later fetch and store calls use that address.
            long location = sv.objectTable.allocateObject(getLength(), AFTypeCode, alignment);
            ((MutatingObjRef)objRef).setObjectId(objRef.getPlacement(), location);
            sv.objectTable.writeObject(location, AFTypeCode, rep, getLength(), alignment);
        }
        catch (IOException e)
        {
            sv.IOFailure(e);
        }
    }

    @Override
    public int serverStorageSize()
    {
        Server sv = (Server)objectManager.sv;
        int size = 0;
        try
        {
            // Stays 0 when the read fails and IOFailure returns.
            size = sv.objectTable.getObjectSize(objRef.getLocation());
        }
        catch (IOException e)
        {
            sv.IOFailure(e);
        }

        return size;
    }
}
