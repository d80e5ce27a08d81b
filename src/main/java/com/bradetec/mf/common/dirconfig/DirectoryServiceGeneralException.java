package com.bradetec.mf.common.dirconfig;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;

/**
 * exception that specifies any occurence of an unexpected failure.
 */
public class DirectoryServiceGeneralException extends DirectoryServiceException 
    implements Serializable {

    private static final long serialVersionUID = 0L;
    /**
     * Must equal the writer's value; readObject rejects any other number.
     */
    private static final int SERIALIZATION_VERSION = 3;
    /**
     * May be null; it is serialized as is.
     */
    private HashMap m_map;
        
    /**
     * Constructor
     * @param msg explanation of what failure occured
     * @param map additional information about the failure
     */
    public DirectoryServiceGeneralException(String msg, HashMap map) {
        super(msg);
        // The map is kept by reference, so later changes by the caller are visible through getMap.
        this.m_map = map;
    }

    /**
     * Get the map.
     * @return map with additional information about the failure
     */
    public HashMap getMap() {
        return this.m_map;
    }
    
    /**
     * Support for custom serialization.
     * @param out output stream
     * @throws IOException IOException
     */
    private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
        // need it to support version validation;
        out.writeInt(SERIALIZATION_VERSION);
        // Only the map is written here; the message travels through Throwable's own fields.
        out.writeObject(this.m_map);
    }
    
    /**
     * Support for custom deserialization.
     * @param in input stream
     * @throws IOException IOException
     * @throws ClassNotFoundException ClassNotFoundException
     */
    private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
        // check the version
        int foundSerializationVersionID = in.readInt();
        // A stream from another class version is refused outright rather than partially read.
        if(foundSerializationVersionID != SERIALIZATION_VERSION){
            throw new IOException("Serialization version mismatch. Serialized object version: " 
                + foundSerializationVersionID + " class version: " + SERIALIZATION_VERSION);
        }

        // Every value in the map must be serializable, or writeObject fails on the sender's side.
        this.m_map = (HashMap)in.readObject();
    }
}
