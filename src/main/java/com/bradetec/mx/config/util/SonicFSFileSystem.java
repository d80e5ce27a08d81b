package com.bradetec.mx.config.util;

import com.bradetec.mf.common.IDSTransaction;
import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.jmx.client.DirectoryServiceProxy;
import com.bradetec.mf.jmx.client.JMSConnectorClient;
import com.bradetec.mx.config.impl.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.management.ObjectName;

public class SonicFSFileSystem {
    public static final String SCHEME = "sonicfs";
    public static final Comparator COMPARATOR = new AlphaComparator();
    protected static final String CREATION_TIME = "CREATION_TIME";
    protected static final String LAST_MODIFIED_TIME = "LAST_MODIFIED_TIME";
    protected static final String SIZE = "SIZE";
    protected static final String CREATED_BY = "CREATED_BY";
    protected static final String PERMISSIONS = "PERMISSIONS";
    protected static final String HIDDEN = "HIDDEN";
    protected static final String FILE_TYPE = "MF_FILE";
    protected static final String TOOL_ATTRIBUTES = "TOOL_ATTRIBUTES";

    protected IDirectoryFileSystemService  m_dfs;
    protected String                       m_user;

    public static final char separatorChar = '/';
    public static final String separator = "/";
    
    /**
     * Wraps an existing IDirectoryFileSystemService client interface.
     * 
     * @param dfs the directory file system service to use
     * @param userID the name of the user that is used for the createdby argument when create / updated
     */
    public SonicFSFileSystem(IDirectoryFileSystemService dfs, String userID) {
        m_dfs = dfs;
        m_user = userID;
    }

    /**
     * This constructor gets a new IDirectoryFileSystemService from an existing MFJMX.JMSConnectiorClient
     * The client interface must be configured to the user in question
     * 
     * @param client - a MFJMX.JMSConnectiorClient
     * @param domainName - a MF domain name
     * @param userName - the name of the user that is used for the createdby argument
     */
    public SonicFSFileSystem(JMSConnectorClient client, String domainName, String userName) throws SonicFSException {
    	try {
	    	m_dfs = new DirectoryServiceProxy(client, new ObjectName( domainName + ".DIRECTORY SERVICE:ID=DIRECTORY SERVICE") );
	
	        // check connection;  Throws exception if it fails
	        m_dfs.getDirectoryServiceVersion();     
	        
	        m_user = userName;

    	} catch (Exception e) {
    		throw new SonicFSException("Failed to connect to Directory Service", e);
    	}

    }
    
    /**
     * Get the IDirectoryFileSystemService representing the DFS.
     * 
     * @return The IDirectoryFileSystemService representing the DFS
     */
    public IDirectoryFileSystemService getDirectoryService() {
        return m_dfs;
    }
    
    /**
     * Get the User ID used when creating / updating the Directory Service Element
     * 
     * @return String - the user name
     */
    public String getUser() {
        return m_user; 
    }

    /**
     * @return String the root of the directory tree.  This is always &quot;/&quot;.
     */
    public String getRoot() {
        return "/";
    }
   
    /**
     * Get the root directory.
     * @return SonicFSFile the root directory
     */    
    public SonicFSFile getRootFile() {
        return SonicFSFile.createDirectory(getRoot());
    }

    /**
     * This method returns the names of all the children of the given directory
     * path. Not nested
     *
     * @param path to list
     * @result an array of names. Elements ending with a slash are directories.
     * @exception SonicFSException
     */
    public String[] list(String name) throws SonicFSException {
        String path = name;
        // A path may fail the directory check while its trimmed form passes. "/workspace/" is
        // retried as "/workspace" before the call gives up.
        if (!isDirectory(path)) {
            // Check to see if root + 'workspace' was requested
            if (path.equals("/workspace/")) {
                path = "/workspace";
            }
            
            if (!isDirectory(path)) { 
                throw new SonicFSException("'" + name + "' is not a valid directory");
            }
        }
                
        try {
            HashMap[] responseList = null;
            List wrapperList = new ArrayList();
                
            responseList = m_dfs.listFSAll(path);
            
            for(int i = 0 ; i < responseList.length ; i ++) {
                // Entries from listFSAll mix folders and files. A _FOLDER_NAME key marks a folder,
                // and its absence means the entry is treated as a possible file.
                final String folderName = (String) responseList[i].get("_FOLDER_NAME");
                if(folderName != null) {
                    if (isRealFolder(responseList[i])) {
                        // Only the last path segment is kept, and a trailing '/' marks it as a
                        // directory. For example, "/a/b" is listed as "b/".
                        wrapperList.add(folderName.substring(folderName.lastIndexOf('/')+1) + '/');
                    }
                } else {
                    // This is a file
                    final String fileName = getValidFileName(responseList[i]);
                    if (fileName != null) {
                        // Plain file names carry no trailing slash, which is how callers tell them
                        // apart from folders. For example, "/a/x.txt" is listed as "x.txt".
                        wrapperList.add(fileName.substring(fileName.lastIndexOf('/') + 1));
                    }
                }
            }
            
            // The names sort as plain strings, so folder and file names are mixed in natural
            // string order.
            Collections.sort(wrapperList);
            return (String[]) wrapperList.toArray(new String[0]);
        }
        catch(Exception E) {
		    throw new SonicFSException("Failed to list '" + name + "' - " + E.getMessage());
        }
    }
    
    /**
     * This method returns the statistics for all the children of the given
     * directory path.
     * 
     * @param path
     *            to list
     * @result an array of SonicFSFiles as defined above.
     * @exception SonicFSException
     *                if path does not point to a directory
     */
	public SonicFSFile[] listDetails(String name) throws SonicFSException {
	    if (!isDirectory(name)) { 
	        throw new SonicFSException("'" + name + "' is not a valid directory");
	    }
	    
		try {
			List wrapperList = new ArrayList();
			HashMap[] folderlist = m_dfs.listFolders(name);
		
			for (int i = 0; i < folderlist.length; i++) {
		        if (isRealFolder(folderlist[i])) {
    				wrapperList.add(SonicFSFile.createDirectory((String)folderlist[i].get("_FOLDER_NAME")));
		        }
			}
			// Only elements typed MF_FILE are kept. Other directory elements stored under the same
			// folder are skipped.
			IDirElement[] filelist = m_dfs.getFSElements(name, false);
		
			for (int i = 0; i < filelist.length; i++) {
			    if (filelist[i].getIdentity().getType().equals(FILE_TYPE)) {
			        wrapperList.add(SonicFSFile.createFile(filelist[i]));
			    }
			}
			Collections.sort(wrapperList, COMPARATOR);
			return (SonicFSFile[])wrapperList.toArray(new SonicFSFile[0]);
		}
		catch(Exception E) {
		    throw new SonicFSException("Failed to listDetails '" + name + "' - " + E.getMessage(), E );	       
		}	
	}
	
    /**
     * This method returns the names of all the folder children of the given
     * directory path.
     * 
     * @param path
     *            to list
     * @result an array of names. Elements ending with a slash are directories.
     * @exception SonicFSException
     */
    public String[] listFolders(String name) throws SonicFSException {
        if (!isDirectory(name)) {
            throw new SonicFSException("'" + name + "' is not a valid directory");
        }
        
        try {
            HashMap[] responseList = m_dfs.listFolders(name);
            List wrapperList = new ArrayList(responseList.length);
        
            for (int i = 0; i < responseList.length; i++) {
                if (isRealFolder(responseList[i])) {
                    // Unlike list, the full folder name is kept here rather than just the last
                    // segment.
                    wrapperList.add((String)responseList[i].get("_FOLDER_NAME") + "/");
                }
            }
            Collections.sort(wrapperList);
            return (String[])wrapperList.toArray(new String[0]);
        }
        catch(Exception E) {
		    throw new SonicFSException("Failed to list '" + name + "' - " + E.getMessage(), E);
        }
    }

    /**
     * This method returns the statistics for all the folder children of the given
     * directory path.
     * 
     * @param path to list
     * @result an array of SonicFSFiles as defined above.
     * @exception SonicFSException
     */    
    public SonicFSFile[] listFolderDetails(String name) throws SonicFSException {
        if (!isDirectory(name)) {
            throw new SonicFSException("'" + name + "' is not a valid directory");
        }

        try {
            HashMap[] responseList = m_dfs.listFolders(name);
            List wrapperList = new ArrayList(responseList.length);

            for (int i = 0; i < responseList.length; i++) {
                if (isRealFolder(responseList[i])) {
                    wrapperList.add(SonicFSFile.createDirectory((String)responseList[i].get("_FOLDER_NAME")));
                }
            }

            Collections.sort(wrapperList, COMPARATOR);
            return (SonicFSFile[])wrapperList.toArray(new SonicFSFile[0]);
        } catch (Exception E) {
            throw new SonicFSException("Failed to listFolderDetails '" + name + "' - " + E.getMessage(), E);
        }
    }

    /**
     * This method returns the statistics for all the folders in the Sonic FS.
     * 
     * @result an array of SonicFSFiles (all of which are folders).
     * @exception SonicFSException
     */
    public SonicFSFile[] listAllFolderDetails() throws SonicFSException {
 		try {
 			HashMap[] alllist = m_dfs.listAllFolders();
 
			List wrapperList = new ArrayList(alllist.length);
 			List danglingFolderList = new ArrayList();
 			
            for (int i = 0; i < alllist.length; i++) {
                final String fileName = (String)alllist[i].get("_FOLDER_NAME");
                if (isRealFolder(alllist[i])) {
                    wrapperList.add(SonicFSFile.createDirectory(fileName)); 
                }
                else {
                    // Non-real folders are collected so that their subfolders, which
                    // listAllFolders returns on their own, can be removed afterwards.
                    danglingFolderList.add(fileName);
                }
            }
 						
 			// filter out children of folders which are not real folders
 			removeDanglingSubFolders(wrapperList, danglingFolderList);

 			Collections.sort(wrapperList, COMPARATOR);
 			return (SonicFSFile[])wrapperList.toArray(new SonicFSFile[0]);
 		} catch (Exception E) {
 			throw new SonicFSException("Failed to listAllFolderDetails - " + E.getMessage(), E);
 		}
     }


    /**
	 * This method returns the names of all folders in the Sonic FS.
	 * 
	 * @result an array of names as defined above.
	 * @exception SonicFSException
	 */
	public String[] listAllFolders() throws SonicFSException {
		try {
			HashMap[] alllist = m_dfs.listAllFolders();

			List wrapperList = new ArrayList();
			List danglingFolderList = new ArrayList();
			
			for (int i=0; i < alllist.length; i++) {
			    final String fileName = (String)alllist[i].get("_FOLDER_NAME");
			    if (isRealFolder(alllist[i])) {
			        // A trailing '/' is added only when it is missing, so every returned name ends
			        // in exactly one slash.
			        if (!fileName.endsWith("/")) {
			            wrapperList.add(fileName + '/');
			        }
                    else {
                        wrapperList.add(fileName);
                    }
			    }
                else {
                    danglingFolderList.add(fileName);
                }
			}
						
			// filter out children of folders which are not real folders
			removeDanglingSubFolders(wrapperList, danglingFolderList);

			Collections.sort(wrapperList);
			return (String[])wrapperList.toArray(new String[0]);
		} catch (Exception E) {
			throw new SonicFSException("Failed to listAllFolders - " + E.getMessage(), E);
		}
	}

    /**
     * This method returns a SonicFSFile object in the given name.
     * 
     * If 'name' is not a directory path and does not point to a file, then an exception is thrown.
     * 
     * @param name to list
     * @exception SonicFSException
     */
	public SonicFSFile getDetails(String name) throws SonicFSException {
	    // Throw an error if this is not a directory and it's not a file either
	    
	    // first check if it's the root dir
	    if (    (name.length() == 0)
	         || ((name.length() == 1) && (name.charAt(0) == '/')) ) {
	        return SonicFSFile.createDirectory(getRoot());
	    }

        try {
            // then check if it's a folder
            HashMap attributes = m_dfs.getMetaAttributes(name);
            if (attributes == null) {
                throw new Exception("'" + name + "' does not exist");
            }

            // An empty attribute map is also treated as a folder, so a path that exists but has no
            // metadata counts as a directory.
            if (attributes.isEmpty() || (attributes.get("_FOLDER_NAME") != null)) {
                return SonicFSFile.createDirectory(name);
            }

            // then check if it's the metadata of a file
            Object identity = attributes.get("_ELEMENT_IDENTITY");
            
            // Only metadata carrying an element identity can be a file. The element is then
            // fetched to confirm that its type is MF_FILE.
            if (identity != null) {
                // It's at least a valid file. Get the element
                IDirElement element = null;
                element = m_dfs.getFSElement(name, false);

                // Lets see if its a real file or not...
                if ((element != null) && element.getIdentity().getType().equals(FILE_TYPE)) {
                    return(SonicFSFile.createFile(element));
                } else {
                    throw new Exception("'" + name + "' is not a valid file");
                }                
                
            } else {
                throw new Exception("'" + name + "' is not a valid file");
            }

        } catch (Exception e) {
            throw new SonicFSException("Failed to get details for '" + name + "' - " + e.getMessage(), e);
        }
	}
	
	/**
     * This method returns a SonicFSFile object corresponding to the name or throws an exception
     * 
     * If 'name' is not a directory path and does not point to a file, then an exception is thrown.
     * Else if 'name' refers to a directory an exception is thrown.
     * 
     * @param name to list
     * @exception SonicFSException
     */
	public SonicFSFile getFileDetails(String name) throws SonicFSException {
	    // getDetails throws for a missing or invalid path, so this method only has to reject
	    // directories.
	    SonicFSFile file = getDetails(name);
	    if (file.isDirectory()) {
	        throw new SonicFSException("'" + name + "' is a directory");
	    }
	    return file;
	}
	
	/**
	 * Return the SonicFS File 
	 * @param names the set of names to be gotten
	 * @return
	 * @throws SonicFSException
	 */
	public SonicFSFile[] getDetails(String[] names) throws SonicFSException {
	    // Any failing name makes the whole call throw. No partial result is returned.
	    final int l = names.length;
	    List files = new ArrayList();
	    for (int i=0; i<l; i++) {
            files.add(getDetails(names[i]));
	    }

        return (SonicFSFile[])files.toArray(new SonicFSFile[0]);
	}

	/**
	 * Any failure, including a connection error, is reported as false rather than thrown.
	 */
	public boolean exists(String name) {
		try {
		    getDetails(name);
		}
		catch(Exception E) {
		    return false;
		}
		
		return true;
	}
	
	public boolean isFile(String name) {
		SonicFSFile F = null;
		
		try {
		    F = getDetails(name);
		}
		catch(Exception E) {
		    return false;
		}	
		
		return (F.isFile());
	}	
	
	/**
	 * Every list method calls this before listing, which costs one extra round of metadata lookups
	 * per call.
	 */
	public boolean isDirectory(String name) { 
		SonicFSFile F = null;
		
		try {
		    F = getDetails(name);
		}
		catch(Exception E) {
		    return false;
		}
	
		return (F.isDirectory());   		
	}
	
	public SonicFSFile createDirectory(String name) throws SonicFSException {
		try {
	        m_dfs.createFolder(name, true);		
		}
		catch(Exception E) {
		    throw new SonicFSException("Failed to create directory '" + name + "' - " + E.getMessage(), E);
		}
  		
  		return SonicFSFile.createDirectory(name);
	}

	/**
	 * Creates a folder under a fold for instance to create a proposed new folder:<BR>
	 *<DD>SonicFSFile containingFolder = SonicFSFile.createDirectory("/temp/");</DD>
	 *<DD>String newFolder = "myStuff";</DD>
	 *<DD>SonicFSFile myFolder =  a.createDirectory(containingFolder, newFolder);</DD>
	 *
	 * @param parentFolderToHouseNewFolder The folder under which to create a new folder.
	 * Will throw an exception if the parent isn't a folder of course
	 * @param folderNameUnderParentFolder The name of the folder to be created
	 * @return The newly created folder
	 * @throws SonicFSException if the folder could not be created.
	 */
	public SonicFSFile createDirectory(SonicFSFile parentFolderToHouseNewFolder, String folderNameUnderParentFolder) throws SonicFSException{
		
		if (!parentFolderToHouseNewFolder.isDirectory())
			throw new SonicFSException("Failed to create folder : baseFolder is not a folder");
		
		// The separator is always inserted. A parent full name that already ends in '/' would
		// produce "//" in the path.
		String completeFolderName = parentFolderToHouseNewFolder.getFullName()+separator+folderNameUnderParentFolder;
		SonicFSFile fileToMake = SonicFSFile.createDirectory(completeFolderName);
		
		try {
			m_dfs.createFolder(fileToMake.getFullName(), true);
		}
		catch(Exception E) {
			throw new SonicFSException("Failed to create directory '" + fileToMake + "' - " + E.getMessage(), E);
		}
		return fileToMake;
	}

	
	/**
	 * Creates a directory given the path or throws an exception
	 * @param name The full path name to file to be created
	 * @throws SonicFSException
	 */
	public void createDirectoryPath(String name) throws SonicFSException {
		try {
			// Each path prefix is created in turn with createFolder(..., true), so "a/b/c" creates
			// "/a", "/a/b" and "/a/b/c". Empty tokens from repeated slashes are skipped. The
			// result always starts at the root with a leading '/'.
			StringTokenizer st = new StringTokenizer(name, "/");
			String xpath = "";
			while (st.hasMoreTokens()) {
				xpath = xpath + "/" + st.nextToken();
				m_dfs.createFolder(xpath, true);
			}
		}
		catch(Exception E) {
		    throw new SonicFSException("Failed to create directory path '" + name + "' - " + E.getMessage(), E);
		}
	}
	
	public void deleteDirectory(String name) throws SonicFSException {
		try {
	        m_dfs.deleteFolder(name);		
		}
		catch(Exception E) {
		    throw new SonicFSException("Failed to delete directory '" + name + "' - " + E.getMessage(), E);
		}
  		 		
	}

    /**
     * Delete the path.  It will delete the contents of the directory, and all the contents of associated subdirectories.
     * @param name
     * @throws SonicFSException
     */
    public void deleteDirectoryPath(String name) throws SonicFSException {
        try {
            // All valid files in this folder are deleted in one transaction first. Elements that
            // are not MF_FILE are not added to it.
            HashMap[] fsElements = m_dfs.listFSElements(name);
            IDSTransaction trans = m_dfs.createTransaction();
            for (int i = 0; i < fsElements.length; i++) {
                
                final String fileName = getValidFileName(fsElements[i]);
                if (fileName != null) {
                    trans.addDeleteElement(fileName);
                }
 
            }
            m_dfs.executeTransaction(trans);
            
            // For each child folder, recursively call deleteDirectoryPath().
            HashMap[] folders = m_dfs.listFolders(name);
                
            for ( int i = 0; i < folders.length; i++ ) {
                // Child folders are emptied and removed depth-first, so the deleteFolder on this
                // folder only ever sees an empty folder. A failure part way through leaves the
                // earlier deletions committed.
                deleteDirectoryPath((String)folders[i].get("_FOLDER_NAME"));
            }
            
            m_dfs.deleteFolder(name);
        }
        catch(Exception E) {
            throw new SonicFSException("Failed to delete directory path '" + name + "' - " + E.getMessage(), E);
        }
    }


	/**
	 * Renames a directory or file
	 * @param oldName The old directory / file name eg: "/temp/old"
	 * @param newName The new name. eg: "/temp/new"
	 * @throws SonicFSException
	 */
	public void rename(String oldName, String newName) throws SonicFSException {
	    if (oldName == null) {
	        throw new SonicFSException("Cannot rename( >>> null <<<, " + newName + ")");
	    }
	    else if (newName == null) {
	        throw new SonicFSException("Cannot rename(" + oldName + ", >>> null <<<)");
	    }
	    
	    // Only the exact string "/" is refused here. Other spellings of the root are passed on to
	    // the service.
	    if (oldName.equals(getRoot())) {
	        throw new SonicFSException("Cannot rename the root folder");
	    }
	    
	    if (oldName.equals(newName)) {
	        throw new SonicFSException("Cannot rename : oldPath and newPath are identical");
	    }
	    
		try {
	        m_dfs.rename(oldName, newName);	
		}
		catch(Exception E) {
		    throw new SonicFSException("Failed to rename '" + oldName + "' to '" + newName + "' - " + E.getMessage(), E);
		}
	}

	/**
	 * Renames file if it is not null.
	 * @param file the file on which the rename is attempted.
	 * @param newName the new name of the file.
	 * @throws SonicFSException if the old to new rename fails
	 * @return A new SonicFSFile representing the newly named folder or file. 
	 */
	public SonicFSFile rename(SonicFSFile file, String newName) throws SonicFSException {
        if (file == null) {
            throw new SonicFSException("Cannot rename( >>> null <<<, " + newName + ")");
        }
        else if (newName == null) {
            throw new SonicFSException("Cannot rename(" + file + ", >>> null <<<)");
        }
        
        if (file.equals(getRootFile())) {
            throw new SonicFSException("Cannot rename the root folder");
        }
        
        // The parent name is joined to newName with no separator, so getParent is expected to end
        // in '/'. For example, "/temp/" + "new" gives "/temp/new".
        SonicFSFile destination = SonicFSFile.createDirectory(file.getParent() + newName);
        rename(file.getFullName(), destination.getFullName());
        return file.isDirectory() ? destination : getDetails(destination.getFullName());
	}
	
	/**
	 * Gets content as a string
	 * @param name The name of the file to read
	 * @return the content as a string. Will return null of no content.
	 * @throws SonicFSException
	 */
	public String getContent(String name) throws SonicFSException {
	    // This validates that the name is a real file and throws otherwise. Its return value is
	    // not needed.
	    getFileDetails(name);
		ByteArrayOutputStream ba =  getBlobOutputStream(name);
		if (ba==null) return null;
		// The bytes are decoded with the platform default charset.
		String fContent = ba.toString();
		try { ba.close(); } catch(Exception E) { }  // shouldn't throw an error for closing...
		return fContent;
	}

    public byte[] getContentBytes(String name) throws SonicFSException {
        getFileDetails(name);
        ByteArrayOutputStream ba =  getBlobOutputStream(name);
        if (ba==null) return null;
        byte[] fContent = ba.toByteArray();
        try { ba.close(); } catch(Exception E) { }  // shouldn't throw an error for closing...
        return fContent;
    }

	public void deleteFile(String name) throws SonicFSException  {
		try {
		    // The element is fetched with true here, while lookups elsewhere pass false.
		    IDirElement element = m_dfs.getFSElement(name, true);
		    
		    if (element == null) {
		        throw new Exception("The file '" + name + "' does not exist");
		    }

		    // Lets see if its a real file or not...
		    if (!element.getIdentity().getType().equals(FILE_TYPE)) {
	                throw new Exception("'" + name + "' is not a valid file");
		    } 

		    // Delete real File
            m_dfs.deleteFSElement(name);
		}
		catch(Exception E) {
		    throw new SonicFSException("Failed to delete file '" + name + "' - " + E.getMessage(), E);
		}
	}

    public void createFile(String path, File file) throws SonicFSException {
        FileInputStream in = null;
        
        try {
            in = new FileInputStream(file);
        } catch (Exception e) {
            throw new SonicFSException("Unable to create file stream for " + file + ": " + e.toString(), e);
        }

        try {
            // The file length is cast to int, so sizes above Integer.MAX_VALUE wrap. The stream is
            // closed whether or not the create succeeds.
            createFile(path, in, (int) file.length());
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                throw new SonicFSException("Unable to close file stream " + file + ": " + e, e);
            }
        }
    }

	/**
     * This method creates a file with the given string content.
     * @throws SonicFSException
     */
    public void createFile(String path, String content) throws SonicFSException {
        // The string is encoded with the platform default charset, which must match the charset
        // used when reading it back through getContent.
        createFile(path, content.getBytes());
    }

	public void createFile(String path, byte[] content) throws SonicFSException {
        if (content != null) {
            createFile(path, new ByteArrayInputStream(content), content.length);
        } else {
            // A null content creates an element with no blob attached and a SIZE of 0.
            createFile(path, null, 0);
        }
	}
    
    public void createFile(String path, InputStream stream, int size) throws SonicFSException {
        try {
            HashMap attributes = m_dfs.getMetaAttributes(path);
            // Any existing metadata, for a folder or a file, blocks the create. Overwriting goes
            // through updateFile instead.
            if (attributes != null) {
                if (attributes.get("_FOLDER_NAME") != null) {
                    throw new Exception("A folder called '" + path + "' already exists");
                } else {
                    throw new Exception("'" + path + "' already exists");
                }
            }
            
            // Create file with reference to Element
            IDirElement element = ElementFactory.createElement(path, FILE_TYPE, "100");
            
            // Make attributes for file
            String user = (m_user != null) ? m_user : "";
            
            // Get system time in ms for creation time
            Long now = new Long(System.currentTimeMillis());
  
            IAttributeSet attributeSet = element.getAttributes();
            attributeSet.setLongAttribute(CREATION_TIME, now);
            attributeSet.setStringAttribute(CREATED_BY, user);
            attributeSet.setLongAttribute(LAST_MODIFIED_TIME, now);
            attributeSet.setIntegerAttribute(SIZE, new Integer(size));
            attributeSet.setStringAttribute(PERMISSIONS, "");
            attributeSet.setBooleanAttribute(HIDDEN, Boolean.FALSE);

            // Start transaction to store attributes with element
            IDSTransaction trans = m_dfs.createTransaction();

            // With a stream, the blob attach carries the element's update, so addCreateElement is
            // used only when there is no content.
            if(stream != null) {
                // Get DFS update token and add input stream to be put with element
                trans.addAttachBlob(element.doneUpdate(), stream);
            } else {
                // add the file to the Directory
                trans.addCreateElement(element);
            }

            HashMap attrSet = new HashMap();
            // Identify this as one of ours.
            attrSet.put(TOOL_ATTRIBUTES, "TYPE=" + FILE_TYPE);
            trans.addSetAttributes(path, attrSet);

            // Save changes to the Directory
            m_dfs.executeTransaction(trans);
        } catch (Exception ex) {
            throw new SonicFSException("Failed to create file - " + ex.getMessage(), ex);
        }
    }
    

    public void updateFile(String path, File file, boolean create) throws SonicFSException {
        FileInputStream in = null;
        
        try {
            in = new FileInputStream(file);
        } catch (Exception e) {
            // The stream is always closed after the update, even when the update fails.
            throw new SonicFSException("Unable to create a atream for the new file from " + file + ": " + e.toString(), e);
        }

        try {
            updateFile(path, in, create, (int) file.length());
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                throw new SonicFSException("Unable to close stream " + file + ": " + e.toString(), e);
            }
        }
    }

	public void updateFile(String path, String content, boolean create) throws SonicFSException {
        updateFile(path, content.getBytes(), create);
	}

	public void updateFile(String path, byte[] content, boolean create) throws SonicFSException {
	    if (content == null) {
            updateFile(path, null, create, 0);
	    }
	    else {
	    	updateFile(path, new ByteArrayInputStream(content), create, content.length);
	    }
	}
	
	public void updateFile(String path, InputStream stream, boolean create, int size) throws SonicFSException {
        try {
	        // The element is fetched with true here, while lookups elsewhere pass false.
	        IDirElement element = m_dfs.getFSElement(path, true);
	        
	        if (element != null) {
	            if (!element.getIdentity().getType().equals(FILE_TYPE)) {
	                throw new Exception("'" + path + "' is not a valid file");
	            }
	        }
	        else if (!create) {
	            throw new Exception("'" + path + "' doesn't exist");
	        }

	        // With create set and no existing element, the call goes through createFile, which
	        // sets all creation attributes. Otherwise only the modified time and SIZE change.
	        // CREATED_BY and CREATION_TIME are kept.
	        if (element == null && create) {
	            // Need to create it
	            createFile(path, stream, size);
	        } else {
	            // Get system time in ms for last modified time
	            Long now = new Long(System.currentTimeMillis());
		
	            // Alter attributes for file
	            IAttributeSet attributeSet = element.getAttributes();
	            attributeSet.setLongAttribute(LAST_MODIFIED_TIME, now);
	            attributeSet.setIntegerAttribute(SIZE, new Integer(size));
		
	            // Start transaction to save attributes with element
	            IDSTransaction trans = m_dfs.createTransaction();

	            // Get DFS update token and add input stream to be put with element
	            trans.addAttachBlob(element.doneUpdate(), stream);

	            // Save changes to the Directory
	            m_dfs.executeTransaction(trans);
	        }
		}
		catch(Exception E) {
		    throw new SonicFSException("Failed to update file - " + E.getMessage(), E);
		}        
	}
	
    private byte[] readFile(final String path) throws SonicFSException {
        FileInputStream in = null;
        byte[] content = null;
        try {
            in = new FileInputStream(path);
            // available() is taken as the whole file size. One read fills the buffer, and its
            // returned count is not checked.
            content = new byte[in.available()];
            in.read(content);
        } catch (Exception e) {
            throw new SonicFSException("Failed to read file '" + path + "' - " + e.getMessage());
        } finally {
            try { in.close(); } catch(Exception E) { }
        }
        return content;
    }

    private ByteArrayOutputStream getBlobOutputStream(final String name) throws SonicFSException {
        try {
            IBlob blob = m_dfs.getFSBlob(name, false);    
        
            if (blob == null) {
                return null;
            }
            ByteArrayOutputStream ba = new ByteArrayOutputStream();
            InputStream in = blob.getBlobStream();
            int bytesRead = 0;
            byte[] byteBuff = new byte[1024];
            // The blob is copied in 1024-byte chunks until end of stream. A missing blob returns
            // null instead of an empty stream.
            while( (bytesRead = in.read(byteBuff)) != -1) { ba.write(byteBuff, 0, bytesRead); }
            in.close();
            return ba;
            
        } catch (Exception e) {
            throw new SonicFSException("Failed to read input stream '" + name + "' - " + e.getMessage());
        }
    }
	
    
    
    // A folder is not real when its tool attributes carry both a folder name and a TYPE
    private boolean isRealFolder(Map folder) {
        try {
            Map attributes = Util.splitToolMetaAttributes(folder);
        
            // A folder whose split tool attributes carry both a folder name and a TYPE is treated
            // as a placeholder, not a user folder, and is hidden from every listing. Any failure
            // while splitting, such as a null map, also counts as not real, so the folder is left
            // out rather than making the listing fail.
            return !(attributes.containsKey("_FOLDER_NAME") && attributes.containsKey("TYPE"));
        }
        catch (Exception e) {
            // Should not happen unless the folder: parameter is null, in which case presumably
            // it is a phantom folder anyway !
            return false;
        }        
    }
	

    /**
     * Removes every entry whose name starts with a dangling folder's name, so children of hidden
     * placeholder folders vanish with them. A match needs a '/' after the dangling name, so a
     * dangling "/a" does not remove "/ab". Entries may be Strings or SonicFSFiles, and anything else is kept. The passed
     * list is changed in place and also returned.
     */
    private List removeDanglingSubFolders(List wrapperList, List danglingFolderList) {
        for (Iterator iter = danglingFolderList.iterator(); iter.hasNext();) {
            String danglingRoot = (String)iter.next();
            if (!danglingRoot.endsWith("/")) {
                danglingRoot = danglingRoot + "/";
            }
            
            for (Iterator wratIter = wrapperList.iterator(); wratIter.hasNext();) {
                Object temp = wratIter.next();
                
                if (temp instanceof String) {
                    String tempString = (String)temp;
                    if (tempString.startsWith(danglingRoot)) {
                        wratIter.remove();
                    }
                }
                else if (temp instanceof SonicFSFile) {
                    String tempFileName = ((SonicFSFile)temp).getFullName();
                    if (tempFileName.startsWith(danglingRoot)) {
                        wratIter.remove();
                    }                    
                }
            }
        }
        
        return wrapperList;
    }

    /**
     * Returns the element name only when the metadata has an element identity and its
     * TOOL_ATTRIBUTES contain "TYPE=MF_FILE". Otherwise it returns null, so callers skip the
     * entry. Only metadata is read, so the element itself is never fetched.
     */
    private String getValidFileName(final Map fileMetaData) {
        String name = null;
        
        final IElementIdentity identity = (IElementIdentity)fileMetaData.get("_ELEMENT_IDENTITY");
        if (identity != null) {
            // This is not a folder so if this string is present,
            // this is a file
            final String toolAttributes = (String)fileMetaData.get("TOOL_ATTRIBUTES");  // refer to TOOL_ATTRIBUTES
            if ((toolAttributes != null) && (toolAttributes.indexOf("TYPE=" + FILE_TYPE) != -1)) {
                // The tool attribute TYPE=MF_FILE identifies a real file
                // without de-referencing the element
                name = identity.getName();
            }
        }
        return name;
    }
    
 	
	/**
	 * Orders SonicFSFiles by full name. Any non-SonicFSFile argument or null name gives -1 in both
	 * directions, which breaks the Comparator contract, so only lists holding SonicFSFiles with
	 * names should be sorted with it.
	 */
	private static class AlphaComparator implements Comparator {
		public int compare( Object a, Object b ) {
			//Compare the full names.
			if( ((a instanceof SonicFSFile) && (b instanceof SonicFSFile)) == false ) {
				return -1;
			}
			String aFname = ((SonicFSFile)a).getFullName(); 
			String bFname = ((SonicFSFile)b).getFullName();
			if( (aFname != null) && (bFname != null) ) {
				return aFname.compareTo(bFname);
			}
			return -1;
		}
	}
}
