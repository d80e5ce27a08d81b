/*
 * Maps a slash-separated logical namespace rooted at m_handlerName onto a workspace directory on
 * disk. Through it the handler lists folders and files, reads files as chunked blobs, writes or
 * appends file contents, creates folders, and reports meta-attributes and element identities. Each
 * operation builds an EclipseFile whose parse turns the logical name into a canonical disk path.
 * It looks first in the workspace, then in linked projects named by per-project .location files,
 * then in linked folders read from .project files; a null path means nothing is mapped. The
 * workspace location is shared state, set by createFSElement or reloaded in setDSContext, and
 * parse throws until it is set. Writes queue naming notifications that reach the listener only on
 * doNotify.
 */
package com.bradetec.mf.eclipse;

import com.bradetec.mf.common.config.AbstractDSHandler;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.IChunkedBlobStreamer;
import com.bradetec.mf.common.config.IDSHandlerContext;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.INamingNotification;
import com.bradetec.mf.common.config.INextVersionToken;
import com.bradetec.mf.common.config.impl.Blob;
import com.bradetec.mf.common.config.impl.Element;
import com.bradetec.mf.common.config.impl.ElementCreateNotification;
import com.bradetec.mf.common.config.impl.ElementIdentity;
import com.bradetec.mf.common.config.impl.FolderCreateNotification;
import com.bradetec.mf.common.config.impl.MetaAttributesChangeNotification;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mf.common.view.INamingListener;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Reads hand out at most 1000000 bytes per call, and writes can arrive as successive chunks
 * through appendFSBlob. A caller moves a large file by repeated calls with growing offsets.
 */
public class EclipseDSHandler extends AbstractDSHandler implements IChunkedBlobStreamer{
    
    
    /**
     * Prefix that getLocation requires on the string read from a project's .location file; it is
     * stripped before the rest is parsed as a URI.
     */
    private static final String URI_PREFIX = "URI//";
    
    
    /**
     * Platform separator used to build disk paths. Logical names use '/' and are converted in both
     * directions with FILE_SEPARATOR_CHAR.
     */
    private static final String FILE_SEPARATOR = System.getProperties().getProperty("file.separator");
    private static final char FILE_SEPARATOR_CHAR = FILE_SEPARATOR.charAt(0);
    
    /**
     * Element type written into every identity this handler creates and into the TOOL_ATTRIBUTES
     * value "TYPE=MF_FILE".
     */
    private static final String ECLIPSE_ELEMENT_TYPE = "MF_FILE";
    private static final String ECLIPSE_ELEMENT_RELEASE_VERSION = "100";
    
    /**
     * Attribute of the mapping element that holds the workspace directory; read by both
     * createFSElement and setDSContext.
     */
    public static final String ECLIPSE_WORKSPACE_DISK_LOCATION_ATTR = "ECLIPSE_WORKSPACE_DISK_LOCATION";
    
    /**
     * createFSElement accepts only elements whose name ends with this value and refuses every
     * other create.
     */
    public static final String MAP_ELEMENT_NAME = "EclipseMap";
    public static final String MAPPING_STORAGE_DIRECTORY = "/_MFLibrary/ds_handlers/eclipse";
    /**
     * Full stored name of the mapping element, "/_MFLibrary/ds_handlers/eclipse/_mapping";
     * createFSElement renames the incoming element to this before saving it.
     */
    public static final String MAPPING_STORAGE_NAME = MAPPING_STORAGE_DIRECTORY + "/_mapping";
    
    private static final String TOOL_ATTRIBUTES_ATTR = "TOOL_ATTRIBUTES";
    
    /**
     * Attribute names that craftNewElement sets on each element it builds.
     */
    private static final String SIZE_ATTR = "SIZE";
    private static final String LAST_MODIFIED_TIME_ATTR = "LAST_MODIFIED_TIME";
    private static final String PERMISSIONS_ATTR = "PERMISSIONS";
    private static final String CREATION_TIME_ATTR = "CREATION_TIME";
    private static final String CREATED_BY_ATTR = "CREATED_BY";
    private static final String HIDDEN_ATTR = "HIDDEN";
    
    
    /**
     * Workspace-relative directory holding one entry per project. An entry that contains a
     * .location file marks a project whose directory lives outside the workspace; see
     * addLinkedProjects and linkedLocation.
     */
    private static final String PROJECT_METADATA_DIR = ".metadata" + FILE_SEPARATOR +
        ".plugins" + FILE_SEPARATOR + "org.eclipse.core.resources" +
        FILE_SEPARATOR + ".projects";
    
    private static final String PROJECT_SAFETABLE_PATH = ".metadata" + FILE_SEPARATOR +
        ".plugins" + FILE_SEPARATOR + "org.eclipse.core.resources" +
        FILE_SEPARATOR + ".safetable" + FILE_SEPARATOR + "org.eclipse.core.resources";
    
    /**
     * Project description file, looked up in a project's directory, from which the linked folder
     * definitions are read.
     */
    private static final String PROJECT_DESCRIPTION_FILE = ".project";
    
    
    /**
     * Logical-name separator, the one-character string "/", used to compare a name with and
     * without its trailing slash.
     */
    private static final String DS_FILE_SEPARATOR = new String(new byte[]{'/'});
    
    
    /**
     * Canonical workspace directory, null until a mapping is set; testMapInit makes every
     * EclipseFile parse fail while it is null. The plain prefix tests in getLogicalName rely on it
     * being canonical.
     */
    private String m_workspaceDiskLocation;
    /**
     * Canonical path of the workspace .metadata directory; listFoldersInternal compares canonical
     * child paths with it to keep that directory out of folder listings.
     */
    private String m_metadataFolder;
    
    /**
     * Queue of naming notifications added by the write and folder-creation methods; nothing
     * reaches the listener until doNotify is called.
     */
    private NamingNotificationManager m_notificationManager;
    
    /**
     * Non-final and package-visible; gates all console tracing, including the tracing in
     * EclipseFile, which reads it from the enclosing instance.
     */
    boolean DEBUG = false;
    
    public EclipseDSHandler(){
        
        // we turn off debug if the system property
        // "EclipseHandlerDebug" is not set to the
        // string "true"
        
        
        final String prop = System.getProperty("EclipseHandlerDebug", "false");
        DEBUG = prop.equals("true");
        
        if (DEBUG) {
            System.out.println("EclipseDSHandler constructor called");
        }
        
        // One queue per handler instance, shared by every write method and emptied only by
        // doNotify.
        m_notificationManager = new NamingNotificationManager();
    }
	
	/**
	 * Accepts the call and stores nothing. getMetaAttributes derives its result from the disk on
	 * every call, so values passed here are not returned later.
	 */
	public void setMetaAttributes(String name, HashMap newAttributes) throws DirectoryServiceException {
	}
	
	
	/**
	 * Returns a map keyed by the context's defined meta-attribute names, each with a null value,
	 * plus identifying entries: a file gets _ELEMENT_IDENTITY and TOOL_ATTRIBUTES, a folder gets
	 * _FOLDER_NAME. Returns null when the name maps to nothing or the mapped path does not exist,
	 * except for the handler root, which is always described as a folder.
	 */
	public HashMap getMetaAttributes(String logicalName) throws DirectoryServiceException {
		
        if (DEBUG) {
            System.out.println("\nAPI CALL EclipseDSHandler.getMetaAttributes for logicalName " + logicalName);
        }
        
        HashMap metaAttrs = new HashMap();
        
        // For getMetaAttributes, if it's not a file, that can either mean that it's something like
        // /folder or that the logicalName maps to /_MFLibrary1/eclipse, /_MFLibrary1/ds, etc.
        
        EclipseFile eFile = new EclipseFile(logicalName);
        // Null when parse found no disk path, including when the resolved path lay outside the
        // workspace, the linked project and the linked folder locations.
        String onDiskName = eFile.m_diskLocation;
        
        if (onDiskName == null){
            
            // It's not something that maps to a file (or folder) on disk
            
            if (DEBUG) {
                System.out.println("EclipseDSHandler.getMetaAttributes onDiskName was null");
            }
            
            // check to see if it's either something likes
            // /eclipse or /eclipse/ (folder)
            
            String withSlash;
            String withoutSlash;
            
            // Both spellings are built so that, with handler name "/eclipse", either "/eclipse" or
            // "/eclipse/" is recognised as the root, whichever of the two forms m_handlerName
            // holds.
            if (logicalName.endsWith(DS_FILE_SEPARATOR)){
                withSlash = logicalName;
                withoutSlash = logicalName.substring(0, logicalName.length()-1);
            }else{
                withoutSlash = logicalName;
                withSlash = logicalName + DS_FILE_SEPARATOR;
            }
            
            if (withSlash.equals(m_handlerName) || withoutSlash.equals(m_handlerName)){
        		// go get the meta attributes here
        		// the /eclipse or /eclipse/
        		String [] definedMetaAttributes = m_dsContext.getDefinedFolderMetaAttributes();
        		
        		for (int i = 0; i < definedMetaAttributes.length; i++){
        			metaAttrs.put(definedMetaAttributes[i], null);
        		}
            	// The root gets only the folder attribute names and a _FOLDER_NAME in the caller's
            	// spelling, trailing slash included, but no identity.
            	metaAttrs.put("_FOLDER_NAME", logicalName);
            	return metaAttrs;
        	}
            
            // else, if it's not a map to anything but /eclipse or /eclipse/, return null acc. to API
            
            return null;
        }
        
        File onDiskFile = new File(onDiskName);
		
        if (onDiskFile.exists()) {
            
            if (DEBUG) {
                System.out.println("EclipseDSHandler.getMetaAttributes file exists: " + onDiskName);
            }
            
            String[] definedMetaAttributes;
            
            // Files and folders take their attribute names from different context lists; every
            // value starts as null and only the identifying entries below are filled in.
            if (onDiskFile.isFile()){
                definedMetaAttributes = m_dsContext.getDefinedElementMetaAttributes();
            }else{
                definedMetaAttributes = m_dsContext.getDefinedFolderMetaAttributes();
            }
            
            for (int i = 0; i < definedMetaAttributes.length; i++){
                metaAttrs.put(definedMetaAttributes[i], null);
            }
            
            if (onDiskFile.isFile()){
                if (DEBUG) {
                    System.out.println("EclipseDSHandler.getMetaAttributes logicalName is a file\n");
                }
                
                // A new identity is created on every call, so its creation timestamp is the time
                // of this call, not of the file.
                metaAttrs.put("_ELEMENT_IDENTITY", createElementIdentity(logicalName));
                metaAttrs.put(TOOL_ATTRIBUTES_ATTR, "TYPE=" + ECLIPSE_ELEMENT_TYPE);
            }else{
                if (DEBUG) {
                    System.out.println("EclipseDSHandler.getMetaAttributes logicalName is a folder, setting _FOLDER_NAME to " + logicalName + "\n");
                }
                metaAttrs.put("_FOLDER_NAME", logicalName);
            }
            
            return metaAttrs;
        }
        
        if (DEBUG) {
            System.out.println("EclipseDSHandler.getMetaAttributes file does not exist: " + onDiskName + "\n");
        }
        
        return null;
	}
    
    
    /**
     * Returns only the folders of folderPath, each described by getMetaAttributes; the root case
     * and the errors are those of listFoldersInternal.
     */
    public HashMap[] listFolders(String folderPath) throws DirectoryServiceException{
        
        
        if (DEBUG) {
            System.out.println("\nAPI CALL EclipseDSHandler.listFolders folderPath == " + folderPath);
        }
        
        ArrayList returnFolders = listFoldersInternal(folderPath);
        
        
        HashMap [] all = new HashMap[returnFolders.size()];
        return (HashMap [])returnFolders.toArray(all);
    }
    
    
    public HashMap[] listFSAll(String folderPath) throws DirectoryServiceException {
        
        if (DEBUG) {
            System.out.println("\nAPI CALL EclipseDSHandler.listFSAll with folder " + folderPath);
        }
        
        // Folders first, then files, with no extension filter.
        ArrayList returnAll = listFSAll(folderPath, true, true, null);
        HashMap [] all = new HashMap[returnAll.size()];
        return (HashMap [])returnAll.toArray(all);
    }
    
    /**
     * Adds a folder entry for each linked folder of a project, but only when eFile names the
     * project itself. The logical name has to end with the project name, and the project's
     * .project file must define links. Each entry is the meta-attributes of project/linkName,
     * which parse resolves through checkLinkedResources; a null result is added as it is.
     */
    private void addLinkedResources(EclipseFile eFile, ArrayList returnAll) throws DirectoryServiceException{ 
        
        if (DEBUG) {
            System.out.println("\nEclipseDSHandler.addLinkedResources, file.m_diskLocation == " + eFile.m_diskLocation);
        }
        
        if(eFile.m_logicalName.endsWith(eFile.m_projectName) && (eFile.m_linkedResources != null)) {
            HashMap linkedResources = eFile.m_linkedResources;
            Collection linkNames = linkedResources.keySet();
            Iterator linkNamesIterator = linkNames.iterator();
            
            while(linkNamesIterator.hasNext()){
                String linkName = (String)linkNamesIterator.next();
                LinkDescription descr = (LinkDescription) linkedResources.get(linkName);
                
                // link type 2 is a linked folder
                if(descr.getType() == 2){
                    HashMap folder = this.getMetaAttributes(eFile.m_logicalName + '/' + linkName);
                    returnAll.add(folder);
                    
                }
            }
        }
    }

    
    /**
     * Folder entries come first, then file entries. The extension is a plain suffix test on the
     * file name, so ".java" keeps A.java, and it applies only to files. With both flags false the
     * result is empty and folderPath is not looked up at all.
     */
    public ArrayList listFSAll(String folderPath, boolean getFolders, boolean getElements, String extension) throws DirectoryServiceException {
        ArrayList retList = new ArrayList();
        
        if (DEBUG) {
            System.out.println("\nAPI CALL EclipseDSHandler.listFSAll folderPath == " + folderPath);
        }
        
        if (getFolders){
            retList.addAll(listFoldersInternal(folderPath));
        }
        
        if (getElements){
            retList.addAll(listFSElementsInternal(folderPath, extension));
        }
        
        return retList;
    }
    
   
    
    /**
     * Lists each regular file directly in folderPath as meta-attributes. The unmapped handler root
     * gives an empty array; any other unmapped, missing or non-folder path throws. Subdirectories
     * are skipped, and linked folders are not added here.
     */
    public HashMap[] listFSElements(String folderPath) throws DirectoryServiceException {
        
        if (DEBUG) {
            System.out.println("\nAPI CALL EclipseDSHandler.listFSElements with folder " + folderPath);
        }
        
        ArrayList returnElements = new ArrayList();
        
        EclipseFile eFile = new EclipseFile(folderPath);
        
        String mappedPath = eFile.m_diskLocation;
        
        if (mappedPath == null){
            String withSlash;
            String withoutSlash;
            
            if (folderPath.endsWith(DS_FILE_SEPARATOR)){
                withSlash = folderPath;
                withoutSlash = folderPath.substring(0, folderPath.length()-1);
            }else{
                withoutSlash = folderPath;
                withSlash = folderPath + DS_FILE_SEPARATOR;
            }
            
            if (withSlash.equals(m_handlerName) || withoutSlash.equals(m_handlerName)){
                return new HashMap[0];
                
                // this is an instance of the handler not existing in the flat namespace
                // or previously-created top-level folders
                // but we return nothing according to the doc
            }
            
            throw new DirectoryServiceException("Folder " + folderPath + " does not exist");
            
        }
        
        File mappedFile = new File(mappedPath);
        
        if (!mappedFile.exists()){
            throw new DirectoryServiceException("Folder " + folderPath + " does not exist");
        }
        
        if (mappedFile.isFile()){
            throw new DirectoryServiceException(folderPath + " is not a folder");
        }
        
        // listFiles returns null if the directory cannot be read; the loop then fails inside the
        // try, and the catch wraps that failure.
        File [] children = mappedFile.listFiles();
        
        String projectName = eFile.m_projectName;
        
        try{
            for(int i = 0; i < children.length; i++){
                if(children[i].isFile()) {
                    
                    // The child's canonical path is turned back into a logical name using the
                    // folder's project name, so files under a linked project or linked folder get
                    // names inside the handler namespace rather than their real disk location.
                    returnElements.add(getMetaAttributes(getLogicalName(children[i].getCanonicalPath(), projectName)));
                }
            }
            
        }catch(Exception e){
            if (DEBUG) {
                System.out.println("EclipseDSHandler.listFSElements caught exception, trace follows");
                e.printStackTrace(System.out);
            }
            
            throw new DirectoryServiceException("Could not list files for " + folderPath  + ": " + e.toString(), e);
        }
       
        HashMap [] all = new HashMap[returnElements.size()];
        return (HashMap [])returnElements.toArray(all);
    }
	
	/**
	 * Reads the first chunk of the file, the same as getBlob with offset 0 and no update intent.
	 */
	public IBlob getBlobByLogicalName(String blobName) throws DirectoryServiceException {
		
		if (DEBUG) {
			System.out.println("\nAPI CALL EclipseDSHandler.getBlobByLogicalName blobName == " + blobName);
		}
		
		return getFSBlob(blobName, false, 0);
	}
	
    public IBlob getBlob(String blobName, boolean forUpdate, int offset)throws DirectoryServiceException{
    	
    	if (DEBUG) {  
    		System.out.println("\nAPI CALL EclipseDSHandler.getBlob blobName == " + blobName);
        }
        
        // forUpdate is passed on, but nothing in getFSBlob's reading depends on it.
        return getFSBlob(blobName, forUpdate, offset);
    }
    
	public IBlob getFSBlob(String blobName, boolean forUpdate) throws
	DirectoryServiceException {
		
			if (DEBUG) {
				System.out.println("\nAPI CALL EclipseDSHandler.getFSBlob(2 arguments) blobName == " + blobName);
			}
			
			return getFSBlob(blobName, forUpdate, 0);	
	}
	
	/**
	 * Returns one chunk of the file starting at offset, wrapped in a Blob together with a freshly
	 * built element. Returns null when the name maps to nothing or the file is missing, and throws
	 * for a folder. The chunk is marked END when it reaches the end of the file and PARTIAL
	 * otherwise, so a caller keeps asking with offset increased by the chunk length until it sees
	 * END.
	 */
	public IBlob getFSBlob(String blobName, boolean forUpdate, int offset) throws DirectoryServiceException {
        
        if (DEBUG) {
            System.out.println("\nAPI CALL EclipseDSHandler.getFSBlob (3 arguments) getting called");
        }
        
        EclipseFile eFile = new EclipseFile(blobName);
        
        String fileOnDisk = eFile.m_diskLocation;
        
        if (fileOnDisk == null){
            
            // it can't be mapped to anything on disk,
            // return null as per API
            
            return null;
        }
        
        File diskFile = new File(fileOnDisk);
        
        if (!diskFile.exists()){
            return null;
        }
		
		if (diskFile.isDirectory()){
			throw new DirectoryServiceException(blobName + " is not a file");
		}
        
        
		
		IBlob returnBlob = null;
		byte [] fileChunk = null;
        
		try {
			// create element
			IDirElement blobEl = craftNewElement(blobName, diskFile);
			// The file is opened read-only for each chunk and positioned at offset before the
			// read.
			RandomAccessFile fStream = new RandomAccessFile(diskFile, "r");
			fStream.seek(offset);
			Integer blobTransferState;
			// Chunks are at most 1000000 bytes. For a 2500000-byte file, offsets 0 and 1000000
			// give full PARTIAL chunks. Offset 2000000 gives 3000000 >= 2500000, so 500000 bytes
			// are read and marked END. An offset equal to the length gives an empty END chunk.
			if(offset+1000000>=diskFile.length()) {
				fileChunk = new byte [(int)(diskFile.length()- offset)];
				blobTransferState = IBlob.END;
			}
			
			else{
				fileChunk = new byte [1000000];
				blobTransferState = IBlob.PARTIAL;
			}
			
			fStream.read(fileChunk);
			fStream.close();
            
			returnBlob = new Blob(blobEl, fileChunk, this);
			// The transfer state is stored on the element under BLOB_TRANSFER_STATE, which is how
			// the receiver learns whether more chunks follow.
			Blob.markBlobState((Element)blobEl,blobTransferState ,"BLOB_TRANSFER_STATE");
            
			
				if(DEBUG){
					System.out.println("Setting the blob logical to true\n");
				}
				
				returnBlob.setLogical(true);
				
				
				return returnBlob;
			
            
		}
        catch(Exception e){
			
            if (DEBUG) {
                System.out.println("EclipseDSHandler.getFSBlob caught exception, stack trace follows");
                e.printStackTrace();
            }
			throw new DirectoryServiceException("Could not fetch blob " + blobName + ": "+ e.toString(), e);
			
		}
		
	}
	
	/**
	 * Writes one chunk of a file. Offset 0 starts the file afresh and lets parse accept a path
	 * that does not yet exist. Any other offset must equal the file's current length, so chunks
	 * have to arrive in order. Naming notifications are queued only for the chunk marked last, and
	 * only when the element is an Element.
	 */
	public void appendFSBlob(IBasicElement element,
                             byte[] blob,
                             int offset,
                             boolean last) throws DirectoryServiceException {
		
        
		String logicalFileName = element.getIdentity().getName();
        
        if (DEBUG) {
            System.out.println("\nAPI CALL EclipseDSHandler.appendFSBlob logicalFileName == " + logicalFileName);
        }
        
        // createFile is true only for the first chunk; later chunks need the file written by the
        // first chunk to be there already.
        EclipseFile eFile = new EclipseFile(logicalFileName, (offset==0));
        
        String mappedPath = eFile.m_diskLocation;
        
        // Inside the class,
        // m_diskLocation is null if the file's containing folder does not exist here.
        
        if(mappedPath == null) {
            throw new DirectoryServiceException("Folder for " + logicalFileName  + " does not exist");
        }
        
        File blobFile = new File(mappedPath);
        
        if (offset == 0 && blobFile.exists()){
            // first call to this function would overwrite rather than append
            blobFile.delete();
        }
        
        // With a 1000000-byte file on disk, the next call must pass offset 1000000. Offset 500000,
        // or a repeat of an offset already written, throws instead of writing.
        if (offset != 0 && blobFile.length() != offset){
            // offset was not 0, and the offset doesn't match the existing size on disk;
            // the way we append, the size on disk has to equal the offset
            throw new DirectoryServiceException("Cannot append to a blob in the middle of an existing file: " + logicalFileName);
        }
        
		try {
			// Append mode, so after the checks above the bytes land exactly at offset; for offset
			// 0 the old file was deleted, so this creates a new one.
			FileOutputStream fileOutStream = new FileOutputStream(mappedPath, true);
			fileOutStream.write(blob);
			fileOutStream.close();
            
			if(last){
                // if this is the last chunk of the blob,
                // send notifications for new Element instances
                
				if (element instanceof Element){
                    newFileNotifications(logicalFileName);
                }
			}
		}catch (Exception e){
			
			throw new DirectoryServiceException("Error while appending to file " + logicalFileName + ": " + e.toString(), e);
        }
		
	}
    
    /**
     * Queues two notifications for a file that has just been written: its creation first, then its
     * meta-attributes. The meta-attributes hold a new identity and the TOOL_ATTRIBUTES value,
     * matching what getMetaAttributes reports for a file apart from the defined attribute names.
     */
    private void newFileNotifications(String logicalName){
        HashMap metaAttrs = new HashMap();
        
        metaAttrs.put("_ELEMENT_IDENTITY", createElementIdentity(logicalName));
        metaAttrs.put(TOOL_ATTRIBUTES_ATTR, "TYPE=" + ECLIPSE_ELEMENT_TYPE);
        
        m_notificationManager.notifyNamingEvent(new ElementCreateNotification(logicalName));
        m_notificationManager.notifyNamingEvent(new MetaAttributesChangeNotification(logicalName, metaAttrs));
    }
	
	public void createFolder(String logicalName) throws DirectoryServiceException {
		createFolder(logicalName, false);
	}
    
	/**
	 * Creates one folder level. The parent must already resolve on disk, because parse only allows
	 * the final segment to be missing and mkdir makes no parents. An existing folder is an error
	 * unless existingOK is true; in that case nothing is done and no notification is queued.
	 */
	public void createFolder(String folderName, boolean existingOK) throws
	DirectoryServiceException {
        
        if (DEBUG) {
            System.out.println("\nAPI call EclipseDSHandler.createFolder folderName " + folderName + " existingOk == " + existingOK);
        }
        
        EclipseFile eFile = new EclipseFile(folderName, true); //create the folder on disk
        
        String mappedPath = eFile.m_diskLocation;
        
        if(mappedPath == null){
            throw new DirectoryServiceException("Parent folder for " + folderName + " does not exist");
        }
        
        File newFolder = new File(mappedPath);
        
        if (newFolder.exists() && !existingOK){
            throw new DirectoryServiceException("Folder " + folderName + " cannot be created because it exists");
        }
        
        if (!newFolder.exists()){
        	
            // if it doesn't exist on disk,
            // make the directory on disk
            
            boolean madeDir = newFolder.mkdir();
        
        	// throw an exception if we couldn't make the folder
        	if (!madeDir){
            	throw new DirectoryServiceException("Unable to create folder " + folderName + ": mkdir returned false");
        	}else{
                // send notification that it has been created
            	m_notificationManager.notifyNamingEvent(new FolderCreateNotification(folderName));
        	}
        	
        }
        
        // if it exists on disk and existingOk is true, do nothing    
	}
	
	/**
	 * Replaces the whole file with blob in one write, creating it if needed. FileOutputStream
	 * without append truncates any existing content. Notifications are queued only for Element
	 * instances.
	 */
	public void attachFSBlob(IBasicElement fileElement,
                             byte[] blob)
    throws DirectoryServiceException, VersionOutofSyncException {
		
        String logicalFileName = fileElement.getIdentity().getName();
        
        if (DEBUG) {
            System.out.println("\nAPI CALL EclipseDSHandler.attachFSBlob logicalFileName == " + logicalFileName);
        }
        
		EclipseFile eFile = new EclipseFile(logicalFileName, true);
        
        String mappedPath = eFile.m_diskLocation;
        
        // Inside the class,
        // m_diskLocation is null if the file should exist here (i.e.,
        // it's a file and not a folder)
        // but the full path is not valid.
        
        if(mappedPath == null){
            throw new DirectoryServiceException("Folder for " + logicalFileName + " does not exist");
        }
		
		try {
			FileOutputStream fileStream = new FileOutputStream(mappedPath);
			fileStream.write(blob);
			fileStream.close();
            
            // send notifications for new Element instances
            
			if (fileElement instanceof Element){
                newFileNotifications(logicalFileName);
            }
		}catch(Exception e){
            if (DEBUG){
                e.printStackTrace();
            }
			throw new DirectoryServiceException("Unable to attach blob " + logicalFileName + ": " + e.toString(), e);
		}
        
	}
    
    
    /**
     * Streams the input into the file in pieces of up to 1000000 bytes, so only one piece is held
     * in memory at a time. The first piece goes through a stream that truncates the file, and each
     * later piece reopens the file in append mode.
     */
    public void attachFSBlob(IBasicElement fileElement,
                             InputStream blobStream)
            throws DirectoryServiceException, VersionOutofSyncException {
                
        String logicalFileName = fileElement.getIdentity().getName();
        
        if (DEBUG) {
            System.out.println("\nAPI CALL EclipseDSHandler.attachFSBlob logicalFileName == " + logicalFileName);
        }
        
        EclipseFile eFile = new EclipseFile(logicalFileName, true);
        String mappedPath = eFile.m_diskLocation;
        
        // Inside the class,
        // m_diskLocation is null if the file's containing folder does not exist here.
        
        if(mappedPath == null) {
            throw new DirectoryServiceException("Folder for " + logicalFileName  + " does not exist");
        }
        
        File eclipseFile = new File(mappedPath);
        
        try{
            
            
            // Buffered so that the byte-at-a-time reads below do not each go to the underlying
            // stream.
            BufferedInputStream bStream = new BufferedInputStream(blobStream, 1000000);
            
            int src = 0;
            int readIn = 0;
            // Opening this stream already creates or truncates the file, so an empty input still
            // leaves an empty file on disk.
            FileOutputStream eclipseStream = new FileOutputStream(eclipseFile);
            
            // The loop ends once a read has returned -1. When the input length is an exact
            // multiple of 1000000, one more pass collects an empty piece and appends nothing.
            while(readIn != -1){
                
                int chunkIndex = 0;
                ByteArrayOutputStream oStream = new ByteArrayOutputStream();
                
                while((chunkIndex < 1000000) && (readIn != -1 ) ){
                    readIn = bStream.read();
                    
                    if(readIn != -1){
                        oStream.write(readIn);
                        chunkIndex++;
                    }
                    
                }
                
                oStream.close();
                byte [] blobPiece = oStream.toByteArray();
                
                
                // src counts the bytes already written. After the first non-empty piece it is
                // positive, so the file is reopened for appending instead of being truncated
                // again.
                if(src>0){
                    eclipseStream = new FileOutputStream(eclipseFile, true);
                }
                
                eclipseStream.write(blobPiece);
                eclipseStream.close();
                src += blobPiece.length;
                
            }
            
            // send notifications for new Element instances
            
            if (fileElement instanceof Element){
                newFileNotifications(logicalFileName);
            }
            
        }catch(Exception e){
            throw new DirectoryServiceException("Unable to attach blob " + logicalFileName + ": " + e.toString(), e);
        }
        
    }
	
	/**
	 * Builds a fresh element from the file's disk attributes on every call; nothing is cached
	 * between calls. Returns null when the name maps to nothing or the file is missing, and throws
	 * for a folder; forUpdate has no effect.
	 */
	public IDirElement getFSElement(String elementPath, boolean forUpdate) throws
	DirectoryServiceException {
        
        if (DEBUG) {
            System.out.println("\nAPI CALL EclipseDSHandler.getFSElement " + elementPath);
        }
        
        EclipseFile eFile = new EclipseFile(elementPath);
        
        String nameOnDisk = eFile.m_diskLocation;
        
        if (nameOnDisk == null){
            return null;
        }
        
        File fileOnDisk = new File(nameOnDisk);
        
        if (!fileOnDisk.exists()){
            return null; // if the file doesn't exist, we return null
        }
        
        if (fileOnDisk.isDirectory()){
            throw new DirectoryServiceException(elementPath + " is a folder, not an element");
        }
        
        try{
            return craftNewElement(elementPath, fileOnDisk);
        }catch (Exception e){
            if (DEBUG){
                System.out.println("EclipseDSHandler.getFSElement caught exception, trace follows");
                e.printStackTrace();
            }
            throw new DirectoryServiceException(e.toString(), e);
        }
	}
	
	
	/**
	 * Returns an element for each regular file directly inside the folder, each named by mapping
	 * its canonical path back to a logical name. The unmapped handler root yields an empty array;
	 * other unmapped, missing or file paths throw.
	 */
	public IDirElement[] getFSElements(String folderPath, boolean forUpdate) throws
	DirectoryServiceException {
  
        
        if (DEBUG) {
            System.out.println("\nAPI CALL EclipseDSHandler.getFSElements with folder " + folderPath);
        }
        
        ArrayList returnList = new ArrayList();
        
        EclipseFile eFile = new EclipseFile(folderPath);
        
        String nameOnDisk = eFile.m_diskLocation;
        
        if (nameOnDisk == null){
            
            // if it is a folder in the initial namespace of the handler 
            // return an empty array of IDirElements. If it's not a folder in the 
            // initial namespace, throw an exception
            
            String withSlash;
            String withoutSlash;
            
            if (folderPath.endsWith(DS_FILE_SEPARATOR)){
                withSlash = folderPath;
                withoutSlash = folderPath.substring(0, folderPath.length()-1);
            }else{
                withoutSlash = folderPath;
                withSlash = folderPath + DS_FILE_SEPARATOR;
            }
            
            if (withSlash.equals(m_handlerName) || withoutSlash.equals(m_handlerName)){
                return new IDirElement[0];
            }
            
            throw new DirectoryServiceException("Folder " + folderPath + " does not exist");
        }
        
        File fileOnDisk = new File(nameOnDisk);
        
        if (!fileOnDisk.exists()){
            throw new DirectoryServiceException("Folder " + folderPath + " does not exist");
        }
        
        if (fileOnDisk.isFile()){
            throw new DirectoryServiceException(folderPath + " is a file, not an element");
        }
        
        try{
            
            File [] children = fileOnDisk.listFiles();
            
            for(int i = 0; i < children.length; i++){
                if(children[i].isFile()){
                    
                    returnList.add(craftNewElement(getLogicalName(children[i].getCanonicalPath(),  eFile.m_projectName), 
                        children[i]));
                }
            }
            
            
            
        }catch(Exception e){
            if (DEBUG) {
                System.out.println("EclipseDSHandler.getFSElements caught exception, trace follows");
                e.printStackTrace();
            }
            throw new DirectoryServiceException("Couldn't get all elements for folder " + folderPath + ": " +
                e.toString(), e);
        }
        
        IDirElement [] elements = new IDirElement[returnList.size()];
        return (IDirElement [])returnList.toArray(elements);
	}
	
	/**
	 * Checks that the name maps to an existing regular file and returns a new identity for it.
	 * Every failure is an exception rather than null, and the handler root is reported as a
	 * folder.
	 */
	public IElementIdentity getFSIdentity(String elementPath) throws
	DirectoryServiceException {
        
        if (DEBUG) {
            System.out.println("\nAPI CALL EclipseDSHandler.getFSIdentity for element " + elementPath);
        }
        
        EclipseFile eFile = new EclipseFile(elementPath);
        
        String nameOnDisk = eFile.m_diskLocation;
        
        if (nameOnDisk == null){
            // throw an exception -- it's either a
            // folder in the handler namespace like /eclipse, /eclipse1
            // but not a folder inside that namespace like
            // /eclipse/sub
            // or else it's a made-up folder (e.g., /notadirectory)
            
            String withSlash;
            String withoutSlash;
            
            if (elementPath.endsWith(DS_FILE_SEPARATOR)){
                withSlash = elementPath;
                withoutSlash = elementPath.substring(0, elementPath.length()-1);
            }else{
                withoutSlash = elementPath;
                withSlash = elementPath + DS_FILE_SEPARATOR;
            }
            
            if (withSlash.equals(m_handlerName) || withoutSlash.equals(m_handlerName)){
                throw new DirectoryServiceException(elementPath +
                " is a folder, not an element");
            }
            
            throw new DirectoryServiceException("Element " + elementPath + " does not exist");
        }
        
        File fileOnDisk = new File(nameOnDisk);
        
        if (!fileOnDisk.exists()){
            throw new DirectoryServiceException("Element " + elementPath + " does not exist");
        }
        
        if (fileOnDisk.isDirectory()){
            throw new DirectoryServiceException(elementPath +
            " is a folder, not an element");
        }
        
        // Built from the logical name alone, with the current time as its creation timestamp.
        return createElementIdentity(elementPath);    
	}
	
	/**
	 * getSubclassingDelta is ignored; the result is the same as from the two-argument form.
	 */
	public IDirElement getFSElement(String elementPath,
                                    boolean forUpdate,
                                    boolean getSubclassingDelta) throws
	DirectoryServiceException {
        
		return getFSElement(elementPath, forUpdate);
	}
	
	/**
	 * Only stores the workspace mapping. An element whose name ends with MAP_ELEMENT_NAME sets the
	 * workspace location and is saved under MAPPING_STORAGE_NAME, replacing any earlier mapping;
	 * null is returned in place of a version token. Any other element is refused with an
	 * exception.
	 */
	public INextVersionToken createFSElement(IDirElement element) throws
	DirectoryServiceException, VersionOutofSyncException {
        
        if (DEBUG) {
            System.out.println("\nAPI CALL EclipseDHandler.createFSElement");
        }
        
		// get element with name == EclipseMap so we can
		// store and retrieve the mapping
		
		String elName = element.getIdentity().getName();
		
		if (elName.endsWith(MAP_ELEMENT_NAME)){
            
            m_workspaceDiskLocation = (String)element.getAttributes().getAttribute(ECLIPSE_WORKSPACE_DISK_LOCATION_ATTR);
            
            try{
                // Canonical forms are kept so that the prefix and equality tests in
                // getLogicalName, listFoldersInternal and isWithin compare like with like.
                m_workspaceDiskLocation = new File(m_workspaceDiskLocation).getCanonicalPath();
                m_metadataFolder = new File(m_workspaceDiskLocation, ".metadata").getCanonicalPath();
            }catch(IOException e){
                throw new DirectoryServiceException(e.toString(), e);
            }
            
            if (DEBUG) {
            	System.out.println("Eclipse handler setting disk location to " + m_workspaceDiskLocation + "\n");
            }
			// override the name so that it is stored properly
			((ElementIdentity)element.getIdentity()).setName(MAPPING_STORAGE_NAME);
			
			// The storage folder is created on first use, so the setElement below has a parent.
			if (!m_dsContext.directoryExists(MAPPING_STORAGE_DIRECTORY)){
				
				m_dsContext.createDirectory(MAPPING_STORAGE_DIRECTORY);
			}

			// An existing mapping is deleted first, so setElement stores the new element instead
			// of updating the old one.
			if (m_dsContext.getElement(MAPPING_STORAGE_NAME) != null){
				m_dsContext.deleteElement(MAPPING_STORAGE_NAME);
			
			}
	
			m_dsContext.setElement(element);
			
			return null;
		}
		
		throw new DirectoryServiceException("Operation not supported: createFSElement");
	}
    
    
    /**
     * Restores the workspace location from a mapping saved by an earlier createFSElement. Without
     * a stored mapping both location fields keep their values, null on a new handler, and every
     * name lookup fails until a mapping is created.
     */
    public void setDSContext(IDSHandlerContext dsContext) throws DirectoryServiceException{
        super.setDSContext(dsContext);
        
        // load the workspace location from the stored mapping element, if there is one
        
        IDirElement mapping = null;
        
		// The assignment inside the condition runs only when the storage folder exists, so
		// getElement is asked for the mapping only after its folder is found.
		if (m_dsContext.directoryExists(MAPPING_STORAGE_DIRECTORY) && (mapping = m_dsContext.getElement(MAPPING_STORAGE_NAME)) != null){
            IAttributeSet topSet = mapping.getAttributes();
            
            // get the value of the eclipse disk location
            String diskMap = (String)topSet.getAttribute(ECLIPSE_WORKSPACE_DISK_LOCATION_ATTR);
            
            try{
                m_workspaceDiskLocation = new File(diskMap).getCanonicalPath();
                m_metadataFolder = new File(m_workspaceDiskLocation, ".metadata").getCanonicalPath();
            }catch (IOException e){
                throw new DirectoryServiceException(e.toString(), e);
            }
        }
    }
	
    
    // reads the location of a linked project from its .location file, or null if there is none
    private String linkedLocation(String projectName) throws Exception {
        // The file sits in the project's own entry, for example
        // <workspace>/<PROJECT_METADATA_DIR>/proj/.location.
        String locationPath = m_workspaceDiskLocation + FILE_SEPARATOR + PROJECT_METADATA_DIR +
        FILE_SEPARATOR + projectName + FILE_SEPARATOR + ".location";
        
        if (DEBUG){
            System.out.println("\nEclipseDSHandler.linkedLocation opening location file : " + locationPath);
        }
        
        File locationFile = new File(locationPath);
        
        if (DEBUG){
            if (locationFile.exists()){
                System.out.println("EclipseDSHandler.linkedLocation location file exists and is of size " +
                locationFile.length());
            }
        }

        
        if (locationFile.exists()){
            // The file is read through SafeChunkyInputStream. readUTF expects a two-byte length
            // followed by that many bytes of modified UTF-8.
            DataInputStream inStream = new DataInputStream(new SafeChunkyInputStream(locationFile));
            String location = inStream.readUTF(); 
            if (DEBUG){
                System.out.println("EclipseDSHandler.linkedLocation read location from file: " + location );
            }
            
            inStream.close();
            // getLocation gives null when the string lacks URI_PREFIX, and the project is then
            // treated as having no linked location.
            location = getLocation(location);
            
            if (location == null){
                return null;
            }
            
            return new File(location).getCanonicalPath();
        }
        
       
        return null;
    }
    
    /**
     * Strips URI_PREFIX and returns the scheme-specific part of the rest; for example
     * "URI//file:/home/u/proj" becomes "file:/home/u/proj" and then "/home/u/proj". A string
     * without the prefix gives null, and a malformed URI makes URI.create throw
     * IllegalArgumentException.
     */
    public static String getLocation(String location){
        
        if (!location.startsWith(URI_PREFIX)){
            return null;
        }
        
        if (location.startsWith(URI_PREFIX)) {
            location = location.substring(URI_PREFIX.length());
        }
        URI uri = URI.create(location);
        String file = uri.getSchemeSpecificPart();
        
        // on windows the file will start with a / 
        // which should be stripped. As long as we do a 
        // new File.getCanonicalPath() we'll be fine.
        
        return file;
        
    }
    
    
    /**
     * Turns a canonical disk path back into a logical name under m_handlerName. Paths inside the
     * workspace only swap the prefix. Any other path is placed under handler/projectName, relative
     * to the linked project's location, or, inside a linked folder, as linkName/rest.
     */
    private String getLogicalName(String diskName, String projectName) throws Exception {
        
        if (DEBUG) {
            System.out.println("\nEclipseDSHandler.getLogicalName diskName " + diskName + 
            " m_workspaceDiskLocation " + m_workspaceDiskLocation + " projectName == " + projectName);
        }
        
        String replacement = null;
        // With workspace "/ws" and handler name "/eclipse", "/ws/proj/src/A.java" becomes
        // "/eclipse/proj/src/A.java". This is a plain string prefix test, which relies on both
        // paths being canonical.
        if(diskName.startsWith(m_workspaceDiskLocation)){
            
            replacement = m_handlerName + diskName.substring(m_workspaceDiskLocation.length());
            
            replacement = replacement.replace(FILE_SEPARATOR_CHAR, '/');
            
        }else{
            if(DEBUG){
                System.out.println("EclipseDSHandler.getLogicalName name could be a linked project or local with linked resource");
            }
            
            // diskName is the fully expanded path to the linked
            // resource
            
            // project name is the name of the project
            
            replacement = m_handlerName + "/" + projectName;
            
            // linkedLocation reads the project's .location file. Null means the project has no
            // linked location, so the path has to come from one of its linked folders.
            String location = linkedLocation(projectName);
            String projectSubdir = "";
            
            if (location != null){
                if (DEBUG){
                    System.out.println("EclipseDSHandler.getLogicalName it's a linked project, location == " + location);
                }
                
                // it's a linked project
                if ( diskName.indexOf(location) >-1 ){
                    if (DEBUG){
                        System.out.println("EclipseDSHandler.getLogicalName > -1 test succeeds");
                    }
                    
                    // With location "/ext/proj", "/ext/proj/src/A.java" gives "src/A.java"; the +1
                    // drops the separator after the location.
                    projectSubdir = diskName.substring(location.length()+1);
                    
                }else{ // it's a linked resource inside a linked project
                    projectSubdir = linkedResourceSubDir(location, diskName);
                    if (DEBUG){
                        System.out.println("EclipseDSHandler.getLogicalName > -1 test did not succeed");
                    }
                    
                }
            }else{
                
                // if it's a linked res in a local project
                if (DEBUG){
                    System.out.println("EclipseDSHandler.getLogicalName it's a linked resource in a local project");
                }
                
                // For a project without a linked location, the .project file is looked up in the
                // project's directory inside the workspace.
                projectSubdir = linkedResourceSubDir(m_workspaceDiskLocation + FILE_SEPARATOR + projectName, diskName);
            }
            
            if (DEBUG){
                System.out.println("EclipseDSHandler.getLogicalName projectSubDir == " + projectSubdir);
            }
            
            // When no linked folder matched, projectSubdir is empty and the result ends in a
            // slash, for example "/eclipse/proj/".
            replacement = replacement + "/" + projectSubdir;
            
            
        }
        
        // Converts the separators of the linked-path branch; the workspace branch was already
        // converted, and this second pass leaves it unchanged.
        if(replacement != null){           
            replacement = replacement.replace(FILE_SEPARATOR_CHAR, '/');
        }
        
        
        if (DEBUG) {
            System.out.println("EclipseDSHandler.getLogicalName " + diskName + " returning " + replacement + "\n");
        }
        
        return replacement;
    }
    
    
    /**
     * Reads the links defined in projectFileLocation/.project and rewrites diskName relative to
     * the first link whose location is a prefix of it, giving linkName/rest. Returns an empty
     * string when the .project file is missing or no link location is a prefix of the path.
     */
    private String linkedResourceSubDir(String projectFileLocation, String diskName) throws IOException {
        /*
         * This method will  check for linked resources, and will give the  local
         * project path, looking inside .project
         */
        
        String subDir = "";
		LinkDescription linkedResDescription;
        File projectFile = new File(projectFileLocation + FILE_SEPARATOR + PROJECT_DESCRIPTION_FILE);
        
        if (projectFile.exists()){
            
            if (DEBUG){
                System.out.println("\nEclipseDSHandler.linkedResourceLogicalName found the .project file " +
                projectFile.getCanonicalPath());
            }
            
            HashMap linkedDescriptions = findLinkedResources(projectFile.getCanonicalPath());
            
            if ((linkedResDescription = findResourceInLinks(diskName, linkedDescriptions)) != null){
                String location = new File(linkedResDescription.getLocation()).getCanonicalPath();
                
                // With a link named "lib" located at "/ext/lib", "/ext/lib/x/B.java" gives
                // "lib/x/B.java". The link location is canonicalised first so that its length
                // matches the canonical prefix of diskName.
                subDir = linkedResDescription.getName() + '/' + diskName.substring(location.length() + 1);
                
                if (DEBUG){
                    System.out.println("EclipseDShandler.linkedResourceLogicalName found linked description, subDir = " + subDir + "\n");
                }
                
            }else{
                if (DEBUG){
                    System.out.println("EclipseDSHandler.linkedResourceLogicalName could not find the linked resource directory for " +
                    diskName + "\n");
                }
            }
        } else { if (DEBUG){
            System.out.println("\nEclipseDSHandler.linkedResourceLogicalName could not find the .project file " +
            projectFile.getAbsolutePath() + "\n"); }
        }
        
        return subDir;
    }
    
    
  
    
    /**
     * Returns the first link description, in the map's iteration order, whose canonical location
     * is a string prefix of the canonical resource path, or null. Links of any type are considered
     * here, not only linked folders.
     */
    private LinkDescription findResourceInLinks(String resourceDiskName, HashMap linkedResources) throws IOException {
        String canonicalDiskName = new File(resourceDiskName).getCanonicalPath();
        
        Collection linkResCol = linkedResources.values();
        
        Iterator resIt = linkResCol.iterator();
        
        while (resIt.hasNext()){
            LinkDescription linkDescr = (LinkDescription)resIt.next();
            
            // get its local path
            String linkLocation = linkDescr.getLocation();
            
            String canonicalLinkLocation = new File(linkLocation).getCanonicalPath();
            
            if (canonicalDiskName.startsWith(canonicalLinkLocation)){
                return linkDescr;
            }
        }
        
        return null; // if we didn't find the resource in the local path
    }
    
    /**
     * Every identity carries the fixed element type and release version. The creation timestamp is
     * the current time, so two calls for the same name give different timestamps.
     */
    private IElementIdentity createElementIdentity(String logicalName){
        ElementIdentity id = new ElementIdentity(logicalName, ECLIPSE_ELEMENT_TYPE, ECLIPSE_ELEMENT_RELEASE_VERSION);
        id.setCreationTimestamp(System.currentTimeMillis());
        
        return id;
    }
    
    /**
     * Builds an element from disk state: last-modified time, hidden flag and size, with creation
     * time 0 and an empty creator and empty permissions. Every element built here has the
     * DO_NOT_CACHE system attribute set to true. Throws if the file cannot be opened to measure
     * its size.
     */
    private IDirElement craftNewElement(String elName, File onDiskFile) throws Exception {
        
        if (DEBUG) {
            System.out.println("\nEclipseDSHandler.craftNewElement " + elName + ", on disk file: " + onDiskFile);
        }
        
        IDirElement newElement = new Element(createElementIdentity(elName), false);
        IAttributeSet topSet = newElement.getAttributes();
        
        // The system attribute set is reused if the new element already has one, and created
        // otherwise.
        IAttributeSet systemAttrs = (IAttributeSet) topSet.getAttribute("_MF_SYSTEM_ATTRIBUTES");
        if ( systemAttrs == null ){
            systemAttrs = topSet.createAttributeSet("_MF_SYSTEM_ATTRIBUTES");
        }
        
        if (DEBUG){
            System.out.println("EclipseDSHandler.craftNewElement about to set DO_NOT_CACHE");
        }
        
        systemAttrs.setBooleanAttribute("DO_NOT_CACHE",
            java.lang.Boolean.TRUE);
        
        if (DEBUG){
            System.out.println("EclipseDSHandler.craftNewElement about to set LAST_MODIFIED_TIME");
        }
        
        topSet.setLongAttribute(LAST_MODIFIED_TIME_ATTR,
            new Long(onDiskFile.lastModified()));
        
        topSet.setLongAttribute(CREATION_TIME_ATTR, new Long(0));
        
        topSet.setStringAttribute(CREATED_BY_ATTR, "");
        
        topSet.setBooleanAttribute(HIDDEN_ATTR, new Boolean(onDiskFile.isHidden()));
        
        topSet.setStringAttribute(PERMISSIONS_ATTR, "");
        
        FileInputStream fileStream = new FileInputStream(onDiskFile);
        
        if (DEBUG) {
            System.out.println("EclipseDSHandler.craftNewElement about to set SIZE");
        }
        // The size is taken from available() on a stream opened only for this, stored as an
        // Integer attribute; the stream is closed right after.
        topSet.setIntegerAttribute(SIZE_ATTR, new Integer(fileStream.available()));
        
        fileStream.close();
        
        if (DEBUG){
            System.out.println("EclipseDSHandler.craftNewElement about to return element\n");
        }
        
        return newElement;
    }
    
    /**
     * Precondition run at the start of every EclipseFile parse: both the handler name and the
     * workspace location must be set, or the lookup throws before touching the disk.
     */
    private void testMapInit() throws DirectoryServiceException {
        if ((this.m_handlerName != null) &&
            (this.m_workspaceDiskLocation != null)) {
                return;
            }
            throw new DirectoryServiceException("Eclipse handler map has not been initialized");
    }
    
    /**
     * Names of the entries in the workspace project metadata directory, or an empty array when
     * that directory is absent.
     */
    private String [] getProjects(){
        
        if (DEBUG){
            System.out.println("EclipseDSHandler.getProjects ");
        }
        
        String projectsDirName = m_workspaceDiskLocation + FILE_SEPARATOR +
        PROJECT_METADATA_DIR;
        
        File projectsDir = new File(projectsDirName);
        
        if(projectsDir.isDirectory()){
            return projectsDir.list();
        }
        
        return new String [0];
    }
    
    /**
     * Case-insensitive match of projectName against getProjects, so "Proj" matches an entry named
     * "proj".
     */
    private boolean isAProject(String projectName){
        
        String [] projects = getProjects();
        
        for (int i = 0; i < projects.length; i++){
            if (projectName.equalsIgnoreCase(projects[i])){
                return true;
            }
        }
        
        return false;
    }
    
    
    /**
     * Collects meta-attribute maps for the folders visible at folderPath. These are its real
     * subdirectories other than the workspace .metadata directory, then the project's linked
     * folders, then, at the workspace root only, the linked projects. The unmapped handler root
     * gives an empty list; other unmapped, missing or file paths throw.
     */
    private ArrayList listFoldersInternal(String folderPath) throws DirectoryServiceException {
        if (DEBUG){
            System.out.println("listFoldersInternal " + folderPath);
        }
        
        ArrayList returnFolders = new ArrayList();
        
        EclipseFile eFile = new EclipseFile(folderPath);
        
        String mappedPath = eFile.m_diskLocation;
        
        if (mappedPath == null){
            String withSlash;
            String withoutSlash;
            
            if (folderPath.endsWith(DS_FILE_SEPARATOR)){
                withSlash = folderPath;
                withoutSlash = folderPath.substring(0, folderPath.length()-1);
            }else{
                withoutSlash = folderPath;
                withSlash = folderPath + DS_FILE_SEPARATOR;
            }
            
            if (withSlash.equals(m_handlerName) || withoutSlash.equals(m_handlerName)){
                return new ArrayList();
                
                // this is an instance of the handler not existing in the flat namespace
                // or previously-created top-level folders
                // but we return nothing according to the doc
            }
            
            throw new DirectoryServiceException("Folder " + folderPath + " does not exist");
        }
        
        File mappedFile = new File(mappedPath);
        
        if (!mappedFile.exists()){
            if (DEBUG) {
                System.out.println("\nEclipseDSHandler.listFoldersInternal " + mappedPath + " doesn't exist");
            }
            throw new DirectoryServiceException("Folder " + folderPath + " does not exist");
        }
        
        if (mappedFile.isFile()){
            if (DEBUG) {
                System.out.println("\nEclipseDSHandler.listFoldersInternal " + mappedPath + " is a file, not a folder");
            }
            throw new DirectoryServiceException(folderPath + " is not a folder");
        }
        
        if (DEBUG) {
            System.out.println("\nEclipseDSHandler.listFoldersInternal about to call java File.listFiles\n");
        }
        
        File [] children = mappedFile.listFiles();
        
        if (DEBUG) {
            System.out.println("\nEclipseDSHandler.listFoldersInternal File.listFiles returned " + children.length + " items");
        }
        
        String projectName = eFile.m_projectName;
        
        try{
            for(int i = 0; i < children.length; i++){
                
                if (DEBUG){
                    System.out.println("\nEclipseDSHandler.listFoldersInternal processing child " + children[i].toString());
                }
                
                // present all folders other than Eclipse's .metadata folder
                
                if(children[i].isDirectory()){
                    
                    // Both sides are canonical, so this equality test recognises the metadata
                    // directory however the workspace path was first written.
                    if(!children[i].getCanonicalPath().equals(m_metadataFolder)){
                        // Each child's logical name comes from its canonical path, so a
                        // subdirectory of a linked folder is named under the project rather than
                        // by its real location.
                        returnFolders.add(getMetaAttributes(getLogicalName(children[i].getCanonicalPath(), projectName)));
                    }
                }
            }
            
            
        }catch(Exception e){
            if (DEBUG) {
                e.printStackTrace();
            }
            throw new DirectoryServiceException("Could not list folders for " + 
            folderPath + ": " + e.toString(), e);
        }
        
        // add in the linked project directory resources
        addLinkedResources(eFile, returnFolders);
        
        
        // add in the projects if we are at the level of the workspace
        addLinkedProjects(mappedPath, returnFolders);
        
        return returnFolders;
    }
    
    /**
     * Adds the projects whose directories live outside the workspace, which the directory scan
     * cannot see. Runs only when mappedPath equals the canonical workspace location, that is for
     * the handler root. Each metadata entry holding a .location file is listed as
     * handler/entryName.
     */
    private void addLinkedProjects(String mappedPath, ArrayList folderList) throws DirectoryServiceException{
        
        if (DEBUG) {
            System.out.println("\nEclipseDSHandler.addLinkedProjects mappedPath == " + mappedPath + " m_workspaceDiskLocation == " + m_workspaceDiskLocation);
        }
        
        if (mappedPath.equals(m_workspaceDiskLocation)) {
            if (DEBUG){
                System.out.println("EclipseDSHandler.addLinkedProjects passed the test");
            }
            
            File projectsDir = new File(m_workspaceDiskLocation +
            FILE_SEPARATOR + PROJECT_METADATA_DIR);
            
            if(projectsDir.exists()){
                File [] projects = projectsDir.listFiles();
                
                for (int i = 0; i < projects.length; i++){
                    if(isLinkedDirectory(projects[i])){
                        
                        if (DEBUG){
                            System.out.println("EclipseDSHandler.addLinkedProjects found linked project, adding folder " +
                            m_handlerName + "/" + projects[i].getName());
                        }
                        
                        // parse resolves this name through the project's .location file when no
                        // workspace entry has that name.
                        folderList.add(getMetaAttributes(m_handlerName + "/" + projects[i].getName()));
                    }
                    
                }
            }
        }
        
        if (DEBUG) {
            System.out.println();
        }
    }
    
   /**
    * A project metadata entry counts as linked exactly when it contains a .location file; the
    * file's content is not read here.
    */
   private boolean isLinkedDirectory(File projectDir){
       
       if (DEBUG){
           System.out.println("\nEclipseDShandler.isLinkedDirectory for file " + projectDir + " will return " + 
           (new File(projectDir, ".location")).exists() + "\n");
       }
       
       return (new File(projectDir, ".location")).exists();
   }
    
    
    /**
     * Same checks as listFSElements, but returns a list and, when extension is given, keeps only
     * the regular files whose names end with it.
     */
    private ArrayList listFSElementsInternal(String folderPath, String extension) throws DirectoryServiceException {
        
        if (DEBUG) {
            System.out.println("\nEclipseDSHandler.listFSElementsInternal with folder " + folderPath + "\n");
        }
        
        ArrayList returnElements = new ArrayList();
        
        EclipseFile eFile = new EclipseFile(folderPath);
        
        String mappedPath = eFile.m_diskLocation;
        
        if (mappedPath == null){
            String withSlash;
            String withoutSlash;
            
            if (folderPath.endsWith(DS_FILE_SEPARATOR)){
                withSlash = folderPath;
                withoutSlash = folderPath.substring(0, folderPath.length()-1);
            }else{
                withoutSlash = folderPath;
                withSlash = folderPath + DS_FILE_SEPARATOR;
            }
            
            if (withSlash.equals(m_handlerName) || withoutSlash.equals(m_handlerName)){
                return new ArrayList();
                
                // this is an instance of the handler not existing in the flat namespace
                // or previously-created top-level folders
                // but we return nothing according to the doc
            }
            
            throw new DirectoryServiceException("Folder " + folderPath + " does not exist");
        }
        
        File mappedFile = new File(mappedPath);
        
        if (!mappedFile.exists()){
            throw new DirectoryServiceException("Folder " + folderPath + " does not exist");
        }
        
        if (mappedFile.isFile()){
            throw new DirectoryServiceException(folderPath + " is not a folder");
        }
        
        File [] children = mappedFile.listFiles();
        
        String projectName = eFile.m_projectName;
        
        try{
            for(int i = 0; i < children.length; i++){
                if(children[i].isFile() &&
                    (extension == null || children[i].getName().endsWith(extension))) {
                        
                    returnElements.add(getMetaAttributes(getLogicalName(children[i].getCanonicalPath(), projectName)));
                }
            }
            
            
            
            
        }catch(Exception e){
            if (DEBUG) {
                System.out.println("EclipseDSHandler.listFSElementsInternal caught exception, trace follows");
                e.printStackTrace();
            }
            
            throw new DirectoryServiceException("Could not list files for " + folderPath  + ": " + e.toString(), e);
        }
        
        return returnElements;
    }
    
    
    /**
     * Reads the linked resource descriptions from a project description file.
     */
    HashMap findLinkedResources(String descrFile) throws IOException{
        
        // A new reader is created per call. addLinkedResources uses the map's keys as folder names
        // under the project, and the other callers use only its values.
        return (new ProjectDescriptionReader()).read(descrFile);
    }
    
    
    
    
    
    /**
     * Resolves one logical name to a disk path at construction and keeps the intermediate results
     * in its fields. Callers afterwards read m_diskLocation, m_projectName, m_logicalName and
     * m_linkedResources. It uses the enclosing handler's workspace location, handler name and
     * DEBUG flag.
     */
    class EclipseFile{
        
        
        
        /**
         * First segment after the handler prefix, or empty for the root or for a name treated as
         * lying directly in the workspace directory.
         */
        String m_projectName;
        /**
         * Canonical disk path, or null when nothing is mapped.
         */
        String m_diskLocation;
        /**
         * True when the project name is empty or matches an entry of the workspace directory,
         * ignoring case.
         */
        boolean m_inWorkspace;
        String m_logicalName;
        /**
         * Logical name without the handler prefix and the slash after it.
         */
        String m_strippedOfMap;
        /**
         * Part after the project segment, or the whole single segment for a root-level name.
         * checkLinkedResources matches it against link names.
         */
        String m_nameAfterProjectName = "";
        /**
         * Location read from the project's .location file; set only for projects not found in the
         * workspace directory.
         */
        String m_linkedProjectLocation;
        /**
         * Canonical location of the linked folder that supplied the path. Set by
         * checkLinkedResources and used by the containment check at the end of parse.
         */
        String m_linkedResourceLocation;
        HashMap m_linkedResources;
        
        
        
        EclipseFile(String logicalName) throws DirectoryServiceException {
            this(logicalName, false);
        }
        
        /**
         * createFile lets parse return a path whose last segment does not exist yet, as long as
         * its parent does. Folder creation and the whole-file writes pass true; appendFSBlob
         * passes true only for its first chunk. Any exception from parse other than
         * DirectoryServiceException is wrapped.
         */
        EclipseFile(String logicalName, boolean createFile) throws DirectoryServiceException{
            m_logicalName = logicalName;
            
            try{
                parse(createFile);
            }catch(DirectoryServiceException ex){
                if(DEBUG){
                    ex.printStackTrace();
                }
                throw ex;
            }catch(Exception ex){
                if(DEBUG){
                    ex.printStackTrace();
                }
                throw new DirectoryServiceException("EclipseFile constructor: Unable to parse logical name of eclipse file " +
                logicalName + ": " + ex.toString(), ex);
            }
        }
        
        
        /**
         * Returns the project's link map, read from the .project file in the workspace project
         * directory or in the linked project location. Returns null when there is no such file.
         */
        HashMap parseLinkedResources() throws IOException {
            
            
            if (DEBUG){
                System.out.println("\nEclipseFile.parseLinkedResources getting called");
            }
            
            File descrFile;
            // the args for resource description
            
            if (m_inWorkspace){
                // For the root or a root-level name, m_projectName is empty, and java.io.File
                // collapses the doubled separator, so .project is looked for directly in the
                // workspace directory.
                descrFile = new File(m_workspaceDiskLocation + FILE_SEPARATOR + 
                m_projectName + FILE_SEPARATOR + 
                PROJECT_DESCRIPTION_FILE);
            }else{
                descrFile = new File(m_linkedProjectLocation, PROJECT_DESCRIPTION_FILE);
            }
            
            if (DEBUG){
                System.out.println("EclipseFile.parseLinkedResources descrFile == " + descrFile.toString() + "\n");
            }
            
            if (descrFile.exists()){
                return findLinkedResources(descrFile.getCanonicalPath());
            }
            
            return null;
        }
        
        
        /**
         * Returns the disk path inside the first type-2 link whose name is the first path segment
         * of m_nameAfterProjectName, or null. Results depend on the map's iteration order when
         * several links match.
         */
        String checkLinkedResources(boolean createFile) throws IOException {
            
            
            if (DEBUG){
                System.out.println("\nEclipseFile.checkLinkedResources called");
            }
            
            if (DEBUG){
                System.out.println("\n m_linkedResources= " + m_linkedResources + 
                " :: m_nameAfterProjectName= [" + m_nameAfterProjectName + "]");
            }
            
            // Nothing is tried for a bare project name, because m_nameAfterProjectName is then
            // empty.
            if (m_linkedResources != null && m_nameAfterProjectName.length() > 0){
                
                if (DEBUG){
                    System.out.println("EclipseFile.checkLinkedResources resources are not null\n");
                }
                
                Collection descriptionsCollection = m_linkedResources.values();
                
                Iterator descrIterator = descriptionsCollection.iterator();
                while (descrIterator.hasNext()){
                    LinkDescription linkDescr = (LinkDescription)descrIterator.next();
                    String linkLocation = linkDescr.getLocation();
                    
                    String linkName = linkDescr.getName();
                    int linkType = linkDescr.getType();
                    
                    int nameAfterLinkedLocation = -1;
                    
                    
                    // link type 2 is a linked folder
                    if ((m_nameAfterProjectName.equals(linkName) ||
                        m_nameAfterProjectName.startsWith(linkName + "/")) &&
                        linkType == 2){
                            File possibleFile;
                            
                            
                            // The part after the first '/' is placed inside the link location.
                            // With link "lib" at "/ext/lib", "lib/x/B.java" gives
                            // "/ext/lib/x/B.java", and "lib" alone gives "/ext/lib".
                            if ((nameAfterLinkedLocation = m_nameAfterProjectName.indexOf('/')) > -1){
                                possibleFile = new File(linkLocation, 
                                m_nameAfterProjectName.substring(nameAfterLinkedLocation + 1));
                                
                            } else {
                                possibleFile = new File(linkLocation);
                            }
                            
                            
                            // An existing target is accepted, and a missing one only when creating
                            // and its parent exists. Otherwise the loop moves on to the next link.
                            if (possibleFile.exists() ||
                                (createFile && possibleFile.getParentFile().exists())){
                                    m_linkedResourceLocation = new File(linkLocation).getCanonicalPath();
                                    
                                    return possibleFile.getCanonicalPath();
                                }
                        }
                        
                }
            } else if (DEBUG){
                System.out.println("EclipseFile.checkLinkedResources did not find a linked resource\n");
            }
            
            return null;
            
        }
        
        
        /**
         * Fills the fields in a fixed order: strip the prefix, split off the project, decide
         * workspace membership, then resolve the disk path. A path missing from the workspace or
         * linked project falls back to a linked folder. The chosen path is canonicalised last and
         * must lie inside the workspace, the linked project or the linked folder, or it becomes
         * null.
         */
        final void parse(boolean createFile) throws Exception {
            testMapInit();
            
            if (DEBUG) {
                System.out.println("\nEclipseFile.parse createFile == " + createFile);
            }
            
            if (DEBUG) {
                System.out.println("EclipseFile.parse m_logicalName == " + m_logicalName);
            }
            
            // Must come first, because projectName and projectInWorkspace both read
            // m_strippedOfMap.
            m_strippedOfMap = stripEclipseMap();
            
            
            if (DEBUG) {
                System.out.println("EclipseFile.parse m_strippedOfMap == " + m_strippedOfMap);
            }
            
            
            m_projectName = projectName(createFile);
            
            if (DEBUG) {
                System.out.println("EclipseFile.parse m_projectName == " + m_projectName);
            }
            
            // Reads m_projectName, so it has to follow projectName.
            m_inWorkspace = projectInWorkspace();
            
            if (DEBUG) {
                System.out.println("EclipseFile.parse m_inWorkspace == " + m_inWorkspace);
            }
            
            if (DEBUG) {
                System.out.println("EclipseFile.parse m_nameAfterProjectName == " + m_nameAfterProjectName);
            }
            
            if (m_inWorkspace){
                
                // For example, workspace "/ws" and stripped name "proj/src/A.java" give
                // "/ws/proj/src/A.java"; '/' separators are converted after the branches.
                m_diskLocation = m_workspaceDiskLocation + FILE_SEPARATOR + m_strippedOfMap;
                
                if (DEBUG) {
                    System.out.println("EclipseFile.parse m_diskLocation in m_inWorkspace block " + m_diskLocation);
                }
                
                
                boolean localParentFileExists = false;
                
                // Taken before any fallback, so the checks below can tell a missing file in an
                // existing local folder from a path with no local folder at all.
                localParentFileExists = (new File(m_diskLocation)).getParentFile().exists();
                
                // Read even when the path exists, because addLinkedResources uses this map after
                // parse.
                m_linkedResources = parseLinkedResources();
                
                // Fallbacks run only when the local path is missing; an existing local path is
                // kept as it is, and so is a missing one when creating inside an existing local
                // parent.
                if (!(new File(m_diskLocation)).exists()){
                    
                    String linkedDiskLocation = checkLinkedResources(createFile);
                    
                    // An existing target inside a linked folder wins over the missing local path.
                    if (linkedDiskLocation != null && (new File(linkedDiskLocation)).exists()){
                        m_diskLocation = linkedDiskLocation;
                    }else if (!localParentFileExists){
                        // the local parent does not exist, so only a linked
                        // location can still provide the disk location
                        
                        if (linkedDiskLocation != null){ // if it is a resource that is not found locally, and
                            // should be found locally under the linked location
                            
                            
                            boolean linkedParentFileExists = (new File(linkedDiskLocation)).getParentFile().exists();
                            
                            if (linkedParentFileExists && createFile){
                                m_diskLocation = linkedDiskLocation;
                            }else{
                                m_diskLocation = null;
                            }
                        }else{
                            m_diskLocation = null;
                        }
                        
                    }else if(!createFile){ // a local file exists but is not inside a local project or linked resource
                        m_diskLocation = null;
                    }
                    
                }
                
            }else{
                
                if (DEBUG){
                    System.out.println("EclipseFile.parse logicalName could be linked");
                }
                
                // The disk path below is built relative to this location.
                m_linkedProjectLocation = linkedLocation(m_projectName);
                m_linkedResources = parseLinkedResources();
                
                if (DEBUG){
                    System.out.println("parsing... m_linkedResources = " + m_linkedResources);
                    System.out.println("parsing... m_linkedProjectLocation = " + m_linkedProjectLocation);
                    System.out.println("parsing... m_strippedOfMap = " + m_strippedOfMap);
                    System.out.println("parsing... m_strippedOfMap.indexOf(IMFDirectories.MF_DIR_SEPARATOR) = " + m_strippedOfMap.indexOf('/'));
                }
                
                try{
                    // With location "/ext/proj" and stripped name "proj/src/A.java", everything
                    // after the first '/' is appended, giving "/ext/proj/src/A.java"; a bare
                    // project name maps to the location itself.
                    if(m_strippedOfMap.indexOf('/') > -1){
                        m_diskLocation = m_linkedProjectLocation + 
                        FILE_SEPARATOR + 
                        m_strippedOfMap.substring(m_strippedOfMap.indexOf('/') + 1);
                        
                    } else {
                        m_diskLocation = m_linkedProjectLocation;
                    }
                    
                    if (DEBUG){
                        System.out.println("parsing.... m_diskLocation = " + m_diskLocation);
                    }
                    
                    
                    // Same fallback order as the workspace branch. An existing linked-folder
                    // target comes first, then a linked target whose parent exists when creating;
                    // otherwise the path becomes null, unless it is being created inside an
                    // existing parent.
                    if (m_diskLocation != null && !(new File(m_diskLocation)).exists()){
                        
                        // the path is not inside the linked project itself,
                        // so check whether it lies inside one of its linked resources
                        
                        String linkedDiskLocation = checkLinkedResources(createFile);
                        
                        if (linkedDiskLocation != null && (new File(linkedDiskLocation)).exists()){
                            m_diskLocation = linkedDiskLocation;
                            
                        }else{
                            
                            boolean localParentFileExists = (new File(m_diskLocation)).getParentFile().exists();
                            
                            if (!localParentFileExists){
                                // the parent inside the linked project does not exist, so only
                                // a linked resource location can still provide the disk location
                                
                                if (linkedDiskLocation != null){
                                    
                                    boolean linkedParentFileExists = (new File(linkedDiskLocation)).getParentFile().exists();
                                    
                                    if (linkedParentFileExists && createFile){
                                        m_diskLocation = linkedDiskLocation;
                                    }else{
                                        m_diskLocation = null;
                                    }
                                }else{
                                    m_diskLocation = null;
                                }
                                
                            }else if(!createFile){ // a local file exists but is not inside a local project or linked resource
                                m_diskLocation = null;
                            }
                        }
                        
                    }
                } catch (Exception ioE) {
                    if (DEBUG){
                        System.out.println("EclipseFile.parse throwing exception, trace follows");
                        ioE.printStackTrace();
                    }
                    throw new DirectoryServiceException("Unable to find path for linked project " + m_logicalName + ": " +
                    ioE.toString(), ioE);
                }
            }
            
            if(m_diskLocation != null){
                // The trailing separator is removed and '/' converted to the platform separator
                // before canonicalisation, so the containment tests compare canonical paths.
                if(m_diskLocation.endsWith(FILE_SEPARATOR)) {
                    m_diskLocation = m_diskLocation.substring(0, m_diskLocation.length()-1);
                }
                
                m_diskLocation = m_diskLocation.replace('/', FILE_SEPARATOR_CHAR);
                // getCanonicalPath resolves ".." segments and, where the file system has them,
                // symbolic links. A name such as "proj/../../other" is therefore judged by where
                // it really points.
                m_diskLocation = new File(m_diskLocation).getCanonicalPath(); 
                
                // the disk location has to lie inside the workspace, the linked
                // project or the linked resource it was resolved against
                if (!isWithin(m_diskLocation, m_workspaceDiskLocation) &&
                    !isWithin(m_diskLocation, m_linkedProjectLocation) &&
                    !isWithin(m_diskLocation, m_linkedResourceLocation)){
                    if (DEBUG) {
                        System.out.println("EclipseFile.parse disk location " + m_diskLocation + " is outside the mapped locations");
                    }
                    // A null here makes every caller treat the name as unmapped.
                    m_diskLocation = null;
                }
            }
            
            if (DEBUG) {
                System.out.println("EclipseFile.parse disk location ==  " + m_diskLocation + "\n");
            }
            
        }
        
        
        
        
        /**
         * True when path equals base or starts with base plus a separator; with base "/ws",
         * "/ws/a" passes but "/ws2/a" does not. A null on either side gives false, so an unset
         * linked location never admits a path.
         */
        private boolean isWithin(String path, String base){
            if (path == null || base == null){
                return false;
            }
            if (path.equals(base)){
                return true;
            }
            String prefix = base.endsWith(FILE_SEPARATOR) ? base : base + FILE_SEPARATOR;
            return path.startsWith(prefix);
        }
        
        /**
         * Drops the handler prefix by its length, then one more character for the slash. With
         * handler "/eclipse", "/eclipse/proj/A" gives "proj/A" and "/eclipse" gives "". The prefix
         * itself is not compared, so callers must pass names under the handler.
         */
        private String stripEclipseMap(){
            
            String tempStripped = m_logicalName.substring(m_handlerName.length());
            if(tempStripped.length() == 0){
                return tempStripped;
            } else {
                return tempStripped.substring(1);
            }
        }
        
        /**
         * Splits m_strippedOfMap at its first '/' into the project name and
         * m_nameAfterProjectName; "proj/src/A.java" gives "proj" and "src/A.java". A single
         * segment is a project unless it names an existing file in the workspace directory or a
         * create is under way. In those cases it is kept as a root-level name with an empty
         * project.
         */
        private String projectName(boolean createFile) throws DirectoryServiceException{
            
            if (m_strippedOfMap.length() == 0){
                m_nameAfterProjectName = "";
                return "";
            }
            
            if (m_strippedOfMap.indexOf('/') == -1){
                
                File testFile = new File(m_workspaceDiskLocation + FILE_SEPARATOR + m_strippedOfMap);
                
                // So creating the folder "/eclipse/newproj" treats newproj as a root-level name,
                // and parse then maps it to <workspace>/newproj.
                if (createFile || testFile.isFile()){
                    
                    // if we're creating a file, it can only be the content that comes after the projectName
                    
                    m_nameAfterProjectName = m_strippedOfMap;
                    return "";
                }else{
                    m_nameAfterProjectName = "";
                    return m_strippedOfMap;
                }
                
            }
            
            m_nameAfterProjectName = m_strippedOfMap.substring(m_strippedOfMap.indexOf('/') + 1);
            
            return m_strippedOfMap.substring(0, m_strippedOfMap.indexOf('/'));
        }
        
        /**
         * An empty project name stands for the workspace root or a root-level name. Otherwise the
         * name has to match an entry of the workspace directory, ignoring case. A project known
         * only through linked metadata returns false, which sends parse to the linked branch.
         */
        private boolean projectInWorkspace(){
            
            if (m_projectName.length() == 0)
            {
                if (DEBUG) {
                    System.out.println("\nEclipseFile.projectInWorkspace m_projectName length == 0\n");
                }
                return true; //it's the root level folder in the namespace
            }
            
            File root = new File(m_workspaceDiskLocation);
            String [] projectsInRoot = root.list();
            
            if(projectsInRoot != null)
                for(int i = 0; i < projectsInRoot.length; i++){
                    // Case-insensitive, so "Proj" finds the directory "proj"; the disk path is
                    // still built from the caller's spelling.
                    if(projectsInRoot[i].equalsIgnoreCase(m_projectName))
                        return true;
                }
            
            return false;
        }
        
        
        
        
    }
    
    
    

    /**
     * Sets the single listener, replacing any earlier one.
     */
    public void subscribe(INamingListener listener) {
        m_notificationManager.subscribe(listener);
    }
    /**
     * Hands every notification queued since the last call to the listener, then empties the queue.
     */
    public void doNotify(){
        m_notificationManager.doNotify();
    }
    
    /**
     * Holds one listener and a list of pending notifications. The write methods add to the list,
     * and doNotify hands over the whole list in one call.
     */
    private final class NamingNotificationManager{
        
        INamingListener m_listener = null;
        ArrayList m_notifications = new ArrayList();
        
        NamingNotificationManager(){
            
        }
        
        /**
         * A new list is created rather than clearing the old one, so this manager does not change
         * the list it has already handed to the listener.
         */
        void reset(){
            m_notifications = new ArrayList();
        }
        
        void doNotify(){
        	
        	
            // reset runs even without a listener, so notifications queued before subscribe are
            // dropped at the next doNotify.
            if(m_listener != null && !m_notifications.isEmpty())
            	m_listener.onNotifications(m_notifications);
            reset();
            
        }
        
        void notifyNamingEvent(INamingNotification notification){
            m_notifications.add(notification);
        }
        
        /**
         * Appends the given notifications in their list order, after any already queued.
         */
        void notifyNamingEvents(ArrayList notifications){
            
            for (int i = 0; i < notifications.size(); i++){
                m_notifications.add(notifications.get(i));
            }
        }
        
        
        void subscribe(INamingListener listener){
            m_listener = listener;
        }
        
        /**
         * Removes the listener; notifications keep queueing and are discarded at the next
         * doNotify.
         */
        void unsubscribe(){
            m_listener = null;
        }
    }
    
    
    
    
    
    
}
