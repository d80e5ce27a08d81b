/*
 * Imports config type schemas named in a list file into a directory service and either saves the
 * result as a seed file or leaves it in a service described by a boot file. Each list line is
 * "<schema file> <namespace>", split at the first space, and the schema path is taken relative to
 * the list file's folder. ConfigTypeDocument.parse turns each schema into types. For each type the
 * loop makes sure its DS directory exists, deletes the old element, attaches initial values to the
 * last type when a matching .iv file exists, and stores the result of doneUpdate. In scratch mode
 * /_MFSchema is then deleted and the whole tree is exported beside the list file; the constructor
 * ends the JVM itself.
 */
package com.bradetec.mx.config.tools.admin;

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
import com.bradetec.mx.config.impl.ConfigTypeDocument;
import com.bradetec.mx.config.impl.ConfigTypeImpl;
import com.bradetec.mx.config.impl.InitialValuesImpl;
import com.bradetec.mx.config.util.ConfigHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public final class ConfigTypesSeeder 
{
    /**
     * Created together with /mx before any schema is imported.
     */
    private static final String DIRECTORY_PREFIX                        = "/mx/configTypes/";
    private static final String DOMAIN_NAME                             = "@DOMAIN_NAME@";
	
	/**
	 * Service shared by the constructor and deleteDirectory; set by a createDSInstance overload
	 * and closed in the constructor's finally block.
	 */
	private IDirectoryService m_ds;
	private String m_domainName;
    
    public static void main( String[] args ) throws Exception
    {
        if ( args.length < 1 || args[0].equals( "?" ))
        {
            // printUsage calls System.exit(1), so with no arguments execution never reaches
            // args[0].
            printUsage();
        }
        
        String importList = args[0];
        String bootFile = null;
        
        if ( args.length > 1 )
        {
            // DS boot file is specified
            bootFile = args[1];
        }
        
        try
        {
			new ConfigTypesSeeder( importList, bootFile );
        }
        catch( Throwable e )
        {
            // Catches Throwable rather than only Exception, so errors also end with status 1 after
            // being printed by ConfigHelper.
            ConfigHelper.printExceptionInfo( e );
            System.exit(1);
        }
    }
    
    private ConfigTypesSeeder( String listFile, String dsBootFile ) throws Exception
    {
		// create temp directory to hold DS storage
		File tmpDir = null;
		
		// init DS     
        if ( dsBootFile == null )
        {
			String tmpDirPath = System.getProperty("java.io.tmpdir");
			if (tmpDirPath == null || tmpDirPath.trim().length() == 0){
				throw new Exception("System temporary directory is not defined");
			}
			// The suffix is the current time in milliseconds, so each run gets its own scratch
			// folder named "ds" followed by that number.
			tmpDir = new File(tmpDirPath, "ds" + System.currentTimeMillis());
			tmpDir.mkdir();
            m_ds = createDSInstance(tmpDir);
        }
        else
        {
            m_ds = createDSInstance(getXMLStringFromFile( dsBootFile ));
        }   
        
        // create server to register schemas
        ConfigServer server = new ConfigServer();

        // create top-level dirs, ignoring failures
        try
        {
            m_ds.createDirectory("/mx");
            m_ds.createDirectory(DIRECTORY_PREFIX);
        }
        catch (Throwable e)
        {            
        }

        try
        {

            // Ends with a separator, so schema and .iv names can be appended directly: list
            // "conf/types.lst" with "broker.xml" reads "conf/broker.xml".
            String path = new File(listFile).getAbsoluteFile().getParent() + File.separator;

            String[] schemaList = getImportListFromFile( listFile );

            for (int i = 0; i < schemaList.length; i++)
            {
                String str = schemaList[i];
                // Only the first space splits: "broker.xml urn:a b" gives schema "broker.xml" and
                // namespace "urn:a b".
                int spaceIndex = str.indexOf(' ');
                
                // A line with no space at all, blank lines included, aborts the run.
                if ( spaceIndex == -1 )
                {
                    throw new Exception( "Namespace is not defined for " + str );
                }
            
                // Parse out the schema filename.
                String schema = str.substring(0,spaceIndex);
            
                // determine the name of the associated IV file, too
                String ivFileName = generateIVName(schema);
            
                // Parse out the namespace.
                String namespace = str.substring(spaceIndex+1);
            
                // A leading space gives spaceIndex 0 and an empty schema name; "broker.xml " with
                // a trailing space gives an empty namespace. Both abort the run.
                if ( schema == null || schema.trim().length() == 0 )
                {
                    throw new Exception( "Name is not defined for " + str );
                }
                else if ( namespace == null || namespace.trim().length() == 0 )
                {
                    throw new Exception( "Namespace is not defined for " + str );
                }
            
                // go ahead and register the type with the server
                String xmlFilePath = path + schema;
                System.out.println("Importing Config Type from " + xmlFilePath);

                // Yields the config types read from the schema; the loop below writes each one to
                // the DS.
                Collection types =
                    ConfigTypeDocument.parse( namespace, xmlFilePath, server, null );
        
                ConfigTypeImpl cType;

                // go through resolved list
                for (Iterator iTypes = types.iterator(); iTypes.hasNext(); )
                {
                    cType = (ConfigTypeImpl)iTypes.next();
                    
                    // create directory in the DS for the config type
                    try
                    {
                        // A failure here is ignored, for example when the directory already
                        // exists.
                        m_ds.createDirectory(cType.getDSDirectory());
                    }
                    catch (Exception e){}
            
                    // Remove the old ctype from the DS.
                    m_ds.deleteElement(cType.getDSName(), null);

                    // Only the last type in iteration order gets initial values, and only if the
                    // .iv file named by generateIVName exists in the list file's folder.
                    if ( iTypes.hasNext() == false)
                    {
                        // For the last type, look in path for initial value file
                        File ivFile = new File( path + ivFileName ); 
                        if( ivFile.exists() )
                        {
                            System.out.println( "  with Initial Values from " + ivFile.toString() );
                            InitialValuesImpl.attach(cType, ivFile.toString() );
                        }
                    }

                    // Call doneUpdate on the updated ctype and put it back in the DS.
                    m_ds.setElement( cType.doneUpdate(), null );
                }
            }               

            // Scratch mode: the whole /_MFSchema directory, including the directory itself, is
            // removed before export, so it is absent from the seed.
            if ( dsBootFile == null )
            {
                // Delete the _MFSchema directory
                deleteDirectory( "/_MFSchema" );
                
                // export DS
                String dsXML = m_ds.exportDirectoryToXML("/");
    
                // Save the seed to disc
                int extIndex = listFile.lastIndexOf('.');
                // The seed name replaces the list file's extension: "conf/types.lst" gives
                // "conf/types.seed", and "types" gives "types.seed".
                String seedFileName = null;
                if (extIndex == -1)
                {
                    seedFileName = listFile + ".seed";
                }
                else
                {
                    seedFileName = listFile.substring(0,extIndex) + ".seed";
                }
    
                // FileWriter overwrites any existing seed file of that name.
                BufferedWriter out = new BufferedWriter( new FileWriter( seedFileName ));
                
                out.write( dsXML );
                out.flush();
                out.close();
                
                System.out.println("Successfully generated Config Types to " + seedFileName );
            }
            else
            {
                // The types were stored straight in the directory service above.
                System.out.println("Seeding directory store ...");
                System.out.println("Successfully seeded directory store");
            }
        }
        finally
        {
            // Runs on failure too; the service is closed before the scratch folder is removed, and
            // tmpDir is non-null only in scratch mode.
            if( m_ds != null )
            {
                m_ds.close();
            }
            if ( tmpDir != null )
            {
				System.out.println("Deleting temporary DS file system");
				deleteDir(tmpDir);
            }
        }
        
        // Reached only on success; an exception skips it, and main then exits with status 1.
        System.exit(0);
    }
	
	/**
	 * Depth-first, because File.delete removes a directory only when it is empty: each child
	 * folder is emptied and deleted before its parent.
	 */
	private void deleteDir(File dir) throws IOException
	{
		// delete all children
		File[] files = dir.listFiles();

		for (int i = 0; i < files.length; i++)
		{
			if (files[i].isDirectory()) 
			{
				deleteDir(files[i]);
			} 
			else 
			{
				files[i].delete();
			}
		}
		
		// delete the dir
		dir.delete();
	}
    
    /**
     * Removes a directory and everything below it: its elements, then subdirectories by recursion,
     * then the emptied directory. A directory that does not exist is treated as already done.
     */
    void deleteDirectory( String dirName ) throws DirectoryServiceException
    {
        IElementIdentity[] elements;
        IDirIdentity[] dirs;
        
        try
        {
            // delete directory if it exists
            try
            {
                // Used only as an existence check; a DirectoryServiceException is read as "absent"
                // and ends the call quietly.
                m_ds.listAll( dirName );
            }
            catch( DirectoryServiceException e )
            {
                // it doesn't exist already
                return;
            }
            
            // delete all elements in this dir
            elements = m_ds.listElements( dirName );
            for ( int i = 0; i < elements.length; i++ )
            {
                m_ds.deleteElement( elements[i].getName(), null );
            }
            
            // delete all subdirs in this dir
            dirs = m_ds.listDirectories( dirName );
            for ( int i = 0; i < dirs.length; i++ )
            {
                deleteDirectory( dirs[i].getName() );
            }
            
            // delete me!
            m_ds.deleteDirectory( dirName );
        }
        catch ( Exception e )
        {
            // Each recursion level wraps the failure again, so a failure in /a/b surfaces as the
            // '/a' exception with the '/a/b' exception linked.
            DirectoryServiceException dse = 
                new DirectoryServiceException( "Failed to delete directory '" + dirName + "'" );
            dse.setLinkedException( e );
            throw dse;
        }
    }

    /**
     * Prints the usage text, then ends the JVM with status 1.
     */
    private static void printUsage()
    {
        System.out.println();
        System.out.println(
            "Usage: com.bradetec.mx.config.tools.admin.ConfigTypesSeeder <import.lst> [ds.xml]" );
        System.out.println();
        System.out.println(
            "Where: <import.lst>   File containing names of type schemas to import." );
        System.out.println(
            "           <ds.xml>   A DS boot file. If this is specified the seeder will" );
        System.out.println(
            "                      seed the data directly into the DS." );
        System.exit(1);
    }

    /**
     * Returns every line in file order, blank lines included, as an array.
     */
    private String[] getImportListFromFile(String file) throws IOException
    {
        BufferedReader r = new BufferedReader( new FileReader( file ));
        List list = new ArrayList();
        String line;

        while ( (line = r.readLine()) != null )
        {
            list.add(line);
        }
        return (String[])list.toArray(new String[]{});
    }

    /**
     * Reads the boot file as one string, using a buffer sized by available() and filled by one
     * read, then decoded with the platform default charset.
     */
    private String getXMLStringFromFile(String file) throws Exception
    {
        FileInputStream in = new FileInputStream(file);
        byte[] bytes = new byte[ in.available() ];
        in.read( bytes );
        return new String(bytes);
    }

	/**
	 * Scratch-mode service: PSE storage hosted in the given folder, under the DOMAIN_NAME
	 * constant.
	 */
	private IDirectoryService createDSInstance(File path) throws Exception
	{
		System.out.println("Creating temporary DS in " + path.toString());
        m_domainName = DOMAIN_NAME;

		Hashtable props = new Hashtable();
		props.put( "STORAGE_TYPE_ATTRIBUTE", "PSE_STORAGE" );
		props.put( "HOST_DIRECTORY_ATTRIBUTE",  path.toString());
		
		DirectoryServiceFactory dsFactory = new DirectoryServiceFactory( props );
		return dsFactory.createDirectoryService( m_domainName );
	}

    /**
     * Boot-file mode: looks for an MF_DIRECTORY_SERVICE element first and for
     * MF_BACKUP_DIRECTORY_SERVICE only when the first lookup gives null.
     */
    private IDirectoryService createDSInstance( String dsXMLString )
        throws Exception
    {
        System.out.println("Seeding directly to specified DS location");

        IDirElement element =
            ElementFactory.importElementFromXML(dsXMLString, null, "MF_DIRECTORY_SERVICE" );

        if (element==null)
        {
            element =
                 ElementFactory.importElementFromXML(dsXMLString, null, "MF_BACKUP_DIRECTORY_SERVICE" );
        }

        IAttributeSet dsAttrs = element.getAttributes();

        String hostDirectory = (String) dsAttrs.getAttribute( "HOST_DIRECTORY" );
        String domainName = (String) dsAttrs.getAttribute( "DOMAIN_NAME" );
        Object fsStorageObject = dsAttrs.getAttribute( "FILE_SYSTEM_STORAGE" );

        
        // DOMAIN_NAME and FILE_SYSTEM_STORAGE must both be present; if either is missing, the else
        // branch throws.
        if ( !(domainName == null || fsStorageObject == null) )
        {
            if ( ! ( fsStorageObject instanceof IAttributeSet) )
            {
                throw new MFRuntimeException(
                      "Bad Directory Service Configuration - FILE_SYSTEM_STORAGE must be an attribute set." );
            }

                m_domainName = domainName;

            IAttributeSet fsAttrs = (IAttributeSet) fsStorageObject;

            String fshostDirectory = (String) fsAttrs.getAttribute( "HOST_DIRECTORY" );
            String password = (String) fsAttrs.getAttribute( "PASSWORD" );

            // reconstruct the DS
            Hashtable props = new Hashtable();
            // Optional keys are added only when present; an empty PASSWORD is left out.
            props.put( "STORAGE_TYPE_ATTRIBUTE", "PSE_STORAGE" );

            if ( fshostDirectory != null )
            {                    
                props.put( "FS_HOST_DIRECTORY_ATTRIBUTE", fshostDirectory );
            }
            if ( hostDirectory != null )
            {
                props.put( "HOST_DIRECTORY_ATTRIBUTE", hostDirectory );
            }
            if ( password != null && password.length() != 0)
            {
                props.put( "PASSWORD", password );
            }

            DirectoryServiceFactory dsFactory = new DirectoryServiceFactory( props );
            return dsFactory.createDirectoryService( domainName );
        }
        else
        {
            throw new MFRuntimeException(
                "Bad Directory Service Configuration - must contain DOMAIN_NAME and FILE_SYSTEM_STORAGE." );
        }
    }
    
    /**
     * Swaps the last extension for ".iv": "broker.xml" gives "broker.iv" and "a.b.xml" gives
     * "a.b.iv". With no dot, lastIndexOf returns -1, Math.max turns it into 0, and the result is
     * just ".iv".
     */
    private String generateIVName( String xmlFileName )
    {
        String ivName = xmlFileName.substring( 0, Math.max(0,xmlFileName.lastIndexOf('.')) );
        return ivName + ".iv";
    }
}
