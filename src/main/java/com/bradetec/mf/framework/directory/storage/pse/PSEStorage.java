package com.bradetec.mf.framework.directory.storage.pse;

import com.zenvenix.Database;
import com.zenvenix.DatabaseNotFoundException;
import com.zenvenix.DatabaseRootNotFoundException;
import com.zenvenix.ObjectStore;
import com.zenvenix.Session;
import com.zenvenix.Transaction;
import com.zenvenix.util.OSTreeSet;
import com.zenvenix.util.query.Query;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.IIdentity;
import com.bradetec.mf.common.config.impl.Blob;
import com.bradetec.mf.common.config.impl.DirIdentity;
import com.bradetec.mf.common.config.impl.Element;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.IDirIdentity;
import com.bradetec.mf.framework.directory.ILogger;
import com.bradetec.mf.framework.directory.storage.IStorage;
import com.bradetec.mf.framework.directory.storage.ParentDirDoesNotExistException;
import com.bradetec.mf.framework.directory.storage.StorageException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class PSEStorage implements IStorage{

	Database 		m_store;
	Session 		m_session;
	String			m_domain;
	OSTreeSet		m_data;
	OSTreeSet		m_directories;
	String			m_domainDir;
	String			m_tempDir;
	String          m_password = null;
	String			m_dbPath = null; 
	ILogger			m_logger;

	// initialized and used lazily only if a user of PSEStorage 
	// requests to create collections 
	HashMap m_collections;
	
	Transaction m_transaction = null;

	// whether the underlying database is shared with another PSEStorage 
	boolean			 		 m_sharedDB = false;
	boolean					 m_startsUpdateTransactions = false;
	
	public  static String 	 DB_EXTENSION = ".odb";
		
	String DB_DATA_ROOT_NAME = "data";
	String DB_DIRECTORIES_ROOT_NAME = "directories";
	String DB_ELEMENT_NAME_ATTRIBUTE = "getElementName()";
	String DB_PARENT_DIRECTORY_ATTRIBUTE = "getParentDirectory()";
	String DB_DIRECTORY_NAME_ATTRIBUTE = "getDirectoryName()";
	String DB_GET_PARENT_DIR_NAME_ATTRIBUTE = "getParentDirectoryName()";
	String DB_GROUP_ELEMENT_NAME = "getGroupName()";
	Class  DB_ELEMENT_CLASS = DSElement.class;
	Class  DB_DIRECTORY_CLASS = DSDirectory.class;
	String DB_COLLECTION_NAME_ATTRIBUTE = "getName()";
	Class  DB_COLLECTION_CLASS = CollectionElement.class;


	private static int 		 COPY_CHUNK_SIZE = 1000000;
	private static String 	 TEMPFILES_DIR_NAME = "tempFiles";
	private static boolean 	 DEBUG = false; 
	private static boolean 	 DEBUG_TRANSACTION = false; 

	private static boolean   DSDUMP = Boolean.getBoolean("DSDUMP");
	/**
	 * Static, so corrupt entries from every PSEStorage instance in the JVM collect here.
	 */
	private static HashMap   m_corruptIds = new HashMap();
	
	static{
		String debug = System.getProperty("PSE_DEBUG","false");
		DEBUG = new Boolean(debug).booleanValue();
	
		debug = System.getProperty("PSE_DEBUG_TRANSACTION","false");
		// DEBUG implies DEBUG_TRANSACTION.
		DEBUG_TRANSACTION = DEBUG || new Boolean(debug).booleanValue();
	}


	//dumps the database before and after creating and deleting directories
	private static void testDBCleanupDirs(PSEStorage store) throws Exception{		
		store.showDB("EmptyDB.txt");
		store.startTransaction();
		store.createDirectory(new EntityName("/firstLevel"));
		store.createDirectory(new EntityName("/firstLevel/secondLevel"));

		store.commitTransaction();
		store.showDB("DBWithDirs.txt");


		store.startTransaction();
		store.deleteDirectory(new EntityName("/firstLevel/secondLevel"));
		store.deleteDirectory(new EntityName("/firstLevel"));
		store.commitTransaction();
		store.showDB("DBAfterDeleteDirectories.txt");	
	}
	private static void testDBCleanupElements(PSEStorage store) throws Exception{
				
		store.showDB("EmptyDB.txt");

		store.startTransaction();

		IDirElement el = ElementFactory.createElement("/Element1","TYPE","1");
		IAttributeSet topSet = el.getAttributes();
		topSet.setStringAttribute("StringAttribute", "StringValue");
		store.setElement(new EntityName("/Element1"), el);

		store.commitTransaction();
		store.showDB("DBWithElement.txt");

		store.startTransaction();
		byte[] blobPiece = new byte[ 1000000];
		for(int i = 0; i < 1000000; i++)
			blobPiece[i] = (byte)'A';

		for (int i = 0; i < 10; i++)
			store.appendBlob(new EntityName("/Element1"), blobPiece.clone(), i*1000000);
		store.commitTransaction();
		
		store.showDB("DBWithElementAndBlob.txt");
		
		store.startTransaction();
		System.out.println("Blob size == " + store.getBlobSize(new EntityName("/Element1")));
		store.deleteBlob(new EntityName("/Element1"));
		store.commitTransaction();
		store.showDB("DBAfterDeleteBlob.txt");
		
		
		store.startTransaction();
		store.deleteElement(new EntityName("/Element1"));
		store.commitTransaction();
		store.showDB("DBAfterDeletedElements.txt");	
	}
	private void showDB(String fileName) throws IOException{

		beginOSTransaction("showDB", 6);
		// The dump file path uses a backslash separator.
		PrintStream dbPrintStream = new PrintStream(new FileOutputStream(m_dbPath + "\\" + fileName));
		m_store.show(dbPrintStream, true, true);
		dbPrintStream.close();

	}

	//this is the main test for basic elements
	//getElement, setElement, deleteElement, getElements, setElements, createDirectory, directoryExists, listAll 
	private static void basicElementTest(PSEStorage store) throws Exception{ 
		//***** ELEMENT TEST *****
		//******************************************************************
		//SETTING ELEMENTS AND GETTING THEM (PREREQUISITE TO ALL OTHER TESTS)
		//******************************************************************


		// need to create some directories before we can begin
		store.startTransaction();
		store.createDirectory(new EntityName("/a"));	//should succeed
		store.createDirectory(new EntityName("/a/b")); 
		store.commitTransaction();
		//test singleton get 
		EntityName el1Name = new EntityName("/a/b/c");
		IDirElement fromStore = store.getElement(el1Name);	//should return null 
		if(fromStore == null)
			System.out.println("Negative getElement test worked");
		else
			System.out.println("*****Negative getElement test did not work");							

		IDirElement el1 = ElementFactory.createElement("/a/b/c", "MF_CONTAINER", "3.0");	//should succeed
		store.startTransaction();
		store.setElement(el1Name, el1, true);		//should succeed and create directory /a/b if it did not already exist
		store.commitTransaction();
		el1 = store.getElement(el1Name);

		if(el1 != null){
			System.out.println("Element came back from PSEStorage correctly, element name == " + el1.getIdentity().getName());
		}
		else
			System.out.println("******New element could not be retrieved from store!!!");

		if(store.directoryExists(new EntityName("/a"))){
			System.out.println("Directory /a exists");
		}else{
			System.out.println("***** Directory /a not found!!!");
		}
		IDirElement[] grouped = store.getElements(el1Name);
		if(grouped.length == 1)
			System.out.println("getElements returned 1 element");
		else
			System.out.println("*****getElements did not return the right number of elements!!");


		//******************************************************************
		//SETTING ELEMENTS AND GETTING THEM (a FEW EDGE CASES)
		//******************************************************************


		//serious edge cases
		store.startTransaction(); 
		store.createDirectory(new EntityName("/a/b/_MFUsers"));	//create another directory for users (another group as well) 
		IDirElement el2 =ElementFactory.createElement("/a/b/_MFUsers/testuser", "MF_CONTAINER", "3.0");
		IDirElement el3 = ElementFactory.createElement("/a/b/_MFUsers/testuser2", "MF_CONTAINER", "3.0");
		store.setElements(new IDirElement[]{el2, el3}, false);	
		store.commitTransaction();
		grouped = store.getElements(new EntityName(el2.getIdentity().getName()));
		grouped = store.getElements(new EntityName(el3.getIdentity().getName()) );
		
		//listAll test
		IIdentity[] allIds = store.listAll(new EntityName("/a/b")); 
		System.out.println("Printing listAll(\"/a/b\")");
		for(int i = 0; i < allIds.length; i++){
			System.out.print(allIds[i].getName() + " ");
		}
		System.out.println();

		//***********************************************************************
		//*****************END SETTING ELEMENTS AND GETTING THEM*****************
		//***********************************************************************


		//******************************************************************
		//DELETING ELEMENTS
		//******************************************************************


		//test deleting elements
		store.startTransaction(); 
		store.deleteElement(el1Name);
		store.commitTransaction(); 
		if(store.getElement(el1Name) == null)
			System.out.println("Element was deleted correctly");
		else
			System.out.println("******Element was not deleted correctly!!!");
		//*********************************************************************
		//****************END DELETING ELEMENTS********************************
		//*********************************************************************
	}

	//this is the main test for blob shuffling 
	private static void blobTest(PSEStorage store) throws Exception{

		//******************************************************************
		//SETTING BLOBS AND GETTING THEM
		//******************************************************************
		
		//make a directory to put some blobs in 
		store.startTransaction();
		store.createDirectory(new EntityName("/a/blobs"));	//should succeed
		
		//test small blobs
		byte[] smallBlob = new String("A small blob").getBytes();
		for(int i = 0; i < smallBlob.length; i++){
			System.out.print(smallBlob[i] + " ");
		}
		System.out.println();

		EntityName blobName = new EntityName("/a/blobs/blob1");
		store.appendBlob(blobName, smallBlob, 0);
		store.commitTransaction();
		byte[] smallBlobAgain = store.getBlob(blobName);
		for(int i = 0; i < smallBlobAgain.length; i++){
			System.out.print(smallBlobAgain[i] + " ");
		}
		System.out.println();		
		if((new String(smallBlobAgain)).equals("A small blob")){
			System.out.println("Small blob worked correctly");
		}else
			System.out.println("********* Small blob failed: " + new String(smallBlob));

		//************************************************
		// LARGE BLOB TESTS
		//************************************************

		//test large blobs
		FileInputStream fileStream = new FileInputStream("C:\\mgmttest_sandbox\\sonic\\Archives\\MF\\3.0\\MFcontainer.car");
		int fileSize = fileStream.available();

		
		boolean done = false;
		blobName = new EntityName("/a/blobs/MFcontainer.car");

		for(int blobIndex = 0; !done; blobIndex++){

			byte[] blobChunk;
			if(fileStream.available() >= COPY_CHUNK_SIZE)
				blobChunk = new byte[COPY_CHUNK_SIZE];
			else{
				blobChunk = new byte[fileStream.available()];
				done = true;
			}
			fileStream.read(blobChunk);

			store.startTransaction();
			store.appendBlob(blobName, blobChunk,  blobIndex*COPY_CHUNK_SIZE);
			store.commitTransaction();

		}

		byte[] blobChunk = store.getBlob(blobName, COPY_CHUNK_SIZE, COPY_CHUNK_SIZE);
		if(blobChunk.length != COPY_CHUNK_SIZE)
			System.out.println("********* Chunk size of large blob is not correct " + blobChunk.length);
		else
			System.out.println("Was able to get chunk of large blob");

		File turnToFile = store.blobToFile(blobName); 
		if(turnToFile.length() !=  fileSize)
			System.out.println("******** blobToFile did not return the same size " + turnToFile.length() + " vs " + fileSize);
		else
			System.out.println("blobToFile returned a good file");

		//test copying a blob
		EntityName newBlobName = new EntityName("/a/blobs/copiedBlob");
		store.startTransaction();
		store.copyBlob(blobName, newBlobName);
		store.commitTransaction();

		if(store.getBlobSize(blobName) == store.getBlobSize(newBlobName))
			System.out.println("Copying blob worked");
		else
			System.out.println("****** copied blob is not the same size: copied == " + store.getBlobSize(newBlobName) + " original == " + store.getBlobSize(blobName));

		//test copying a blob to a blob with the same name 
		
		store.startTransaction();
		store.copyBlob(blobName, newBlobName);
		store.commitTransaction();

		if(store.getBlobSize(blobName) == store.getBlobSize(newBlobName))
			System.out.println("Copying blob the second time worked");
		else
			System.out.println("****** copied blob the second time is not the same size: copied == " + store.getBlobSize(newBlobName) + " original == " + store.getBlobSize(blobName));

		//************************************************
		// END LARGE BLOB TESTS
		//************************************************

		//*******************************************************************
		//***********************TESTING BLOB EDGE CASES*********************
		//*******************************************************************

		//test deleting blobs
		store.startTransaction();
		store.deleteBlob(newBlobName);
		store.commitTransaction();
		
		if(store.getBlob(newBlobName) == null)
			System.out.println("Blob was deleted correctly");
		else
			System.out.println("****** Was able to get a blob that I just deleted!");
		
		
	
		//*********************************************************************
		//***************END TESTING BLOB EDGE CASES***************************
		//*********************************************************************
	}


	//a simple test of two storages working on one database 
	static void twoStoresOneDBTest(PSEStorage store1, PSEStorage store2) throws Exception{

		store1.startTransaction();
		store2.createDirectory(new EntityName("/_MFSystem"));
		store2.createDirectory(new EntityName("/_MFSystem/stuff"));
		store2.setElement(new EntityName("/_MFSystem/system_element"), ElementFactory.createElement("/_MFSystem/system_element", "MF_CONTAINER", "3.0"));
		store1.commitTransaction();
		
		System.out.println("Done with twoStoresOneDBTest");
	}

	
	/**
	 * Opens the same database file as existingStorage in a new session of its own. The roots must
	 * already exist, since a missing database throws instead of being created.
	 */
	public PSEStorage(PSEStorage existingStorage) throws StorageException {
		// open the database of the existing storage without read locks, 
		// as the other constructor does

		m_password = existingStorage.m_password;
		m_domainDir = existingStorage.m_domainDir;
		m_tempDir = existingStorage.m_tempDir;
		m_domain = existingStorage.m_domain;
		m_dbPath = existingStorage.m_dbPath;

		HashMap params = new HashMap();
		params.put("NO_READ_LOCK", Boolean.TRUE);

		// use a new session of its own for this storage 
		setSession();	
		joinSession();	
		
		try{
			m_store = Database.open(m_dbPath, 7, params);
			if(DEBUG)
			System.out.println("PSEStorage opened database with path " + m_dbPath + " in session " + m_session);
			beginOSTransaction("PSEStorage", 7);
			m_data = (OSTreeSet)m_store.getRoot(DB_DATA_ROOT_NAME);	
			m_directories = (OSTreeSet)m_store.getRoot(DB_DIRECTORIES_ROOT_NAME);
			// Only this constructor marks the database as shared and makes update methods begin
			// and commit their own transactions.
			m_sharedDB = true;
			m_startsUpdateTransactions = true; 
		}catch(DatabaseNotFoundException ex){
			throw new StorageException("PSEStorage unable to open database in separate session " + ex.toString(), ex);
		}
		commitOSTransaction("PSEStorage", 7, 2);
	}



	/**
	 * Constructor 
	 * Opens the database for the given domain, creating it with its root directory if it 
	 * does not exist yet, and clears the temporary file directory. 
	 * @throws StorageException if the storage cannot be opened or created
	 */ 
	public PSEStorage(String hostDirName, String domainName, String dataDirName, String password, HashMap properties) throws StorageException{
	
		m_password = password;
		File dbDir = new File(hostDirName, domainName);
		File dbPath = new File(dbDir, dataDirName + DB_EXTENSION);	

		try{
			// Canonical paths are stored so the database path and temp directory stay fixed
			// regardless of the working directory.
			m_domainDir = dbDir.getCanonicalPath();
			m_dbPath = dbPath.getCanonicalPath();

			File tempDir = new File(m_domainDir, TEMPFILES_DIR_NAME);
			if(!tempDir.exists()){
				boolean madeTempDir = tempDir.mkdir();
				if(!madeTempDir) throw new StorageException("PSEStorage is unable to create the temporary file directory");
			}
			m_tempDir = tempDir.getCanonicalPath();
		
			//use a new session of its own for this storage 
			setSession();
			joinSession();

			HashMap params;
			if (properties != null) {
				// copy, so as not to modify the properties object passed in
				params = new HashMap(properties);
			} else {
				params = new HashMap();
			}
			// Both constructors open the database with NO_READ_LOCK. The caller's map is copied
			// first so it is not changed.
			params.put("NO_READ_LOCK", Boolean.TRUE);
			
			try{
				m_domain = domainName; 
				if(DEBUG) System.out.println("PSEStorage trying to open database with path " + m_dbPath + " in session " + m_session);	
				m_store = Database.open(m_dbPath, 7, params);
				if(DEBUG) System.out.println("PSEStorage opened database with path " + dbPath.getCanonicalPath() + " in session " + m_session);	
				beginOSTransaction("PSEStorage", 7);
				m_data = (OSTreeSet)m_store.getRoot(DB_DATA_ROOT_NAME);	
				m_directories = (OSTreeSet)m_store.getRoot(DB_DIRECTORIES_ROOT_NAME);	
					
			}catch(DatabaseNotFoundException ex){

				// the database does not exist yet, create it with its roots and indexes 
				m_store = Database.create(m_dbPath, 128, params);
				if(DEBUG) System.out.println("PSEStorage created DB with path " + dbPath.getCanonicalPath() + " in session " + m_session);	
				beginOSTransaction("PSEStorage", 7);
			
				m_store.createRoot(DB_DATA_ROOT_NAME, m_data = new OSTreeSet(m_store, DB_ELEMENT_CLASS, DB_ELEMENT_NAME_ATTRIBUTE));
				m_store.createRoot(DB_DIRECTORIES_ROOT_NAME, m_directories = new OSTreeSet(m_store, DB_DIRECTORY_CLASS, DB_DIRECTORY_NAME_ATTRIBUTE));
				// The root has no parent entry, so it cannot go through createDirectoryInternal.
				// Every later directory depends on "/" existing.
				m_directories.add(new DSDirectory("/"));	//manually create the root directory
				// These secondary indexes back the queries on parent directory, group name and
				// parent directory name used when listing.
				m_data.addIndex(DSElement.class, DB_PARENT_DIRECTORY_ATTRIBUTE);
				m_data.addIndex(DSElement.class, DB_GROUP_ELEMENT_NAME);
				m_directories.addIndex(DSDirectory.class, DB_GET_PARENT_DIR_NAME_ATTRIBUTE);
			}	
			// The temp files are cleared on every open. This is safe to do because they are
			// rebuilt from blobs on demand by blobToFile.
			cleanTempDir();
			commitOSTransaction("PSEStorage", 7, 2);

		}catch(IOException ioEx){
			throw new StorageException("Unable to open database " + dbPath, ioEx);
		}
	}

	/**
	 * Files that cannot be deleted are reported only when a logger is set, and never stop the
	 * open.
	 */
	private void cleanTempDir(){
		File tempDir = new File(m_tempDir);
		if(tempDir.exists()){
			File[] tempFiles = tempDir.listFiles();
			for(int i = 0; i < tempFiles.length; i++){
				boolean deleted = tempFiles[i].delete();
				if(!deleted && m_logger != null)
					m_logger.logMessage("PSEStorage unable to remove temporary file " + tempFiles[i].getName(), 2);
			}
		}
		
	}


	private void writeSchemas() throws StorageException{
		try{
			//store and remove placeholder objects as a workaround for the schema string problem 
			beginOSTransaction("writeSchemas",7);
			m_directories.add(new DSDirectory("/workaround"));
			DSElement el = new DSElement("/workaround/writeSchemas",null, null);
			DSBlob header = new DSBlob(); 				
			DSBlobChunk chunk = new DSBlobChunk((new String("bytes for the blob")).getBytes());
			header.addChunk(chunk);
			m_data.add(el);
			commitOSTransaction("writeSchemas", 7, 2);

			beginOSTransaction("writeSchemas",7);

			m_directories.remove(m_directories.getFromPrimaryIndex("/workaround"));
			m_data.remove(m_data.getFromPrimaryIndex("/workaround/writeSchemas"));
			commitOSTransaction("writeSchemas", 7, 2);
		}catch(StorageException e){ //catch storage exceptions and let them go through 
			throw e;
		}catch(Exception e2){ //all others are bad 
			throw new StorageException("PSEStorage unable to workaround schema string problem, see cause",e2); 
		}
	}
	/** 
	 * 
	 * @return - the domain of the storage 
	 */
	public String getDomain(){
		return m_domain;
	}


	/**
	 * Gets the element with the given name.
	 * @param elementName name of the element whose value will be returned
	 * @return the element with the given name or null if it does not exist
	 */
	public IDirElement getElement(EntityName elementName) throws StorageException {
		joinSession();
		if (DEBUG) System.out.println("PSEStorage.getElement " + elementName.getName());
		beginOSTransaction("getElement",6);
		DSElement el = (DSElement)m_data.getFromPrimaryIndex(elementName.getName());
		if(el != null){
			if (DEBUG) System.out.println("PSEStorage.getElement " + elementName.getName() + " element was not null");
			// With DSDUMP set, a decoding failure is recorded in m_corruptIds and null is returned
			// as if the element were absent.
			try{
				return el.getIDirElement(m_password);
			} catch (Throwable t) {
				if (DSDUMP) {
					m_corruptIds.put(elementName.getName(), new Object[]{t, t.getStackTrace()});
				} else {
					if (t instanceof StorageException) {
						throw (StorageException) t;
					} else if (t instanceof Exception) {
						if (DEBUG) {
							System.out.println("PSEStorage.getElement caught exception, trace follows: ");
							t.printStackTrace();
						}
						StorageException se = new StorageException("Unable to get element " + el.getElementName() + " from PSEStorage, see cause");
						se.initCause(t);
						throw se;
					}
					else if (t instanceof Error)
						throw (Error)t; 
				}
			}
		}
		if (DEBUG) System.out.println("PSEStorage.getElement " + elementName.getName() + " returning null");
		return null;
	}


	/**
	 * Returns the element with the given name in an array of length 1, 
	 * or an array of length 0 if the element does not exist.
	 * @param elementName name of the element to return
	 * @return an array holding the element, if it exists
	 */
	public IDirElement[] getElements(EntityName elementName) throws StorageException {
		
		joinSession();
		beginOSTransaction("getElements",6);
		DSElement el = (DSElement)m_data.getFromPrimaryIndex(elementName.getName());
		if(el != null){
			try{
				return new IDirElement[]{el.getIDirElement(m_password)};
			} catch (Throwable t) {
				// Same handling as in getElement: with DSDUMP set, a failure leaves an empty
				// array.
				if (DSDUMP) {
					m_corruptIds.put(elementName.getName(), new Object[]{t, t.getStackTrace()});
				} else {
					if (t instanceof Exception) {
						if (DEBUG)
							t.printStackTrace();
						StorageException se = new StorageException("PSEStorage unable to getElements " + elementName.getName() + ", see cause");
						se.initCause(t);
						throw se;
					} else if (t instanceof Error) 
						throw (Error)t; 
				}
			}
		}
		return new IDirElement[]{};
	}


	/**
	 * Gets all elements in the given directory.
	 * @param dirName - the directory whose elements are returned 
	 * @return an array of all elements in the directory
	 */
	public IDirElement[] getAllElements(EntityName dirName) throws StorageException {
		joinSession();
		beginOSTransaction("getAllElements",6);
		try{
			return listElementsInternal(dirName);
		}catch(Exception e){
			throw new StorageException("PSEStorage unable to getAllElements, see cause", e);
		}

	}

	
	/**
	 * Lists the identities of the elements in the given directory.
	 */
	public IElementIdentity[] listElements(EntityName dirName) throws StorageException{
		joinSession();
		beginOSTransaction("listElements", 6);
		try{
			return listElementIdsInternal(dirName);
		}catch(Exception e){
			throw new StorageException("PSEStorage unable to listElements, see cause", e);
		}
	}
	
	

	private IElementIdentity[] listElementIdsInternal(EntityName dirName) throws Exception{
		if(internalGetDirectory(dirName) == null)
			throw new StorageException("Directory " + dirName.getName() + " does not exist");
			
		// The directory name is embedded between double quotes in the query text, so the name is
		// matched literally against getParentDirectory().
		Query elQuery = new Query(DSElement.class, DB_PARENT_DIRECTORY_ATTRIBUTE + " == \"" + dirName.getName() + "\"");
		Iterator elsIterator = elQuery.iterator(m_data);
		ArrayList elsList = new ArrayList();
		int elIndex = 0;

		while(elsIterator.hasNext()){
			DSElement pseEl = null;
			try {
				pseEl = (DSElement)elsIterator.next();
				elsList.add(pseEl.getElementIdentity(m_password));
			} catch (Throwable t) {
				// With DSDUMP set, unreadable entries are recorded in m_corruptIds and the listing
				// carries on. The key is the element name or, when even that fails, a running
				// count prefixed to the directory name so keys stay distinct. Without DSDUMP, only
				// Errors propagate and other failures just drop that entry.
				if (DSDUMP) {
					if (pseEl != null)
						try {
								m_corruptIds.put(pseEl.getElementName(), new Object[]{t, t.getStackTrace()});
							} catch (Throwable elNameT) {
								m_corruptIds.put(++elIndex + dirName.getName(), new Object[]{t.toString() + ", and a subsequent " + elNameT + " while listing directory " + dirName.getName(), t.getStackTrace()});
							}
						else
							m_corruptIds.put(++elIndex + dirName.getName(), new Object[]{t.toString() + ", while listing directory " + dirName.getName(), t.getStackTrace()});
				} else {
				if (t instanceof Error)
					throw (Error)t;
				}
			}
		}
		IElementIdentity[] idsArray = new IElementIdentity[elsList.size()];
		elsList.toArray(idsArray);
		return idsArray;
	}
	

	private IDirElement[] listElementsInternal(EntityName dirName) throws Exception{
		if(internalGetDirectory(dirName) == null)
			throw new StorageException("Directory " + dirName.getName() + " does not exist");
			
		Query elQuery = new Query(DSElement.class, DB_PARENT_DIRECTORY_ATTRIBUTE + " == \"" + dirName.getName() + "\"");
		Iterator elsIterator = elQuery.iterator(m_data);
		ArrayList elsList = new ArrayList();

		while(elsIterator.hasNext()){
			DSElement pseEl = (DSElement)elsIterator.next();
			IDirElement dirEl = pseEl.getIDirElement(m_password);
			elsList.add(dirEl);
		}
		IDirElement[] elsArray = new IDirElement[elsList.size()];
		elsList.toArray(elsArray);
		return elsArray;
	}

	/**
	 * Lists the subdirectories of the given directory.
	 * Returns an array of IDirIdentity
	 * The name of each DirIdentity is a fully qualified path name.
	 */
	public IDirIdentity[] listDirectories(EntityName dirName) throws StorageException {
		joinSession();
		beginOSTransaction("listDirectories",6);
		// The existence check throws before the query, so an unknown directory is never reported
		// as empty.
		if(internalGetDirectory(dirName) == null)
			throw new StorageException("PSEStorage listDirectories, directory does not exist " + dirName.getName());
		return listDirectoriesInternal(dirName.getName());

	}

	private IDirIdentity[] listDirectoriesInternal(String parentDir){
		if (DEBUG) System.out.println("PSEStorage.listDirectoriesInternal " + parentDir);
		Query dirQuery = new Query(DSDirectory.class, this.DB_GET_PARENT_DIR_NAME_ATTRIBUTE + "  == \"" + parentDir + "\"");
		Iterator dirIterator = dirQuery.iterator(m_directories);
		ArrayList dirIDs = new ArrayList();
		
		while(dirIterator.hasNext()){
			DSDirectory dir = (DSDirectory)dirIterator.next();
			dirIDs.add(new DirIdentity(dir.getDirectoryName()));
		}

		IDirIdentity[] idsArray = new IDirIdentity[dirIDs.size()];
		dirIDs.toArray(idsArray);
		if (DEBUG) System.out.println("PSEStorage.listDirectoriesInternal " + parentDir + " returning array of " + idsArray.length + " directories");
		return idsArray;
	}

	/**
	 * Lists all directories and elements in the given directory
	 * Returns an array of IIdentity
	 * The name of each Identity is a fully qualified path name.
	 */
	public IIdentity[] listAll(EntityName dirName)  throws StorageException{
		joinSession();
		beginOSTransaction("listAll",6);
		try{
			if(internalGetDirectory(dirName) == null)
				throw new StorageException("PSEStorage listAll, directoy does not exist: " + dirName.getName());
			IDirIdentity[] dirIDs = listDirectoriesInternal(dirName.getName());
			IElementIdentity[] elIDs = listElementIdsInternal(dirName);
			// Directories come first in the result, followed by elements.
			IIdentity[] allIds = new IIdentity[dirIDs.length + elIDs.length];
			System.arraycopy(dirIDs, 0, allIds, 0, dirIDs.length);
			System.arraycopy(elIDs, 0, allIds, dirIDs.length, elIDs.length);
			return allIds;
		}catch(Exception e){
			if(e instanceof StorageException)
				throw (StorageException)e;
			StorageException se = new StorageException("PSEStorage listAll could not list for directory " + dirName.getName() + ", see cause"); 
			se.initCause(e);
			throw se;
		}
	}



	private void deleteElementInternal(DSElement el){
		if(DEBUG) System.out.println("PSEStorage.deleteElementInternal " + el.getElementName());
		// The element is removed from the set before being destroyed, so the set's indexes never
		// point at a destroyed object.
		m_data.remove(el);
		ObjectStore.destroy(el);
	}

	/**
	 * Deletes the element with the given name and returns its identity, or null if the element did not exist.
	 * @param elementName name of the element to delete
	 * @return identity of the element that was deleted 
	 */
	public IElementIdentity deleteElement(EntityName elementName)  throws StorageException{
		joinSession();

		boolean startedTransaction = false; 
		// This pattern recurs in every update method. Only a storage built by the copy constructor
		// sets m_startsUpdateTransactions. Such a storage begins its own access-7 transaction when
		// the session has none of that type, and commits it in finally only if it began it here.
		// Otherwise the caller must already hold the transaction.
		if (m_startsUpdateTransactions) {
			if (!m_session.inTransaction() || (m_session.currentTransaction().getType() != 7)) {
				beginOSTransaction("setElement", 7);
				startedTransaction = true; 
			}
		}

		DSElement el = (DSElement)m_data.getFromPrimaryIndex(elementName.getName());
		try{
			// The return inside try still runs finally, so a transaction begun here is committed
			// even when nothing is deleted.
			if(el == null) return null;
			IElementIdentity id = el.getElementIdentity(m_password);
			deleteElementInternal(el);
			return id;
		}catch(Exception e){
			if(e instanceof StorageException)
				throw (StorageException)e;
			StorageException se = new StorageException("PSEStorage unable to delete element " + elementName.getName() + ", see cause");
			se.initCause(e);
			throw se;
		}finally{
			if(startedTransaction){
				commitOSTransaction("deleteElement", 7, 2);
			}
		}

	}


	/**
	 * Deletes the element with the given name and returns its identity, or null if the element did not exist.
	 * The 'force' flag is ignored.
	 * @param elementName name of the element to delete
	 * @return identity of the element that was deleted or null 	
	 */
	public IElementIdentity deleteElement(EntityName elementName, boolean force) throws StorageException {		
		//ignore 'force' flag, just delete the element 
		return deleteElement(elementName);	
	}

	/**
	 * Deletes the elements with the given names and returns an array containing the deleted identities or an empty array if no elements were deleted
	 * @param elementNames names of the elements to be deleted
	 * @return identities of the elements that were deleted in an array
	 */	
	public IElementIdentity[] deleteElements(EntityName[] elementNames)  throws StorageException{
		
		joinSession();

		boolean startedTransaction = false; 
		if (m_startsUpdateTransactions) {
			if (!m_session.inTransaction() || (m_session.currentTransaction().getType() != 7)) {
				beginOSTransaction("setElement", 7);
				startedTransaction = true; 
			}
		}
		
		if(DEBUG)
			System.out.println("PSEStorage.deleteElements, array of " + elementNames.length + " elements");
		// This return happens after a transaction may have been begun above; the finally block
		// still commits it.
		if(elementNames.length == 0) return new IElementIdentity[]{}; 
		
		ArrayList ids = new ArrayList(); 
		try{
			for (int i = 0; i < elementNames.length; i++){
				EntityName name = elementNames[i];
	
				// Names with no element are skipped, so the result can be shorter than the input
				// and holds no nulls.
				DSElement el = (DSElement)m_data.getFromPrimaryIndex(name.getName());
				if(el != null){
					m_data.remove(el);
					// The identity is read after removal but before destroy, since the persistent
					// object cannot be read once destroyed.
					ids.add(el.getElementIdentity(m_password));
					ObjectStore.destroy(el);
				}
			}
	
			IElementIdentity[] idsArray = new IElementIdentity[ids.size()];
			ids.toArray(idsArray);
			
			return idsArray;
		}catch(Exception e){
			if(e instanceof StorageException)
				throw (StorageException)e;
			else{
				StorageException se = new StorageException("PSEStorage unable to delete elements, see cause");
				se.initCause(e);
				throw se;
			}
		}finally{
			if(startedTransaction){
				commitOSTransaction("deleteElements", 7, 2);
			}
		}
	}

	/**
	 * Creates a new directory or throws a ParentDirDoesNotExistException if the parent 
	 * of the given directory does not exist.   
	 * @param dirName full path of directory to create. 
	 */
	public void createDirectory(EntityName dirName) throws StorageException{
		joinSession();

		boolean startedTransaction = false; 
		if (m_startsUpdateTransactions) {
			if (!m_session.inTransaction() || (m_session.currentTransaction().getType() != 7)) {
				beginOSTransaction("createDirectory", 7);
				startedTransaction = true; 
			}
		}
		try{
			createDirectoryInternal(dirName, false);
		}finally{
			if(startedTransaction){
				commitOSTransaction("createDirectory", 7, 2);
			}
		}
	}
	private void createDirectoryInternal(EntityName dirName, boolean createParent) throws StorageException{
		//RECURSE UP 
		if(internalGetDirectory(dirName.getParentEntity()) == null){
			if(!createParent)
				throw new ParentDirDoesNotExistException("PSEStorage unable to create directory " + dirName.getName() + " because parent directory does not exist");
			createDirectoryInternal(dirName.getParentEntity(), createParent);
		}
	
		if(DEBUG) System.out.println("PSEStorage.createDirectoryInternal " +  dirName.getName() );
		m_directories.add(new DSDirectory(dirName.getName()));
	
	}

	
	/**
	 * Deletes an existing directory, or throws a StorageException if it still contains elements.
	 * Does nothing if the directory does not exist.
	 * @param dirName directory path 
	 */
	public void deleteDirectory(EntityName dirName) throws StorageException{
		joinSession();

		boolean startedTransaction = false; 
		if (m_startsUpdateTransactions) {
			if (!m_session.inTransaction() || (m_session.currentTransaction().getType() != 7)) {
				beginOSTransaction("setElement", 7);
				startedTransaction = true; 
			}
		}

		if(DEBUG) System.out.println("PSEStorage.deleteDirectory " + dirName.getName());
		
		DSDirectory dir = internalGetDirectory(dirName);
		if (dir != null){
			try{
					// Only elements count toward emptiness. Subdirectories are not checked here,
					// so a directory that holds only subdirectories can be deleted.
					Object[] ids = listElementsInternal(dirName);
					// The "not empty" StorageException passes through the catch below unchanged.
					if(ids.length>0) throw new StorageException("PSEStorage cannot delete directory " + dirName.getName() + "because it's not empty");
					m_directories.remove(dir);
					ObjectStore.destroy(dir);
			}catch(Exception e){
				if(e instanceof StorageException)
					throw (StorageException)e;
				StorageException se = new StorageException("Unable to delete directory " + dirName.getName() + ", see cause");
				se.initCause(e);
				throw se;
			}finally{
				if(startedTransaction){ 
					commitOSTransaction("deleteDirectory", 7, 2);			
				}
			}
		}

	}


	/** 
	 * Returns true if the directory specified by the fully-qualified directory name exists or returns false if the directory does not exist 
	 * @param dirName fully-qualified directory name.  
	 * @return true if the dirName specified refers to an existing directory 
	 */
	public boolean directoryExists(EntityName dirName) {
		joinSession();
		beginOSTransaction("directoryExists",6);
		return internalGetDirectory(dirName) != null; 
	}

	private DSDirectory internalGetDirectory(EntityName dirName){
		Object value = m_directories.getFromPrimaryIndex(dirName.getName());
		return (DSDirectory)value;	
	}
	/**
	 * Saves the given element. If the element already exists, its value will be overwritten
	 * and its blob is kept.
	 * @param element that will be stored	
	 * @throws StorageException if the parent directory does not exist or the element cannot be stored
	 */
	public void setElement(EntityName elementName, IDirElement element) throws StorageException{
		setElement(elementName, element, false);
	}

	public void setElement(EntityName elementName,  IDirElement element, boolean createParentDir)  throws StorageException{
		
		joinSession();
		boolean startedTransaction = false; 
		if (m_startsUpdateTransactions) {
			if (!m_session.inTransaction() || (m_session.currentTransaction().getType() != 7)) {
				beginOSTransaction("setElement", 7);
				startedTransaction = true; 
			}
		}
		try{
			setElementInternal(elementName, element, createParentDir);
		}catch(Exception ex){
			if(startedTransaction){ startedTransaction = false; rollbackTransaction(); }
			if (m_logger != null)
				m_logger.logMessage("Failed to store element, trace follows...",  ex, 2);
			StorageException se = new StorageException("Failed to store element, see cause");
			se.initCause(ex);
			throw se;
		}finally{
			if(startedTransaction){
				commitOSTransaction("setElement", 7, 2);			
			}
		}
	}


	private void setElementInternal(EntityName elementName,  IDirElement element, boolean createParentDir)throws Exception {

		//Create the parent's directory 
		if(internalGetDirectory(elementName.getParentEntity()) == null){
			if(!createParentDir)
				throw new StorageException("PSEStorage unable to set element " + elementName.getName() + " because parent directory does not exist");
			createDirectoryInternal(elementName.getParentEntity() , createParentDir);
		}

		//delete any previous elements of this name 
		DSElement el = (DSElement)m_data.getFromPrimaryIndex(elementName.getName());
		DSBlob blob = null; 

		if(el != null){
			// The old element is destroyed below. keepBlob(true) makes that destroy leave the blob
			// intact, so the same blob can be attached to the replacement element. This is how an
			// overwrite keeps the blob, as the setElement contract promises.
			blob = el.getBlob(); 	//make sure the BLOB is not affected by the delete
			el.keepBlob(true);		//keep the blob when the old element is destroyed
			deleteElementInternal(el);
		}
			
		if(DEBUG) System.out.println("PSEStorage.setElementInternal setting element " + elementName.getName());

		// The import marker is reset on the caller's element before it is wrapped. The stored copy
		// therefore never carries the marker as true.
		Boolean envelopeImport = (Boolean)Blob.getBlobState((Element)element,"BLOB_ENVELOPE_ELEMENT_IMPORT");
		if(envelopeImport != null && envelopeImport.booleanValue()){
			Blob.markBlobState((Element)element,Boolean.FALSE,"BLOB_ENVELOPE_ELEMENT_IMPORT");
		}

		//add the new element with the blob of the previous one
		DSElement newElement = new DSElement(new String(elementName.getName()), element, m_password);
		// blob is null when there was no previous element, so a new element starts without a blob.
		newElement.setBlob(blob);
		m_data.add(newElement);

	}


	/**
	 * Saves an array of elements, each under the name of its identity. If any of the elements already exist their values will be overwritten.
	 * If a parent directory does not exist it is created when createParentDir is true, otherwise a StorageException is thrown.
	 * @param elements array of elements that will be stored	
	 * @param createParentDir whether to create missing parent directories
	 */
	public void setElements(IDirElement[] elements,	boolean createParentDir)  throws StorageException{

		joinSession();
		boolean startedTransaction = false; 
		if (m_startsUpdateTransactions) {
			if (!m_session.inTransaction() || (m_session.currentTransaction().getType() != 7)) {
				beginOSTransaction("setElement", 7);
				startedTransaction = true; 
			}
		}

		try{
			for(int i = 0; i < elements.length; i++){
				setElementInternal(new EntityName(elements[i].getIdentity().getName()),elements[i], createParentDir);
			}
		}catch(Exception e){
			if(startedTransaction){ startedTransaction = false; rollbackTransaction(); }
			if(e instanceof StorageException)
				throw (StorageException)e;
			StorageException se = new StorageException("PSEStorage failed during setElements, see cause");
			se.initCause(e);
			throw se;
		}finally{
			if(startedTransaction){
				commitOSTransaction("setElements", 7, 2);			
			}
		}

	}

	/**
	 * Closes the storage 
	 * Will be called to implement cleanup when an IDirectory is being closed but 
	 * should not be called arbitrarily 
	 */

	public void close() throws StorageException{
		joinSession();

		Transaction currentTr = null;
		try{
			currentTr = Transaction.current();
		}catch(Exception e){}
		if(DEBUG) System.out.println("PSEStorage.close in session " + Session.getCurrent() + " m_session == " + m_session + " m_transaction " + m_transaction + " session.inTransaction == " + m_session.inTransaction() + " Transaction.current() == " + currentTr);
		// An open transaction is aborted before the database is closed and the session ended, so
		// uncommitted changes are discarded.
		if(m_transaction != null){
			m_transaction.abort();
			if (DEBUG) System.out.println("PSEStorage.close aborted m_transaction");
			m_transaction = null; 
		}
		m_store.close();

		m_session.terminate();
		if (DEBUG) System.out.println("PSEStorage.close terminated session " + m_session + " and closed database " + m_store);
		return;
	}
	
	/**
	 * Stores the given bytes as the blob of the named element, replacing any existing blob.
	 * @param blobName the name of the BLOB to set 
	 * @param blob the BLOB data to set
	 */
	public void setBlob(EntityName blobName, byte[] blob)  throws StorageException{

		joinSession();
		boolean startedTransaction = false; 
		if (m_startsUpdateTransactions) {
			if (!m_session.inTransaction() || (m_session.currentTransaction().getType() != 7)) {
				beginOSTransaction("setElement", 7);
				startedTransaction = true; 
			}
		}

		if(DEBUG) System.out.println("PSEStorage.setBlob " + blobName.getName() + ", size of the array " + blob.length + " and the first byte of the array = " + blob[0]);
		try{
			String bName = blobName.getName();
			boolean newElement = false; 

			//create the representation for this DB record 
			DSElement blobE = (DSElement)m_data.getFromPrimaryIndex(bName); 
			if(blobE == null){				//ensure that the DSElement is there 
				blobE = new DSElement(bName, null, null);
				newElement = true; 
			}
			// An existing blob is detached before the new header is built, so setBlob always
			// replaces and never appends.
			DSBlob header = blobE.getBlob();
			if(header!= null){
				deleteBlobInternal(blobE);
			}
			header = new DSBlob(); 		
			// Splits the array into COPY_CHUNK_SIZE pieces, with the last piece holding the
			// remainder. For example, 2,500,000 bytes gives chunks of 1,000,000, 1,000,000 and
			// 500,000. The loop runs length/COPY_CHUNK_SIZE + 1 times, so an exact multiple such
			// as 2,000,000 bytes, or an empty array, ends with a zero-length chunk.
			for(int i = 0; i <= blob.length/COPY_CHUNK_SIZE; i++){
				byte[] chunkBytes; 
				if(blob.length - i*COPY_CHUNK_SIZE < COPY_CHUNK_SIZE)
					chunkBytes = new byte[blob.length - i*COPY_CHUNK_SIZE];
				else
					chunkBytes = new byte[COPY_CHUNK_SIZE];
				System.arraycopy(blob, i*COPY_CHUNK_SIZE, chunkBytes, 0, chunkBytes.length);

				DSBlobChunk chunk = new DSBlobChunk(chunkBytes);
				header.addChunk(chunk);

			}
			blobE.setBlob(header);
			// Only an element created in this call is added. An existing element is already in
			// m_data and only has its blob swapped.
			if(newElement){
				m_data.add(blobE);
			}
		}catch(Exception e){
			if(startedTransaction){ startedTransaction = false; rollbackTransaction(); }
			throw new StorageException("PSEStorage.setBlob exception, see cause", e);
		}finally{
			if(startedTransaction){
				commitOSTransaction("setBlob", 7, 2);
			}
		}

	}
	
	/**
	 * Returns the size of the BLOB in bytes without forcing the BLOB to be transmitted in its entirety. 
	 * If the BLOB does not exist, the size will be zero.
	 */
	public long getBlobSize(EntityName blobName) throws StorageException{
		joinSession();
		beginOSTransaction("getBlobSize",6);
		DSElement blobE = (DSElement)m_data.getFromPrimaryIndex(blobName.getName());
		// Both a missing element and an element without a blob report size 0.
		if(blobE != null){
			DSBlob blob = blobE.getBlob();
			if(blob != null)
				return blob.getBlobSize();
		}
		return 0;
	}
	
	/**
	 * Returns a file in the temporary file directory named after the base name of the BLOB.
	 * If the file is missing or its size differs from the BLOB's, the BLOB is written to it first.
	 * If there is no BLOB, the file is returned without being written.
	 * OPERATIONS ON THIS FILE SHOULD BE VIEWED AS READONLY!    
	 * @param blobName the name of the BLOB file to retrieve (e.g. "/a/b/c")
	 */
	public File blobToFile(EntityName blobName){
		joinSession();
		beginOSTransaction("blobToFile",6);
		String bName = blobName.getName();
		if(DEBUG) System.out.println("PSEStorage.blobToFile " + bName);

		try{
			// The file is named by base name only, so blobs with the same base name in different
			// directories share one temp file.
			File blobFile = new File(m_tempDir, blobName.getBaseName());

			DSElement blobE = (DSElement)m_data.getFromPrimaryIndex(bName);
			DSBlob header = null; 
			if(blobE != null) header = blobE.getBlob();
			int blobLength = 0; 

			// An element without a blob yields the File object without creating the file.
			if(header == null)
				return blobFile;

			// The file is rewritten only when missing or of a different size than the blob. A
			// same-size file with different content is returned as is.
			if(!blobFile.exists() || blobFile.length() != header.getBlobSize()){
				blobLength = header.getBlobLength();
				FileOutputStream blobStream = new FileOutputStream(blobFile);
				for(int i = 0; i < blobLength; i++){
					DSBlobChunk chunk = header.getBlobChunk(i);
					byte[] chunkBytes = chunk.getBytes(); 
					blobStream.write(chunkBytes);
				}

				blobStream.close();
			}
			return blobFile;
		}catch(Exception e){
			// Failures are raised as Error because this method declares no checked exceptions.
			throw new Error("PSEStorage blobToFile failed for " + blobName.getName() + ", see cause", e);
		}
	}

	/**
	 * Returns the first COPY_CHUNK_SIZE bytes of blob data for the given name, at most, 
	 * or null if the blob does not exist.
	 * @param blobName the name of the blob to retrieve (e.g. "/a/b/c")
	 * @return returns byte[] data for blob or null if does not exist
	*/
	public byte[] getBlob(EntityName blobName) throws StorageException{
		return getBlob(blobName, 0, COPY_CHUNK_SIZE);
	}

	/**
	 * Deletes the BLOB of the named element, if there is one
	 * @param blobName the name of the BLOB to delete (e.g. "/a/b/c")
	 */
	public void deleteBlob(EntityName blobName) throws StorageException {
		joinSession();
		boolean startedTransaction = false; 
		if (m_startsUpdateTransactions) {
			if (!m_session.inTransaction() || (m_session.currentTransaction().getType() != 7)) {
				beginOSTransaction("setElement", 7);
				startedTransaction = true; 
			}
		}
		try{
			DSElement blobE = (DSElement)m_data.getFromPrimaryIndex(blobName.getName());
			if(blobE != null)
				deleteBlobInternal(blobE);
		}catch(Exception e){
			e.printStackTrace();
			throw new StorageException("PSEStorage is unable to delete blob " + blobName.getName() + ", see cause", e);
		}finally{
			if(startedTransaction){
				commitOSTransaction("deleteBlob", 7, 2);		
			}
		}
	}


	/**
	 * Appends BLOB data to the BLOB with the given name, creating the parent directory and the 
	 * element if needed. An offset of 0 starts a new BLOB; any other offset must equal the current 
	 * size of the BLOB. The data is also appended to the file in the temporary file directory.
	 * @param entityName the name of the BLOB to which the data should be appended (e.g. "/a/b/c")
	 * @param blobBytes - array containing the blob data
	 * @param offset  - Starting point of where to add data in blob.  
	 */
	public void appendBlob(EntityName entityName, byte[] blobBytes, int offset) throws StorageException{
		joinSession();
		if(DEBUG && blobBytes.length > 0) System.out.println("PSEStorage.appendBlob " + entityName.getName() + ", size of the array " + blobBytes.length + " at offset " + offset + " and the first byte in the array == " + blobBytes[0]);

		try{
	
			// Unlike setElement, missing parent directories are always created here.
			if(internalGetDirectory(entityName.getParentEntity()) == null)	//create the parent entity 
				createDirectoryInternal(entityName.getParentEntity(), true);

			String bName = entityName.getName();
			DSElement blobE = (DSElement)m_data.getFromPrimaryIndex(bName);	
			DSBlob blobHeader = null; 
			if(blobE!= null){
				blobHeader = blobE.getBlob();
				// The element is taken out of the set while its blob is changed and re-added at
				// the end. For a new element, that same add is what stores it.
				m_data.remove(blobE);
				if(DEBUG) System.out.println("PSEStorage.appendBlob DSElement was not null, so we removed it");
				if(blobHeader == null){
					if(DEBUG) System.out.println("PSEStorage.appendBlob existing DSElement did not have a blob header");
				}	
			}else{
				blobE = new DSElement(bName, null, null);
				if(DEBUG) System.out.println("PSEStorage.appendBlob creating DSElement " + bName);
			}
			// Offset 0 always starts over: any existing blob is dropped before the first chunk is
			// added.
			if(offset == 0 && blobHeader != null){		
				if(DEBUG) System.out.println("PSEStorage.appendBlob deleting blob to start a new one");
				deleteBlobInternal(blobE);
				blobHeader = null;			
			}
			//Check for the correct append offset 
			if(offset != 0){ 
				if(blobHeader!= null && blobHeader.getBlobSize() != offset)
					throw new Error("PSEStorage cannot append to blob, index out of bounds. Size of blob = " + blobHeader.getBlobSize() + " and index for append = " + offset);
				else if(blobHeader == null)
					throw new Error("PSEStorage cannot append to blob, index out of bounds. Blob is non existent and index for append = " + offset);
			}

			if(blobHeader == null){
				if(DEBUG) System.out.println("PSEStorage.appendBlob creating a new blobHeader and setting it in the element ");
				blobHeader = new DSBlob();	
				blobE.setBlob(blobHeader);	//set the header, the chunk is added below 
			}

			int newLength = blobHeader.getBlobLength() + 1;
			if(DEBUG) System.out.println("PSEStorage.appendBlob new blobLength == " + newLength);
	
			DSBlobChunk blobChunk = new DSBlobChunk(blobBytes);
			blobHeader.addChunk(blobChunk);

			if(DEBUG) System.out.println("PSEStorage.appendBlob adding DSElement to m_data ");
			m_data.add(blobE);

			// The temp file is kept in step with the blob only while its length equals the offset.
			// This means an append at offset 0 only extends a file that is still empty.
			appendToTemp(entityName, blobBytes, offset);

		
			if(DEBUG) System.out.println("PSEStorage.appendBlob exiting");
	
		}catch(Exception e){
			if (DEBUG) e.printStackTrace();
			if(e instanceof StorageException)
				throw (StorageException)e;
			StorageException se = new StorageException("PSEStorage unable to append blob " + entityName.getName() + ", see cause");
			se.initCause(e);
			throw se;
		}
	}
		
	private void deleteBlobInternal(DSElement blobE){
			
		String name = blobE.getElementName(); 
		if(DEBUG) System.out.println("PSEStorage.deleteBlobInternal " + name);
		blobE.setBlob(null);

	}
	private void appendToTemp(EntityName entityName, byte[] blobBytes, int offset){

		File tempFile = new File(m_tempDir, entityName.getBaseName());
		// Otherwise nothing is written, and an IOException while writing is dropped. A stale temp
		// file is rewritten later by blobToFile when its size differs from the blob.
		if(tempFile.length() == offset)
			try{
				FileOutputStream tempStream = new FileOutputStream(tempFile, true);
				tempStream.write(blobBytes);
				tempStream.close();
			}catch(IOException ioEx){
	
			}
	}



	/**
	 * Returns a copy of blob byte data for the given name or null if the blob does not exist.  
	 * If the whole blob is asked for it is returned as one contiguous array; otherwise offset must
	 * fall on a chunk boundary and length must be the chunk size unless the last chunk is asked for,
	 * and one chunk is returned. An offset at or beyond the end returns an empty array.
	 * @param entityName the name of the blob to retrieve (e.g. "/a/b/c")
	 * @param offset Index to starting point within BLOB data to include in return array.
	 * @param length Number of bytes from offset to include
	 * @return returns byte[] data for blob or null if does not exist
	*/ 

	public byte[] getBlob(EntityName entityName, int offset, int length) throws StorageException{
		joinSession();
		beginOSTransaction("getBlob",6);

		String name = entityName.getName();

		DSElement blobE = (DSElement)m_data.getFromPrimaryIndex(name);
		DSBlob header = null; 
		if(blobE != null) header = blobE.getBlob();
		
		if(header == null) return null;
		int size = header.getBlobSize();
		// A missing element or blob returns null above. An offset at or past the end returns an
		// empty array, which is distinct from null.
		if(offset >= size) return new byte[]{};
		
		// The whole blob is only returned contiguously when the request matches the exact size.
		// getBlob(name) asks for COPY_CHUNK_SIZE bytes, so a blob of exactly 1,000,000 bytes comes
		// back whole. A larger blob yields only its first chunk.
		if(offset == 0 && length == size)
			return getEntireBlob(header); 

		// Single-chunk reads only. The offset must fall on a chunk boundary: offset 1,000,000
		// gives chunk index 1, and offset 1,500,000 throws. The length must equal COPY_CHUNK_SIZE
		// unless the last chunk is asked for, in which case any length returns that whole last
		// chunk.
		int blobChunkIndex = offset/COPY_CHUNK_SIZE;
		int offsetInChunk = offset%COPY_CHUNK_SIZE;
		if(offsetInChunk != 0)
			throw new StorageException("PSEStorage cannot fetch a partial blob segment for " + name + " starting at index " + offset);
		if(length != COPY_CHUNK_SIZE && (blobChunkIndex + 1) != header.getBlobLength())
			throw new StorageException("PSEStorage cannot fetch a partial blob segment for " + name + " of length != 1000000 bytes");
		
		DSBlobChunk chunk = header.getBlobChunk(blobChunkIndex);

		if(DEBUG) System.out.println("PSEStorage.getBlob " + name + " returning blob of size " + chunk.getBytes().length + " and the first byte of the array == " + chunk.getBytes()[0]);
		

		// The copy keeps callers from holding the array stored in the chunk.
		byte[] chunkBytes = chunk.getBytes();
		byte[] copyBytes = new byte[chunkBytes.length];
		System.arraycopy(chunkBytes, 0, copyBytes, 0, chunkBytes.length);
		return copyBytes;
		
	}

	private byte[] getEntireBlob(DSBlob header){
			
		// The array is sized from the total blob size and the chunks are laid end to end. This
		// relies on the chunk lengths summing to getBlobSize().
		byte[] copyBytes = new byte[header.getBlobSize()];
		int copyBytesIndex = 0; 

		for(int chunkIndex = 0; chunkIndex < header.getBlobLength(); chunkIndex++){
			DSBlobChunk chunk = header.getBlobChunk(chunkIndex);
			if(DEBUG) System.out.println("PSEStorage.getEntireBlob fetching chunk " + chunkIndex);
			byte[] chunkBytes = chunk.getBytes();
			System.arraycopy(chunkBytes, 0, copyBytes, copyBytesIndex, chunkBytes.length);
			copyBytesIndex += chunkBytes.length; 

		}

		return copyBytes; 
	}



	public void startTransaction() throws StorageException {
		joinSession();
		beginOSTransaction("startTransaction",7);
	}
	
	/**
	 * Ends the current transaction, writes all changes to storage and sets the current
	 * transaction to null.  All operations will be committed to disk.
	 */
	public void commitTransaction() throws StorageException {
		joinSession();
		commitOSTransaction("commitTransaction",7, 2); 
	}    


	/**
	 * Ends the current transaction and cancels any changes to storage, reverting back
	 * to the last committed state.
	 */
	public void rollbackTransaction() throws StorageException {
		joinSession();
		
		// This does nothing when no transaction is open.
		if(m_transaction != null){
			m_transaction.abort(2);
			if (DEBUG_TRANSACTION) System.out.println("PSEStorage.rollbackTransaction " + m_transaction.toString());
			m_transaction = null; 
		}
	}    

	/**
	 * Does nothing in this storage
	 */
	public void closeFiles() throws StorageException {
	}

	/**
	 * Does nothing in this storage
	 */
	public void openFiles() throws StorageException {
	}

	/**
	 * Sets the logger for use in messages, debugging and trace information
	 * @param logger
	 */
	public void setLogger(ILogger logger) {
		m_logger = logger;
	}

	/**
	 * Copy the blob contents from <code>fromBlobName</code> to <code>toBlobName</code>
	 */
	public void copyBlob(EntityName fromBlobName, EntityName toBlobName)  throws StorageException{

		joinSession();
		boolean startedTransaction = false; 
		if (m_startsUpdateTransactions) {
			if (!m_session.inTransaction() || (m_session.currentTransaction().getType() != 7)) {
				beginOSTransaction("setElement", 7);
				startedTransaction = true; 
			}
		}

		String fBlobName = fromBlobName.getName();
		String tBlobName = toBlobName.getName();
		boolean newElement = false; 

		if(DEBUG) System.out.println("PSEStorage.copyBlob " + fBlobName + " " + tBlobName);
		try{
			//begin copy
			
			DSElement blobE = (DSElement)m_data.getFromPrimaryIndex(fBlobName);
			DSBlob header = null; 
			if(blobE != null)
				header = blobE.getBlob();

			// A source without a blob leaves the target untouched, and no target element is
			// created.
			if(header != null){
				DSElement newBlobE = (DSElement)m_data.getFromPrimaryIndex(tBlobName);
				DSBlob newHeader = null;
				if(newBlobE != null){
					newHeader = newBlobE.getBlob(); 
				}else{
					newBlobE = new DSElement(tBlobName, null, null);
					newElement = true; 
				}

				// An existing target blob is replaced, not appended to. This is what lets copying
				// twice to the same name give equal sizes.
				if(newHeader != null){
					deleteBlobInternal(newBlobE);
				}
				newHeader = new DSBlob(); 


				for(int i = 0; i < header.getBlobLength(); i++){
					DSBlobChunk fromChunk = header.getBlobChunk(i);
					byte[] fromChunkArray = fromChunk.getBytes();

					// Each chunk's bytes are copied so that source and target never share chunk
					// arrays.
					byte[] newArray = new byte[fromChunkArray.length];
					System.arraycopy(fromChunkArray, 0, newArray, 0, fromChunkArray.length);
					DSBlobChunk newChunk = new DSBlobChunk(newArray);
					newHeader.addChunk(newChunk);
				}
			

				newBlobE.setBlob(newHeader);
				if(newElement) m_data.add(newBlobE);
			}

		}catch(Exception e){
			if(startedTransaction){ startedTransaction = false; rollbackTransaction(); }
			throw new StorageException("PSEStorage.copyBlob from " + fBlobName + " to " + tBlobName + " exception, see cause", e);
		}finally{
			if(startedTransaction){
				commitOSTransaction("copyBlob", 7, 2);		
			}
		}
	
	}


	
	/**
	 * Must run before any database access on the current thread. The thread leaves any other
	 * session it is in and joins this storage's session, so calls from different threads or
	 * different storages each reach the right database.
	 */
	private void joinSession(){
		
		boolean printed = false;

		Session currSession = Session.getCurrent();
		// Leaving is needed first because a thread can only be in one session at a time. A thread
		// in no session skips straight to joining.
		if (currSession != null && currSession != m_session){
			if (DEBUG) {
				System.out.println("PSEStorage.joinSession thread " + Thread.currentThread() + " leaving session " + currSession);
				printed = true;
			}
			Session.leave();
		}	

		if (currSession != m_session) {
			m_session.join();
			if (DEBUG) {
				System.out.println("PSEStorage.joinSession thread " + Thread.currentThread() + " just joined session: " + Session.getCurrent());
				printed = true;
			}
		}
		if (DEBUG && !printed) System.out.println("PSEStorage.joinSession didn't switch a thing, current session = " + Session.getCurrent());
	}

	private void setSession(){
		m_session = Session.create(null, null);
		if (DEBUG) System.out.println("PSEStorage.setSession creating a new session " + m_session );
	}

	
	/**
	 * Only an access of 7 touches an open transaction: it aborts it, discarding its uncommitted
	 * changes, and begins a fresh one. Any other access reuses whatever transaction is open, or
	 * begins one if none is. Read methods never commit, so after a read m_transaction stays set
	 * and the next access-7 call aborts it.
	 */
	private synchronized void beginOSTransaction(String methodName, int access){
		
		if(m_transaction != null){
			if(access == 7){	//an update replaces the open transaction with a new one 
				m_transaction.abort(2);
				m_transaction =	Transaction.begin(access);
			}
			
		}else{
			m_transaction = Transaction.begin(access);
		}	
		if (DEBUG_TRANSACTION) System.out.println("PSEStorage.beginOSTransaction " + methodName + " in session " + m_session.toString().substring(m_session.toString().indexOf("Session")) + " transaction == " + m_transaction.toString().substring(m_transaction.toString().indexOf("Transaction")));

	}

	/**
	 * Requires m_transaction to be open, since it is dereferenced without a check. It is always
	 * cleared afterwards, so a second commit without a new begin is not possible. The access
	 * argument is not used here.
	 */
	private void commitOSTransaction(String methodName, int access, int commitFlag){	
		Transaction temp = m_transaction;
		m_transaction.commit(commitFlag);
		m_transaction = null;
		if (DEBUG_TRANSACTION) System.out.println("PSEStorage.commitTransaction after transaction.commit in session " + m_session.toString().substring(m_session.toString().indexOf("Session")) + " for transaction " + temp.toString().substring(temp.toString().indexOf("Transaction")));
	}


	/**
	 * Closes any transaction mangement being performed by this storage
	 */
	public void closeTransactionManager() throws StorageException {
		joinSession();
		if(m_transaction != null){
			m_transaction.abort(2);
			m_transaction = null; 
		}
	}


	/**
	 * Create a backup of the database
	 * @param backupDir directory to place backup in.
	 */
	public void backup( String backupDir){
		m_store.backup(backupDir + DB_EXTENSION);
	}


	/**
	 * Get the contents of the collection as an array of strings
	 * @param collectionName the name of the collection to get
	 * @return an array of strings representing the contents of the
	 * collection.  If the collection is empty, an array of length 0 is returned
	 * @throws StorageException if the collection does not exist
	 */
	public String[] collectionToStringArray(String collectionName) throws StorageException{
		// Until createCollectionIfNotCreated has run once, every collection call fails, even for
		// roots that already exist in the database.
		if (m_collections == null)
			throw new StorageException("Collection " + collectionName + " does not exist");
		try {
			joinSession();
			beginOSTransaction("collectionToStringArray", 6);
			OSTreeSet collection = (OSTreeSet) m_collections.get(collectionName);
			// Collections are loaded from their database root on first use and cached by name.
			if (collection == null) {
				collection = (OSTreeSet)m_store.getRoot(collectionName);
				if (collection == null)
					throw new StorageException("Collection " + collectionName + " does not exist");
				m_collections.put(collectionName, collection);
			}
			Iterator iter = collection.iterator();

			// ideally we avoid temp ArrayLists and convert to arrays quickly, 
			// we can't here because we don't know how much data will be 
			// returned and thus how much to allocate.

			ArrayList list = new ArrayList();
			while (iter.hasNext()) {
				CollectionElement el = (CollectionElement) iter.next();
				list.add(el.getName());
			}
			return (String[]) list.toArray(EMPTY_STRING_ARRAY);
		} catch (Throwable t) {
			throw new StorageException(t.getMessage(),t);
		}
	}
	private final static String[] EMPTY_STRING_ARRAY = new String[0];

	/**
	 * Removes an item from the collection
	 * @param collectionName the name of the collection
	 * @param item an item to be removed from the collection
	 * @throws StorageException if the collection does not exist
	 */
	public void removeFromCollection(String collectionName, String item) throws StorageException{
		removeFromCollection(collectionName, new String[]{item});
	}

	/**
	 * Removes the given items from the collection
	 * @throws StorageException if the collection does not exist
	 */
	public void removeFromCollection(String collectionName, String[] items) throws StorageException{
		if (m_collections == null)
			throw new StorageException("Collection " + collectionName + " does not exist");
		boolean startedTransaction = false;
		try {
			joinSession();
			if (m_startsUpdateTransactions) {
				if (!m_session.inTransaction() || (m_session.currentTransaction().getType() != 7)) {
					beginOSTransaction("removeFromCollection", 7);
					startedTransaction = true; 
				}
			}
			OSTreeSet collection = (OSTreeSet) m_collections.get(collectionName);
			if (collection == null) {
				collection = (OSTreeSet)m_store.getRoot(collectionName);
				if (collection == null)
					throw new StorageException("Collection " + collectionName + " does not exist");
				m_collections.put(collectionName, collection);
			}
			for (int i = 0; i < items.length; i++) {
				// An item not in the collection yields a null element here, which is then passed
				// to remove and destroy.
				CollectionElement el = (CollectionElement) collection.getFromPrimaryIndex(items[i]);
				collection.remove(el);
				ObjectStore.destroy(el);
			}
		} catch (Throwable t) {
			throw new StorageException(t.getMessage(),t);
		} finally{
			if(startedTransaction){
				commitOSTransaction("createCollection", 7, 2);
			}
		}
	}
	
	/**
	 * Add an item to the specified collection.  The collection must have been created by calling 
	 * {@link #createCollectionIfNotCreated(String)}.
	 * @throws StorageException if the collection does not exist
	 * @see com.bradetec.mf.framework.directory.storage.IStorage#addToCollection(java.lang.String, java.lang.String)
	 * @see #createCollectionIfNotCreated(String)
	 */
	public void addToCollection(String collectionName, String item) throws StorageException{
		if (m_collections == null)
			throw new StorageException("Collection " + collectionName + " does not exist");
		boolean startedTransaction = false;
		try {
			joinSession();
			if (m_startsUpdateTransactions) {
				if (!m_session.inTransaction() || (m_session.currentTransaction().getType() != 7)) {
					beginOSTransaction("addToCollection", 7);
					startedTransaction = true; 
				}
			}
			OSTreeSet collection = (OSTreeSet) m_collections.get(collectionName);
			if (collection == null) {
				collection = (OSTreeSet)m_store.getRoot(collectionName);
				if (collection == null)
					throw new StorageException("Collection " + collectionName + " does not exist");
				m_collections.put(collectionName, collection);
			}
			// Adding an item that is already present does nothing, so the collection never holds
			// duplicates.
			if (collection.getFromPrimaryIndex(item) == null)
				collection.add(new CollectionElement(item));
		} catch (Throwable t) {
			throw new StorageException(t.getMessage(),t);
		} finally{
			if(startedTransaction){
				commitOSTransaction("createCollection", 7, 2);
			}
		}
	}

	/**
	 * If the specified collection has not been created it creates it.  If a collection of the same name
	 * has already been created then it does nothing.  If a non-collection has already been created with the 
	 * specified name then behavior is undefined.  This method has no effect if a collection has already 
	 * been created using the same name in a previous or current session. 
	 * @param collectionName the name of the collection to create
	 * @throws StorageException
	 */
	public void createCollectionIfNotCreated(String collectionName) throws StorageException {
		if (m_collections == null)
			m_collections = new HashMap();


		// if we've already created a collection in the current session then the 
		// check below insures we skip transaction starts/commitss all together
		if (m_collections.get(collectionName) != null)
			return;

		boolean startedTransaction = false;
		try {
			joinSession();
			if (m_startsUpdateTransactions) {
				if (!m_session.inTransaction() || (m_session.currentTransaction().getType() != 7)) {
					beginOSTransaction("createCollection", 7);
					startedTransaction = true;
				}
			}
			OSTreeSet collection = null;
			try {	
				collection = (OSTreeSet)m_store.getRoot(collectionName);
			} catch (DatabaseRootNotFoundException e1) {}
			if (collection == null) {
				collection = new OSTreeSet(m_store, DB_COLLECTION_CLASS, DB_COLLECTION_NAME_ATTRIBUTE);
				m_store.createRoot(collectionName, collection);
			}
			m_collections.put(collectionName, collection);
		} catch (Throwable t) {
			throw new StorageException(t.getMessage(),t);
		} finally{
			if(startedTransaction){
				commitOSTransaction("createCollection", 7, 2);
			}
		}
	}
	/**
	 * This returns the live shared map, not a copy.
	 */
	public static HashMap getCorruptIds() {
		return m_corruptIds;
	}
	public static boolean hasCorruptElements() {
		return m_corruptIds.size() > 0;
	}
}
