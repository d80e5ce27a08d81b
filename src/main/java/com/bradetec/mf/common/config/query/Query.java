package com.bradetec.mf.common.config.query;

import com.bradetec.mf.common.config.query.impl.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * Grouping of objects that define a Configuration Query:
 * SELECT, FROM, WHERE and an optional ordering.
 */
public final class Query implements Serializable {
	private static final long serialVersionUID = 0L;
	// identifier used internally for version control of the 
	// serialized form for this class 
	private static final int SERIALIZATION_VERSION = 3;

    private Select m_select;
    private From m_from;
    private Where m_where;
    private OrderedBy m_ordered;
    
	/**
	 * All parts start null; the setters fill them in, and any may be left unset.
	 */
	public Query() {  }

    @Override
    public String toString() {
        // Parts left null are omitted, so an empty query prints as "". The ordering is never
        // printed.
        String retval = "";
        if (m_select != null) {
            retval += "SELECT " + m_select;
        }
        if (m_from != null) {
            retval += "\nFROM " + m_from;
        }
        if (m_where != null) {
            retval += "\nWHERE " + m_where;
        }
        return retval;
    }

    /**
     * Chainable Setter for SELECT query elements
     * @param	select
     */
    public Query setSelect(Select select) {
	    // Returning this lets calls be chained, for example new Query().setSelect(s).setFrom(f).
	    m_select = select;
	    return this;
    }

    /**
     * Chainable Setter for FROM query elements
     * @param	from
     */
    public Query setFrom(From from) {
        m_from = from;
        return this;
    }
    
    /**
     * Chainable Setter for WHERE query elements
     * @param	where
     */
    public Query setWhere(Where where) {
        m_where = where;
        return this;
    }
    
    
    /**
     * Used to return the SELECT query elements.
     * @return Select
     */
    public Select getSelect() {
	    return m_select;
    }

    /**
     * Used to return the FROM query elements.
     * @return From
     */
    public From getFrom() {
        return m_from;
    }

    /**
     * Used to return the WHERE query elements.
     * @return Where
     */
    public Where getWhere() {
        return m_where;
    }
    
    /**
     * Set the comparator used to sort the query results.
     * @param	ordered
     */
    public void setOrderedBy( OrderedBy ordered) {
        // Not chainable, unlike the other setters, because it returns void.
        m_ordered = ordered;
    }
    
    /**
     * Get the comparator used to sort the query results.
     * @return the ordering, or null if none was set
     */
    public OrderedBy getOrderedBy() {
        return m_ordered;
    }    

    
    
	// Serialization methods: the stream holds the serialization version
	// number followed by a map of the member data.
	private void writeObject(ObjectOutputStream out)
		throws IOException {
		out.writeInt(SERIALIZATION_VERSION);
		// Null values are stored too, so unset parts come back as null after reading.
		HashMap map = new HashMap(4, 1);
    	map.put("s", m_select);
    	map.put("f", m_from);
    	map.put("w", m_where);
    	map.put("o", m_ordered);
    	out.writeObject(map);
	}

	private void readObject(ObjectInputStream in) 
		throws IOException, ClassNotFoundException {
		// get the serial version of the stream and compare with 
		// the version for this class to identify if there is a
		// mismatch
		int ssver = in.readInt();
		// The version is checked before the map is read; if it is not 3 the fields are never
		// assigned.
		if (ssver != SERIALIZATION_VERSION) {
			Util.throwSerialVersionMismatch(ssver, SERIALIZATION_VERSION);
		}
		HashMap map = (HashMap)in.readObject();
    	m_select = (Select)map.get("s");
    	m_from = (From)map.get("f");
    	m_where = (Where)map.get("w");
    	m_ordered = (OrderedBy)map.get("o");
	}


}
