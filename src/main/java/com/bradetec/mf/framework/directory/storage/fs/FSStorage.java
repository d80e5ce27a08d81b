package com.bradetec.mf.framework.directory.storage.fs;

import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.IIdentity;
import com.bradetec.mf.common.config.impl.DirIdentity;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.IDirIdentity;
import com.bradetec.mf.framework.directory.ILogger;
import com.bradetec.mf.framework.directory.storage.IStorage;
import com.bradetec.mf.framework.directory.storage.PackedDirUtil;
import com.bradetec.mf.framework.directory.storage.ParentDirDoesNotExistException;
import com.bradetec.mf.framework.directory.storage.StorageException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This is a persistent storage of MF configuration data that mediates between memory objects
 * and their file representations.
 * <p>
 * Note that these assumptions guided the implementation of FSStorage:
 * <ul>
 *   <li>Support only one domain.</li>
 *   <li>Multiple threads access the storage.</li>
 *   <li>Domain directory has fixed structure:
 *   	<ul>
 *         <li>Domain directory includes:
 *   	     <ul>
 *            <li>Sub-directory '<em>dataDirName</em>' - this is the root of the entity tree.</li>
 *            <li>File '<em>dataDirName</em>.tr' - transaction file</li>
 *         </ul>
 *         <li>Entity tree has a fixed structure
 *             <ul>
 *               <li>Root directory of the entity tree is '/', while '/' actually corresponds
 *                   to the file '<em>dataDirName</em>' in the physical storage.</li>
 *             </ul>
 *       </ul>
 *   </li>   
 * </ul>
 */
public class FSStorage implements IStorage {

	// domain directory
    private File m_domainDir = null;

    // Name of the directory that assumes the role of the root directory (i.e., '/')
    // of the entity tree.
    private File	m_dataDir = null;

    // Domain specific transaction manager
    private FSTransactionManager	m_trManager;

    private FileManager		m_fileManager;

    private Mapper m_mapper;

    private ILogger	m_logger;
    /**
     * Chunk size for blob copies and for the default getBlob read, so a single getBlob call
     * returns at most this many bytes.
     */
    private static int COPY_CHUNK_SIZE = 1000000;
    public static final String TR_FILE_POSTFIX = "tr";

    public FSStorage(String hostDirName, String domainName, boolean doSync) throws StorageException
    {
        init(hostDirName, domainName, "data", null, doSync, true);
    }
    
    public FSStorage(String hostDirName, String domainName, String dataDirName, boolean doSync) throws StorageException
    {
        init(hostDirName, domainName, dataDirName, null, doSync, true);
    }
    
    public FSStorage(String hostDirName, String domainName, String dataDirName,
            String password, boolean doSync) throws StorageException
    {
        init(hostDirName, domainName, dataDirName, password, doSync, true);
    }

    /**
     * With this constructor there is no transaction file in use. The transaction manager is given
     * a placeholder file name, and sync is off.
     */
    public FSStorage(String hostDirName, String domainName, String dataDirName) throws StorageException
    {
        init(hostDirName, domainName, dataDirName, null, false, false);
    }

    
    public void setLogger(ILogger logger)
    {
        m_logger = logger;
        if (m_fileManager != null)
        {
            m_fileManager.setLogger(logger);
        }
    }
    
    private void init(String hostDirName, String domainName, String dataDirName,
            String password, boolean doSync, boolean haveTrManager) throws StorageException
    {
        // make sure we have valid initialization values
        if (domainName == null || domainName.length() == 0)
        {
            throw new StorageException("A domain name is missing.");
        }
        if (hostDirName == null || hostDirName.length() == 0) 
        {
            throw new StorageException("A host directory name is missing.");
        }
        
        // make sure that the host directory exists
        File hostDir = new File(hostDirName);
        if (!hostDir.exists())
        {
            throw new StorageException("Directory '" + hostDirName + ", does not exist.");
        }

        // Initialization always starts without a logger. setLogger passes a later logger on to the
        // file manager.
        m_logger = null;
        
        // create the domain directory if needed
        m_domainDir = new File(hostDir, domainName);
        // Only the domain and data directories are created. The host directory must already exist.
        if (!m_domainDir.exists())
        {
            if(! m_domainDir.mkdir())
            {
                throw new StorageException("Cannot create the root directory '" + m_domainDir.getPath() + "'.");
            }
        }
        
        // check that it is writeable
        if (!m_domainDir.canWrite()) 
        {
            throw new StorageException("No write permission in directory '" + m_domainDir.getPath() + "'.");
        }

        // now get or create the data directory
        m_dataDir = new File(m_domainDir, dataDirName);
        if (!m_dataDir.exists()) 
        {
            if(! m_dataDir.mkdir())
            {
                throw new StorageException("Cannot create the data directory '" + m_dataDir.getPath() + "'.");
            }
        }
        
        // create mapper
        m_mapper = new Mapper();  

        // create a transaction manager
        File transactionsFile = null;
        
        if(haveTrManager)
        {         	
        	// The transaction file sits beside the data directory. Example: dataDirName "data"
        	// gives "<domain>/data.tr".
        	transactionsFile = new File(m_domainDir, dataDirName + "." + TR_FILE_POSTFIX);
        }
        else
        {
        	// Placeholder path handed to the transaction manager when transactions are disabled.
        	transactionsFile = new File(m_domainDir, "_TR_FILE_DOES_NOT_EXIST");
        }
        
        m_trManager = new FSTransactionManager(transactionsFile, m_dataDir, doSync);
        
        try 
        {        	
            // Any failure here, including a bad password, is rethrown as a StorageException that
            // keeps the original cause.
            m_fileManager = new FileManager(password, m_trManager);             
        } 
        catch (Exception e) 
        {
            throw new StorageException(e.getMessage(), e);
        }
    }
    
    public String getDomain() 
    {
        return m_domainDir.getName();
    }

    public synchronized IDirElement getElement(EntityName elementName) throws StorageException 
    {
        // convert element name to file
        File elementFile = fileForName(elementName, true, m_mapper);
        // check whether such element exists in the store
        if (elementFile.exists() && elementFile.isDirectory()==false)
        {
            return (IDirElement)m_fileManager.getElement(elementFile, elementName);
        }
        return null;
    }

    public synchronized IDirElement[] getElements(EntityName elementName) throws StorageException 
    {
        // convert element name to file
        File elementFile = fileForName(elementName, true, m_mapper);
        
        // check whether such element exists in the store
        if (elementFile.exists() && elementFile.isDirectory() == false)
        {
            return (IDirElement[])m_fileManager.getElements(elementFile);
        }
        // An empty array, never null, is returned when the file is absent.
        return new IDirElement[0];
    }

    public IDirElement[] getAllElements(EntityName dirName) throws StorageException
    {
       File[] kids = listKids(dirName);
       
       ArrayList elementObjects = new ArrayList();     
        
       for(int i = 0; i < kids.length; i++) 
       {
            if (kids[i].isFile()) 
            {
            	// Each file may be a packed file holding several elements, so all of its elements
            	// are flattened into the result. Subdirectories are skipped.
            	IDirElement[] elementsObj = (IDirElement[])m_fileManager.getElements(kids[i]);                
            	
            	for (int j=0; j<elementsObj.length; j++)
            	{
            	    elementObjects.add(elementsObj[j]);
            	}
            }
       }
       return (IDirElement[])elementObjects.toArray(new IDirElement[elementObjects.size()]);
    }

    public IElementIdentity[] listElements(EntityName dirName) throws StorageException 
    {
        // get list of kids _MF_
        File[] kids = listKids(dirName);
        // represent each kid with relevant ID
        ArrayList elementIds = new ArrayList();
        for(int i = 0; i < kids.length; i++) 
        {
            if (kids[i].isFile()) 
            {
            	Object[] ids = m_fileManager.getIds(kids[i]);
            	for (int j=0; j<ids.length; j++)
                {
                    elementIds.add(ids[j]);
                }
            }
        }
        return (IElementIdentity[])elementIds.toArray(new IElementIdentity[elementIds.size()]);
    }

    public IDirIdentity[] listDirectories(EntityName dirName) throws StorageException 
    {
        // get list of kids
        File[] kids = listKids(dirName);
        // represent each kid with relevant ID
        ArrayList dirIdObjects = new ArrayList();
        for(int i = 0; i < kids.length; i++) 
        {
            if (kids[i].isDirectory()) 
            {
                dirIdObjects.add(createDirID(dirName,kids[i].getName()));
            }
        }
        
        IDirIdentity[] dirIds = new IDirIdentity[dirIdObjects.size()]; 
        for (int i=0; i<dirIdObjects.size(); i++)
        {
            dirIds[i] = (IDirIdentity)dirIdObjects.get(i);
        }
        
        return dirIds;
    }

    public IIdentity[] listAll(EntityName dirName) throws StorageException 
    {
        // get list of kids
        File[] kids = listKids(dirName);
        // represent each kid with relevant ID
        ArrayList kidObjects = new ArrayList();
        for(int i = 0; i < kids.length; i++) 
        {
            // sub-directory
            if (kids[i].isDirectory()) 
            {
                kidObjects.add(createDirID(dirName,kids[i].getName()));
            }
            else if (kids[i].isFile())  
            {
                Object[] ids = m_fileManager.getIds(kids[i]);
            	for (int j=0; j<ids.length; j++)
                {
                    kidObjects.add(ids[j]);
                }
            }
            else 
            {
                // Entries that are neither files nor directories (for example, broken links) abort
                // the listing.
                throw new StorageException("Unknown file type for '" + kids[i].getName() +
                    "' in directory '" + dirName.getName() + "'.");
            }
        }
        
        return (IIdentity[]) kidObjects.toArray(new IIdentity[kidObjects.size()]);
    }

    /** 
     * Deletes an element from the MF directory service.
     * @return the identity of the element that was deleted or null if it was not found
     */
    public synchronized IElementIdentity deleteElement(EntityName elementName) throws StorageException
    {
        return deleteElement(elementName, false);
    }

    /** 
     * Deletes an element from the MF directory service.
     * @return the identity of the element that was deleted or null if it was not found
     * @param force enables removal of the element's file when the regular deletion fails.
     */
    public synchronized IElementIdentity deleteElement(EntityName elementName, boolean force) throws StorageException
    {
        // convert element name to file
        File elementFile = fileForName(elementName, true, m_mapper);
        
        // check whether such element exists in the store
        try
        {
            return m_fileManager.deleteElement(elementFile, elementName);
        }
        catch (StorageException e)
        {
            // When force is set and the regular deletion fails, the file is removed directly and
            // no identity is returned. For a packed file this removes every element it holds.
            if (force)
            {
                elementFile.delete();
                return null;
            }
            throw e;
        }
        
    }

    public synchronized IElementIdentity[] deleteElements(EntityName[] elementNames) throws StorageException
    {
        if (elementNames.length == 0)
        {
            return new IElementIdentity[0];
        }
            
        // group elements according to their files (i.e. _MF_s)
        HashMap groups = groupElementNames(elementNames);
        
        // Run over all groups and delete elements from file, one file at a time
        Iterator iterator = groups.keySet().iterator();
        ArrayList allDeletedElements = new ArrayList();
        
        while(iterator.hasNext())
        {
            File file = (File)iterator.next();
            ArrayList group = (ArrayList)groups.get(file);
            // The batch is deleted one physical file at a time. The order of files follows HashMap
            // iteration, so it is unspecified.
            IElementIdentity[] deletedIDs = m_fileManager.deleteElements(file, (EntityName[])group.toArray(new EntityName[group.size()]));
            for (int i=0; i<deletedIDs.length; i++)
            {
                allDeletedElements.add(deletedIDs[i]);
            }
        }

        IElementIdentity[] result = new IElementIdentity[allDeletedElements.size()];
        allDeletedElements.toArray(result);
        
        return result;
    }

    
    /**
     * Creates a directory with the given name.
     */
    public void createDirectory(EntityName dirName) throws StorageException 
    {
        createDirectory(dirName, false);
    }

    private void createDirectory(EntityName dirName, boolean createParent) throws StorageException 
    {
        createDirectory(m_dataDir, dirName, createParent, m_trManager);
    }

    public boolean directoryExists(EntityName dirName)
    {
        return directoryExists(m_dataDir, dirName);
    }

    /**
     * Note: this method will succeed only if the directory is empty 
     */
    public void deleteDirectory(EntityName dirName) throws StorageException
    {
        File dir = fileForName(dirName, true, null);
        if (! dir.exists())
        {
            return;
        }
        
        // The deletion is recorded in the transaction before the physical delete. It stays
        // recorded even when the delete then fails.
        m_trManager.deleteDirectory(dirName.getName());
        // File.delete fails on a non-empty directory. The children are listed afterwards only to
        // choose the error message.
        if(! dir.delete())
        {
            // get list of kids
            File[] kids = listKids(dirName);
            if (kids.length > 0)
            {
                throw new StorageException("'" + dirName.getName() + "' is not empty - cannot be deleted.");
            }
            else
            {
                throw new StorageException("Cannot delete directory '" + dirName.getName() + "'.");
            }
        }
    }

    public synchronized void setElement(EntityName elementName, IDirElement element) throws StorageException
    {
        setElement(elementName, element, false);
    }

    public synchronized void setElement(EntityName elementName, IDirElement element, boolean createPath) throws StorageException
    {
        File elementFile = null;
        try 
        {
            elementFile = fileForName(elementName, true, m_mapper);
        } 
        catch (StorageException pe) 
        {
            // Only a missing parent directory is recovered, and only when createPath is set. Every
            // other resolution failure propagates unchanged.
            if (!createPath || !(pe instanceof ParentDirDoesNotExistException)) 
            {
                throw pe;
            }
            // directory does not exist - must create it
            try 
            {
                // A ConfigException from building the parent name is treated as impossible and
                // raised as an Error, not as a StorageException.
                createDirectory(new EntityName(elementName.getParent()), true);
            } 
            catch (ConfigException e) 
            {
                throw new Error(e.toString(), e);
            }
            // resolve the file now that the parent exists
            elementFile = fileForName(elementName, false, m_mapper);
        }
        m_fileManager.setElement(elementFile, element);        
    }

    public synchronized void setElements(IDirElement[] elements, boolean createPath) throws StorageException
    {
        if (elements.length == 0)
        {
            return;
        }
        
        // make sure parent directory exists and get the parent name
        EntityName checkName = getEntity(elements[0].getIdentity().getName());
        EntityName dirName = getEntity(checkName.getParent());
        if (! directoryExists(dirName))
        {
            if (createPath)
            {
                createDirectory(dirName, true);
            }
            else
            {
                throw new StorageException(dirName + " doesn't exist.");
            }
        }
        
        // group elements according to their files (i.e. _MF_s)
        HashMap groups = groupElements(checkName, elements);
        
        // Run over all groups and create or set elements into file, one file at a time
        Iterator i = groups.keySet().iterator();
        
        while(i.hasNext())
        {
            File file = (File)i.next();
            ArrayList group = (ArrayList)groups.get(file);
            // Each packed file is written once with all of its elements, instead of once per
            // element.
            m_fileManager.setElements(file, (IDirElement[])group.toArray(new IDirElement[group.size()]));
        }
    }

    public void close() throws StorageException 
    {
        // let transaction manager to terminate its job
    	if(m_trManager != null)
    	{
    		m_trManager.close();
    	}
    }



    public void backup(String backupDir) 
    {
    }


    /**
     * Returns the file that corresponds to a given entity name, relative
     * to the data directory.
     * @param entityName is the complete external name of the file to be found
     * @param checkParent if true, the parent directory must exist
     * @param mapper maps packed elements to their files; null for a plain mapping
     * @throws StorageException if the parent directory does not exist
     */
    private File fileForName(EntityName entityName, boolean checkParent, Mapper mapper) 
        throws StorageException 
    {
        return fileForName(m_dataDir, entityName, checkParent, mapper);
    }

    private File[] listKids(EntityName dirName) throws StorageException
    {
        // Directories are resolved without the mapper. A missing or non-directory path is reported
        // as a StorageException instead of a null listing.
        File dirFile = fileForName(dirName, false, null);
        if (! dirFile.exists())
        {
            throw new StorageException("Directory '" + dirName.getName() + "' does not exist.");
        }            
        if (! dirFile.isDirectory())
        {
            throw new StorageException("'" + dirName.getName() + "' is not a directory.");
        }
            
        // get list of kids
        String[] kidNames = dirFile.list();
        File[] files = new File[kidNames.length];
        for(int i = 0; i < kidNames.length; i++) 
        {
            files[i] = new File(dirFile,kidNames[i]);
        }
        return files;
    }

    private IDirIdentity createDirID(EntityName parent, String name) throws
        StorageException 
    {
        String parentName = parent.getName();
        // There is no need to specify "/" for the root
        String prefix = (parentName.length()==1) ? parentName : parentName + "/";

        return new DirIdentity(prefix + name);
    }
  
    public void setBlob(EntityName blobName, byte[] blob)
        throws StorageException 
    {
        File elementFile = null;
        try 
        {
            elementFile = fileForName(blobName, true, null);
        } 
        catch (StorageException pe) 
        {
            if ( !(pe instanceof ParentDirDoesNotExistException)) 
            {
                throw pe;
            }
            // directory does not exist - must create it 
            try 
            {
                createDirectory(new EntityName(blobName.getParent()), true);
            } 
            catch (ConfigException e) 
            {
                throw new Error(e.toString(), e);
            }
            // resolve the file now that the parent exists
            elementFile = fileForName(blobName, false, null);
        }
        // The transaction manager records the overwrite as a delete when the file exists, or as a
        // new element otherwise, before the bytes are written. If the write fails, the transaction
        // record has already been made.
        if (elementFile.exists())
        {
            // record the deletion of the previous element before it is overwritten
            m_trManager.deleteElement(blobName);
        }
        else
        {
            m_trManager.newElement(blobName.getName());
        }
        
        try 
        {
	        FileOutputStream fileOut = new FileOutputStream(elementFile); 
	        fileOut.write(blob);
	        fileOut.close();
        }
        catch (IOException e)
        {
            throw new StorageException("Could not write binary attachment '" + blobName.getName() + "':" + e.toString(), e);
        }
    }

    
	public void appendBlob(EntityName entityName, byte[] blobBytes, int from) throws StorageException
	{
	    appendBlob(entityName,blobBytes,0,blobBytes.length,from);
	}

    public void appendBlob(EntityName entityName, byte[] blobBytes, int blobOff, int blobLen, int from)
        throws StorageException 
    {
       	try 
        {
            File blobFile = null;
            try 
            {
                blobFile = fileForName(entityName, true, null);
            } 
            catch (StorageException pe) 
            {
                if ( !(pe instanceof ParentDirDoesNotExistException)) 
                {
                    throw pe;
                }
                // directory does not exist - must create it 
                try 
                {
                    createDirectory(new EntityName(entityName.getParent()), true);
                } 
                catch (ConfigException e) 
                {
                    throw new Error(e.toString(), e);
                }
                // resolve the file now that the parent exists
                blobFile = fileForName(entityName, false, null);
            }

           // An append starting at 0 means a fresh write, so any existing blob is deleted and
           // recorded in the transaction first.
           if (from == 0 && blobFile.exists())
            {
               	deleteBlob(entityName);
            }
            
            // Appends are accepted only at the current end of the file. Any gap or overlap is
            // rejected.
            if (from != 0 && blobFile.length() != from) 
            {
                throw new Error("Cannot append to a blob in the middle of a file");
            }
            FileOutputStream blobStream = new FileOutputStream(blobFile.getAbsolutePath(), true);
            blobStream.write(blobBytes, blobOff, blobLen);
            blobStream.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new StorageException(e.toString(), e);
        }
    }

    public File blobToFile(EntityName blobName)
	{
        try {
            return fileForName(blobName, false, null);
        } catch (StorageException e) {
            // Resolution without checkParent has no failure path in fileForName, so any
            // StorageException here is raised as an Error.
            throw new Error(e.toString(), e);
        }
    }

    public long getBlobSize(EntityName blobName) throws StorageException
    {
        File blobFile = fileForName(blobName, false, null);
        // fileForName never returns null here, and a missing file reports length 0.
        if (blobFile != null)
            return blobFile.length();
        return 0;
    }
    
    public byte[] getBlob(EntityName blobName) throws StorageException
    {
        // Without an offset this returns at most COPY_CHUNK_SIZE bytes (1,000,000). Larger blobs
        // come back truncated and must be read in chunks.
        return getBlob(blobName, 0, COPY_CHUNK_SIZE); 
    }
    
    public byte[] getBlob(EntityName blobName, int offset, int length) throws StorageException
    {
        byte[] fileByteArray = null;
        try
        {
            File blobFile = blobToFile(blobName);
	        if (!blobFile.exists())
	        {
	            return null;
	        }
	        RandomAccessFile blobInputStream = new RandomAccessFile(blobFile, "r");
	        
	        // When the requested range reaches or passes the end, only the bytes left from offset
	        // are read. Example: a 2,500,000 byte file at offset 2,000,000 with length 1,000,000
	        // gives a 500,000 byte array. An offset beyond the end gives a negative size, and the
	        // exception is wrapped in a StorageException.
	        if(offset + length >= blobFile.length())
	            fileByteArray = new byte[(int) (blobFile.length() - offset)];
	        else
		        fileByteArray = new byte[length];
	            
	        blobInputStream.seek(offset);
		    if(fileByteArray.length != 0)
		        blobInputStream.read(fileByteArray, 0, fileByteArray.length);
	        blobInputStream.close();
        }
        catch (Exception e)
        {
            throw new StorageException(e.toString(), e);
        }
        return fileByteArray;
    }

    public void deleteBlob(EntityName blobName) throws StorageException
    {
        try
        {
        File blobFile = fileForName(blobName, true, null);
        m_trManager.deleteElement(blobName);
        // The file-system result is ignored, so a failed physical delete is still recorded in the
        // transaction.
        blobFile.delete();
        }
        catch(StorageException e)
        {
            throw new StorageException("Unable to delete blob '" +
                    blobName.getName() + "', blob may be in use - " + e.toString(), e);
        }
    }
    
    public void copyBlob(EntityName fromBlobName, EntityName toBlobName)
    	throws StorageException
    {
        File blobFile = blobToFile(fromBlobName);
        if (blobFile.exists()) {
            try {
                FileInputStream inS = new FileInputStream(blobFile);
                // available() is used as the file size here. The copy length depends on what it
                // reports for a local file.
                int available = inS.available();
                inS.close();
                int src = 0;
                // Full chunks are copied while more than one chunk remains. The final call copies
                // the remainder, which may be empty. Each append passes its source offset as
                // "from", so the first chunk (from 0) replaces any existing target blob, and every
                // later chunk must land exactly at the target's current length.
                while (src + COPY_CHUNK_SIZE < available) {
	                byte[] blobPiece = getBlob(fromBlobName, src, COPY_CHUNK_SIZE);
	                appendBlob(toBlobName, blobPiece, src);
	                src += COPY_CHUNK_SIZE;
                }
                byte[] blobPiece = getBlob(fromBlobName, src, COPY_CHUNK_SIZE);
                appendBlob(toBlobName, blobPiece, src);
            }
            catch(IOException ioEx) {
                throw new StorageException(ioEx.toString(), ioEx);
            }
        }
    }

    public void startTransaction() throws StorageException
    {
        m_trManager.startTransaction();
    }
    
    public void commitTransaction() throws StorageException
    {
        m_trManager.commit();
    }

    public void rollbackTransaction() throws StorageException
    {
        m_trManager.rollback();
    }

    public void closeFiles() throws StorageException
    {
        m_trManager.closeFiles();
    }

    public void openFiles() throws StorageException
    {
        m_trManager.openFiles();
    }
    
    /**
     * Returns the file that corresponds to a given entity name, relative
     * to the data directory.
     * @param dataDir is the physical directory that corresponds to the root of the entity tree
     * @param entityName is the complete external name of the file to be found
     * @param checkParent if true, the parent directory must exist
     * @param mapper maps packed elements to their files; null for a plain mapping
     * @throws StorageException if the parent directory does not exist
     */
    static File fileForName(File dataDir, EntityName entityName, boolean checkParent, Mapper mapper) 
        throws StorageException 
    {
        // checkParent verifies only that the parent exists, not the entity itself. A missing
        // parent raises ParentDirDoesNotExistException, which callers catch in order to create the
        // path.
        if (checkParent) 
        {
            File parentDir = null;
            try 
            {
                // The parent is always resolved without a mapper, because directories are never
                // packed.
                parentDir = fileForName(dataDir, new EntityName(entityName.getParent()), false, null);
            } 
            catch (ConfigException e) 
            {
                throw new Error(e.toString(), e);
            }
            if (! parentDir.exists()) 
            {
                throw new ParentDirDoesNotExistException("Directory '"
                    + parentDir.getName() + "' does not exist.");
            }            
        }
        
        // Strip the leading separator
        if (mapper == null)
        {
            // The entity name starts with '/', and substring(1) turns it into a path relative to
            // the data directory.
            return new File(dataDir, entityName.getName().substring(1));
        }
        else
        {
            return mapper.getFile(dataDir, entityName);
        }
    }
         
    static boolean directoryExists(File dataDir, EntityName dirName) 
    {
        File dir = null;
        try 
        {
            dir = fileForName(dataDir, dirName, false, null);
        } 
        catch (StorageException e) 
        {
            return false;
        }
        if (dir.exists()) 
        {
            return true;
        } 
        else 
        {
            return false;
        }
    }

    static void createDirectory(File dataDir, EntityName dirName, boolean createParent, FSTransactionManager trMngr) throws StorageException 
    {
        File newDir = null;
        try 
        {
            newDir = fileForName(dataDir, dirName, true, null);
        } 
        catch (StorageException e) 
        {
            if (!createParent) 
            {
                throw e;
            } 
            else 
            {
                try 
                {
                    // Missing ancestors are created recursively from the top down. The recursion
                    // stops at the first ancestor whose parent exists.
                    createDirectory(dataDir, new EntityName(dirName.getParent()), createParent, trMngr);
                } 
                catch (ConfigException ce) 
                {
                    throw new Error(ce.toString(), ce);
                }
                newDir = fileForName(dataDir, dirName, false, null);
            }
        }
        
        // A null transaction manager creates the directory without recording it.
        if (trMngr != null)
        {
            trMngr.newDirectory(dirName.getName());
        }
        
        if (newDir.mkdir()) 
        {
            return;
        } 
        else 
        {
            throw new StorageException("Cannot create directory '" + dirName.getName() + "'.");
        }
    }

    private EntityName getEntity(String name)
    {
        EntityName entity = null;
        try 
        {
            entity = new EntityName(name);
        } 
        catch (Exception e) 
        {
            // do nothing
        }

        return entity; 
    }

    private HashMap groupElements(EntityName checkName, IDirElement[] elements) throws StorageException
    {
        HashMap groups = new HashMap();
        String parentName = checkName.getParent();
        
        for(int i=0; i<elements.length; i++)
        {
            ArrayList list = null;
            EntityName name = getEntity(elements[i].getIdentity().getName());
            // make sure all elements are in the same directory
            if (! parentName.equals(name.getParent()))
            {
                throw new StorageException("All the elements must reside in the same directory.");
            }
            
            //group by file name
            File file = m_mapper.getFile(m_dataDir, name);
            if (groups.containsKey(file))
            {
                list = (ArrayList)groups.get(file);
            }
            else
            {
                list = new ArrayList();
                groups.put(file, list);
            }
  
            list.add(elements[i]);
        }
        
        return groups;
    }
    
    
    private HashMap groupElementNames(EntityName[] names) throws StorageException
    {
        if (names.length == 0)
        {
            return new HashMap();
        }
        
        EntityName checkName = names[0];
        
        HashMap groups = new HashMap();
        String parentName = checkName.getParent();
        
        for(int i=0; i<names.length; i++)
        {
            ArrayList list = null;
            // make sure all elements are in the same directory
            if (! parentName.equals(names[i].getParent()))
            {
                throw new StorageException("All the elements must reside in the same directory.");
            }
            
            //group by file name
            File file = m_mapper.getFile(m_dataDir, names[i]);
            if (groups.containsKey(file))
            {
                list = (ArrayList)groups.get(file);
            }
            else
            {
                list = new ArrayList();
                groups.put(file, list);
            }
  
            list.add(names[i]);
        }
        
        return groups;
    }
    /**
     * Translates entity names to physical files. Many packed elements can map to the same file,
     * which is why callers group elements by the File this returns.
     */
    private class Mapper
    {
        /**
         * Number of packed files per packed directory. It is the modulus in hashFunction, so file
         * names range from _MF0 to _MF63.
         */
        private int	m_index = 64;
        Mapper()
        {
            
        }
        File getFile(File dataDir, EntityName entityName)
        {
            // Elements under a packed directory share one of m_index files named by a hash of
            // their base name. All other entities map one to one onto a path under the data
            // directory.
            if(PackedDirUtil.underPackedDir(entityName))
            {
                String path = entityName.getParentEntity().createChild(hashFunction(entityName.getBaseName())).getName();
                // The leading '/' of the entity name is dropped so the path resolves relative to
                // dataDir and is not treated as absolute.
                return new File(dataDir, path.substring(1));
            }
            else
            {
                return new File(dataDir, entityName.getName().substring(1));
            }
        }
        // maps an element name to the name of one of m_index packed files
        private String hashFunction(String elementName)
        {
            final int SHIFT = 256;
            
            // calculate hash
            int fileIndex = elementName.hashCode();
            // Integer.MIN_VALUE stays negative after negation. The following division and masking
            // still yield a byte, and the % can then be negative only through that one value,
            // which leaves an index below zero in that case.
            if (fileIndex < 0)
            {
                fileIndex = fileIndex * -1;
            }
            int hash = fileIndex;
           
            int shifted1 = hash / SHIFT;
            int shifted2 = shifted1 / SHIFT;
            int shifted3 = shifted2 / SHIFT;

            // Folds the four low bytes of the non-negative hash with XOR into one byte (0..255),
            // then takes it modulo m_index. Example: hash 0x01020304 gives 0x04^0x03^0x02^0x01 =
            // 4, and 4 % 64 = 4, so the file is "_MF4". Changing m_index or this formula moves
            // existing packed elements to different files, so elements already on disk would no
            // longer be found.
            fileIndex = ((hash & 0xff) ^ (shifted1 & 0xff) ^ (shifted2 & 0xff) ^ (shifted3 & 0xff)) % m_index;
            return "_MF" + new Integer(fileIndex).toString();
        }
    }
    public void closeTransactionManager()
    {
    }
    public String[] collectionToStringArray(String collectionName) throws StorageException
    {
        throw new StorageException("Not Implemented");
    }
    public void removeFromCollection(String collectionName, String item) throws StorageException
    {
        throw new StorageException("Not Implemented");
    }
    public void removeFromCollection(String collectionName, String[] items) throws StorageException
    {
        throw new StorageException("Not Implemented");
    }
    public void addToCollection(String collectionName, String item) throws StorageException
    {
        throw new StorageException("Not Implemented");
    }
    public void createCollectionIfNotCreated(String collectionName) throws StorageException
    {
        throw new StorageException("Not Implemented");
    }
}
