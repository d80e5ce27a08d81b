package com.bradetec.mf.common.dirconfig;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;

/**
 * Validation exception that wraps the exception thrown during validation.
 */
public class DirectoryServiceValidationException extends DirectoryServiceException
    implements Serializable {
    
    private static final long serialVersionUID = 0L;
    /**
     * Must equal the writer's value; readObject rejects any other number.
     */
    private static final int SERIALIZATION_VERSION = 3;
    /**
     * Stays null when the wrapped reason is not Serializable.
     */
    private Throwable m_validationThrowable;

    /** 
     * constructor.
     * @param msg prependend to the exception message
     * @param inReason exception to wrap
     */
    public DirectoryServiceValidationException(String msg, Throwable inReason) {
        // The reason's text is copied into the message; a null reason throws NullPointerException
        // here.
        super(msg + " validation failed: " + inReason.toString());
        // Only a serializable reason is kept, so this exception stays serializable.
        if(inReason instanceof Serializable) {    
            this.m_validationThrowable = inReason;
        }
    }

    /** 
     * return exception the Throwable that caused this exception.
     * @return the wrapped exception, or null if it was not serializable
     */
    public Throwable getValidationThrowable() {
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
        // A mismatched version is refused before the map is read.
        if(foundSerializationVersionID != SERIALIZATION_VERSION){
            throw new IOException("Serialization version mismatch. Serialized object version: " 
                + foundSerializationVersionID + " class version: " + SERIALIZATION_VERSION);
        }

        HashMap map = (HashMap)in.readObject();
        // Null when the reason was dropped because it was not serializable.
        this.m_validationThrowable = (Throwable)map.get("THROWABLE");
    }
}
