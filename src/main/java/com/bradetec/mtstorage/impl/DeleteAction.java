package com.bradetec.mtstorage.impl;

import com.bradetec.mtstorage.IObjectInfo;

import java.io.IOException;

/**
 *	KeepAfterImage implementation fon Delete action.
 *
 */
final class DeleteAction implements IAction
{
	private long	   	m_dbkey;
	private byte        m_pageType;
				
	/**
	 * A null value here marks a blob-page delete; only the blob init leaves it null.
	 */
	private byte[]		m_deletedData;
	private long		m_dataLength;
	private int			m_classType;
	
	private long 		m_transID;

	private boolean		m_deleteByAsyncThread;
	
	/* implement IAction */


	/**
	 * @see com.bradetec.mtstorage.impl.IAction#getTransactionID()
	 */
	public long getTransactionID()
	{
		return m_transID;
	}
	
	
	/* implement IBeforeImageObject */

	/**
	 *	Copy the deleted object into the given array.
     *  
     *  @param destArray  Byte array that will contain the object.
     *  @param destOffset  The offset in the byte array from there to put the object.
     *  
     *  @return IObjectInfo  The object info
	 */
	public IObjectInfo getObject(byte[] destArray, int destOffset)
	{
		// The destination must have room for dataLength bytes from destOffset onward.
		System.arraycopy(m_deletedData, 0, destArray, destOffset, (int)m_dataLength);
		
		return new ObjectInfo(m_classType, (int)m_dataLength);
	}

	/**
	 *	get the object info.
     * 
     * @return IObjectInfo  The object info.
	 */
	public IObjectInfo getObjectInfo()
	{
		return new ObjectInfo(m_classType, (int)m_dataLength);
	}

	/**
	 * Get the dbkey of the object
     *
     * @return the dbkey of the object
     */
	long getDbkey()
	{
		return m_dbkey;
	}

	/**
	 * Get the page type.
     * 
     * @return  The page type.
     */
	long getPageType()
	{
		// A blob delete reports page type 1 instead of the stored page type.
		if(blobDeleteAction())
			return 1L;
		else
			return m_pageType;
	}
	
	/**
	 * Check if the BlobPage was completely deleted.
     * 
     * @return  Whether it is true The BlobPage was completely deleted, false otherwise.
     */
	boolean blobDeleteAction()
	{
		if(m_deletedData == null)
			return true;
		return false;
	}

	/**
	 * Get the deleted data
	 * 
	 * @return the m_deletedData.
	 */
	byte[] getDeletedData()
	{
		return m_deletedData;
	}

	/**
	 * Get the length of the data
	 * 
	 * @return the m_dataLength.
	 */
	long getDataLength()
	{
		return m_dataLength;
	}

	/**
	 * Get the m_classType.
     * 
     * @return the m_classType.
     */
	int getClassType()
	{
		return m_classType;
	}

	/**
     * Initialize the delete action.
     * 
     * @param transID  The Id of the current transaction.
     * @param dbkey  The dbkey 
     * @param pageType  The page type
     * @param classType  The type of the deleted class
     * @param deletedData  The data deleted
     * @param dataLength  The ;ength of the data deleted
     * @param deleteByAsyncThread  Wheater the delete is invoced by asynchronus thread.
     */
	void init(
			long			transID,
			long	   		dbkey, 
			byte        	pageType,
			int				classType,
			byte[]			deletedData,
			long 			dataLength,
			boolean			deleteByAsyncThread)
    {
		// The non-blob init rejects null data so that a null value keeps meaning a blob delete.
		if(deletedData == null)
			throw new Error("The deleted data buffer can be null only if it's a blob delete action.");
		
		m_transID = transID;
		m_dbkey = dbkey;
		m_pageType = pageType;
		m_classType = classType;
		m_deletedData = deletedData;
		m_dataLength = dataLength;
		m_deleteByAsyncThread = deleteByAsyncThread;
    }
	

    /**
     * Initialize the delete action for blob page.
     * 
     * @param transID  The Id of the current transaction.
     * @param dbkey  The dbkey 
     * @param deleteByAsyncThread  Wheater the blob page is deleted by the asynchronous thread.
     */
	void init(
			long			transID,
			long	   		dbkey,
			boolean			deleteByAsyncThread)
    {
		
		// Page type and class type are not reset here, so a reused instance keeps the values from
		// its earlier init.
		m_transID = transID;
		m_dbkey = dbkey;
		m_deletedData = null;
		m_dataLength = 0;
		m_deleteByAsyncThread = deleteByAsyncThread;
    }
	
	/**
	 * @return the string representation of the object
	 */
	public String toString()
	{
		return 
		this.getClass().getName() + ": " 
		+ m_dbkey 			+ " length: " 
		+ m_dataLength		+ " class type: " 
		+ m_classType;
	}


	/**
	 * @see com.bradetec.mtstorage.impl.IBeforeImageObject#undoAction(Storage)
     * 
     * @param storage  
     *            Storage engine
     *  
     * @throws IOException  Undo has failed.
     */
	public void undoAction(Storage storage) throws IOException
	{
		// Undo first allocates again at the same dbkey with the original type and length, and then
		// restores the bytes; update needs that allocation to exist.
		Long transKey = new Long(m_transID);
		
		storage.allocate(	
				transKey, 
				m_classType,  
				m_pageType, 
				(int)m_dataLength, 
				m_dbkey, 
				m_deleteByAsyncThread);
		storage.update(transKey, m_dbkey, m_deletedData, 0, (int)m_dataLength);
	}

	
}
