package com.bradetec.mf.common.dirconfig;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;

/**
 * exception that specifies to user that an unexpected error occured 
 * within a trigger method invocation.
 */
public class DirectoryServiceTriggerException extends DirectoryServiceException
    implements Serializable {
    
    private static final long serialVersionUID = 0L;
    /**
     * Must equal the writer's value; readObject rejects any other number.
     */
    private static final int SERIALIZATION_VERSION = 3;
    /**
     * Stays null when the wrapped throwable is not Serializable, so the exception itself can still
     * be serialized.
     */
    private Throwable m_validationThrowable;

    /** 
     * constructor.
     * @param msg prependend to the exception message
     * @param inThrowable exception to wrap
     */
    public DirectoryServiceTriggerException(String msg, Throwable inThrowable) {
        // The cause's text is copied into the message, so its description survives even if the
        // object is dropped; a null cause throws NullPointerException here.
        super(msg + " trigger failed: " + inThrowable.toString());
        // The instanceof check keeps a non-serializable cause out of the field.
        if(inThrowable instanceof Serializable) {    
            this.m_validationThrowable = inThrowable;
        }
    }

    /** 
     * return exception the Throwable that caused this exception.
     * @return the wrapped exception, or null if it was not serializable
     */
    public Throwable getTriggerThrowable() {
        return this.m_validationThrowable;
    }
    /**
     * Support for custom serialization.
     * @param out output stream
     * @throws IOException IOException
     */
    private void writeObject(java.io.ObjectOutputStream out) throws IOException {
        // need it to support version validation;
        out.writeInt(SERIALIZATION_VERSION); // version  
        // The cause goes inside a map so an absent cause is simply a missing key.
        HashMap map = new HashMap();
        if( this.m_validationThrowable != null &&
            this.m_validationThrowable instanceof Serializable ) {    
            // The key "THROWABLE" must match the key that readObject looks up.
            map.put("THROWABLE", this.m_validationThrowable);
        }
        out.writeObject(map);
    }
    
    /**
     * Support for custom deserialization.
     * @param in input stream
     * @throws IOException IOException
     * @throws ClassNotFoundException ClassNotFoundException
     */
    private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
        // check the version
        int foundSerializationVersionID = in.readInt();
        if(foundSerializationVersionID != SERIALIZATION_VERSION){
            throw new IOException("Serialization version mismatch. Serialized object version: " 
                + foundSerializationVersionID + " class version: " + SERIALIZATION_VERSION);
        }

        // A map without the key leaves the field null, the same as a dropped cause.
        HashMap map = (HashMap)in.readObject();
        this.m_validationThrowable = (Throwable)map.get("THROWABLE");
    }
}
