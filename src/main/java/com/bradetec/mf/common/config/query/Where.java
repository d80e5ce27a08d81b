/*
 * Holds a query criterion as an array of boolean expressions joined by AND, kept as given and
 * handed back by getAndChain. It serializes as a version int followed by a one-entry map keyed ch.
 */
package com.bradetec.mf.common.config.query;

import com.bradetec.mf.common.config.query.impl.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
  * Clause specifying the query criteria (where clause).
  */
@SuppressWarnings("serial")
public final class Where implements Serializable
{
    private static final long serialVersionUID = 0L;

    /**
     * For a chain [a, b] the result is newline-tab a, then AND, then newline-tab b; an empty chain
     * yields the empty string.
     */
    public String toString(){
        String result = "";
        for (int i = 0; i < m_andChain.length; i++) {
            result += "\n\t" + m_andChain[i];
            // AND follows every element except the last.
            if(i+1 < m_andChain.length){
                result += " AND";
            }
        }
        return result;
    }

    public Where(BooleanExpression[] andChain) {
        // additional validation
        if (andChain == null) {
            throw new NullPointerException();
        }

        // The array is stored without copying, so later changes the caller makes to it show
        // through getAndChain and toString.
        m_andChain = andChain;
    }

    public BooleanExpression[] getAndChain() {
        return m_andChain;
    }

    // serialization //////////////////////////////////////////////////////////

    private static final int SERIALIZATION_VERSION = 3;

    BooleanExpression[] m_andChain;

    // serialize the object
    private void writeObject(ObjectOutputStream s) throws IOException {
        // write the version
        s.writeInt(SERIALIZATION_VERSION);

        // fill in map
        final HashMap<String, Object> table = new HashMap<String, Object>(1,1f);
        table.put("ch", m_andChain);

        // write the map out
        s.writeObject( table );
    }

    // read the object
    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        // read the version
        final int version = s.readInt();

        // is version ok?
        if (version != SERIALIZATION_VERSION) {
            // Any version other than 3 goes to Util.throwSerialVersionMismatch before the map is
            // read.
            Util.throwSerialVersionMismatch( version, SERIALIZATION_VERSION );
        }

        // get table
        @SuppressWarnings("unchecked")
        final HashMap<String, Object> table = (HashMap<String, Object>)s.readObject();

        // get data from table
        m_andChain = 
            (BooleanExpression[])table.get("ch");
    }

}
