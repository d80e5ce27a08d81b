/*
 * Loads storage hints from a whitespace-separated list file into a directory service, then either
 * writes the result out as an XML seed file or leaves it in an existing store. main checks the
 * arguments and hands off to the private constructor, which does the whole job. The constructor
 * opens either a temporary file-system store or the store described by a DS boot XML file, using
 * the two createDSInstance overloads, and applies one hint per list line. In temporary mode it
 * strips the schema directory with clearSchemaDir and deleteDirectory before exporting, and a
 * finally block closes the store and removes the temporary tree with deleteDir.
 */
package com.bradetec.mx.config.tools.admin;

import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.IDirIdentity;
import com.bradetec.mf.framework.directory.DirectoryServiceFactory;
import com.bradetec.mf.framework.directory.IDirectoryService;
import com.bradetec.mx.config.impl.ConfigServer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Seeds the DS with storage hints. 
 *
 */
public final class StorageHintsSeeder
{
    private static final String DOMAIN_NAME = "@DOMAIN_NAME@";
    /**
     * This store is opened by createDSInstance and closed in the constructor's finally block.
     */
    private IDirectoryService m_ds;
    /**
     * Set by createDSInstance: the placeholder DOMAIN_NAME in temporary mode, or the boot file's
     * DOMAIN_NAME otherwise.
     */
    private String m_domainName;
    
    public static void main(String[] args) throws Exception
    {
        // Check the proper number of arguments exist.
        if (args.length < 1 || args[0].equals("?"))
        {
            // printUsage ends the process with status 1, so args[0] below is reached only when at
            // least one argument exists.
            printUsage();
        }

        String importFile = args[0];
        String dsFile = null;
        
        if(args.length > 1)
            dsFile = args[1];
        
        try
        {
            new StorageHintsSeeder(importFile, dsFile);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.exit(1);
        }
    }

    private StorageHintsSeeder(String importFile, String dsFile) throws Exception
    {
        String line;
        File tmpDsDir = null;
        
        // Without a boot file the hints go into a fresh store under java.io.tmpdir, which is
        // deleted once the seed file has been written.
        if (dsFile == null)
        {
            String tmpDir = System.getProperty("java.io.tmpdir");
            
            if (tmpDir == null || tmpDir.trim().length() == 0)
                throw new Exception("System temporary directory is not defined");
            
            // Places "ds" inside java.io.tmpdir, whether or not it ends with a separator.
            tmpDsDir = new File(tmpDir, "ds");
            tmpDsDir.mkdir();
            m_ds = createDSInstance(tmpDsDir);
        }
        else
        {
            // With a boot file the store is opened at the location and domain that the file
            // describes, and hints are written into it directly.
            String dsData = getXMLStringFromFile(dsFile);
            m_ds = createDSInstance(dsData);
        }
        
        new ConfigServer();

        try
        {
            // First, get the abs path of the import file.
            File absFile = new File(importFile);
            String absPath = absFile.getAbsoluteFile().getParent() + File.separator;

            // Open the import properties file.
            List lines = getImportListFromFile(importFile);

            for (int i = 0; i < lines.size(); i++)
            {
                line = (String)lines.get(i);

                // First check the line has the proper number
                // of tokens (i.e. 3 or more tokens).
                StringTokenizer st = new StringTokenizer(line);

                // Each line needs at least three whitespace-separated tokens, so a blank line also
                // fails here and aborts the run. For example, "Broker false /brokers port" yields
                // type Broker, a simple hint, directory /brokers and property port.
                if (st.countTokens() < 3)
                {
                    throw new Exception(line + 
                        " must specify at least <type_name> <is_complex_type> <storage_directory>");
                }

                String typeName = st.nextToken();
                // The Boolean constructor yields true only for the text "true", ignoring case, so
                // any other value such as "yes" or "1" means a simple type.
                boolean isComplexType = new Boolean(st.nextToken()).booleanValue(); 
                String storageDirectory = st.nextToken();
                String propName = null;
                
                // If there is a property name, get it.
                if (st.hasMoreTokens())
                    propName = st.nextToken();
                
                // Add storage hint to the DS
                // create directory just in case it is not there
                try
                {
                    ((IDirectoryAdminService)m_ds).createDirectory(storageDirectory);
                }
                catch(DirectoryServiceException ex)
                {
                    // directory is already there - ignore
                }
                
                // Complex types take a hint by type name only and ignore any property token.
                // Simple types take a per-property hint when a fourth token is present, and
                // otherwise a hint for the whole type.
                if (isComplexType)
                {
                    m_ds.setComplexStorageHint(typeName, storageDirectory);
                }
                else
                {
                    if (propName == null)
                        m_ds.setStorageHint(typeName, storageDirectory);
                    else
                        m_ds.setStorageHint(typeName, propName, storageDirectory);
                }
            }
            
            // we are done adding config types, now we should turn this into a seed file
            if(dsFile == null)
            {
                // Removes the /_MFSchema entries other than storage_hints before the export, so
                // the seed file keeps the hints but not the other schema elements and
                // subdirectories.
                clearSchemaDir();
                String xml = m_ds.exportDirectoryToXML("/");
                
                // The seed name replaces the text after the last dot, so "hints.lst" gives
                // "hints.seed". A name with no dot, such as "hints", gets ".seed" appended.
                int index = importFile.lastIndexOf('.');
                String seedFile = null;
                if(index == -1)
                    seedFile = importFile + ".seed";
                else
                {
                    String prefix = importFile.substring(0,index);
                    seedFile = prefix + ".seed";
                }
                
                BufferedWriter writer = new BufferedWriter(new FileWriter(seedFile));
                writer.write(xml);
                writer.flush();
                writer.close();
                
                System.out.println("Successfully generated Config Types to " + seedFile);
            }
            else
            {
                // The hints were set straight in the directory service above.
                System.out.println("Seeding directory store ...");
                
                System.out.println("Successfully seeded directory store");
            }
        }
        finally
        {
            // Runs on success and failure alike; the temporary tree is deleted only after the
            // store has been closed.
            if (m_ds != null)
                m_ds.close();
            
            if (tmpDsDir != null)
            {
                System.out.println("Deleting temporary DS file system");
                deleteDir(tmpDsDir);
            }
        }
        // Reached only on success; the exception path returns to main, which prints the error and
        // exits with status 1.
        System.exit(0);
    }    
    
    private void deleteDir(File dir) throws IOException
    {
        // Walks the local file tree depth first, emptying each subdirectory before deleting it, so
        // that the final delete of dir meets an empty directory.
        File[] children = dir.listFiles();

        for (int i=0; i<children.length; i++) 
        {

            if (children[i].isDirectory()) 
            {
                deleteDir(children[i]);
            } 
            else 
            {
                children[i].delete();
            }
        }
        dir.delete();
    }
    
    /**
     * Remove all the non-storage-hint elements of the /_MFSchema dir from the DS
     * @throws DirectoryServiceException
     */
    void clearSchemaDir() throws DirectoryServiceException
    {
        try
        {
            String basePathName = "/_MFSchema";
            // Every element directly under /_MFSchema is deleted except the one named
            // /_MFSchema/storage_hints, which is kept.
            IElementIdentity[] elements = m_ds.listElements(basePathName);
            
            for (int i = 0; i < elements.length; i++)
            {
                if (!elements[i].getName().equals(basePathName + "/storage_hints"))
                {
                    m_ds.deleteElement(elements[i].getName(), null);
                }
            }

            // Every subdirectory of /_MFSchema is then removed whole, since the storage_hints
            // exemption applies only to the element list above.
            IDirIdentity[] directories = m_ds.listDirectories(basePathName);

            for (int i = 0; i < directories.length; i++)
            {
                deleteDirectory(directories[i].getName());
            }
        }
        catch (Exception e)
        {
            // Any failure, including one already wrapped by deleteDirectory, is wrapped again with
            // the original kept as the linked exception.
            DirectoryServiceException ze = new DirectoryServiceException("Failed to delete directory '" + "_MFSchema" + "'");
            ze.setLinkedException(e);
            throw ze;
        }
    }
    
    /**
     * Deletes a directory from the DirectoryService recursivelly.
     *
     * @param directoryName the name of the directory to delete.
     * @throws DirectoryServiceException if the directory fails to be deleted
     */
    void deleteDirectory(String directoryName) throws DirectoryServiceException 
    {
        try 
        {
            try
            {
                // listAll serves as an existence check: if it throws, the directory is treated as
                // absent and nothing is deleted.
                m_ds.listAll(directoryName);
            }
            catch (DirectoryServiceException e)
            {
                // if an exception is thrown, it means the directory does not exist
                return;
            }
            // Elements and subdirectories are removed first, recursively, so the directory is
            // empty by the time deleteDirectory is called on it at the end.
            IElementIdentity[] elements = m_ds.listElements(directoryName);
            
            for (int i = 0; i < elements.length; i++)
            {
                m_ds.deleteElement(elements[i].getName(), null);
            }
            
            IDirIdentity[] directories = m_ds.listDirectories(directoryName);
            
            for (int i = 0; i < directories.length; i++)
            {
                deleteDirectory(directories[i].getName());
            }

            m_ds.deleteDirectory(directoryName);
        } 
        catch (Exception e) 
        {
            DirectoryServiceException ze = new DirectoryServiceException("Failed to delete directory '" + directoryName + "'");
            ze.setLinkedException(e);
            throw ze;
        }
    }

    private static void printUsage()
    {
        System.out.println();
        System.out.println("Usage: com.bradetec.mx.config.tools.admin.StorageHintsSeeder <import.lst> [ds.xml]");
        System.out.println();
        System.out.println("Where: <import.lst>   File containing storage hints to import.");
        System.out.println("           <ds.xml>   A DS boot file. If this is specified the seeder will");
        System.out.println("                      seed the data directly into the DS.");
        // Exits with status 1 itself, so callers never continue after the usage text is printed.
        System.exit(1);
    }
    
    private List getImportListFromFile(String importFile) throws IOException
    {
        BufferedReader in = new BufferedReader(new FileReader(importFile));
        String line;
        ArrayList lines = new ArrayList();
        
        // Collects every line in file order, blank ones included; the constructor rejects any line
        // with fewer than three tokens.
        while((line = in.readLine()) != null)
        {
            lines.add(line);
        }
        
        return lines;
    }
    
    private String getXMLStringFromFile(String fileName) throws Exception
    {
        FileInputStream in = new FileInputStream(fileName);
        byte[] dsBytes = new byte[in.available()];
        
        // Reads as many bytes as available() reports, in one call, and decodes them with the
        // platform default charset.
        in.read(dsBytes);
        
        return new String(dsBytes);
    }
    
    private IDirectoryService createDSInstance(File dsfsDir) throws Exception
    {
        System.out.println("Creating temporary DS in " + dsfsDir.toString());
        
        // The temporary store uses the literal placeholder as its domain name.
        m_domainName = DOMAIN_NAME;
        
        Hashtable environment = new java.util.Hashtable();
    	// Both overloads select PSE_STORAGE; here the only other setting is the host directory,
    	// the temporary ds folder.
    	environment.put("STORAGE_TYPE_ATTRIBUTE", "PSE_STORAGE");
    	environment.put("HOST_DIRECTORY_ATTRIBUTE", dsfsDir.toString());
    	
    	return new DirectoryServiceFactory(environment).createDirectoryService(m_domainName);
    }
    
    private IDirectoryService createDSInstance(String dsConfig) throws Exception
    {
        System.out.println("Seeding directly to specified DS location");
        
        // get it as directory service type
        IDirElement element = ElementFactory.importElementFromXML(dsConfig,null,"MF_DIRECTORY_SERVICE");
        
        if(element == null)
            element = ElementFactory.importElementFromXML(dsConfig,null,"MF_BACKUP_DIRECTORY_SERVICE");
        
        IAttributeSet dsConfigAs = element.getAttributes();
        String hostDirectory = 
        	(String)dsConfigAs.getAttribute("HOST_DIRECTORY");
        String domainName = 
        	(String)dsConfigAs.getAttribute("DOMAIN_NAME");        
        Object fileSystemStorage = 
        	dsConfigAs.getAttribute("FILE_SYSTEM_STORAGE");
        
        // DOMAIN_NAME and a FILE_SYSTEM_STORAGE attribute set are required, while HOST_DIRECTORY
        // is optional and read from the top level. The file-system host directory and the password
        // come from the nested set.
        if(domainName == null
        || fileSystemStorage == null)
        	throw new MFRuntimeException("Bad Directory Service Configuration - must contain DOMAIN_NAME and FILE_SYSTEM_STORAGE.");
        
        if( !(fileSystemStorage instanceof IAttributeSet))
        	throw new MFRuntimeException("Bad Directory Service Configuration - FILE_SYSTEM_STORAGE must be an attribute set.");
        
        m_domainName = domainName;
        
        IAttributeSet fileSystemStorageAs = (IAttributeSet)fileSystemStorage;
        
        String fsHostDirectory = 
        	(String)fileSystemStorageAs.getAttribute("HOST_DIRECTORY");
        String password = 
        	(String)fileSystemStorageAs.getAttribute("PASSWORD");

        Hashtable environment = new java.util.Hashtable();
    	environment.put("STORAGE_TYPE_ATTRIBUTE", "PSE_STORAGE");
    	
    	// Only settings present in the boot file go into the environment, and an empty password
    	// counts as absent.
    	if (fsHostDirectory != null) 
    	    environment.put("FS_HOST_DIRECTORY_ATTRIBUTE", fsHostDirectory);
    	if (hostDirectory != null) 
    		environment.put("HOST_DIRECTORY_ATTRIBUTE", hostDirectory);
    	if (password != null 
    	&& password.length() != 0) 
    		environment.put("PASSWORD", password);
    	
    	return new DirectoryServiceFactory(environment).createDirectoryService(domainName);
    }
}
