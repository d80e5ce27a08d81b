package com.bradetec.mf.common.config.query;

import com.bradetec.mf.common.config.query.impl.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
  * Clause determining the elements' attributes that should be included in the returned directory infos.
  */
@SuppressWarnings("serial")
public final class Select implements Serializable
{
    private static final long serialVersionUID = 0L;

    public String toString(){
        // An empty selection list gives an empty string; each attribute is prefixed with a newline
        // and a tab.
        String result = "";
        for (int i = 0; i < m_attributes.length; i++) {
            result += "\n\t" + m_attributes[i];
        }
        return result;
    }

    /**
     * The array is stored without copying, so later changes by the caller show through
     * getSelectionList.
     */
    public Select(AttributeName[] attributes) {
        // additional validation
        if (attributes == null) {
            throw new NullPointerException();
        }

        m_attributes = attributes;
    }

    public AttributeName[] getSelectionList() {
        return m_attributes;
    }

    // serialization //////////////////////////////////////////////////////////

    private static final int SERIALIZATION_VERSION = 3;

    AttributeName[] m_attributes;

    // serialize the object
    private void writeObject(ObjectOutputStream s) throws IOException {
        // write the version
        s.writeInt(SERIALIZATION_VERSION);

        // fill in map
        final HashMap<String, Object> table = new HashMap<String, Object>(1,1f);
        // The key "att" is the stream format; renaming it breaks reading of existing streams.
        table.put("att", m_attributes);

        // write the map out
        s.writeObject( table );
    }

    // read the object
    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        // read the version
        final int version = s.readInt();

        // is version ok?
        if (version != SERIALIZATION_VERSION) {
            // Only version 3 is accepted.
            Util.throwSerialVersionMismatch( version, SERIALIZATION_VERSION );
        }

        // get table
        @SuppressWarnings("unchecked")
        final HashMap<String, Object> table = (HashMap<String, Object>)s.readObject();

        // get data from table
        m_attributes = 
            (AttributeName[])table.get("att");
    }

}
