package com.bradetec.mf.common.dirconfig;

/**
 * exception some element already exists in path.
 */
public class ElementInPathException extends DirectoryServiceException { 
    /** the logical type of the requested element */
    private String m_logicalName;

    /** the storage type of the requested element */
    private String m_storageName;


    /**
     * constructor.
     * @param msg a message that indicates what failed.
     * @param logicalName a logical type
     * @param storageName a storage type
     */
    public ElementInPathException(String msg, String logicalName, String storageName) {
        
        // The logical and storage names let callers find the clashing element without parsing the
        // message.
        super(msg);
        this.m_logicalName = logicalName;
        this.m_storageName = storageName;
    }

    /**
     * @return the logical name of the element
     */
    
    public String getLogicalName() {
        return this.m_logicalName;
    }

    /**
     * @return the storage name of the element
     */
    
    public String getStorageName() {
        return this.m_storageName;
    }    
}
