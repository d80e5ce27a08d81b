package com.bradetec.mf.common.config.query;

import com.bradetec.mf.common.config.query.impl.Util;
import com.bradetec.mf.common.dirconfig.IDirElement;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
  * Clause determining the order in which the returned directory infos are ordered.
  */
@SuppressWarnings("serial")
public class OrderedBy implements Serializable
{
    private static final long serialVersionUID = 0L;

    /**
     * No null check here, so a null comparator is stored and returned by getComparator.
     */
    public OrderedBy(ElementComparator<IDirElement> comp) 
    {
        m_comparator = comp;
    }
    
    public ElementComparator<IDirElement> getComparator()
    {
        return m_comparator;
    }
    
    // serialization //////////////////////////////////////////////////////////

    private static final int SERIALIZATION_VERSION = 1;

    /**
     * The comparator is serialized with the map, so every implementation stored here must itself
     * be serializable.
     */
    private ElementComparator<IDirElement> m_comparator;

    // serialize the object
    private void writeObject(ObjectOutputStream s) throws IOException {
        // write the version
        s.writeInt(SERIALIZATION_VERSION);

        // fill in map
        final HashMap<String, Object> table = new HashMap<String, Object>(1,1f);
        // The key "comp" is the stream format; renaming it makes older streams read back a null
        // comparator.
        table.put("comp", m_comparator );

        // write the map out
        s.writeObject( table );
    }

    // read the object
    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        // read the version
        final int version = s.readInt();

        // is version ok?
        if (version != SERIALIZATION_VERSION) {
            // Only version 1 is accepted; there is no migration path for other versions.
            Util.throwSerialVersionMismatch( version, SERIALIZATION_VERSION );
        }

        // get table
        final HashMap<String, Object> table = (HashMap<String, Object>)s.readObject();

        // get data from table
        m_comparator = 
            (ElementComparator<IDirElement>)table.get("comp");
    }

}
