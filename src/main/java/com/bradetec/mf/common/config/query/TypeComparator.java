package com.bradetec.mf.common.config.query;

import com.bradetec.mf.common.config.query.impl.Util;
import com.bradetec.mf.common.dirconfig.IDirElement;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

@SuppressWarnings("serial")
public class TypeComparator extends AbstractElementComparator
{
    /**
     * Format compatibility is governed by the written version, not by this UID.
     */
    private static final long serialVersionUID = 0L;

    public int compare(IDirElement el1, IDirElement el2) 
    {
        final String el1Type = el1.getIdentity().getType();
        final String el2Type = el2.getIdentity().getType();
        // Both identities must have non-null types, otherwise this throws NullPointerException;
        // order is that of String.compareTo, so it is case sensitive.
        return el1Type.compareTo(el2Type);
    }
    
    /**
     * Written as a version plus an empty map to keep the stream shape uniform with the other query
     * classes.
     */
    private static final int SERIALIZATION_VERSION = 1;


    // serialize the object
    private void writeObject(ObjectOutputStream s) throws IOException {
        // write the version
        s.writeInt(SERIALIZATION_VERSION);

        // fill in map
        final HashMap<String, Object> table = new HashMap<String, Object>();

        // write the map out
        s.writeObject( table );
    }

    // read the object
    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        // read the version
        final int version = s.readInt();

        // is version ok?
        if (version != SERIALIZATION_VERSION) {
            // Only version 1 is accepted; the empty map is still read to advance the stream.
            Util.throwSerialVersionMismatch( version, SERIALIZATION_VERSION );
        }

        // get table (holds no data, but must be consumed from the stream)
        @SuppressWarnings("unchecked")
        final HashMap<String, Object> table = (HashMap<String, Object>)s.readObject();
    }

}
